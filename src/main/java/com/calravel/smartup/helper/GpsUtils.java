/*
 * Ensures GPS is on, asking the user if needed. It first checks the GPS provider directly, then
 * asks Play services whether the settings satisfy a high-accuracy request. The listener gets true
 * or false, or the resolution dialog is shown instead, and its result comes back through the
 * host's onActivityResult with AppConfig.GPS_REQUEST. The dialog path needs the context to be an
 * Activity.
 */
package com.calravel.smartup.helper;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;

import com.calravel.smartup.app.AppConfig;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

/**
 * Asks the user to turn GPS on through the Play services location-settings dialog. The dialog's
 * result arrives in the host Activity's onActivityResult with AppConfig.GPS_REQUEST.
 */
public class GpsUtils {

    private final Context context;

    public GpsUtils(Context context) {
        this.context = context;
    }

    /**
     * Reports true at once when GPS is on or the settings already satisfy a high-accuracy request.
     * Otherwise shows the resolution dialog, or reports false when the settings cannot be changed.
     */
    public void turnGPSOn(final onGpsListener listener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Answers at once without Play services when the GPS provider is already enabled.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            listener.gpsStatus(true);
            return;
        }
        // The request is only used for the settings check; no location updates are started with
        // it.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(response -> listener.gpsStatus(true))
                .addOnFailureListener(e -> {
                    if (e instanceof ResolvableApiException) {
                        try {
                            ((ResolvableApiException) e).startResolutionForResult((Activity) context, AppConfig.GPS_REQUEST);
                            // The listener is not called here; the answer comes only through
                            // onActivityResult.
                            return;
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                    }
                    // Reached when the settings cannot be changed by a dialog or the dialog failed
                    // to launch.
                    listener.gpsStatus(false);
                });
    }

    /**
     * Called with true when GPS is or can be taken as on, and false when it cannot.
     */
    public interface onGpsListener {
        void gpsStatus(boolean isGPSEnable);
    }
}
