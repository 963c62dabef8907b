// Stand-in for the marketing SDK's server error (HTTP-like code, 0 when none, and message).
package com.ralnoro.mkt.mobile.sdk.domain;

public class ErrorData {
    private int code;
    private String detailedMessage;

    public ErrorData() {
    }

    public ErrorData(int code, String detailedMessage) {
        this.code = code;
        this.detailedMessage = detailedMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public void setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
    }
}
