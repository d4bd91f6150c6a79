package com.pritatix.sdk.channel.pritatix.bean;

import com.google.gson.Gson;

/**
 * A notice shown after login. toString gives its Gson JSON, which is cached and parsed back.
 */
public class NoticeBean {

    private String noticeId;
    private String title;
    /** HTML text */
    private String content;
    /** page the "more" button opens; may be empty */
    private String link;

    public String getNoticeId() {
        return noticeId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
