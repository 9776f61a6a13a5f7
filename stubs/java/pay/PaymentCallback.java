/* Stand-in for the payment SDK wrapper (pay.*: Alipay, WeChat Pay and PayPal), a billing service that is not served: a plain billing stand-in that answers unpaid. */
package pay;

/** Told the outcome of a payment: 1 paid, 4 the ticket changed, anything else not paid. */
public interface PaymentCallback {
    void onPayResult(int status);
}
