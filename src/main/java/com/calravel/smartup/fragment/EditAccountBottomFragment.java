/*
 * Shows the email and address passed in its arguments, lets the user pick another email through
 * Google sign-in, and posts the update with the session's token. The email to send is kept in
 * stEmail, which is set from the arguments and replaced after a successful sign-in. The address is
 * read from the edit box when Save is tapped. On success the server's user record is written into
 * the session and the host ProfileActivity is told to refresh before the sheet closes. The sheet
 * expects "email" and "address" arguments and a ProfileActivity host.
 */
package com.calravel.smartup.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.ProfileActivity;
import com.calravel.smartup.R;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom sheet that edits the account's email (from a Google sign-in) and address. State,
 * district, sub-district and pin code are sent as the session holds them.
 */
public class EditAccountBottomFragment extends BottomSheetDialogFragment {

    /**
     * Matched in onActivityResult to recognise the sign-in result.
     */
    private static final int RC_SIGN_IN = 1;

    private TextView tvEmail;
    private EditText etAddress;
    private SessionManager sessionManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * The email that the save request sends; it starts as the argument and is replaced by a chosen
     * account.
     */
    private String stEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        sessionManager = new SessionManager(getActivity());
        // requestEmail makes the returned account carry the email that onActivityResult reads.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_account_bottom, container, false);

        tvEmail = view.findViewById(R.id.tvEmail);
        etAddress = view.findViewById(R.id.etAddress);

        // orEmpty shows a missing or placeholder value as an empty field.
        stEmail = orEmpty(getArguments().getString("email"));
        tvEmail.setText(stEmail);
        etAddress.setText(orEmpty(getArguments().getString("address")));

        view.findViewById(R.id.rlEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signs out first so the chooser appears every time.
                if (GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {
                    mGoogleSignInClient.signOut();
                }
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            }
        });

        view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed, so one made only of spaces is sent as an empty string.
                accountUpdate(etAddress.getText().toString().trim());
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are ignored here.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // A cancelled or failed sign-in keeps the email shown.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                tvEmail.setText(account.getEmail());
                // Updating stEmail makes the next save send the newly chosen email.
                stEmail = account.getEmail();
            } catch (ApiException e) {
            }
        }
    }

    private void accountUpdate(final String address) {
        String tag_string_req = "req_update_account";
        // Unlike the login check in SubActivity.post, the token header is always sent.
        String auth = "Token " + sessionManager.getDrfToken();
        // The location values are those the session holds when Save is tapped; this sheet cannot
        // change them.
        final HashMap<String, String> details = sessionManager.getUserDetails();

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_UPDATE_ACCOUNT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");

                            if (!error) {
                                // The server reports the profile's completeness, and the session
                                // stores it as an int.
                                sessionManager.setProfileComplete(jObj.getInt("profile_complete"));
                                JSONObject user = jObj.getJSONObject("user");
                                // The session takes the server's returned values, not the ones
                                // that were sent.
                                sessionManager.updateAccount(user.getString("email"), user.getString("address"),
                                        user.getString("state"), user.getString("district"),
                                        user.getString("sub_district"), user.getString("pincode"));
                                Toast.makeText(getActivity(), "Account details updated successfully", Toast.LENGTH_SHORT).show();
                                ((ProfileActivity) getActivity()).updateProfile();
                                // The sheet closes only on success; on an error answer it stays
                                // open for another try.
                                dismiss();
                            } else {
                                // The server's message is not shown; the user sees a fixed error
                                // code instead.
                                Toast.makeText(getActivity(), "Something went wrong. Error code 100", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An auth failure logs the session out but leaves this screen in place; other
                // failures are ignored.
                if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read when Volley builds the body, so an email chosen after Save was tapped could
                // still be sent.
                params.put("email", stEmail);
                params.put("address", address);
                params.put("state", orEmpty(details.get("state")));
                params.put("district", orEmpty(details.get("district")));
                params.put("sub_district", orEmpty(details.get("sub_district")));
                // The session key is "pin_code" while the form field is "pincode".
                params.put("pincode", orEmpty(details.get("pin_code")));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("Authorization", auth);
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * "" for a missing value: null, the literal "null" of the session, or the "Not available"
     * that ProfileActivity passes as an argument.
     */
    private String orEmpty(String value) {
        // For example, null gives "", "null" gives "", "Not available" gives "", and "Kerala" is
        // returned unchanged.
        return value == null || value.equals("null") || value.equals("Not available") ? "" : value;
    }
}
