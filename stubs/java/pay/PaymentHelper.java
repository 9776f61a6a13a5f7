/* Stand-in for the payment SDK wrapper (pay.*: Alipay, WeChat Pay and PayPal), a billing service that is not served: a plain billing stand-in that answers unpaid. Only a test's own call to setAnswerForTest may make it answer otherwise. */
package pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class PaymentHelper {
    /** The status of a payment that was not made. */
    public static final int STATUS_UNPAID = 0;

    private static int answer = STATUS_UNPAID;

    private final Activity activity;
    private final PaymentCallback callback;
    private int lastStatus = -1;

    public PaymentHelper(Activity activity, PaymentCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** For tests only: the status every later payment answers with. */
    public static void setAnswerForTest(int status) {
        answer = status;
    }

    /**
     * Starts a payment with the method given by action (WeChat 1, Alipay 2, PayPal 3) for the
     * amount; the outcome reaches the callback on the main thread. With no billing service here it
     * is not paid.
     */
    public void pay(int action, String subject, String body, int amount, int count, int currencyType, String userId,
                    String movementId, Object ticket, String phone, List<?> answers) {
        final int status = answer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onPayResult(status);
            }
        });
    }

    /** Takes the result of a payment screen; none is started here. */
    public void handleActivityResult(int resultCode, Intent data) {
    }

    /** Told the outcome the app acted on. */
    public void notifyResult(int status) {
        lastStatus = status;
    }
}
