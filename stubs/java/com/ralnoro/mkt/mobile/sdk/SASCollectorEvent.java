// Stand-in for the marketing SDK's app event (SASCollectorEvent).
package com.ralnoro.mkt.mobile.sdk;

import java.util.Map;

public class SASCollectorEvent {
    public final String name;
    public final Map<String, String> attributes;

    public SASCollectorEvent(String name, Map<String, String> attributes) {
        this.name = name;
        this.attributes = attributes;
    }
}
