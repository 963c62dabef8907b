package org.fenberex.dialmyapp.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.fragments.DialogFragmentNoLocationAccess;
import org.fenberex.dialmyapp.fragments.FragmentEditAddress;
import org.fenberex.dialmyapp.webview.UIPluginBroadcastReceiver;

/**
 * Position picker for the page: takes the current location, lets the user edit its street and
 * number, and broadcasts the result inside the app. The intent's extras, if any, style the screens.
 */
public class MapsActivity extends AppAwareActivity implements FragmentEditAddress.FragmentEditAddressListener,
        DialogFragmentNoLocationAccess.DialogFragmentNoLocationAccessListener {

    /**
     * True while the user is on the location settings screen that enableGPS opened. In that state
     * onRestart retries, and the detach callback does not close the picker.
     */
    private boolean gpsAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelling the "location disabled" dialog closes the picker.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // When enableGPS opens settings, the dialog detaches but the picker must stay,
                // because locate runs again on return.
                if (f instanceof DialogFragmentNoLocationAccess && !gpsAsked) finish();
            }
        }, false);
        // Only on first creation. After recreation, the fragment manager restores the dialog or
        // editor.
        if (savedInstanceState == null) locate();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag is cleared first, so a later unrelated restart does not locate again.
        if (gpsAsked) {
            gpsAsked = false;
            locate();
        }
    }

    private void locate() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // With location off, the dialog is shown, styled by the intent's extras, and nothing more
        // happens until the user either cancels (finish) or calls enableGPS.
        if (!LocationManagerCompat.isLocationEnabled(lm)) {
            Bundle args = new Bundle();
            args.putBundle(FragmentEditAddress.ARG_BUNDLE_CONFIG, getIntent().getExtras());
            DialogFragmentNoLocationAccess dialog = new DialogFragmentNoLocationAccess();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "noLocationAccess");
            return;
        }
        // Prefers GPS and otherwise uses the network provider.
        String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            // The callback runs on the main executor. A null location closes the picker without a
            // result.
            LocationManagerCompat.getCurrentLocation(lm, provider, null, ContextCompat.getMainExecutor(this), new Consumer<Location>() {
                @Override
                public void accept(Location location) {
                    if (location == null) finish();
                    else findAddress(location);
                }
            });
        } catch (SecurityException e) {
            // Thrown without location permission: the error is logged and the picker closes.
            e(e);
            finish();
        }
    }

    private void findAddress(final Location location) {
        // The geocoder lookup can block, so it runs off the main thread. The editor is shown back
        // on the UI thread.
        execute(new Runnable() {
            @Override
            public void run() {
                Address address = null;
                try {
                    List<Address> found = new Geocoder(MapsActivity.this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) address = found.get(0);
                } catch (IOException e) {
                    // When the geocoder fails, the editor still opens, with coordinates only.
                    i(e);
                }
                final Address result = address;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showEditor(location, result);
                    }
                });
            }
        });
    }

    private void showEditor(Location location, Address address) {
        Bundle args = new Bundle();
        // With no address, the editor gets only the coordinates. Each Address getter may return
        // null as well.
        if (address != null) {
            args.putString(FragmentEditAddress.ARG_ADDRESS, address.getThoroughfare());
            args.putString(FragmentEditAddress.ARG_CITY, address.getLocality());
            args.putString(FragmentEditAddress.ARG_NUMBER, address.getSubThoroughfare());
        }
        args.putDouble(FragmentEditAddress.ARG_LAT, location.getLatitude());
        args.putDouble(FragmentEditAddress.ARG_LONG, location.getLongitude());
        args.putBundle(FragmentEditAddress.ARG_BUNDLE_CONFIG, getIntent().getExtras());
        FragmentEditAddress editor = new FragmentEditAddress();
        editor.setArguments(args);
        // The geocoder result can arrive after the state is saved. Allowing state loss avoids an
        // exception at that point.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, editor).commitAllowingStateLoss();
    }

    @Override
    public void sendPosition(String address, String number, LatLng position) {
        try {
            JSONObject coordinates = new JSONObject().put("lat", position.latitude).put("lon", position.longitude)
                    .put("address", address).put("number", number);
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(new Intent(UIPluginBroadcastReceiver.ACTION_COORDINATES_SELECTED).setPackage(getPackageName())
                    .putExtra(UIPluginBroadcastReceiver.BUNDLE_COORDINATES, coordinates.toString()));
        } catch (JSONException e) {
            e(e);
        }
        // Closes even when building the JSON failed, in which case nothing is sent.
        finish();
    }

    @Override
    public void enableGPS() {
        // Set before leaving, so onRestart and the detach callback know the settings screen was
        // opened.
        gpsAsked = true;
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
