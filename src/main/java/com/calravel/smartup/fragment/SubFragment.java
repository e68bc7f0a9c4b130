/*
 * Shows one subscription's price breakdown and lets the user choose how to obtain it. When the
 * view is built, the id from the arguments is posted to the details endpoint, and the reply fills
 * the title, details, price, tax and totals and sets the shared free flag. Two radio buttons
 * choose between a key dialog and online payment, and picking either one swaps the Unselect
 * button, which only shows a hint, for Proceed. Proceed then does one of three things: it
 * activates a free subscription through a second endpoint, opens the key dialog, or hands the id
 * to the hosting SubActivity to pay.
 */
package com.calravel.smartup.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.calravel.smartup.R;
import com.calravel.smartup.SubActivity;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubFragment extends Fragment {

    private LinearLayout llContent, llPayment;
    private TextView tvPayment, tvTitle, tvPrice, tvDetails, tvGrandTotal, tvTotal, tvDiscount, tvTaxTitle, tvTax;
    private Button btnProceed, btnUnselect;
    private RadioButton rbKey, rbPay;
    private RelativeLayout rlPayOnline, rlMentorKey;

    /**
     * Subscription id read from the fragment arguments. It stays null when there are no arguments
     * or no "id" entry; then no details are loaded and the pay path of Proceed does nothing.
     */
    private String id;
    /**
     * Set to 1 when the details reply says the user already has this subscription, and to 0
     * otherwise.
     */
    private int route = 0;
    /**
     * Set from the details reply. While it is true, Proceed calls the free-activation endpoint
     * instead of looking at the radio buttons. It starts false, so until the reply arrives Proceed
     * follows the radio choice.
     */
    private boolean free = false;

    private ProgressBar progressBar;

    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here in onCreate, which runs before onCreateView, so the token and login state
        // are ready when getSub builds its request.
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sub, container, false);

        llContent = view.findViewById(R.id.llContent);
        llPayment = view.findViewById(R.id.llPayment);
        tvPayment = view.findViewById(R.id.tvPayment);
        rlPayOnline = view.findViewById(R.id.rlPayOnline);
        rlMentorKey = view.findViewById(R.id.rlMentorKey);

        progressBar = view.findViewById(R.id.progressBar);
        tvGrandTotal = view.findViewById(R.id.tvGrandTotal);
        tvTotal = view.findViewById(R.id.tvTotal);
        tvDiscount = view.findViewById(R.id.tvDiscount);
        tvTaxTitle = view.findViewById(R.id.tvTaxTitle);
        tvTax = view.findViewById(R.id.tvTax);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvPrice = view.findViewById(R.id.tvPrice);
        tvDetails = view.findViewById(R.id.tvDetails);

        btnProceed = view.findViewById(R.id.btnProceed);
        btnUnselect = view.findViewById(R.id.btnUnselect);

        rbKey = view.findViewById(R.id.rbKey);
        rbPay = view.findViewById(R.id.rbPay);

        // Fetch the subscription id from the arguments and load its details
        Bundle bundle = getArguments();
        if (bundle != null) {
            id = bundle.getString("id");

            if (id != null) {
                // Called only after every view above has been looked up, because getSub at once
                // changes the visibility of btnUnselect, progressBar and llContent.
                getSub(id);
            }
        }

        ImageView ivBack = view.findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        rbKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRadioButton(1);
            }
        });

        rbPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRadioButton(2);
            }
        });

        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Free takes priority over the radio buttons. For a paid subscription with neither
                // button checked, Proceed does nothing.
                if (free) {
                    freeSub(id);
                } else {
                    if (rbKey.isChecked()) {
                        showKeyFragment();
                    } else if (rbPay.isChecked()) {
                        // Payment needs the host to be SubActivity. Under any other host, choosing
                        // pay and pressing Proceed does nothing.
                        if (getActivity() instanceof SubActivity) {
                            if (id != null) {
                                ((SubActivity) getActivity()).payOrder(id);
                            }
                        }
                    }
                }
            }
        });

        btnUnselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getActivity(), "Please Select a Payment Option", Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    /**
     * Makes the two radio buttons behave as one group. Value 1 (key) unchecks pay, value 2 (pay)
     * unchecks key, and either swaps Unselect for Proceed. Any other value changes nothing. The
     * clicked button checks itself, so only the other one is cleared here.
     */
    private void selectRadioButton(int radioButton) {
        switch (radioButton) {
            default:
                break;
            case 1:
                rbPay.setChecked(false);
                btnUnselect.setVisibility(View.GONE);
                btnProceed.setVisibility(View.VISIBLE);
                break;
            case 2:
                rbKey.setChecked(false);
                btnUnselect.setVisibility(View.GONE);
                btnProceed.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void getSub(final String subId) {
        // The content and the Unselect button stay hidden behind the spinner until a reply without
        // an error arrives.
        btnUnselect.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        llContent.setVisibility(View.GONE);

        final String url = AppConfig.URL_SUBSCRIPTION_DETAILS;
        // The token is read once, when the request is built, and getHeaders sends this captured
        // value.
        final String jwt = "Token " + sessionManager.getDrfToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Gone back before the reply: there is no screen to show it on.
                        if (getActivity() == null)
                            return;
                        progressBar.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Check for error node in json
                            boolean error = jsonObject.getBoolean("error");
                            // When the reply has error true, only the spinner goes away and the
                            // content stays hidden.
                            if (!error) {
                                String title = jsonObject.getString("title");
                                String details = jsonObject.getString("details");
                                double price = jsonObject.getDouble("price");
                                double tax = jsonObject.getDouble("tax");
                                double taxPercentage = jsonObject.getDouble("tax_percentage");

                                // Each getBoolean, getInt and getDouble throws JSONException when
                                // its key is missing. That skips the rest of the block, so nothing
                                // is filled in and the content stays hidden.
                                boolean subscription = jsonObject.getBoolean("subscription");
                                int type = jsonObject.getInt("subscription_type");
                                boolean expired = jsonObject.getBoolean("expired");
                                free = jsonObject.getBoolean("free");

                                if (title != null) {
                                    tvTitle.setText(title);
                                }

                                if (details != null) {
                                    tvDetails.setText(details);
                                }

                                // String.valueOf prints the double as it is, without fixed
                                // decimals. For example, price 100 with tax 18 at 18 percent shows
                                // "100.0" for price and total, "118.0" for the grand total, "18.0"
                                // for tax and "GST 18.0%", each amount after the rs prefix.
                                String priceText = getString(R.string.rs) + String.valueOf(price);
                                tvPrice.setText(priceText);
                                tvTotal.setText(priceText);
                                // The grand total adds the tax amount sent by the server. The
                                // percentage is used only for the label, and the discount is
                                // always shown as 0.0.
                                double total = price + tax;
                                String grandTotal = getString(R.string.rs) + String.valueOf(total);
                                tvGrandTotal.setText(grandTotal);
                                String taxString = getString(R.string.rs) + String.valueOf(tax);
                                tvTax.setText(taxString);
                                String gst = "GST " + String.valueOf(taxPercentage) + "%";
                                tvTaxTitle.setText(gst);
                                tvDiscount.setText(getString(R.string.rs) + "0.0");

                                // Choose appropriate route
                                if (subscription) {
                                    // The user already holds this subscription, so Proceed is
                                    // hidden.
                                    btnProceed.setVisibility(View.GONE);
                                    route = 1;
                                } else {
                                    btnProceed.setVisibility(View.VISIBLE);
                                    route = 0;
                                }

                                llContent.setVisibility(View.VISIBLE);
                                // Unselect stays visible until a radio choice swaps it for
                                // Proceed.
                                btnUnselect.setVisibility(View.VISIBLE);

                                if (free) {
                                    // Choice 1 unchecks pay and shows Proceed, and the payment
                                    // section is hidden. Because free is now true, Proceed goes to
                                    // freeSub no matter which button is checked.
                                    selectRadioButton(1);
                                    tvPayment.setVisibility(View.GONE);
                                    llPayment.setVisibility(View.GONE);
                                }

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
                        if (getActivity() == null)
                            return;
                        progressBar.setVisibility(View.GONE);

                        // An auth failure ends the session, and the clear-task flags start login
                        // in a fresh task so Back cannot return here. Any other failure is told.
                        if (!(error instanceof AuthFailureError))
                            Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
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
            protected Map<String, String> getParams() {
                // Posting parameters to sub url
                Map<String, String> params = new HashMap<String, String>();
                // Sent as a form field named sub_id, matching the urlencoded body type declared
                // below.
                params.put("sub_id", subId);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Request headers
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("Content-Type", "application/x-www-form-urlencoded");

                // Adding necessary headers and credentials
                if (sessionManager.isLoggedIn()) {
                    // The Authorization header is added only while the session is logged in. It
                    // carries the "Token " prefix built before the request.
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
        AppController.getInstance().addToRequestQueue(stringRequest, "req_sub");
    }

    /**
     * Posts the id to the free-activation endpoint, hiding the content behind the spinner
     * meanwhile. On success it sets the session's reload flag, shows a message and finishes the
     * host activity. An error reply, a JSON failure or a network failure brings the content back
     * with a retry message.
     */
    private void freeSub(final String subId) {
        progressBar.setVisibility(View.VISIBLE);
        llContent.setVisibility(View.GONE);

        final String url = AppConfig.URL_SUBSCRIPTION_FREE;
        final String jwt = "Token " + sessionManager.getDrfToken();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Gone back before the reply: there is no screen to show it on.
                        if (getActivity() == null)
                            return;
                        progressBar.setVisibility(View.GONE);

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Check for error node in json
                            boolean error = jsonObject.getBoolean("error");
                            // The content is shown again before the error flag is checked, so it
                            // is back in both outcomes. On success, though, the host is finished
                            // right after.
                            llContent.setVisibility(View.VISIBLE);
                            if (!error) {
                                btnProceed.setVisibility(View.GONE);
                                sessionManager.setReload(true);
                                Toast.makeText(getActivity(), "Premium successfully activated", Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            // Unlike getSub, an unreadable reply here restores the content and
                            // tells the user.
                            llContent.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() == null)
                            return;
                        progressBar.setVisibility(View.GONE);
                        // The content comes back so the user can try again.
                        llContent.setVisibility(View.VISIBLE);
                        if (!(error instanceof AuthFailureError))
                            Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();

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
            protected Map<String, String> getParams() {
                // Posting parameters to sub url
                Map<String, String> params = new HashMap<String, String>();
                params.put("sub_id", subId);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Request headers
                Map<String, String> headers = new HashMap<String, String>();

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
        AppController.getInstance().addToRequestQueue(stringRequest, "req_sub");
    }

    public void showKeyFragment() {
        MentorKeyFragment mentorKeyFragment = new MentorKeyFragment();
        // Shown as a dialog through the activity's fragment manager. A new fragment has no tag
        // until it is added, so the tag passed here is null.
        mentorKeyFragment.show(getActivity().getSupportFragmentManager(), mentorKeyFragment.getTag());
    }
}
