package org.fenberex.dialmyapp.services;

import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;
import org.fenberex.dialmyapp.app.AppAwareService;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.PositionManager;
import org.fenberex.dialmyapp.webview.R;

/**
 * Finds the device's position (PositionManager) and posts it on EventBus as a DMALocation, then
 * stops. Runs in the foreground, as PhonePlugin starts it with startForegroundService.
 */
public class LocationService extends AppAwareService {
    /**
     * A fixed id, so repeated starts reuse one notification.
     */
    private static final int NOTIFICATION_ID = 0x10CA;
    private PositionManager positionManager;

    public LocationService() {
        super("LocationService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // From Android 8 a service started with startForegroundService must call startForeground
        // soon after it starts or the system stops the app, so this runs before any work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, InjectingRef.INFO_CHANNEL_ID)
                    .setSmallIcon(R.drawable.dma_ic_stat_notify_lucy).build());
        }
        ITypedCallback<Location> post = new ITypedCallback<Location>() {
            @Override
            public void onSucceed(Location location) {
                EventBus.getDefault().post(new DMALocation(location));
                // stopSelf(startId) stops only if no later start arrived, so overlapping requests
                // each post their result.
                stopSelf(startId);
            }
        };
        if (positionManager != null) {
            positionManager.requestLocation(post);
        } else {
            // Without a PositionManager, null is posted at once so subscribers are not left
            // waiting.
            post.onSucceed(null);
        }
        // Not restarted after the process is killed; a pending request is then lost.
        return START_NOT_STICKY;
    }
}
