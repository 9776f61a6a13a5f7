/* Stand-in for the payment SDK wrapper (pay.*: Alipay, WeChat Pay and PayPal), a billing service that is not served: a plain billing stand-in that answers unpaid. Only a test's own call to setAnswerForTest may make it answer otherwise. The order itself is the app server's (app.api.PayApi): it is placed before the billing answer, and a paid answer is reported to the server through the payment notice. */
package pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zebra.android.bo.MovementAnswer;
import com.zebra.android.bo.MovementTicket;

import java.util.List;

import app.api.PayApi;
import app.http.ApiResult;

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
     * amount; the outcome reaches the callback on the main thread. The order is placed with the
     * app server first (a refused order answers 4 when the tickets changed, else unpaid); with no
     * billing service here the payment is not made, and only a paid answer set by a test is
     * reported to the server as the payment notice.
     */
    public void pay(final int action, String subject, final String body, final int amount, final int count, int currencyType,
                    final String userId, final String movementId, final MovementTicket ticket, final String phone,
                    final List<MovementAnswer> answers) {
        final int billing = answer;
        new Thread(new Runnable() {
            public void run() {
                String outTradeNo = userId + "_" + movementId + "_" + System.currentTimeMillis();
                ApiResult order = null;
                if (action == 1) {
                    order = PayApi.createPrepay(activity, outTradeNo, body, amount, count, userId, movementId, ticket, phone, answers);
                } else if (action == 2) {
                    order = PayApi.createAlipayPrepay(activity, outTradeNo, amount, count, userId, movementId, ticket, phone, answers);
                } else if (action == 3) {
                    order = PayApi.createPaypalPrepay(activity, outTradeNo, amount, count, userId, movementId, ticket, phone, answers);
                }
                int status = STATUS_UNPAID;
                if (order != null && !order.isSuccess() && order.getCode() == -410) {
                    status = 4;
                } else if (order != null && order.isSuccess() && billing == 1) {
                    ApiResult notice = PayApi.sendPaypalNotify(activity, outTradeNo,
                            "TXN" + System.currentTimeMillis(), userId, movementId);
                    status = notice != null && notice.isSuccess() ? 1 : STATUS_UNPAID;
                }
                final int result = status;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onPayResult(result);
                    }
                });
            }
        }).start();
    }

    /** Takes the result of a payment screen; none is started here. */
    public void handleActivityResult(int resultCode, Intent data) {
    }

    /** Told the outcome the app acted on. */
    public void notifyResult(int status) {
        lastStatus = status;
    }
}
