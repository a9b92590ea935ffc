/*
 * Callback that receives the new point balance each time savePoints writes it.
 */
package com.baidu.mobads.appoffers;

public interface PointsChangeListener {
    void onPointsChanged(int points);
}
