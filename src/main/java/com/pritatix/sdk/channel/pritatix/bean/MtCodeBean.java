package com.pritatix.sdk.channel.pritatix.bean;

/**
 * Data of an SMS code answer. For an upstream (MO) login it holds the code the user sends and the
 * number to send it to; limit "1" means the phone must pass the extra verification next time.
 */
public class MtCodeBean {

    private String code;
    private String moPhone;
    /** seconds before a new code may be asked for */
    private int timeout;
    private String limit;

    public String getCode() {
        return code;
    }

    public String getMoPhone() {
        return moPhone;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getLimit() {
        return limit;
    }
}
