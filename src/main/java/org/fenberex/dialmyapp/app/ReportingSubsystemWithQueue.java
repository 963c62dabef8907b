package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.util.preferences.QueuePrefs;

/**
 * Sends queued string reports one at a time. An entry leaves the queue only after a response with
 * a body arrives.
 */
public class ReportingSubsystemWithQueue extends ReportingSubsystem {
    protected final QueuePrefs queue;

    public ReportingSubsystemWithQueue(Context app, String name, String url) {
        super(app, name, url);
        queue = new QueuePrefs(application, name);
    }

    protected void report(String data, String url) {
        // Prefixes the entry with the marker "@239@", the URL and a newline, so doSend can post it
        // to that URL instead of the default one.
        report(String.format("@239@%s\n%s", url, data));
    }

    public void report(String data) {
        queue.put(data);
        tryReport();
    }

    protected void reportAfterCall(final String data) {
        try {
            // While a call is active, the report is queued straight away.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                report(data);
            } else {
                telephonyManager.listen(new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        // When idle, the report waits until the call state leaves idle, and then
                        // the listener unregisters itself.
                        if( state != TelephonyManager.CALL_STATE_IDLE ) {
                            report(data);
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        }
                    }
                }, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception t) {
            BaseApplication.i("Exception in TelephonyManager listener: "+t);
        }
    }

    @Override
    protected Object wantToSend() {
        // The entry is read but not removed, so a failed send leaves it to be retried.
        return queue.get();
    }

    @Override
    protected boolean doSend(Object wantToSend) throws Exception {
        String reportEndpoint = this.url;
        String actualData = wantToSend.toString();
        i("actualData="+actualData);
        if( actualData.startsWith( "@239@" ) ) {
            final int nl = actualData.indexOf( '\n' );
            reportEndpoint = actualData.substring( 5, nl );
            actualData = actualData.substring( nl + 1 );
        }

        NetRequestData data = new NetRequestData( RequestMethod.POST, reportEndpoint);
        data.setBody(actualData);
        data.setReportErrorIfServiceUnavailable(true);
        // A null response body counts as failure, and the entry stays queued.
        if(netConnection.runSyncTask(data).getBody() == null) {
            return false;
        }
        queue.remove();
        return true;
    }
}
