package com.pritatix.sdk.bean;

import com.google.gson.Gson;

/**
 * The account of a login: parsed with Gson from the login answer's data, kept by
 * PritatixUserManager and stored by DbUtil. Field names are the JSON names.
 */
public class UserBean {
    /** account name */
    private String username;
    /** password as sent to the server (DesUtil-encrypted) */
    private String userpwd;
    /** session/user id given by the server */
    private String sid;
    /** user id shown to the game (the sid) */
    private String userId;
    /** numeric user id (face verification) */
    private long uid;
    /** login token */
    private String token;
    /** login time stamp from the server */
    private String timestamp;
    /** local login check (CookieUtil.encryptLoginCookie of username and sid) */
    private String checkStr;
    /** "1" for a guest (fast registered) account */
    private String isFast;
    /** "1" when real-name verified, "0" when not */
    private String realNameAuth;
    /** "1" adult, "0" minor */
    private String adult;
    private String age;
    /** "1" when a phone is bound */
    private String bind;
    private String registTime;
    /** code the server gives for setting a password */
    private String code;
    /** 1 password set; 3 the user must set one now (forced reminder) */
    private int isSetPwd;
    /** "1" when this login registered the account */
    private String isRegister;
    /** seconds of play left today; null when unlimited/unknown */
    private Long usableTime;
    /** account cancellation notice */
    private String destroyTip;
    /** server tip for guests whose time ran out */
    private String tip;
    /** id of the notice to show after login */
    private String noticeId;
    private String showProtocol;
    private String mmid;
    /** face verification strategy */
    private String faceStrategy;
    private String faceTitle;
    private String faceContent;
    /** text asking for a new real-name verification */
    private String reAuthTip;
    /** times the password-leak reminder was closed (a number as text) */
    private String warnCount = "0";
    /** yyyy-MM-dd up to which the password-leak reminder stays off */
    private String warnEndDate;
    /** yyyy-MM-dd of the privacy policy agreement */
    private String privacyEndDate;
    private String game;
    private String channelNo;
    /** "1" logged in, else the login status */
    private String status;
    private String message;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpwd() {
        return userpwd;
    }

    public void setUserpwd(String userpwd) {
        this.userpwd = userpwd;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getCheckStr() {
        return checkStr;
    }

    public void setCheckStr(String checkStr) {
        this.checkStr = checkStr;
    }

    public String getIsFast() {
        return isFast;
    }

    public void setIsFast(String isFast) {
        this.isFast = isFast;
    }

    public String getRealNameAuth() {
        return realNameAuth;
    }

    public void setRealNameAuth(String realNameAuth) {
        this.realNameAuth = realNameAuth;
    }

    public String getAdult() {
        return adult;
    }

    public void setAdult(String adult) {
        this.adult = adult;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getRegistTime() {
        return registTime;
    }

    public void setRegistTime(String registTime) {
        this.registTime = registTime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getIsSetPwd() {
        return isSetPwd;
    }

    public void setIsSetPwd(int isSetPwd) {
        this.isSetPwd = isSetPwd;
    }

    public String getIsRegister() {
        return isRegister;
    }

    public void setIsRegister(String isRegister) {
        this.isRegister = isRegister;
    }

    public Long getUsableTime() {
        return usableTime;
    }

    public void setUsableTime(Long usableTime) {
        this.usableTime = usableTime;
    }

    public String getDestroyTip() {
        return destroyTip;
    }

    public void setDestroyTip(String destroyTip) {
        this.destroyTip = destroyTip;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getShowProtocol() {
        return showProtocol;
    }

    public void setShowProtocol(String showProtocol) {
        this.showProtocol = showProtocol;
    }

    public String getMmid() {
        return mmid;
    }

    public String getFaceStrategy() {
        return faceStrategy;
    }

    public String getFaceTitle() {
        return faceTitle;
    }

    public String getFaceContent() {
        return faceContent;
    }

    public String getReAuthTip() {
        return reAuthTip;
    }

    public void setReAuthTip(String reAuthTip) {
        this.reAuthTip = reAuthTip;
    }

    public String getWarnCount() {
        return warnCount;
    }

    public void setWarnCount(String warnCount) {
        this.warnCount = warnCount;
    }

    public String getWarnEndDate() {
        return warnEndDate;
    }

    public void setWarnEndDate(String warnEndDate) {
        this.warnEndDate = warnEndDate;
    }

    public String getPrivacyEndDate() {
        return privacyEndDate;
    }

    public void setPrivacyEndDate(String privacyEndDate) {
        this.privacyEndDate = privacyEndDate;
    }

    public String getGame() {
        return game;
    }

    public void setGame(String game) {
        this.game = game;
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return this bean as Gson JSON (handed to SdkActivity as "userInfo")
     */
    public String objToStr() {
        return new Gson().toJson(this);
    }
}
