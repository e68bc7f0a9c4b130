/*
 * Collects the user's address, pin code and a cascading choice of country, state, district and sub
 * district, then posts them to the profile completion endpoint. Each spinner listener rewrites the
 * lists of the spinners below it and enables or disables them. The chosen texts are kept in the
 * country, state, district and sub_district fields, which the submit check and the request
 * parameters both read. The Auto link starts a chain that fills the address and pin code boxes:
 * permission check, then GPS check, then one location fix, then reverse geocoding. On a successful
 * reply the session is updated and a MainActivity host is asked to remove the form; an auth
 * failure logs the user out and opens login.
 */
package com.calravel.smartup.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.LoginActivity;
import com.calravel.smartup.MainActivity;
import com.calravel.smartup.R;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.GpsUtils;
import com.calravel.smartup.helper.SessionManager;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapters and their lists are built once in onCreateView. Later changes edit those same list
 * objects, so the spinners keep their adapters for the fragment's whole life.
 */
public class ProfileCompleteFragment extends Fragment {
    private LinearLayout llSupport, llLoading, llPincode;
    private TextView tvAuto, tvLoading;
    private Button btnSubmit;
    private Spinner spCountry, spState, spDistrict, spSubDistrict, spPincode;
    /**
     * The states and districts arrays hold the full resource lists. They are copied back into the
     * working lists whenever India, or a state other than position 1, is picked, so the lists can
     * be cut down to one row and restored.
     */
    private String[] countries, states, districts, subDistricts, pincodes;
    /**
     * Each ArrayAdapter shows its list object directly. The lists are changed in place, so every
     * change must be followed by notifyDataSetChanged on the matching adapter, or the spinner
     * keeps showing old rows.
     */
    private List<String> statesList = new ArrayList<>();
    private List<String> districtsList = new ArrayList<>();
    private List<String> subDistrictsList = new ArrayList<>();
    private List<String> pincodesList = new ArrayList<>();
    ArrayAdapter<String> adapterCountry, adapterState, adapterDistrict, adapterSubDistrict, adapterPincode;
    LocationManager locationManager;
    private EditText etAddress, etPincode;
    /**
     * Set to the decimal text of the last geocoded fix; "na" means no fix has been resolved yet.
     */
    private String longitude = "na";
    private String latitude = "na";
    private boolean isGPS = false;
    /** The running location request's callback, removed when the fragment goes. */
    private LocationCallback locationCallback;
    private SessionManager sessionManager;
    /**
     * An empty string means nothing is chosen, and the Kerala check on submit treats it as
     * missing. The request reads these fields again when it builds its parameters, so they never
     * hold null.
     */
    private String country = "", state = "", district = "", sub_district = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, because the request's Authorization header, the success
        // path and the logout path all rely on it.
        sessionManager = new SessionManager(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_complete, container, false);
        llSupport = (LinearLayout) view.findViewById(R.id.llSupport);
        llLoading = (LinearLayout) view.findViewById(R.id.llLoading);
        llPincode = (LinearLayout) view.findViewById(R.id.llPincode);
        tvLoading = (TextView) view.findViewById(R.id.tvLoading);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        etPincode = (EditText) view.findViewById(R.id.etPincode);
        spCountry = (Spinner) view.findViewById(R.id.spCountry);
        spState = (Spinner) view.findViewById(R.id.spState);
        spDistrict = (Spinner) view.findViewById(R.id.spDistrict);
        spSubDistrict = (Spinner) view.findViewById(R.id.spSubDistrict);
        spPincode = (Spinner) view.findViewById(R.id.spPincode);

