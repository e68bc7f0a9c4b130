/*
 * Exercises LoginActivity through its views. requestOtp builds the activity, types the 10-digit
 * mobile number and waits for the OTP section. verify types a code, clicks Verify, waits for the
 * activity to finish and returns the intent it started. The codes come from TestSupport.otp, keyed
 * by the number with its 91 prefix. register makes a user with a finished profile by posting
 * straight to the login, verify and profile endpoints. The tests then check what SessionManager
 * stored and which screen comes next.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.calravel.smartup.helper.SessionManager;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * LoginActivity against the backend stand-in: OTP login, the SMS Retriever's code, and where a
 * login leads.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.init();
    }

    @Test
    public void wrongOtpIsRefusedAndTheRightOneLogsIn() throws Exception {
        register("919770000101", "primary_course", "1", "address", "1 Main Road");
        LoginActivity activity = requestOtp("9770000101");
        String otp = TestSupport.otp("919770000101");

        // The wrong code is 000000, unless that is the real code, in which case 111111 is used, so
        // it never equals the real one.
        type(activity, R.id.etOtp, otp.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btnVerify).performClick();
        // The toast text is polled because the refusal arrives with the reply.
        TestSupport.waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A refused code leaves the activity open and stores no session.
        assertFalse(new SessionManager(activity).isLoggedIn());

        Intent next = verify(activity, otp);
        // A user with a finished profile and a course goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SessionManager session = new SessionManager(activity);
        assertTrue(session.isLoggedIn());
        assertFalse(session.getDrfToken().isEmpty());
        assertEquals("919770000101", session.getUserDetails().get("phone"));
        assertEquals("1 Main Road", session.getUserDetails().get("address"));
        // The course comes from the primary_course field given to register. Its title is stored
        // next to it.
        assertEquals("1", session.getKeyDefaultCourse());
        assertEquals("VIII CBSE", session.getKeyDefaultCourseTitle());
    }

    @Test
    public void resentOtpFromTheSmsBroadcastIsFilledIn() throws Exception {
        // This number is never registered, so no earlier profile exists for it.
        LoginActivity activity = requestOtp("9770000102");
        String first = TestSupport.otp("919770000102");
        activity.findViewById(R.id.tvResend).performClick();
        // Resend issues a new code. The wait ensures the SMS built below carries the new code, not
        // the first one.
        TestSupport.waitFor(() -> !TestSupport.otp("919770000102").equals(first));

        Bundle extras = new Bundle();
        // The broadcast imitates the SMS Retriever: a SUCCESS status and the full message text,
        // from which the activity must extract the code.
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, BackendServer.lastSms("919770000102"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));
        TestSupport.waitFor(() -> ((EditText) activity.findViewById(R.id.etOtp)).getText().length() > 0);
        // The filled-in code must be the current one, not the first.
        assertEquals(TestSupport.otp("919770000102"), ((EditText) activity.findViewById(R.id.etOtp)).getText().toString());

        activity.findViewById(R.id.btnVerify).performClick();
        // Finishing is the sign that the code was accepted and the next screen started.
        TestSupport.waitFor(activity::isFinishing);
    }

    @Test
    public void firstLoginGoesToProfileCompletionAndOneWithoutCourseToSyllabus() throws Exception {
        LoginActivity activity = requestOtp("9770000103");
        Intent next = verify(activity, TestSupport.otp("919770000103"));
        assertEquals(ProfileCompleteActivity.class.getName(), next.getComponent().getClassName());
        // With no course chosen, the default course is stored as the four-letter text "null", not
        // as an empty value.
        assertEquals("null", new SessionManager(activity).getKeyDefaultCourse());

        register("919770000104", "address", "2 Main Road");
        activity = requestOtp("9770000104");
        next = verify(activity, TestSupport.otp("919770000104"));
        assertEquals(SyllabusActivity.class.getName(), next.getComponent().getClassName());
        // Source 1 marks the syllabus opened after login. The drawer opens it with 2.
        assertEquals(1, next.getIntExtra("source", 0));
    }

    /** A user made through the stand-in, with a completed profile of these fields. */
    static void register(String phone, String... fields) throws Exception {
        // The login request makes the server issue the code that TestSupport.otp reads next. The
        // first two calls send no token.
        TestSupport.post("/api/v1/otp/login/", null, "phone", phone);
        String token = TestSupport.post("/api/v1/otp/login/verify/", null, "phone", phone, "otp", TestSupport.otp(phone))
                .getString("token");
        // The token from verify authorises the profile post. fields go in name and value pairs.
        TestSupport.post("/api/v1/complete/profile/new/", token, fields);
    }

    private static void type(LoginActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static LoginActivity requestOtp(String mobile) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.etMobile, mobile);
        activity.findViewById(R.id.btnSendOtp).performClick();
        // The OTP section appears only after the code request succeeds, so this marks the reply's
        // arrival.
        TestSupport.waitFor(() -> activity.findViewById(R.id.llOtp).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static Intent verify(LoginActivity activity, String otp) throws Exception {
        type(activity, R.id.etOtp, otp);
        activity.findViewById(R.id.btnVerify).performClick();
        TestSupport.waitFor(activity::isFinishing);
        // Only valid after the finish wait, since the next screen is started on success.
        return shadowOf(activity).getNextStartedActivity();
    }
}
