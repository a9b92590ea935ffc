package com.baidu.mobads.action;

import org.json.JSONObject;

/**
 * One action to report: its type, optional param object (kept by reference) and time in seconds.
 */
public class ActionEvent {
    private final String actionType;
    private final JSONObject actionParam;
    /**
     * Every call site shown passes seconds, dividing milliseconds by 1000.
     */
    private final long actionTime;

    public ActionEvent(String actionType, JSONObject actionParam, long actionTime) {
        this.actionType = actionType;
        this.actionParam = actionParam;
        this.actionTime = actionTime;
    }

    public String getActionType() {
        return this.actionType;
    }

    public JSONObject getActionParam() {
        return this.actionParam;
    }

    public long getActionTime() {
        return this.actionTime;
    }
}
