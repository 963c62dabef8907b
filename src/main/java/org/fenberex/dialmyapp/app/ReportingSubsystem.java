package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.services.SubsystemFinishedEvent;
import org.fenberex.dialmyapp.util.Actor;
import org.fenberex.dialmyapp.util.NetworkManager;

/**
 * Sends pending data on its own Actor each time connectivity changes, the phone state changes, an
 * intent arrives or the package is replaced.
 */
public abstract class ReportingSubsystem extends DiscoverableSubsystem implements Runnable, Receiver {

    protected NetConnection netConnection = NetConnection.getInstance(application);
    protected final String url;
    private AtomicInteger retryCont = new AtomicInteger(0);
    private static final int MAX_TRIES = 5;
    private static final int INITIAL_DELAY = 2;
    private final Actor actor;
    protected PhoneUtils phoneUtils;
    protected TelephonyManager telephonyManager;
    protected NetworkManager networkManager;

    public ReportingSubsystem(Context app, String name, String url) {
        super(app, name);
        this.url = url;
        actor = new Actor(application,"Actor@"+name);
    }

    @Override
    protected void configureReceivers() {
        super.configureReceivers();

        registerReceiver("android.net.conn.CONNECTIVITY_CHANGE", this);
        registerReceiver("android.intent.action.PHONE_STATE", this);
    }

    @Override
    public void onReceive(ReceivingManager receivingManager, AppReceiver appReceiver, Intent intent) {
        tryReport();
    }

    protected void tryReport() {
       // Sends are queued on the subsystem's own Actor rather than run on the calling thread.
       actor.execute(this);
    }

    protected abstract boolean doSend(Object prepareData) throws Exception;
    protected abstract Object wantToSend();
    protected void scheduleUpdateWhenNetworkNotAvailable() {
        //ignore by default
    }

    /**
     * A SubsystemFinishedEvent is posted on every path (no data, failure, success), but only if
     * someone subscribes to it.
     */
    @Override
    public final void run() {
        boolean success = false;
        i("before get data");
        final Object data = wantToSend();
        i("want to send");
        // Null from wantToSend means there is nothing to send.
        if(data == null) {
            i("data is null, exiting");
            if(EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)) {
                EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            }
            return;
        }
        try {
            i("Trying to send");
            success = doSend(data);
        } catch (Throwable t) {
            // An exception from doSend counts as a failure, the same as a false return.
            e(t);
        }
        if (!success) {
            if(EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)) {
                EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
            }
            return;
        }
        i("Successfully sent");
        // The counter is reset only on success.
        retryCont.set(0);
        BaseApplication.i("send SubsystemFinishedEvent for name="+getName());
        if(EventBus.getDefault().hasSubscriberForEvent(SubsystemFinishedEvent.class)) {
            EventBus.getDefault().post(new SubsystemFinishedEvent(getName()));
        }
    }

    @Override
    protected void handleIntent(Intent intent) {
        i(".handleIntent()");
        tryReport();
    }

    @Override
    public void onPackageReplaced() {
        super.onPackageReplaced();
        tryReport();
    }
}
