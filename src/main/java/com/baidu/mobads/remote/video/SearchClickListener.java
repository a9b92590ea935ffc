/*
 * Handles taps on the interstitial brand strip. Each tap counts as an sk click in the container's
 * log and sets the state to PAUSE. If the network is up, it hides the video and opens a search
 * landing page for the text in the given TextView.
 */
package com.baidu.mobads.remote.video;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.baidu.mobads.AdManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

class SearchClickListener implements OnClickListener {
    final VideoContainer2 container;
    final TextView textView;

    SearchClickListener(VideoContainer2 container, TextView txt) {
        this.container = container;
        this.textView = txt;
    }

    @Override
    public void onClick(View v) {
        // Taps after sendLog has cleared clickLog, or while the container is stopped, do nothing.
        if (container.clickLog != null && !container.stopped) {
            container.clickLog.skCount++;
            container.state = VideoContainer2.PlayState.PAUSE;
            if (AdManager.networkAvailable(container.getContext())) {
                container.hideVideoWrapper();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("word", textView.getText().toString()));
                // Encodes the text as a UTF-8 word parameter, so spaces and non-ASCII brand names
                // are escaped; the padding spaces addLogo appends are part of the query.
                String query = URLEncodedUtils.format(params,
                        "utf-8");
                container.gotoLandingPage(container,
                        "http://m.baidu.com/s?" + query);
            }
        }
    }
}
