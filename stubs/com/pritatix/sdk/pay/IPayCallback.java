// Stand-in: the result interface of the outside billing library behind PritatixPay.
package com.pritatix.sdk.pay;

/**
 * The billing result: success() when paid, fail(message) when unpaid, failed or closed.
 */
public interface IPayCallback {
    void success();

    void fail(String resultMsg);
}
