// Stand-in for the marketing SDK's ad redirect answer.
package com.ralnoro.mkt.mobile.sdk.domain;

public class AdRequestRedirect {
    private final String url;

    public AdRequestRedirect(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
