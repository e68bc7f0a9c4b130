/*
 * Loads the plans of the session's default course into a list and then activates a chosen plan by
 * one of two server routes: an online payment (payOrder) or a mentor key (subByKey). Every request
 * goes through post, which adds the session token and ends the session on an auth failure. The
 * list request refills the subscriptions list that the adapter shares. Both activation routes end
 * in the shared activation listener, which marks the session for reload and closes the screen.
 * subByKey sends the subId that showSub stored, so a plan must have been tapped first.
 */
package com.calravel.smartup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calravel.smartup.adapter.SubAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.fragment.SubFragment;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.listener.OnRecyclerItemClick;
import com.calravel.smartup.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.PaymentGateway;

/**
 * Lists the plans of the default course. A tap shows the plan in SubFragment, which activates a
 * free plan itself and hands an online payment or a mentor key back here.
 */
public class SubActivity extends AppCompatActivity {

    /** The SubAdapter holds this same list, so it is refilled in place. */
    private ArrayList<Subscription> subscriptions = new ArrayList<>();
    /**
     * Built in onCreate over the subscriptions list, so getSubs only needs to notify it after
     * refilling that list.
     */
    private SubAdapter subAdapter;
    /**
     * Visible only while the plan list loads; hidden by the list response and by every error that
     * post receives.
     */
    private ProgressBar progressBar;
    private SessionManager sessionManager;

    /** The plan SubFragment is showing; subByKey activates it. */
    private String subId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub);

        // Created before getSubs runs, because post reads the token from it and getSubs reads the
        // course id from it.
        sessionManager = new SessionManager(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        RecyclerView rvSub = (RecyclerView) findViewById(R.id.rvSub);
        // The click listener receives an Object, and the cast to Subscription relies on SubAdapter
        // passing its row's item.
        subAdapter = new SubAdapter(getApplicationContext(), subscriptions, new OnRecyclerItemClick() {
            @Override
            public void onItemClick(Object object) {
                showSub(((Subscription) object).getId());
            }
        });
        rvSub.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rvSub.setAdapter(subAdapter);

        ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Runs once per creation, so a recreated activity fetches the list again.
        getSubs();
    }

    /** The plan is added over the list and on the back stack, so back returns to the list. */
    private void showSub(String id) {
        // Stored before the fragment is shown so a later subByKey sends this plan's id; tapping
        // another plan overwrites it.
        subId = id;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SubFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        // add, not replace, keeps the list's views under the fragment, so popping the back stack
        // shows them again without reloading.
        transaction.add(R.id.fragmentLayout, fragment);
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        transaction.commit();
    }

    private void getSubs() {
        // Hidden again in the list response or in post's error listener, whichever fires.
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        // The course comes from the session, so the list follows whatever default course was last
        // saved there.
        params.put("course_id", sessionManager.getKeyDefaultCourse());

        post(AppConfig.URL_SUBSCRIPTIONS, params, "req_subscriptions", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden for any answer, including one whose error flag is true.
                progressBar.setVisibility(View.GONE);

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Check for error node in json
                    if (!jsonObject.getBoolean("error")) {
                        // When error is true the list keeps its previous contents and no message
                        // is shown.
                        JSONArray jsonArray = jsonObject.getJSONArray("subscriptions");
                        // Cleared first so a repeated load replaces the plans instead of appending
                        // duplicates.
                        subscriptions.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject sub = jsonArray.getJSONObject(i);
                            // A missing key throws JSONException, which skips the rest of the loop
                            // and the notify call below.
                            subscriptions.add(new Subscription(sub.getString("id"), sub.getString("title"),
                                    sub.getString("small_details"), sub.getString("price")));
                        }
                        // The whole list was replaced in place, so the adapter is told everything
                        // changed.
                        subAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Orders the plan, lets the payment service take the amount, and has the server verify a paid
     * answer, which activates the plan.
     */
    public void payOrder(String id) {
        Map<String, String> params = new HashMap<String, String>();
        // Only the plan id is sent; the order id and amount used below come back in the response.
        params.put("sub_id", id);

        post(AppConfig.URL_PAY_ORDER, params, "req_pay_order", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (!jsonObject.getBoolean("error")) {
                        // Final because the payment callback reads it later to build the
                        // verification request.
                        final String orderId = jsonObject.getString("order_id");
                        // The amount is passed on as the string the server returned.
                        PaymentGateway.open(SubActivity.this, orderId, jsonObject.getString("amount"), new PaymentGateway.Callback() {
                            @Override
                            public void onPaid(String paymentId, String signature) {
                                // The verification request pairs the server's order id with the
                                // payment id and signature that the payment callback returned.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("order_id", orderId);
                                params.put("payment_id", paymentId);
                                params.put("signature", signature);

                                // Uses the same activation listener as the key route, so success
                                // and failure look the same to the user.
                                post(AppConfig.URL_VERIFY_PAY_ORDER, params, "req_verify_pay_order", activation);
                            }

                            @Override
                            public void onUnpaid(String reason) {
                                // The reason is not shown; the user sees a fixed message and can
                                // tap the plan again.
                                Toast.makeText(SubActivity.this, "Payment failed, Please try again", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // A refused order shows the server's message, and the payment service is
                        // not opened.
                        Toast.makeText(SubActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        });
    }

    /** Activates the plan on screen with a mentor key. */
    public void subByKey(String key) {
        Map<String, String> params = new HashMap<String, String>();
        // subId comes from the last showSub call.
        params.put("sub_id", subId);
        params.put("key", key);

        // The server decides whether the key is valid; its answer goes to the activation listener.
        post(AppConfig.URL_SUB_KEY, params, "req_sub_key", activation);
    }

    /** Ends a payment check or a key: on success, as SubFragment.freeSub does. */
    private final Response.Listener<String> activation = new Response.Listener<String>() {
        // Runs for both the payment check and the key route.
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);

                if (!jsonObject.getBoolean("error")) {
                    // Set before finish() so the screen below refreshes its subscription state.
                    sessionManager.setReload(true);
                    Toast.makeText(SubActivity.this, "Premium successfully activated", Toast.LENGTH_SHORT).show();
                    // Closes the whole activity, including any SubFragment on its back stack.
                    finish();
                } else {
                    // On failure the screen stays open, so the user can retry with another key or
                    // payment.
                    Toast.makeText(SubActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // JSON error
                e.printStackTrace();
            }
        }
    };

    /** Posts the form with the token while logged in; an auth failure ends the session. */
    private void post(String url, final Map<String, String> params, String tag, Response.Listener<String> listener) {
        // The token is read when the request is built; the header itself is added only if the
        // session is still logged in when Volley asks for headers.
        final String jwt = "Token " + sessionManager.getDrfToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Hidden for a failure of any request, not only the list request.
                        progressBar.setVisibility(View.GONE);

                        // Other failures, such as timeouts or server errors, leave the screen as
                        // it is with no message.
                        if (error instanceof AuthFailureError) {
                            // Logout user and redirect to login page
                            sessionManager.logoutUser();
                            Intent intent = new Intent(SubActivity.this, LoginActivity.class);
                            // Clearing the task removes this screen and those below it, so back
                            // from login cannot return to them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // Returns the caller's map unchanged; Volley form-encodes it into the body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Request headers
                Map<String, String> headers = new HashMap<String, String>();

                // The form type is set both as a header and through getBodyContentType, which is
                // what Volley uses for the body.
                headers.put("Content-Type", "application/x-www-form-urlencoded");

                // Adding necessary headers and credentials
                if (sessionManager.isLoggedIn()) {
                    headers.put("Authorization", jwt);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, tag);
    }
}
