package com.melbeno.forza.model;

/**
 * One coverage type of a service call (coverage_types table). The server sends each type as the
 * text of a Coverage element inside the call's CoverageTypes; ServiceCallHandler passes that
 * element to parseData and then stamps the call id.
 */
public class CoverageType {

    private String callId = "";
    private String type = "";

    public void parseData(String tagName, String value) {
        switch (tagName) {
            case "Coverage":
                type = value;
                break;
            default:
                break;
        }
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
