/*
 * Robolectric tests for the address form fragment that MainActivity places in profileLayout,
 * driven through its "Auto" link. form() registers and signs in a new number on course 1, then
 * returns the fragment's view. auto() taps the link and builds the Dexter permission activity from
 * the intent the tap started. refuse() then feeds a denial into that activity. The package
 * manager's rationale flag decides which path a denial takes: with the flag set the fragment shows
 * a snackbar, without it a dialog that leads to the app's settings.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The address form MainActivity shows to a user without an address: its "Auto" link with the
 * location permission granted or refused. The fused fix itself comes from Play services, which
 * Robolectric does not run, so the tests stop at the locating state.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileCompleteFragmentTest {

    @Before
    public void setUp() {
        // Resets shared test state before form() registers and signs in.
        TestSupport.init();
    }

    @Test
    public void autoWithPermissionAndGpsStartsLocating() throws Exception {
        // Each test registers its own phone number.
        View form = form("919770000501");
        // The fragment needs three things in place before it starts locating: the permission
        // granted, location turned on and the GPS provider enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The Dexter activity that auto() returns is not needed here, because the permission is
        // already granted.
        auto(form);
        assertEquals(View.VISIBLE, form.findViewById(R.id.llLoading).getVisibility());
        assertEquals("Locating...", ((TextView) form.findViewById(R.id.tvLoading)).getText().toString());
        // The Auto link stays hidden while the loading row shows "Locating...".
        assertEquals(View.GONE, form.findViewById(R.id.tvAuto).getVisibility());
    }

    @Test
    public void refusedPermissionIsExplainedAndAPermanentRefusalLeadsToSettings() throws Exception {
        View form = form("919770000502");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // With the rationale flag set, a denial counts as one the user can still revisit, and it
        // is explained in a snackbar.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        refuse(auto(form));
        // The snackbar sits in the activity window, so it is found from the form's root view, not
        // from the form itself.
        TextView snackbar = form.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Please grant location permission by clicking \"Auto Location\" or Fill the details manually",
                snackbar.getText().toString());

        // With the flag cleared, a denial counts as permanent, and a "Need Permissions" dialog
        // follows.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        refuse(auto(form));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Need Permissions", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        // The positive button opens the system details screen for this package, and idling lets
        // that start happen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.calravel.smartup", settings.getDataString());
        // After a refusal the Auto link is shown again, so the user can try once more.
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvAuto).getVisibility());
    }

    /** The address form on MainActivity for a new user on course 1 without an address. */
    private static View form(String phone) throws Exception {
        // Registers the number with primary_course "1" before signing in, so MainActivity shows
        // the address form.
        LoginActivityTest.register(phone, "primary_course", "1");
        TestSupport.signIn(phone);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity.getSupportFragmentManager().findFragmentById(R.id.profileLayout).getView();
    }

    /** Taps "Auto" and brings up the permission screen it starts. */
    private static DexterActivity auto(View form) {
        form.findViewById(R.id.tvAuto).performClick();
        // getNextStartedActivity removes the intent it returns, so each call to auto() takes the
        // intent from its own tap.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        // Idling lets the Dexter activity issue its permission request, which refuse() then
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
        return dexter;
    }

    /** Answers the permission request as refused. */
    private static void refuse(DexterActivity dexter) {
        // Reusing the request code of the last request lets Dexter match this result to its own
        // pending request.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }
}
