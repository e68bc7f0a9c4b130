package backend;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the payment service's checkout. It answers unpaid unless a test called
 * setAnswerPaid(true); a paid answer carries a signature that BackendServer checks.
 */
public final class PaymentGateway {
    /** Shared with BackendServer, which checks signatures under it. */
    public static final String SECRET = "smartup-payment-stand-in";
    private static volatile boolean answerPaid;

    public interface Callback {
        void onPaid(String paymentId, String signature);

        void onUnpaid(String reason);
    }

    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** Posts the answer for the order on the main looper. */
    public static void open(Activity activity, final String orderId, String amount, final Callback callback) {
        final boolean paid = answerPaid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                String paymentId = "pay_" + BackendServer.randomHex(8);
                callback.onPaid(paymentId, sign(orderId + "|" + paymentId));
            } else {
                callback.onUnpaid("Payment cancelled");
            }
        });
    }

    /** Lowercase hex HMAC-SHA256 of the text under SECRET. */
    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return BackendServer.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
