/*
 * Lists the signed-in user's subscriptions. When the view is built, it attaches a RecyclerView to
 * an adapter over the subscriptions field and then sends a GET to the user-subscriptions endpoint
 * with the session token. Each array entry becomes a Subscription; the list is cleared and
 * refilled, and then either the empty message shows or the adapter is told to redraw. An auth
 * failure logs the user out and restarts at login. The nav icon opens the drawer only when the
 * host is MainActivity.
 */
package com.calravel.smartup.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.calravel.smartup.adapter.UserSubAdapter;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionFragment extends Fragment {

    private ProgressBar progressBar;
    private TextView tvEmpty;
    private RecyclerView rvSub;
    private UserSubAdapter userSubAdapter;

    private SessionManager sessionManager;

    /**
     * Refilled in place by getSubs, which then calls notifyDataSetChanged on the adapter built
     * over this list.
     */
    private ArrayList<Subscription> subscriptions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        // Created here, before getSubs runs at the end of this method and reads the token and
        // login state.
        sessionManager = new SessionManager(getActivity());

        progressBar = view.findViewById(R.id.progressBar);

        rvSub = view.findViewById(R.id.rvSub);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        userSubAdapter = new UserSubAdapter(getActivity(), subscriptions);
        rvSub.setLayoutManager(layoutManager);
        rvSub.setAdapter(userSubAdapter);

        tvEmpty = view.findViewById(R.id.tvEmpty);

        ImageView navIcon = view.findViewById(R.id.navIcon);
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            }
        });

        // Called last, after the adapter, spinner and empty label are all bound, since the reply
        // handlers use them.
        getSubs();

        return view;
    }

    private void getSubs() {
        progressBar.setVisibility(View.VISIBLE);

        final String url = AppConfig.URL_USER_SUBSCRIPTIONS;
        final String jwt = "Token " + sessionManager.getDrfToken();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // getJSONArray throws when the "subscriptions" key is missing. The
                            // list is then left as it was and the empty label is not touched.
                            JSONArray subscriptions_json = jsonObject.getJSONArray("subscriptions");

                            // Cleared before the loop so that loading again does not add duplicate
                            // rows.
                            subscriptions.clear();

                            // Every entry must have all four keys. A missing one throws partway
                            // through, which leaves the entries read so far in the list without
                            // notifying the adapter.
                            for (int i = 0; i < subscriptions_json.length(); i++) {
                                String title = subscriptions_json.getJSONObject(i).getString("title");
                                int type = subscriptions_json.getJSONObject(i).getInt("type");
                                int trial_days = subscriptions_json.getJSONObject(i).getInt("trial_days");
                                boolean expired = subscriptions_json.getJSONObject(i).getBoolean("expired");

                                // The constructor takes expired before trial_days, which is not
                                // the order the fields are read in above.
                                Subscription subscription = new Subscription(title, type, expired, trial_days);

                                subscriptions.add(subscription);
                            }

                            // With no entries, only the empty message is shown and the adapter is
                            // not notified.
                            if (subscriptions.size() == 0) {
                                tvEmpty.setVisibility(View.VISIBLE);
                            } else {
                                tvEmpty.setVisibility(View.GONE);

                                userSubAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);

                        // Only an auth failure leads to any action. The other error types just
                        // hide the spinner, and no message is shown in this screen.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        } else if (error instanceof AuthFailureError) {
                            // Logout user and redirect to login page
                            sessionManager.logoutUser();
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else if (error instanceof ServerError || error instanceof NetworkError) {
                        } else if (error instanceof ParseError) {
                        }
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Request headers
                Map<String, String> headers = new HashMap<String, String>();

                // There is no getParams override, so this GET request sends only these headers,
                // with the token added when the session is logged in.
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
        AppController.getInstance().addToRequestQueue(stringRequest, "req_subs");
    }
}
