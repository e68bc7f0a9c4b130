/*
 * Runs a timed multiple-choice quiz for one chapter. onCreateView reads chapter_id from the
 * arguments, and getQuiz posts it with the session token, fills questions, answers and
 * right_answers from the JSON reply, shows the first question and starts the countdown. Taps on
 * the four answer cards go through onClick to selectAnswer, which records the choice in answers
 * straight away; the Next button then moves through check and advance states kept in btn_status.
 * When the countdown ends, answerQuiz posts every recorded answer and shows a score dialog. The
 * route field tells refreshToken which request to replay after it stores a new access token.
 */
package com.calravel.smartup.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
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
import com.calravel.smartup.R;
import com.calravel.smartup.SubjectActivity;
import com.calravel.smartup.app.AppConfig;
import com.calravel.smartup.app.AppController;
import com.calravel.smartup.helper.SessionManager;
import com.calravel.smartup.model.Question;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the whole quiz screen; it is its own click listener, and all shared state lives in the
 * fields below.
 */
public class QuizFragment extends Fragment implements View.OnClickListener {

    private TextView tvQuestion, tvOption1, tvOption2, tvOption3, tvOption4, tvTotalQuestionNo,
            tvQuestionNo, tvAnswer1, tvAnswer2, tvAnswer3, tvAnswer4, tvtimer, tvExit, tvQScore;
    private RelativeLayout rl1, rl2, rl3, rl4, rlContents, rlProgress;

    /**
     * unTick1 to unTick4 are the empty marks that resetTick shows on every card; selectAnswer and
     * checkAnswer swap them for a tick or a cross on the marked card.
     */
    private View bgHeader, unTick1, unTick2, unTick3, unTick4;

    private ProgressBar pbTimer;

    private Bundle data;

    private String primary_color;

    private CountDownTimer countDownTimer;

    /**
     * timer_flag counts elapsed ticks for the progress bar. question_index is the position in
     * questions. current_question_id stays -1 until setupQuestion runs. route is 0 for fetch and 1
     * for submit. btn_status is 0 while nothing is chosen, 1 once a card is chosen and 2 after the
     * check. selected_answer holds the card number, 1 to 4.
     */
    private int chapter_id, timer_flag = 0, question_index = 0, current_question_id = -1, route = 0,
            flag_final = 0, btn_status = 0, selected_answer = 0, current_chapter_id;

    /**
     * Questions in the order the server sent them; question_index and setupQuestion index into
     * this list.
     */
    private ArrayList<Question> questions = new ArrayList<>();

    private ImageView ivQuestion, cross1, cross2, cross3, cross4,
            tick1, tick2, tick3, tick4;

    private Button btnNext, btnPrev;

    private CardView cv1, cv2, cv3, cv4;

    /**
     * Maps each question id, as a string, to "no_answer" or to the chosen card number "1" to "4";
     * answerQuiz sends it as one JSON string.
     */
    private HashMap<String, String> answers = new HashMap<>();

    /**
     * Maps each question id, as a string, to right_answer exactly as the server sent it;
     * checkAnswer compares it with the string form of selected_answer.
     */
    private HashMap<String, String> right_answers = new HashMap<>();

    private ShimmerFrameLayout shimmerFrameLayout;

    private SessionManager sessionManager;

