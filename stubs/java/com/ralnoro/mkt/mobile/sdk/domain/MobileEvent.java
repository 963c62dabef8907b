// Stand-in for the marketing SDK's mobile event (only its session indicator is used).
package com.ralnoro.mkt.mobile.sdk.domain;

public class MobileEvent {
    public enum SessionIndicator {
        FORCE_NEW_SESSION
    }
}
