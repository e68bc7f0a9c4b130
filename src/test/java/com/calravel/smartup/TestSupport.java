/*
 * Holds the shared test setup. Class initialisation starts BackendServer once per JVM and points
 * the app's URL roots at it through system properties. Any first use of TestSupport, such as
 * init() in setUp, therefore happens before app classes read their configuration. waitFor is the
 * one synchronisation point: it idles the main looper, where Volley delivers replies, until a
 * condition holds. signIn and post talk to the same server the app uses. offline swaps the JVM's
 * proxy selector for the length of a block.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calravel.smartup.helper.SessionManager;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * Test helpers: the backend stand-in, started once per JVM and set as the app's root before
 * AppConfig loads; a wait that runs the main looper, where Volley delivers its replies; a
 * sign-in for tests of screens behind the login; and steps run without a network.
 */
public final class TestSupport {

    /**
     * Static initialisers run in order, so BASE holds the server's root before the block below
     * uses it.
     */
    public static final String BASE = BackendServer.start();

    static {
        // These must be set before the app's configuration is read. Loading TestSupport first is
        // what guarantees that.
        System.setProperty("smartup.url_root", BASE);
        System.setProperty("smartup.url_file_root", BASE + "/storage");
    }

    private TestSupport() {
    }

    /**
     * Call first in a test, before any class that reads AppConfig is used. It also creates the
     * manifest's Picasso provider, which a device creates on start and Robolectric does not.
     */
    public static void init() {
        // Robolectric gives each test a new application, so the provider is set up again in every
        // test's setUp.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so a condition made true by already queued
            // main-thread work passes without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // The deadline is checked only after a failed try, so the condition is always tried at
            // least once.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // The short sleep gives network threads time to post their replies before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /** Lets the clock run, as the player's thread times its work by it, until the player has tracks. */
    public static void waitForTracks(SimpleExoPlayer player) throws Exception {
        waitFor(() -> {
            // idleFor advances the paused looper's clock by 100 ms on each pass, running the
            // delayed messages the player posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !player.getCurrentTrackGroups().isEmpty();
        });
    }

    /** Steps of a test that may throw. */
    public interface Steps {
        void run() throws Exception;
    }

    /**
     * Runs the steps with every connection refused, as on a phone without a network: each
     * connection goes through a proxy at a closed loopback port.
     */
    public static void offline(Steps steps) throws Exception {
        int closed;
        // Port 0 asks the OS for a free port. Closing the socket leaves that port with no
        // listener, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed));
        ProxySelector online = ProxySelector.getDefault();
        // Every URI gets only the closed proxy, so HttpURLConnection has no direct route to fall
        // back to.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(nowhere);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            steps.run();
        } finally {
            // Restored even if the steps throw, so later steps and tests are online again.
            ProxySelector.setDefault(online);
        }
    }

    /** Posts a form to the stand-in and returns the JSON reply. */
    public static JSONObject post(String path, String token, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // The params alternate name and value, and only values are URL-encoded. For example,
        // ("sub_id", "101") gives the body sub_id=101, and an odd count throws on the missing
        // value.
        for (int i = 0; i < params.length; i += 2)
            body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null)
            connection.setRequestProperty("Authorization", "Token " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx reply makes getInputStream throw an IOException, so callers get an exception
        // rather than the error body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** The OTP in the last SMS the stand-in sent to the phone. */
    public static String otp(String phone) {
        // The first run of six digits in the last SMS to this phone is taken as the code; if there
        // is none, the assertion fails.
        Matcher otp = Pattern.compile("\\d{6}").matcher(BackendServer.lastSms(phone));
        assertTrue(otp.find());
        return otp.group();
    }

    /**
     * Signs in through LoginActivity with the OTP the stand-in sent, as a user would; returns
     * the session's token.
     */
    public static String signIn(String phone) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etCode)).setText(phone.substring(0, phone.length() - 10));
        ((EditText) activity.findViewById(R.id.etMobile)).setText(phone.substring(phone.length() - 10));
        activity.findViewById(R.id.btnSendOtp).performClick();
        // The OTP panel appears once the server has accepted the send request, and only then has
        // the SMS been recorded.
        waitFor(() -> activity.findViewById(R.id.llOtp).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.etOtp)).setText(otp(phone));
        activity.findViewById(R.id.btnVerify).performClick();
        // LoginActivity finishes on a successful verification. The token is then read from the
        // session it wrote.
        waitFor(activity::isFinishing);
        return new SessionManager(activity).getDrfToken();
    }
}