    /**
     * Shows questions whose type is neither 1 nor 2, using the page that htmlFormat builds.
     */
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The session is created here so the stored token is ready before onCreateView calls
        // getQuiz.
        sessionManager = new SessionManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);

        //getting arguments from activity
        data = getArguments();
        // Without arguments chapter_id keeps its default of 0, and the check before getQuiz then
        // skips the fetch.
        if(data != null){
            // getIntFromData returns 0 when the key is absent, so a missing chapter behaves like
            // no arguments at all.
            chapter_id = getIntFromData("chapter_id");
            primary_color = getArguments().getString("primary_color");
        }

        rlContents = view.findViewById(R.id.rlContents);

        shimmerFrameLayout = view.findViewById(R.id.shimmer_view_container);
        // The shimmer placeholder runs from the first frame until getQuiz gets a reply.
        shimmerLoading(0);

        bgHeader = view.findViewById(R.id.bgHeader);
        btnNext = view.findViewById(R.id.btnNext);
        ivQuestion = view.findViewById(R.id.ivQuestion);
        tvQuestion= view.findViewById(R.id.tvQuestion);
        tvOption1= view.findViewById(R.id.tvOption1);
        tvOption2= view.findViewById(R.id.tvOption2);
        tvOption3= view.findViewById(R.id.tvOption3);
        tvOption4= view.findViewById(R.id.tvOption4);
        tvTotalQuestionNo= view.findViewById(R.id.tvTotalQuestionNo);
        tvQuestionNo= view.findViewById(R.id.tvQuestionNo);
        tvAnswer1= view.findViewById(R.id.tvAnswer1);
        tvAnswer2= view.findViewById(R.id.tvAnswer2);
        tvAnswer3= view.findViewById(R.id.tvAnswer3);
        tvAnswer4= view.findViewById(R.id.tvAnswer4);
        tvtimer= view.findViewById(R.id.tvtimer);
        tvQScore= view.findViewById(R.id.tvQScore);
        tvExit= view.findViewById(R.id.tvExit);
        rl1= view.findViewById(R.id.rl1);
        rl2= view.findViewById(R.id.rl2);
        rl3= view.findViewById(R.id.rl3);
        rl4= view.findViewById(R.id.rl4);
        cv1= view.findViewById(R.id.cv1);
        cv2= view.findViewById(R.id.cv2);
        cv3= view.findViewById(R.id.cv3);
        cv4= view.findViewById(R.id.cv4);
        pbTimer= view.findViewById(R.id.pbTimer);
        tick1= view.findViewById(R.id.tick1);
        tick2= view.findViewById(R.id.tick2);
        tick3= view.findViewById(R.id.tick3);
        tick4= view.findViewById(R.id.tick4);
        cross1= view.findViewById(R.id.cross1);
        cross2= view.findViewById(R.id.cross2);
        cross3= view.findViewById(R.id.cross3);
        cross4= view.findViewById(R.id.cross4);
        unTick1= view.findViewById(R.id.unTick1);
        unTick2= view.findViewById(R.id.unTick2);
        unTick3= view.findViewById(R.id.unTick3);
        unTick4= view.findViewById(R.id.unTick4);
        btnPrev= view.findViewById(R.id.btnPrev);
        rlProgress = view.findViewById(R.id.rlProgress);

        webView = view.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is on so the script that htmlFormat's page loads from the app assets can run
        // inside the page.
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode fits the loaded page to the width of the
        // WebView.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // AppWebViewClients keeps followed links inside this WebView and toggles the rlProgress
        // overlay while pages load.
        webView.setWebViewClient(new AppWebViewClients());

        // All seven clickable views share onClick, which dispatches on the view id.
        rl1.setOnClickListener(this);
        rl2.setOnClickListener(this);
        rl3.setOnClickListener(this);
        rl4.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        tvExit.setOnClickListener(this);

        // 0 is the value left when no chapter_id was passed, so no request is made in that case.
        if(chapter_id != 0){
            getQuiz(chapter_id);
        }

        return view;
    }

    /**
     * Posts chapter_id to the chapter quiz endpoint and, on success, rebuilds the question list,
     * seeds answers with "no_answer", shows the question at question_index, sets the total counter
     * and starts the countdown with the returned duration.
     */
    private void getQuiz(final int chapter_id){
        shimmerLoading(0);
        // route 0 makes refreshToken call getQuiz again after it stores a new access token.
        route = 0;
        // Tag used to cancel the request
        String cancel_req_tag = "req_quiz";
        String url = AppConfig.URL_CHAPTER_QUIZ;
        // Built once and captured by getHeaders, so the token in effect at the time of the call is
        // the one sent with this request.
        final String jwt = "Token "+sessionManager.getDrfToken();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check for error node in json
                    if (!error) {
                        // The placeholder is swapped for the real content only once the reply
                        // reports no error.
                        shimmerLoading(1);
                        rlContents.setVisibility(View.VISIBLE);

                        current_chapter_id = jObj.getInt("current_chapter_id");

                        String qscore = "Qualifying Score : "+jObj.getString("qualifying_score");
                        tvQScore.setText(qscore);

                        int duration = jObj.getInt("duration");

                        JSONArray jArrayQuestion = jObj.getJSONArray("questions");

                        // Clearing prevents a repeated fetch from appending duplicates; answers
                        // and right_answers are keyed by id, so a repeated fetch overwrites their
                        // entries instead.
                        questions.clear();

                        for(int i = 0; i < jArrayQuestion.length(); i++){
                            // Each entry must carry every key read here; getInt or getString
                            // throws JSONException on a missing key, and the catch below then ends
                            // the handler.
                            int qid = jArrayQuestion.getJSONObject(i).getInt("id");
                            int qtype = jArrayQuestion.getJSONObject(i).getInt("question_type");
                            int qno = jArrayQuestion.getJSONObject(i).getInt("no_of_answers");

                            String qmsg = jArrayQuestion.getJSONObject(i).getString("question");
                            String qimg = jArrayQuestion.getJSONObject(i).getString("question_image");
                            String qhtml = jArrayQuestion.getJSONObject(i).getString("question_html");
                            String qans1 = jArrayQuestion.getJSONObject(i).getString("answer1");
                            String qans2 = jArrayQuestion.getJSONObject(i).getString("answer2");
                            String qans3 = jArrayQuestion.getJSONObject(i).getString("answer3");
                            String qans4 = jArrayQuestion.getJSONObject(i).getString("answer4");
                            String right_ans = jArrayQuestion.getJSONObject(i).getString("right_answer");

                            Question question = new Question();
                            question.id = qid;
                            question.type = qtype;
                            question.no_answers = qno;
                            question.question = qmsg;
                            question.question_image = qimg;
                            question.question_html = qhtml;
                            question.answer1 = qans1;
                            question.answer2 = qans2;
                            question.answer3 = qans3;
                            question.answer4 = qans4;
                            question.right_answer = right_ans;
                            questions.add(question);
                            // Keyed by the id as a string so checkAnswer can look it up with
                            // String.valueOf(current_question_id).
                            right_answers.put(String.valueOf(qid), right_ans);
                        }

                        if(questions.size() > 0){
                            for(Question ques : questions){
                                int id = ques.id;
                                // Seeding every id means setupQuestion's lookup always finds an
                                // entry, and the submitted JSON lists every question, answered or
                                // not.
                                answers.put(String.valueOf(id), "no_answer");
                            }
                            // On a first load question_index is 0, so the first question is shown.
                            setupQuestion(question_index);
                            // For example, 10 questions give "/10", shown beside "Question 1".
                            String tq = "/"+String.valueOf(questions.size());
                            tvTotalQuestionNo.setText(tq);
                            // duration is taken as minutes, since startTimer multiplies it by
                            // 60000.
                            startTimer(duration);
                        }else{
                            // With no questions the user sees a notice and leaves the screen, and
                            // the countdown is never started.
                            if(getActivity() != null) {
                                Snackbar.make(getActivity().findViewById(android.R.id.content), "Quiz is being updated, Please check later", Snackbar.LENGTH_LONG).show();
                                getActivity().onBackPressed();
                            }
                        }



                    } else {
                        // Error in response
                        String errorMsg = "Something went wrong. Error code 100";
                        Toast.makeText(getActivity(),
                                errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The loading stops, and every failure but an auth failure is told.
                shimmerLoading(1);
                if (getActivity() != null && !(error instanceof AuthFailureError))
                    Toast.makeText(getActivity(), "Something went wrong, Please try again", Toast.LENGTH_SHORT).show();
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                } else if (error instanceof AuthFailureError) {
                    // An auth failure ends the session through SessionManager.
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {


                } else if (error instanceof NetworkError) {


                } else if (error instanceof ParseError) {

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to quiz url
                Map<String, String> params = new HashMap<>();
                // chapter_id is the method parameter and is sent as a form field.
                params.put("chapter_id", String.valueOf(chapter_id));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                // Form encoding matches getBodyContentType, so getParams is sent as a urlencoded
                // body.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                // The Authorization header carries "Token " followed by the DRF token from the
                // session.
                params.put("Authorization", jwt);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);
    }

    /**
     * Posts chapter_id together with the whole answers map as JSON to the answer endpoint, then
     * shows a dialog with the score and whether the user qualified; a progress dialog covers the
     * screen until a reply or an error arrives.
     */
    private void answerQuiz(final int chapter_id){
        // route 1 makes refreshToken call answerQuiz again after it stores a new access token.
        route = 1;
        // Tag used to cancel the request
        String cancel_req_tag = "req_quiz_answer";
        String url = AppConfig.URL_CHAPTER_QUIZ_ANSWER;
        String jwt = "Token "+sessionManager.getDrfToken();

        // Built from answers at the time of the call, for example {"12":"3","13":"no_answer"}, and
        // captured by getParams below.
        JSONObject jsonObject = new JSONObject(answers);

        // Both the success listener and the error listener dismiss this dialog first.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean("error");

                    // Check for error node in json
                    if (!error) {

                        // Cancelling stops a countdown that is still running from reaching
                        // onFinish and posting the answers again.
                        if(countDownTimer != null) countDownTimer.cancel();

                        String total_score = jObj.getString("total_score");
                        String scored = jObj.getString("scored");
                        boolean qualified = jObj.getBoolean("qualified");

                        // The dialog uses the quiz_success layout; qualified picks which icon is
                        // shown and which message is set.
                        AlertDialog.Builder build = new AlertDialog.Builder(getActivity(), R.style.Dialog);
                        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
                        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.quiz_success, viewGroup, false);
                        TextView tvContinue = dialogView.findViewById(R.id.tvContinue);
                        TextView tvScore = dialogView.findViewById(R.id.tvScore);
                        ImageView ivSuccess = dialogView.findViewById(R.id.ivSuccess);
                        ImageView ivFailed = dialogView.findViewById(R.id.ivFailed);
                        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);

                        if(qualified){
                            ivSuccess.setVisibility(View.VISIBLE);
                            ivFailed.setVisibility(View.GONE);
                            tvMessage.setText("Congrats, You have been qualified");
                        }else{
                            ivSuccess.setVisibility(View.GONE);
                            ivFailed.setVisibility(View.VISIBLE);
                            tvMessage.setText("Sorry, You have not qualified for this practice test, Try again later");
                        }

                        // The server's strings are shown as they arrive, for example scored "7"
                        // and total_score "10" give "Your Score : 7/10".
                        tvScore.setText("Your Score : "+scored+"/"+total_score);


                        build.setView(dialogView);
                        final AlertDialog alertDialog = build.create();
                        // With both cancel paths turned off, the Continue text is the way to close
                        // the dialog.
                        alertDialog.setCancelable(false);
                        alertDialog.setCanceledOnTouchOutside(false);

                        tvContinue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When the host is SubjectActivity, its chapters are reloaded
                                // before the quiz is popped with onBackPressed.
                                if(getActivity() instanceof SubjectActivity){
                                    SubjectActivity subjectActivity = (SubjectActivity) getActivity();
                                    subjectActivity.getChapters();
                                }

                                getActivity().onBackPressed();
                                alertDialog.dismiss();
                            }
                        });

                        alertDialog.show();



                    } else {
                        // Error in response
                        String errorMsg = "Something went wrong. Error code 100";
                        Toast.makeText(getActivity(),
                                errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {


                } else if (error instanceof NetworkError) {


                } else if (error instanceof ParseError) {

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to quiz answer url
                Map<String, String> params = new HashMap<>();
                params.put("chapter_id", String.valueOf(chapter_id));
                // The answers map goes out as one form field holding the JSON text.
                params.put("answers", jsonObject.toString());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                params.put("Authorization", jwt);
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);
    }

    /**
     * Trades the stored refresh token for a new access token at the refresh endpoint, saves it
     * through SessionManager, then replays getQuiz or answerQuiz according to route.
     */
    private void refreshToken(){
        // Tag used to cancel the request
        String cancel_req_tag = "req_refresh_token";
        String url = AppConfig.URL_REFRESH_TOKEN;
        // Read once and captured by getParams.
        final String refresh = sessionManager.getKeyRefresh();

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.show();


        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);

                    String access_token = jObj.getString("access");
                    // The new access token is saved before the replay so the session holds it from
                    // then on.
                    sessionManager.setKeyAccess(access_token);

                    // route was set by whichever of getQuiz (0) or answerQuiz (1) ran last; any
                    // other value replays nothing.
                    if (route == 0){
                        getQuiz(chapter_id);
                    } else if (route == 1){
                        answerQuiz(chapter_id);
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                } else if (error instanceof AuthFailureError) {
                    sessionManager.logoutUser();
                } else if (error instanceof ServerError) {


                } else if (error instanceof NetworkError) {


                } else if (error instanceof ParseError) {

                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to refresh token url
                Map<String, String> params = new HashMap<>();
                // The refresh token is the only parameter, and no header override is added to this
                // request.
                params.put("refresh", refresh);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, cancel_req_tag);
    }

    /**
     * Draws the question at pos: it clears the old marks, lays out text, image or HTML according
     * to type, shows as many answer cards as needed, updates the question number, and re-marks any
     * answer already stored for that question.
     */
    private void setupQuestion(int pos){
        // Every caller passes question_index as pos, so this bound also protects
        // questions.get(pos).
        if(question_index < questions.size()){

            // Marks left from the previous question are cleared before the new one is drawn.
            resetAnswerBg();
            resetTick();
            Question question = questions.get(pos);

            // type 1 is a plain text question, type 2 an image, and any other value is HTML shown
            // in the WebView.
            if(question.type == 1){
                tvQuestion.setText(question.question);
                tvQuestion.setVisibility(View.VISIBLE);
                ivQuestion.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);

                // The first two cards may have been hidden by an image or HTML question.
                cv1.setVisibility(View.VISIBLE);
                cv2.setVisibility(View.VISIBLE);
                tvOption1.setVisibility(View.VISIBLE);
                String a = "a. "+question.answer1;
                tvOption1.setText(a);
                tvOption2.setVisibility(View.VISIBLE);
                String b = "b. "+question.answer2;
                tvOption2.setText(b);

                // org.json's getString returns the text "null" for a JSON null, so that literal
                // means the option is absent and its card is hidden.
                if(!question.answer3.equals("null")){
                    tvOption3.setVisibility(View.VISIBLE);
                    cv3.setVisibility(View.VISIBLE);
                    String c = "c. "+question.answer3;
                    tvOption3.setText(c);
                }else{
                    tvOption3.setVisibility(View.GONE);
                    cv3.setVisibility(View.GONE);
                }

                if(!question.answer4.equals("null")){
                    tvOption4.setVisibility(View.VISIBLE);
                    cv4.setVisibility(View.VISIBLE);
                    String d = "d. "+question.answer4;
                    tvOption4.setText(d);
                }else{
                    tvOption4.setVisibility(View.GONE);
                    cv4.setVisibility(View.GONE);
                }

            }else if(question.type == 2){
                // Picasso loads the image in the background and fills ivQuestion when it arrives.
                Picasso.get()
                        .load(question.question_image)
                        .into(ivQuestion);

                tvQuestion.setVisibility(View.GONE);
                ivQuestion.setVisibility(View.VISIBLE);

                // For image and HTML questions the option texts stay hidden, and the cards serve
                // only as numbered choice slots.
                tvOption1.setVisibility(View.GONE);
                tvOption2.setVisibility(View.GONE);
                tvOption3.setVisibility(View.GONE);
                tvOption4.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);

                // no_answers sets how many cards are shown, counting from the first; for example,
                // 3 shows cv1 to cv3. Any other value leaves card visibility as it was.
                switch(question.no_answers){
                    case 1:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.GONE);
                        cv3.setVisibility(View.GONE);
                        cv4.setVisibility(View.GONE);
                        break;
                    case 2:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.VISIBLE);
                        cv3.setVisibility(View.GONE);
                        cv4.setVisibility(View.GONE);
                        break;
                    case 3:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.VISIBLE);
                        cv3.setVisibility(View.VISIBLE);
                        cv4.setVisibility(View.GONE);
                        break;
                    case 4:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.VISIBLE);
                        cv3.setVisibility(View.VISIBLE);
                        cv4.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

            }else{
                webView.loadDataWithBaseURL("file:///android_asset/",
                        htmlFormat(question.question_html), "text/html", "utf-8", null);
                tvQuestion.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                ivQuestion.setVisibility(View.GONE);

                tvOption1.setVisibility(View.GONE);
                tvOption2.setVisibility(View.GONE);
                tvOption3.setVisibility(View.GONE);
                tvOption4.setVisibility(View.GONE);

                switch(question.no_answers){
                    case 1:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.GONE);
                        cv3.setVisibility(View.GONE);
                        cv4.setVisibility(View.GONE);
                        break;
                    case 2:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.VISIBLE);
                        cv3.setVisibility(View.GONE);
                        cv4.setVisibility(View.GONE);
                        break;
                    case 3:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.VISIBLE);
                        cv3.setVisibility(View.VISIBLE);
                        cv4.setVisibility(View.GONE);
                        break;
                    case 4:
                        cv1.setVisibility(View.VISIBLE);
                        cv2.setVisibility(View.VISIBLE);
                        cv3.setVisibility(View.VISIBLE);
                        cv4.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }

            // pos is zero-based, so pos 0 is shown as "Question 1".
            String no = "Question "+String.valueOf(pos+1);
            // Set before the restore below, because selectAnswer stores the answer under
            // current_question_id.
            current_question_id = question.id;
            tvQuestionNo.setText(no);

            // Restore a previously given answer
            if(!answers.get(String.valueOf(question.id)).equals("no_answer")){
                // selectAnswer re-marks the card, writes the same value back and sets btn_status
                // to 1, so Next shows "Submit Answer" again.
                selectAnswer(Integer.valueOf(answers.get(String.valueOf(question.id))));
            }

        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The answers are posted when the time runs out, and only while the quiz is on screen.
        if(countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Starts a countdown of duration minutes with one-second ticks; each tick moves pbTimer and
     * tvtimer, and onFinish posts the answers.
     */
    private void startTimer(int duration){

        // The tick counter restarts at zero so the progress percentage starts from zero.
        timer_flag = 0;
        // For example, a duration of 2 gives 120000 ms, which is 120 ticks.
        final int milSec = 1000 * 60 * duration;
        countDownTimer = new CountDownTimer(milSec, 1000)//target time, tick interval
        {

            @Override
            public void onTick(long millisUntilFinished) {//every time 1000 millisec or 1 sec pass
                // The percentage is ticks so far over total ticks; with 120 total ticks, after 30
                // ticks it is 30*100/120 = 25. timer_flag is read before it is incremented, so the
                // first tick shows 0.
                int progress = (timer_flag * 100) / (milSec / 1000);  // Calculate percentage for the progress bar
                timer_flag++;  // Incrementing the flag after each 1 sec
                pbTimer.setProgress(progress);  // Updating the progress on the UI

                // Updating time on textviews
                String hms = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                tvtimer.setText(hms);

            }

            @Override
            public void onFinish() {
                // Forces a full bar and 00:00, because the last onTick may fire with time still
                // left.
                pbTimer.setProgress(100);
                tvtimer.setText("00:00");
                // When time runs out, every answer recorded so far is posted.
                answerQuiz(chapter_id);
            }
        }.start();
    }

    /**
     * Marks card pos as chosen and stores pos for the current question at once, then shows the
     * Next button as "Submit Answer" and moves btn_status to 1.
     */
    private void selectAnswer(int pos){
        btn_status = 1;
        selected_answer = pos;
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setText("Submit Answer");
        resetAnswerBg();
        resetTick();

        if(current_question_id != -1){
            // Storing on every tap means a later tap overwrites the earlier choice, and a
            // countdown that ends before the check still posts this answer.
            answers.put(String.valueOf(current_question_id), String.valueOf(pos));
        }

        // A pos outside 1 to 4 leaves every card unmarked.
        switch (pos){
            case 1:
                rl1.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick1.setVisibility(View.VISIBLE);
                cross1.setVisibility(View.GONE);
                unTick1.setVisibility(View.GONE);
                break;

            case 2:
                rl2.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick2.setVisibility(View.VISIBLE);
                cross2.setVisibility(View.GONE);
                unTick2.setVisibility(View.GONE);
                break;

            case 3:
                rl3.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick3.setVisibility(View.VISIBLE);
                cross3.setVisibility(View.GONE);
                unTick3.setVisibility(View.GONE);
                break;

            case 4:
                rl4.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick4.setVisibility(View.VISIBLE);
                cross4.setVisibility(View.GONE);
                unTick4.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Called by Next in state 1. It marks the chosen card, then compares it with right_answers;
     * when they differ, it ticks the right card and turns the chosen card into a cross on the
     * wrong-answer background.
     */
    private void checkAnswer(){

        // The chosen card is first marked as correct; the wrong-answer pass below repaints it if
        // needed.
        switch (selected_answer){
            case 1:
                rl1.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick1.setVisibility(View.VISIBLE);
                cross1.setVisibility(View.GONE);
                unTick1.setVisibility(View.GONE);
                break;

            case 2:
                rl2.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick2.setVisibility(View.VISIBLE);
                cross2.setVisibility(View.GONE);
                unTick2.setVisibility(View.GONE);
                break;

            case 3:
                rl3.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick3.setVisibility(View.VISIBLE);
                cross3.setVisibility(View.GONE);
                unTick3.setVisibility(View.GONE);
                break;

            case 4:
                rl4.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                tick4.setVisibility(View.VISIBLE);
                cross4.setVisibility(View.GONE);
                unTick4.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        // Looked up by the id that setupQuestion set for the question on screen.
        String right_answer = right_answers.get(String.valueOf(current_question_id));

        // Compares string forms, so right_answer "3" matches selected_answer 3 through
        // String.valueOf.
        if(!right_answer.equals(String.valueOf(selected_answer))){

            Toast.makeText(getActivity(), "Sorry, wrong answer", Toast.LENGTH_SHORT).show();

            // The right card gets the tick; for example, right "3" with selected 2 ticks card 3.
            switch (right_answer){
                case "1":
                    rl1.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                    tick1.setVisibility(View.VISIBLE);
                    cross1.setVisibility(View.GONE);
                    unTick1.setVisibility(View.GONE);
                    break;

                case "2":
                    rl2.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                    tick2.setVisibility(View.VISIBLE);
                    cross2.setVisibility(View.GONE);
                    unTick2.setVisibility(View.GONE);
                    break;

                case "3":
                    rl3.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                    tick3.setVisibility(View.VISIBLE);
                    cross3.setVisibility(View.GONE);
                    unTick3.setVisibility(View.GONE);
                    break;

                case "4":
                    rl4.setBackground(getResources().getDrawable(R.drawable.bg_quiz_answer));
                    tick4.setVisibility(View.VISIBLE);
                    cross4.setVisibility(View.GONE);
                    unTick4.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }

            // The chosen card is then repainted with a cross; in the example, card 2 gets the
            // wrong background and the cross. This runs after the tick pass, and it only differs
            // from the right card on this branch, so the two passes never paint the same card.
            switch (selected_answer){
                case 1:
                    rl1.setBackground(getResources().getDrawable(R.drawable.bg_quiz_wrong_answer));
                    tick1.setVisibility(View.GONE);
                    unTick1.setVisibility(View.GONE);
                    cross1.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    rl2.setBackground(getResources().getDrawable(R.drawable.bg_quiz_wrong_answer));
                    tick2.setVisibility(View.GONE);
                    unTick2.setVisibility(View.GONE);
                    cross2.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    rl3.setBackground(getResources().getDrawable(R.drawable.bg_quiz_wrong_answer));
                    tick3.setVisibility(View.GONE);
                    unTick3.setVisibility(View.GONE);
                    cross3.setVisibility(View.VISIBLE);
                    break;

                case 4:
                    rl4.setBackground(getResources().getDrawable(R.drawable.bg_quiz_wrong_answer));
                    tick4.setVisibility(View.GONE);
                    unTick4.setVisibility(View.GONE);
                    cross4.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }else{
            Toast.makeText(getActivity(), "Congrats, right answer", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns all four cards to a plain white background before new marks are drawn.
     */
    private void resetAnswerBg(){
        rl1.setBackgroundColor(getResources().getColor(R.color.white));
        rl2.setBackgroundColor(getResources().getColor(R.color.white));
        rl3.setBackgroundColor(getResources().getColor(R.color.white));
        rl4.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Returns all four cards to the empty mark, with no tick or cross showing.
     */
    private void resetTick(){
        tick1.setVisibility(View.GONE);
        tick2.setVisibility(View.GONE);
        tick3.setVisibility(View.GONE);
        tick4.setVisibility(View.GONE);
        cross1.setVisibility(View.GONE);
        cross2.setVisibility(View.GONE);
        cross3.setVisibility(View.GONE);
        cross4.setVisibility(View.GONE);
        unTick1.setVisibility(View.VISIBLE);
        unTick2.setVisibility(View.VISIBLE);
        unTick3.setVisibility(View.VISIBLE);
        unTick4.setVisibility(View.VISIBLE);

    }

    /**
     * Cards rl1 to rl4 map to answers 1 to 4. Next moves through btn_status: in state 1 it checks
     * the answer, and in state 2 it advances to the next question or leaves the quiz. Prev steps
     * back one question or leaves from the first. Exit always leaves.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.rl1:
                selectAnswer(1);
                break;

            case R.id.rl2:
                selectAnswer(2);
                break;

            case R.id.rl3:
                selectAnswer(3);
                break;

            case R.id.rl4:
                selectAnswer(4);
                break;

            case R.id.btnNext:
                // State 1 means a card is chosen, so Next runs the check and moves to state 2.
                if(btn_status == 1){
                    checkAnswer();
                    btn_status = 2;
                    // On the last question the label becomes "Exit", because state 2 there leaves
                    // the screen.
                    if(question_index == questions.size() - 1){
                        btnNext.setText("Exit");
                    }else{
                        btnNext.setText("Next Question");
                    }

                }else if(btn_status == 2){
                    // In state 2 the quiz advances, resets to state 0 and hides Next until the
                    // user picks a card on the new question.
                    if(question_index != questions.size() - 1){
                        question_index++;
                        btn_status = 0;
                        btnNext.setVisibility(View.GONE);
                        setupQuestion(question_index);
                    }else{
                        getActivity().onBackPressed();
                    }
                }
                break;

            case R.id.btnPrev:
                // Going back redraws the earlier question, and setupQuestion restores its stored
                // answer; from the first question, Prev leaves the quiz.
                if(question_index > 0){
                    question_index--;
                    setupQuestion(question_index);
                }else{
                    getActivity().onBackPressed();
                }
                break;

            case R.id.tvExit:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }

    }

    //method to get int from bundle extra data
    private int getIntFromData(String str){
        // An absent key yields 0, the value onCreateView treats as no chapter.
        if(data.containsKey(str)){
            return data.getInt(str);
        }
        return 0;
    }

    //setting up shimmer loading
    public void shimmerLoading(int value){
        // 0 shows and starts the shimmer, 1 hides and stops it, and any other value does nothing.
        if(value == 0){
            shimmerFrameLayout.setVisibility(View.VISIBLE);
            shimmerFrameLayout.startShimmer();
        }else if(value == 1){
            shimmerFrameLayout.setVisibility(View.GONE);
            shimmerFrameLayout.stopShimmer();
        }

    }

    /**
     * Wraps a question's HTML fragment in a full UTF-8 page with a mobile viewport and a script
     * loaded from the app assets. Every "/media/uploads/" in the fragment is prefixed with
     * AppConfig.URL_ROOT, so "/media/uploads/a.png" becomes URL_ROOT + "/media/uploads/a.png" and
     * resolves against the server rather than the asset base URL.
     */
    private String htmlFormat(String html){
        String format = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\" />\n" +
                "    <meta charset=\"UTF-8\" />\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, shrink-to-fit=no, user-scalable=no\">\n" +
                "    <script src=\"file:///android_asset/es5/tex-mml-chtml.js\" type=\"text/javascript\"></script>\n" +
                "</head><body>\n"+
                html.replaceAll("/media/uploads/", AppConfig.URL_ROOT + "/media/uploads/")+
                "</body>\n" +
                "</html>";
        return format;
    }

    /**
     * An inner class rather than a static one, so it can reach the fragment's rlProgress overlay.
     */
    public class AppWebViewClients extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loading the URL here and returning true keeps the link inside this WebView, with the
            // overlay shown until onPageFinished.
            rlProgress.setVisibility(View.VISIBLE);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The overlay is hidden once the page has finished loading.
            rlProgress.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The overlay is shown for every page load, including the HTML that setupQuestion
            // loads.
            rlProgress.setVisibility(View.VISIBLE);
        }
    }


}