        // The country listener keys on position 1, which is "Other", so reordering this array
        // changes which choice locks the lower levels.
        countries = new String[]{"India", "Other"};
        adapterCountry = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, countries);
        spCountry.setAdapter(adapterCountry);

        states = getResources().getStringArray(R.array.state);
        statesList.addAll(Arrays.asList(states));
        adapterState = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, statesList);
        spState.setAdapter(adapterState);

        districts = getResources().getStringArray(R.array.district);
        districtsList.addAll(Arrays.asList(districts));
        adapterDistrict = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, districtsList);
        spDistrict.setAdapter(adapterDistrict);

        // Sub district and pin code start with a single prompt row and stay disabled; they are
        // only filled once a district is chosen.
        subDistrictsList.add("Choose..");
        adapterSubDistrict = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, subDistrictsList);
        spSubDistrict.setAdapter(adapterSubDistrict);
        spSubDistrict.setEnabled(false);

        pincodesList.add("Choose..");
        adapterPincode = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, pincodesList);
        spPincode.setAdapter(adapterPincode);
        spPincode.setEnabled(false);

        // Spinners also report their first selection once laid out, so this runs for position 0
        // when the form appears and sets country to India without a tap.
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // For "Other", every lower level becomes a single "Not Applicable" row and is
                // locked. State, district and sub district are blanked, so the request sends empty
                // values for them.
                if (i == 1) {
                    statesList.clear();
                    statesList.add("Not Applicable");
                    districtsList.clear();
                    districtsList.add("Not Applicable");
                    subDistrictsList.clear();
                    subDistrictsList.add("Not Applicable");
                    pincodesList.clear();
                    pincodesList.add("Not Applicable");
                    adapterState.notifyDataSetChanged();
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    spState.setEnabled(false);
                    spDistrict.setEnabled(false);
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                    state = "";
                    district = "";
                    sub_district = "";
                } else {
                    statesList.clear();
                    statesList.addAll(Arrays.asList(states));
                    districtsList.clear();
                    districtsList.addAll(Arrays.asList(districts));
                    subDistrictsList.clear();
                    subDistrictsList.add("Choose..");
                    pincodesList.clear();
                    pincodesList.add("Choose..");
                    adapterState.notifyDataSetChanged();
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    spState.setEnabled(true);
                    spDistrict.setEnabled(true);
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                }
                // Read after the lists change; for position 1 this gives "Other".
                country = spCountry.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 1 of the state list is handled like a state with no districts: the
                // lower levels become "Not Applicable" and are locked. Unlike the country case,
                // state still takes that entry's text below.
                if (i == 1) {
                    districtsList.clear();
                    districtsList.add("Not Applicable");
                    subDistrictsList.clear();
                    subDistrictsList.add("Not Applicable");
                    pincodesList.clear();
                    pincodesList.add("Not Applicable");
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    spDistrict.setEnabled(false);
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                    district = "";
                    sub_district = "";
                } else {
                    districtsList.clear();
                    districtsList.addAll(Arrays.asList(districts));
                    subDistrictsList.clear();
                    subDistrictsList.add("Choose..");
                    pincodesList.clear();
                    pincodesList.add("Choose..");
                    adapterDistrict.notifyDataSetChanged();
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    // If the district spinner was on another row, this moves it back to the
                    // prompt. Its listener then takes the position 0 branch, which blanks district
                    // and resets the lower lists.
                    spDistrict.setSelection(0);
                    spDistrict.setEnabled(true);
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                }
                state = spState.getItemAtPosition(i).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt row. Any other position loads that district's sub
                // districts by index, so the district resource order must match the cases in
                // getDistrictChildren; for example, position 7 loads the Ernakulam array.
                if (i != 0) {
                    getDistrictChildren(i);
                    // Back on the prompt, so the last district's sub-district is not kept.
                    spSubDistrict.setSelection(0);
                    spSubDistrict.setEnabled(true);
                    spPincode.setEnabled(true);
                    district = spDistrict.getItemAtPosition(i).toString();
                } else {
                    // With the prompt chosen, both lower lists go back to one prompt row and are
                    // locked. District is blanked, so the Kerala check on submit refuses the form.
                    subDistrictsList.clear();
                    subDistrictsList.add("Choose..");
                    pincodesList.clear();
                    pincodesList.add("Choose..");
                    adapterSubDistrict.notifyDataSetChanged();
                    adapterPincode.notifyDataSetChanged();
                    spSubDistrict.setEnabled(false);
                    spPincode.setEnabled(false);
                    district = "";

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spSubDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt, or the only row when the list holds just "Not
                // Applicable", so it counts as no choice.
                if (i != 0) {
                    sub_district = spSubDistrict.getItemAtPosition(i).toString();
                } else
                    sub_district = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        tvAuto = (TextView) view.findViewById(R.id.tvAuto);
        tvAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the permission, GPS and location chain; results arrive later through
                // callbacks.
                permissionCheck();
            }
        });

        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = etAddress.getText().toString().trim();
                String pincode = etPincode.getText().toString().trim();
                // Only India with state "Kerala" is validated: district and sub district must be
                // chosen, and the trimmed pin code must be exactly six characters long. For
                // example, India, Kerala and a district with the sub district still on its prompt
                // gives the "choose" message. Any other state, or "Other", submits whatever was
                // entered, even blank fields.
                if (country.equals("India")) {
                    if (state.equals("Kerala")) {
                        if (district.length() > 0 && sub_district.length() > 0) {
                            if (pincode.length() == 6) {
                                completeProfile(address, pincode);
                            } else {
                                Toast.makeText(getActivity(), "Pin code must be 6 digits", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Please choose district and sub district", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        completeProfile(address, pincode);
                    }
                } else {
                    completeProfile(address, pincode);
                }
            }
        });

        llSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a support chat through a view intent, handled by whichever app claims the
                // link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=910000000000"));
                startActivity(browserIntent);
            }
        });

        return view;
    }

    /**
     * Refills the sub district list from the resource array for district positions 1 to 14; any
     * other position leaves it empty. The pin code list is cleared here and not refilled. Both
     * adapters are notified at the end, so callers need not do it.
     */
    private void getDistrictChildren(int i) {
        subDistrictsList.clear();
        pincodesList.clear();
        switch (i) {
            case 1:
                subDistricts = getResources().getStringArray(R.array.subcityTrivandrum);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 2:
                subDistricts = getResources().getStringArray(R.array.subcityKollam);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 3:
                subDistricts = getResources().getStringArray(R.array.subcityAlappuzha);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 4:
                subDistricts = getResources().getStringArray(R.array.subcityPathanamthitta);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 5:
                subDistricts = getResources().getStringArray(R.array.subcityKottayam);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 6:
                subDistricts = getResources().getStringArray(R.array.subcityIdukki);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 7:
                subDistricts = getResources().getStringArray(R.array.subcityErnakulam);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 8:
                subDistricts = getResources().getStringArray(R.array.subcityThrissur);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 9:
                subDistricts = getResources().getStringArray(R.array.subcityPalakkad);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 10:
                subDistricts = getResources().getStringArray(R.array.subcityMalappuram);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 11:
                subDistricts = getResources().getStringArray(R.array.subcityKozhikode);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 12:
                subDistricts = getResources().getStringArray(R.array.subcityWayanad);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 13:
                subDistricts = getResources().getStringArray(R.array.subcityKannur);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
            case 14:
                subDistricts = getResources().getStringArray(R.array.subcityKasaragod);
                subDistrictsList.addAll(Arrays.asList(subDistricts));
                break;
        }
        adapterSubDistrict.notifyDataSetChanged();
        adapterPincode.notifyDataSetChanged();
    }

    private void permissionCheck() {
        // Asks for fine location through Dexter. When it is granted, GPS must also be on: if it is
        // off, OnGPS asks to turn it on, otherwise a fix is requested right away.
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            OnGPS();
                        } else {
                            getLocation();
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A permanent denial means the system prompt will not appear again, so the
                        // only route left is the app settings screen.
                        if (response.isPermanentlyDenied()) {
                            showSettingsDialog();
                        } else {
                            Snackbar.make(getActivity().findViewById(android.R.id.content), "Please grant location permission by clicking \"Auto Location\" or Fill the details manually", Snackbar.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Lets the system request go ahead without a custom rationale screen.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Shows the loading row, then asks the fused provider for high accuracy updates every 10 s (3
     * s at the fastest), delivered on the main looper. The callback is stored in locationCallback
     * so that onDestroy can cancel a request that has not answered yet.
     */
    @SuppressLint("MissingPermission")
    public void getLocation() {
        showLoading(true, "Locating...");
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Checked again because getLocation is also reached from onActivityResult and the GPS
        // listener. Without the permission, the loading row is just hidden.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(getActivity())
                    .requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            super.onLocationResult(locationResult);
                            // Unregistered on the first result, so later updates at the 10 s
                            // interval cannot geocode again and overwrite what the user has typed
                            // since.
                            LocationServices.getFusedLocationProviderClient(getActivity())
                                    .removeLocationUpdates(this);
                            if (locationResult != null && locationResult.getLocations().size() > 0) {
                                // The last location in the batch is the newest; with three
                                // locations, index 2 is used.
                                int latestLocationIndex = locationResult.getLocations().size() - 1;
                                Double latitude = locationResult.getLocations().get(latestLocationIndex).getLatitude();
                                Double longitude = locationResult.getLocations().get(latestLocationIndex).getLongitude();
                                getAddress(longitude, latitude);
                            } else {
                                Toast.makeText(getActivity(), "Unable to find location.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, Looper.getMainLooper());
        } else {
            showLoading(false, "Locating...");
        }
    }

    /**
     * Takes longitude first, but Geocoder wants latitude first, and the call below swaps them.
     * Only a non-null address line or postal code overwrites its box, so a partial result keeps
     * the other field as typed. The coordinates are stored even when no address came back. On an
     * IOException the loading row is hidden and the boxes stay unchanged.
     */
    public void getAddress(Double longitude, Double latitude) {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> fromLocation = geocoder.getFromLocation(latitude, longitude, 1);
            if (fromLocation != null && !fromLocation.isEmpty()) {
                String address = fromLocation.get(0).getAddressLine(0);
                String pinCode = fromLocation.get(0).getPostalCode();
                if (address != null) etAddress.setText(address);
                if (pinCode != null) etPincode.setText(pinCode);
            }
            this.longitude = String.valueOf(longitude);
            this.latitude = String.valueOf(latitude);
            showLoading(false, "Locating...");
        } catch (IOException e) {
            showLoading(false, "Locating...");
            e.printStackTrace();
        }
    }

    private void showSettingsDialog() {
        // Offers two buttons: one opens this app's settings page, the other just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void openSettings() {
        // Opens this app's details page in system settings, where location permission can be
        // granted by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code GPS_REQUEST restarts location lookup.
        // Returning from app settings (code 101) triggers nothing, so the user must tap Auto again.
        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.GPS_REQUEST) {
            getLocation();
            isGPS = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fix that came after this would reach a fragment without its activity.
        if (locationCallback != null)
            LocationServices.getFusedLocationProviderClient(getActivity()).removeLocationUpdates(locationCallback);
    }

    /**
     * Posts the form as URL-encoded fields and handles the reply on the main thread. The token
     * header value is built now, but country, state, district and sub district are read only when
     * Volley asks for the parameters, so a spinner change in between is sent.
     */
    private void completeProfile(final String address, final String pincode) {
        showLoading(true, "Loading...");

        String url = AppConfig.URL_COMPLETE_PROFILE;
        String token = "Token "+sessionManager.getDrfToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The message is ignored when hiding, so any text works here.
                showLoading(false, "Locating...");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws if "error" is missing or not a boolean. That lands in the
                    // catch, where the loading view is already hidden and a message is shown.
                    boolean error = jsonObject.getBoolean("error");
                    if (!error) {
                        // The session takes the server's echo of the account, which MainActivity
                        // reads on its next start; removing the form is left to the host.
                        sessionManager.setProfileComplete(jsonObject.getInt("profile_complete"));
                        // A missing key inside user also throws JSONException and lands in the
                        // catch, but by then the profile complete flag has already been saved.
                        JSONObject user = jsonObject.getJSONObject("user");
                        sessionManager.updateAccount(user.getString("email"), user.getString("address"), user.getString("state"),
                                user.getString("district"), user.getString("sub_district"), user.getString("pincode"));
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).removeProfileFragment();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false, "Locating...");
                // Timeouts, connection, server, network and parse errors hide the loading view
                // and tell the user. The form stays filled so the user can resubmit.
                if (getActivity() != null && !(error instanceof AuthFailureError))
                    Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                    // The session is ended and login opens as a new task with the old one cleared,
                    // so Back cannot return to this form. No toast is shown for this case.
                    sessionManager.logoutUser();
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (error instanceof ServerError || error instanceof NetworkError) {
                } else if (error instanceof ParseError) {

                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("address", address);
                params.put("pincode", pincode);
                params.put("country", country);
                params.put("state", state);
                params.put("district", district);
                params.put("sub_district", sub_district);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                if(sessionManager.isLoggedIn()){
                    headers.put("Authorization", token);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "req_profile_complete");
    }

    /**
     * getLocation runs only once GPS is reported on. If GPS stays off, the Auto link stays for
     * another try.
     */
    private void OnGPS() {
        // GpsUtils reports whether GPS ended up on, and isGPS takes that answer; only a true
        // answer goes on to getLocation.
        final GpsUtils gpsUtils=new GpsUtils(getActivity());
        gpsUtils.turnGPSOn(new GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
                if (isGPSEnable)
                    getLocation();
            }
        });

    }

    /**
     * While loading, the Auto link is hidden, so a second location lookup cannot be started from
     * it; it comes back when loading ends. Only the show branch uses the message.
     */
    private void showLoading(boolean show, String message) {
        if (show) {
            tvLoading.setText(message);
            llLoading.setVisibility(View.VISIBLE);
            tvAuto.setVisibility(View.GONE);
        } else {
            llLoading.setVisibility(View.GONE);
            tvAuto.setVisibility(View.VISIBLE);
        }

    }

}
