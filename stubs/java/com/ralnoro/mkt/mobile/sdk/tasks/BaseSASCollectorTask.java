// Stand-in for the marketing SDK's base of the tasks run on its executor.
package com.ralnoro.mkt.mobile.sdk.tasks;

public abstract class BaseSASCollectorTask implements Runnable {
}
