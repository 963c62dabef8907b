package org.fenberex.dialmyapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks in one request for the runtime permissions the SDK works with that are not granted yet.
     * True when all of them were granted already.
     */
    public static boolean checkAllPermissions(Activity activity, int requestCode) {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.READ_PHONE_STATE);
        wanted.add(Manifest.permission.CALL_PHONE);
        wanted.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // READ_PHONE_NUMBERS and ANSWER_PHONE_CALLS exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wanted.add(Manifest.permission.READ_PHONE_NUMBERS);
            wanted.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);

        // Only missing permissions are asked for, so the dialog lists nothing already granted.
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (!checkPermissionGranted(activity, permission))
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        // The outcome arrives later with requestCode; false here means only that a request was
        // made.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }
}
