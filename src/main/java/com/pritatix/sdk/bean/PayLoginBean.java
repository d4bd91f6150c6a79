package com.pritatix.sdk.bean;

/**
 * Payment demanded before a login may go on (parsed from the login answer's message):
 * the amount to pay and the message sent on as "isPayLogin".
 */
public class PayLoginBean {

    private String amount;
    private String msg;

    public String getAmount() {
        return amount;
    }

    public String getMsg() {
        return msg;
    }
}
