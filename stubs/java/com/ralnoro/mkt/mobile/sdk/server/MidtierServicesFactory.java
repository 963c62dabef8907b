// Stand-in for the marketing SDK's midtier client factory (see MidtierServices).
package com.ralnoro.mkt.mobile.sdk.server;

public class MidtierServicesFactory {
    public static MidtierServices newMidtierServices() {
        return new MidtierServices();
    }
}
