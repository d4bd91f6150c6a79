/*
 * STAND-IN: this is not part of the SDK. It stands in for the pritatix account (sign-in) service
 * and its log-monitor service, which cannot be had here. It is a small HTTP server (JDK
 * com.sun.net.httpserver) that keeps accounts, guests, phones, ID cards, sessions, SMS codes,
 * notices and the received log posts in memory and computes every answer from the request and
 * that state. It speaks the forms that CommonHttpService, PritatixUserManager.isAdult,
 * PritatixSdkUser.reportPrivacyPolicyPermission and ExceptionReportUtil post.
 *
 * Start: java -cp <classes + gson + android-all> com.pritatix.stub.server.AccountServer [port]
 *        (default port 18080). In-process: AccountServer.start(0) (0 = a free port), getPort(),
 *        stop(). SMS codes are random 6 digits, printed to stdout ("[AccountServer] SMS ...") and
 *        readable with lastCode(phone). All passwords below are the plain text; the SDK sends
 *        DesUtil.encrypt(plain) as userpwd.
 *
 * Answer: {"status":"0","message":"...","type":"","data":"<JSON text as a string>"}; login data is
 * a UserBean: username, sid (8 digits), userId, uid, token, timestamp, code (set-password ticket of
 * the session), isFast, realNameAuth ("0" none, "1" done, "2" required), adult ("1" adult, "0"
 * minor, "2" unknown), age, bind ("1" phone bound), registTime, isSetPwd (1 set, 0 not set, 3 must
 * set), isRegister ("1" new account), usableTime (seconds; guests and minors only), tip, destroyTip,
 * noticeId (newest notice no login answer has named to the user yet, or ""), showProtocol ("1" until
 * a privacy log with agree "1" is held for the sid; a later agree "0" makes it "1" again), game,
 * channelNo, faceStrategy/faceTitle/faceContent (face accounts), warnEndDate (yyyy-MM-dd, password
 * leak warning), userpwd (echo of a password login; a new guest gets its DES-encrypted password).
 * One-click login (jiyanLogin): the carrier gateway is not here, so the token must be the phone
 * number itself (carrier and authCode non-blank); it then logs in / registers like an SMS login.
 *
 * Seeded accounts (game "demo"):
 *   username          password   phone          ID card / marks
 *   13800000001       pass1234   13800000001    adult (110101199003071233, 张三); has played "demo"
 *                                               and agreed to the privacy policy
 *   player01          pass1234   -              no ID (realNameAuth "0"): bind phone / bindIdCard
 *   player02          pass1234   13800000002    no ID, phone bound: bindIdCardNew
 *   13800000004       -          13800000004    adult ID, no password (isSetPwd 0), never played
 *                                               "demo": a guest can be bound onto it
 *   13800000009       -          13800000009    adult ID, no password, must set one (isSetPwd 3)
 *   minor01           pass1234   13800000005    ID of a 15-year-old: adult "0", usableTime
 *   minor02           pass1234   -              ID of a 15-year-old whose play time of today is
 *                                               used up: usableTime 0 + tip (pay -> paused-pay tip)
 *   child01           pass1234   13800000006    ID of a 10-year-old, no guardian: login -> 70027
 *   face01            pass1234   13800000007    no ID, face check pending, faceStrategy "2" -> 10026
 *   face02            pass1234   -              adult ID, face check pending, faceStrategy "1" -> 10026
 *   face03            pass1234   13800000003    no ID, phone bound; its real-name binding asks for a
 *                                               face check (bindIdCardNew -> 10026)
 *   payuser           pass1234   -              adult ID, pay login pending -> 10019
 *   frozen01          pass1234   13800000008    adult ID, password login only: SMS / one-click -> 10004
 *   destroy01         pass1234   -              adult ID, deletion pending -> 9 with destroyTip
 *   force01           pass1234   -              no ID, real name required (realNameAuth "2")
 *   notice01          pass1234   -              adult ID; a notice (id 1001) is addressed to it
 *   leak01            pass1234   -              adult ID, password leaked: warnEndDate = today + 7 days
 *   (852)91234567     pass1234   (852)91234567  overseas account, adult ID
 *   g10000017         guest123   -              guest registered 2 hours ago: usableTime 0 + tip
 * A username that no account has names the formal account bound to it as phone (login "账号/手机号").
 * Phone numbers 170xxxxxxxx need an uplink SMS (login code -> 70023); any other new number logs
 * in (and is registered) with a downlink code. The SMS gateway is not here: an uplink code counts
 * as received (setMoAutoDeliver(false) + receiveMo(phone, text) make it explicit).
 * ID cards for tests: idCardFor("yyyyMMdd") gives a valid 18-digit ID with that birth date.
 *
 * Status -> how it is reached:
 *   0      success of any call
 *   9      login of an account with a deletion pending (destroy01)
 *   10001  login / bind-status / find-password of an unknown username; a
 *          REGISTER_DYNAMIC / REG_OVERSEA code (or guestBindIdcard) for a phone already registered;
 *          GUEST_UPGRADE code or guestBindAccount for an unknown target
 *   10002  wrong password
 *   10003  wrong, expired or already used SMS code (mode "mo": uplink not received)
 *   10004  LOGIN_MT code, phoneCodeLogin or one-click login for an account marked password-only
 *          (frozen01 / 13800000008)
 *   10005  missing / malformed parameters or phone number, unknown code type
 *   10006  11th code for one phone on one day (the 10th answers limit "1")
 *   10007  ID card fails the format, check digit or birth date test
 *   10008  bind a phone that another account uses, or an account that has a phone already
 *   10009  session (sid / token / code) not held by the server for a bind / set-password call
 *   10010  password login of an account without a password (13800000004)
 *   10011  GUEST_UPGRADE code / guestBindAccount onto an account that has played the game
 *          (13800000001, or any account after it logs in to the game)
 *   10012  getNotice when the game has no notice for the user (else the newest one)
 *   10013 / 10014 / 10015  /api/user!getAdultInfo.action (sid, gameCode, cookie =
 *          lower(MD5(sid%game%YOUR_SIGN_SALT))): no real name / minor / adult; 10025 bad cookie
 *   10016  phone not bound, or not the account's bound phone (find password, bindIdCardNew)
 *   10017  guardian younger than 18 (bindParentInfo)
 *   10018  real-name binding of an account that has one (bindIdCard without reBind)
 *   10019  login of an account with a pay login pending (payuser); message is the PayLoginBean
 *          {"amount":"1","msg":"<ticket>"}; cleared by confirmPayLogin(username or ticket) or a
 *          POST /api/pay!payLoginNotify.action with isPayLogin=<ticket>
 *   10020  one-click login whose token is not a phone number, or blank carrier / authCode
 *   10021  guest sid unknown or not a guest (guest upgrade calls)
 *   10022  new password not 6-20 characters without spaces
 *   10024  checkLogin with a token the server does not hold (never issued, other user/sid, older
 *          than 30 days, dropped by resetPwdByPhone or dropSessions(username))
 *   10026  login of a face-pending account (face01, face02), or bindIdCardNew for one or for face03
 *          (the ID card is stored only when the face check passes); cleared by POST
 *          /api/face!verify.action (uid or sid) which answers {"status":"0","message":
 *          "<current session token>"} (the form FaceAuthHelper's callers parse)
 *   70023  LOGIN_MT code for a 170xxxxxxxx number: data is MtCodeBean {code, moPhone, timeout, limit}
 *   70027  login of an account whose ID card is under 14 and that has no guardian (child01);
 *          cleared by bindParentInfo (code of type PARENT_BIND to the guardian's phone)
 * Also: GET /terrace/... (and any *.html) answers a small HTML page; POST
 * /api/log_report!gdprAgreeLog.action and /api/log_report!eventLog.action (form field params =
 * JSON) are kept (gdprLogs(), eventLogs()) and answered {"status":"success"}.
 */
package com.pritatix.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.DesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AccountServer {

    public static final int DEFAULT_PORT = 18080;
    static final String DEFAULT_GAME = "demo";
    static final int DAILY_SMS_LIMIT = 10;
    static final long CODE_TTL_MS = 5 * 60 * 1000L;
    static final long SESSION_TTL_MS = 30L * 24 * 3600 * 1000;
    static final long GUEST_TRIAL_S = 3600;
    static final long MINOR_DAILY_S = 3600;
    static final int CODE_TIMEOUT_S = 60;
    static final String MO_GATEWAY = "1069012345";
    static final String SIGN_SALT = "YOUR_SIGN_SALT";

    private static final String[] LOGIN = {"LOGIN_MT", "LOGIN_OVERSEA"};
    private static final String[] REGISTER = {"REGISTER_DYNAMIC", "REG_OVERSEA"};
    private static final String[] BIND = {"BIND", "BIND_PHONE_OVERSEA"};
    private static final String[] IDCARD = {"BIND_ID_CARD_DYNAMIC", "BIND_ID_CARD_OVERSEA"};
    private static final String[] PWD = {"PWD_BACK", "PWD_BACK_OVERSEA"};
    private static final String[] UPGRADE = {"GUEST_UPGRADE", "UPGRADE_OVERSEA"};
    private static final String[] PARENT = {"PARENT_BIND"};

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    /** One account (formal or guest). */
    static final class Account {
        String username, pwd, sid, phone, idCard, realName;
        long uid, registTime;
        boolean guest, pwdOnly, facePending, faceOnRealName, forceRealName, mustSetPwd;
        String faceStrategy = "2";
        String payTicket;            // non-null: a pay login is pending
        String guardianPhone, guardianBirth;
        String destroyDate;          // non-null: deletion pending until this date
        String warnEndDate;          // non-null: password leaked, warn until this date
        Map<String, String> faceBinding; // the form of a real-name binding waiting for its face check
        String minorDay;             // day (yyyyMMdd) and time of a minor's first login that day
        long minorDayStart;
        final Set<String> games = new HashSet<>();
    }

    static final class Session {
        String token, username, sid, code;
        long created;
    }

    static final class SmsCode {
        String code, type;
        long expires;
        boolean mo, received;
    }

    static final class Notice {
        String id, game, title, content, link, target;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, SmsCode> codes = new HashMap<>();
    private final Map<String, Integer> smsCount = new HashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final Set<String> noticeSeen = new HashSet<>();
    private final Map<String, String> privacyAgree = new HashMap<>(); // sid -> last agree ("1"/"0")
    private final List<String> gdprLogs = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> eventLogs = Collections.synchronizedList(new ArrayList<String>());
    private int nextSid = 10000001;
    private int nextNotice = 1001;
    private boolean moAutoDeliver = true;

    private AccountServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        seed();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ------------------------------------------------------------------------------ public API

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AccountServer server = start(port);
        System.out.println("[AccountServer] listening on " + server.getUrl()
                + " (seeded accounts: see the header of AccountServer.java)");
        Thread.currentThread().join(); // serves until the process is stopped
    }

    /** Starts a server with freshly seeded state on port (0 = a free port). */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", the value for the settings' accountUrl / logmonitorUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code generated for phone (any type, uplink codes too), or null. */
    public synchronized String lastCode(String phone) {
        SmsCode c = codes.get(phone);
        return c == null ? null : c.code;
    }

    /** Adds a notice for every user of game; returns its noticeId. */
    public synchronized String addNotice(String game, String title, String content, String link) {
        return addNotice(game, title, content, link, null);
    }

    /** Clears the pending pay login of the account with that username or pay ticket. */
    public synchronized boolean confirmPayLogin(String usernameOrTicket) {
        for (Account a : accounts.values()) {
            if (a.payTicket != null && (a.username.equals(usernameOrTicket) || a.payTicket.equals(usernameOrTicket))) {
                a.payTicket = null;
                return true;
            }
        }
        return false;
    }

    /** Whether uplink codes count as received without receiveMo (default true). */
    public synchronized void setMoAutoDeliver(boolean autoDeliver) {
        moAutoDeliver = autoDeliver;
    }

    /** An uplink SMS from phone with text arrives; true if it carries the pending uplink code. */
    public synchronized boolean receiveMo(String phone, String text) {
        SmsCode c = codes.get(phone);
        if (c != null && c.mo && text != null && text.trim().equals(c.code)) {
            c.received = true;
            return true;
        }
        return false;
    }

    /** Drops every session of the user (its next checkLogin answers 10024). */
    public synchronized void dropSessions(String username) {
        sessions.values().removeIf(s -> s.username.equals(username));
    }

    /**
     * A snapshot of the account (username, pwd, phone, idCard, realName, sid, uid, guest,
     * realNameAuth, guardianPhone, facePending, payLogin, destroyDate, token = newest session), or
     * null if there is none.
     */
    public synchronized Map<String, String> account(String username) {
        Account a = accounts.get(username);
        if (a == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("username", a.username);
        m.put("pwd", a.pwd);
        m.put("phone", a.phone);
        m.put("idCard", a.idCard);
        m.put("realName", a.realName);
        m.put("sid", a.sid);
        m.put("uid", String.valueOf(a.uid));
        m.put("guest", String.valueOf(a.guest));
        m.put("realNameAuth", realNameAuth(a));
        m.put("guardianPhone", a.guardianPhone);
        m.put("facePending", String.valueOf(a.facePending));
        m.put("payLogin", String.valueOf(a.payTicket != null));
        m.put("destroyDate", a.destroyDate);
        Session s = newestSession(a);
        m.put("token", s == null ? null : s.token);
        return m;
    }

    /** The params JSON of every privacy-agreement log post received, in order. */
    public List<String> gdprLogs() {
        synchronized (gdprLogs) {
            return new ArrayList<>(gdprLogs);
        }
    }

    /** The params JSON of every event log post received, in order. */
    public List<String> eventLogs() {
        synchronized (eventLogs) {
            return new ArrayList<>(eventLogs);
        }
    }

    /** A valid 18-digit ID card number (region 110101) with the birth date yyyyMMdd. */
    public static String idCardFor(String yyyyMMdd) {
        String s = "110101" + yyyyMMdd + "123";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return s + ID_CHECK.charAt(sum % 11);
    }

    /** Age in years of a valid ID card number, or -1 if it fails the format / check digit / date. */
    public static int idAge(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        if (Character.toUpperCase(id.charAt(17)) != ID_CHECK.charAt(sum % 11)) {
            return -1;
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            LocalDate today = LocalDate.now();
            if (birth.isAfter(today) || birth.getYear() < 1900) {
                return -1;
            }
            return Period.between(birth, today).getYears();
        } catch (Exception e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------------------ seed

    private void seed() {
        String adult = idCardFor("19900307");
        String minor = idCardFor(LocalDate.now().minusYears(15).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
        String child = idCardFor(LocalDate.now().minusYears(10).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
        long monthAgo = System.currentTimeMillis() - 30L * 24 * 3600 * 1000;

        Account a = add("13800000001", "pass1234", "13800000001", adult, monthAgo);
        a.games.add(DEFAULT_GAME);
        privacyAgree.put(a.sid, "1");
        add("player01", "pass1234", null, null, monthAgo);
        add("player02", "pass1234", "13800000002", null, monthAgo);
        add("13800000004", null, "13800000004", adult, monthAgo);
        add("13800000009", null, "13800000009", adult, monthAgo).mustSetPwd = true;
        add("minor01", "pass1234", "13800000005", minor, monthAgo);
        add("child01", "pass1234", "13800000006", child, monthAgo);
        a = add("face01", "pass1234", "13800000007", null, monthAgo);
        a.facePending = true;
        a.faceStrategy = "2";
        a = add("face02", "pass1234", null, adult, monthAgo);
        a.facePending = true;
        a.faceStrategy = "1";
        add("payuser", "pass1234", null, adult, monthAgo).payTicket = "PL" + hex(8);
        add("frozen01", "pass1234", "13800000008", adult, monthAgo).pwdOnly = true;
        add("destroy01", "pass1234", null, adult, monthAgo).destroyDate =
                LocalDate.now().plusDays(15).toString();
        add("force01", "pass1234", null, null, monthAgo).forceRealName = true;
        add("notice01", "pass1234", null, adult, monthAgo);
        add("leak01", "pass1234", null, adult, monthAgo).warnEndDate = LocalDate.now().plusDays(7).toString();
        add("(852)91234567", "pass1234", "(852)91234567", adult, monthAgo);
        a = add(null, "guest123", null, null, System.currentTimeMillis() - 2 * 3600 * 1000L);
        a.guest = true;
        add("face03", "pass1234", "13800000003", null, monthAgo).faceOnRealName = true;
        a = add("minor02", "pass1234", null, minor, monthAgo);
        a.minorDay = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        a.minorDayStart = System.currentTimeMillis() - MINOR_DAILY_S * 1000;
        addNotice(DEFAULT_GAME, "系统公告", "欢迎来到游戏，本周末将进行停服维护，请留意游戏内通知。",
                getUrl() + "/terrace/news/notice.html", "notice01");
    }

    /** A new account; a null username makes a guest name "g" + sid. */
    private Account add(String username, String pwd, String phone, String idCard, long registTime) {
        Account a = new Account();
        a.sid = String.valueOf(nextSid++);
        a.uid = Long.parseLong(a.sid);
        a.username = username == null ? "g" + a.sid : username;
        a.pwd = pwd;
        a.phone = phone;
        a.idCard = idCard;
        a.realName = idCard == null ? null : "张三";
        a.registTime = registTime;
        accounts.put(a.username, a);
        return a;
    }

    private String addNotice(String game, String title, String content, String link, String target) {
        Notice n = new Notice();
        n.id = String.valueOf(nextNotice++);
        n.game = game;
        n.title = title;
        n.content = content;
        n.link = link;
        n.target = target;
        notices.add(n);
        return n.id;
    }

    // ------------------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                if (path.startsWith("/terrace/") || path.endsWith(".html") || "/".equals(path)) {
                    send(ex, 200, "text/html; charset=UTF-8", page(path));
                } else {
                    send(ex, 404, "text/plain; charset=UTF-8", "not found");
                }
                return;
            }
            String body = readBody(ex.getRequestBody());
            if (path.equals("/api/log_report!gdprAgreeLog.action") || path.equals("/api/log_report!eventLog.action")) {
                String json = logParams(body);
                boolean gdpr = path.contains("gdpr");
                (gdpr ? gdprLogs : eventLogs).add(json);
                if (gdpr) {
                    recordAgree(jsonToMap(json));
                }
                System.out.println("[AccountServer] log " + path + " " + json);
                send(ex, 200, "application/json; charset=UTF-8", "{\"status\":\"success\"}");
                return;
            }
            Map<String, String> p = new HashMap<>(parseForm(ex.getRequestURI().getRawQuery()));
            String answer;
            if (path.startsWith("/aes/")) {
                String json = AesUtil.decrypt(parseForm(body).get("params"));
                if (json == null || json.isEmpty()) {
                    answer = answer("10005", "参数解密失败", null);
                } else {
                    p.putAll(jsonToMap(json));
                    answer = route(path.substring(4), p);
                }
            } else {
                p.putAll(parseForm(body));
                answer = route(path, p);
            }
            if (answer == null) {
                send(ex, 404, "text/plain; charset=UTF-8", "not found");
                return;
            }
            System.out.println("[AccountServer] " + path + " -> " + answer);
            send(ex, 200, "application/json; charset=UTF-8", answer);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", "error");
        }
    }

    /** Dispatches a POST; null for an unknown path. */
    private synchronized String route(String path, Map<String, String> p) {
        switch (path) {
            case "/login/mobile!sdkLogin.action":
                return login(p);
            case "/login/mobile!sdkCheckLogin.action":
                return checkLogin(p);
            case "/login/mobile!guestRegister.action":
                return guestRegister(p);
            case "/login/mobile!jiyanLogin.action":
                return jiyanLogin(p);
            case "/login/mobile!phoneCodeLogin.action":
                return phoneCodeLogin(p);
            case "/login/mobile!guestBindAccount.action":
                return guestBindAccount(p);
            case "/login/mobile!guestBindIdcard.action":
                return guestBindIdcard(p);
            case "/message/send_mt_code":
            case "/message/send_oversea_mt_code":
            case "/message/send_phone_code":
            case "/message/send_oversea_code":
                return sendCode(p);
            case "/terrace/mobile/getPhoneBindMessage.do":
            case "/terrace/cloud/getPhoneBindMessage.do":
                return bindStatus(p);
            case "/api/notice!getNotice.action":
                return notice(p);
            case "/api/user!bindIdCard.action":
                return bindIdCard(p);
            case "/api/user!bindIdCardNew.action":
                return bindIdCardNew(p, true);
            case "/api/cloud!bindIdCard.action":
                return bindIdCardNew(p, false);
            case "/api/user!bindPhone.action":
                return bindPhone(p);
            case "/api/user!checkUserExists.action":
                return checkUserExists(p);
            case "/api/user!setPwd.action":
                return setPwd(p);
            case "/api/user!resetPwdByPhone.action":
                return resetPwd(p);
            case "/api/user!bindParentInfo.action":
                return bindParentInfo(p);
            case "/api/user!getAdultInfo.action":
                return adultInfo(p);
            case "/api/face!verify.action":
                return faceVerify(p);
            case "/api/pay!payLoginNotify.action":
                return confirmPayLogin(blankToNull(p.get("isPayLogin")) != null ? p.get("isPayLogin") : String.valueOf(p.get("username")))
                        ? answer("0", "ok", null) : answer("10005", "无待支付的登录验证", null);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------ logins

    private String login(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        if (a.pwd == null) {
            return answer("10010", "该账号未设置密码，请使用验证码登录", null);
        }
        if (!a.pwd.equals(DesUtil.decrypt(String.valueOf(p.get("userpwd"))))) {
            return answer("10002", "账号或密码错误", null);
        }
        return loginAnswer(a, p, null, false, p.get("userpwd"));
    }

    private String checkLogin(Map<String, String> p) {
        Session s = sessions.get(String.valueOf(p.get("token")));
        Account a = byName(p.get("username"));
        if (s == null || a == null || !s.username.equals(a.username) || !s.sid.equals(p.get("sid"))
                || System.currentTimeMillis() - s.created > SESSION_TTL_MS) {
            return answer("10024", "登录状态已失效，请重新登录", null);
        }
        return loginAnswer(a, p, s, false, null);
    }

    private String guestRegister(Map<String, String> p) {
        Account a = add(null, hex(4), null, null, System.currentTimeMillis());
        a.guest = true;
        return loginAnswer(a, p, null, true, DesUtil.encrypt(a.pwd));
    }

    private String jiyanLogin(Map<String, String> p) {
        String phone = p.get("token");
        if (!isPhone(phone) || blankToNull(p.get("carrier")) == null || blankToNull(p.get("authCode")) == null) {
            return answer("10020", "一键登录校验失败", null);
        }
        return phoneLogin(phone, p);
    }

    private String phoneCodeLogin(Map<String, String> p) {
        String phone = p.get("phone");
        if (!isPhone(phone)) {
            return answer("10005", "手机号格式错误", null);
        }
        Account a = findByPhone(phone);
        if (a != null && a.pwdOnly) {
            return answer("10004", "该账号已开启密码保护，请使用账号密码登录", null);
        }
        SmsCode c = codes.get(phone);
        boolean mo = "mo".equals(p.get("mode"));
        if (c == null || c.mo != mo || !typeIn(c.type, LOGIN) || c.expires < System.currentTimeMillis()
                || !c.code.equals(p.get("code"))) {
            return answer("10003", "验证码错误或已过期", null);
        }
        if (mo && !c.received && !moAutoDeliver) {
            return answer("10003", "尚未收到您发送的短信，请发送后重试", null);
        }
        codes.remove(phone);
        return phoneLogin(phone, p);
    }

    /** Logs in the account of a verified phone, registering it first if there is none. */
    private String phoneLogin(String phone, Map<String, String> p) {
        Account a = findByPhone(phone);
        if (a != null && a.pwdOnly) {
            return answer("10004", "该账号已开启密码保护，请使用账号密码登录", null);
        }
        boolean register = a == null;
        if (register) {
            a = add(phone, null, phone, null, System.currentTimeMillis());
        }
        return loginAnswer(a, p, null, register, null);
    }

    private String guestBindAccount(Map<String, String> p) {
        Account g = bySid(p.get("sid"));
        if (g == null || !g.guest) {
            return answer("10021", "游客账号不存在", null);
        }
        Account t = target(p.get("username"));
        String refused = upgradeRefusal(t, p);
        if (refused != null) {
            return refused;
        }
        if (!verify(t.phone, p.get("code"), UPGRADE)) {
            return answer("10003", "验证码错误或已过期", null);
        }
        accounts.remove(g.username);
        sessions.values().removeIf(s -> s.sid.equals(g.sid));
        return loginAnswer(t, p, null, false, null);
    }

    private String guestBindIdcard(Map<String, String> p) {
        Account g = bySid(p.get("sid"));
        if (g == null || !g.guest) {
            return answer("10021", "游客账号不存在", null);
        }
        String phone = p.get("phone");
        if (!isPhone(phone)) {
            return answer("10005", "手机号格式错误", null);
        }
        if (findByPhone(phone) != null) {
            return answer("10001", "此手机号已被注册，若确认号码无误可尝试绑定已有账号。", null);
        }
        String bad = checkIdCard(p);
        if (bad != null) {
            return bad;
        }
        if (!verify(phone, p.get("phoneCode"), REGISTER)) {
            return answer("10003", "验证码错误或已过期", null);
        }
        accounts.remove(g.username);
        sessions.values().removeIf(s -> s.sid.equals(g.sid));
        g.username = phone;
        g.phone = phone;
        g.guest = false;
        g.pwd = null;
        g.idCard = p.get("idCard").toUpperCase();
        g.realName = p.get("realName").trim();
        accounts.put(g.username, g);
        return loginAnswer(g, p, null, true, null);
    }

    /**
     * The login answer: a session (reuse or new) and the UserBean, with the status of the first
     * gate that holds: face (10026), pay login (10019), guardian (70027), deletion (9), else 0.
     */
    private String loginAnswer(Account a, Map<String, String> p, Session reuse, boolean register, String userpwd) {
        String game = game(p);
        a.games.add(game);
        Session s = reuse;
        if (s == null) {
            s = new Session();
            s.token = hex(16);
            s.username = a.username;
            s.sid = a.sid;
            s.code = hex(8);
            s.created = System.currentTimeMillis();
            sessions.put(s.token, s);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("username", a.username);
        if (userpwd != null) {
            d.put("userpwd", userpwd);
        }
        d.put("sid", a.sid);
        d.put("userId", a.sid);
        d.put("uid", a.uid);
        d.put("token", s.token);
        d.put("timestamp", String.valueOf(s.created));
        d.put("code", s.code);
        d.put("isFast", a.guest ? "1" : "0");
        d.put("realNameAuth", realNameAuth(a));
        int age = a.idCard == null ? -1 : idAge(a.idCard);
        d.put("adult", age < 0 ? "2" : age >= 18 ? "1" : "0");
        d.put("age", String.valueOf(Math.max(age, 0)));
        d.put("bind", a.phone != null ? "1" : "0");
        d.put("registTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.registTime)));
        d.put("isSetPwd", a.pwd != null ? 1 : a.mustSetPwd ? 3 : 0);
        d.put("isRegister", register ? "1" : "0");
        Long usable = usableTime(a, age);
        if (usable != null) {
            d.put("usableTime", usable);
            if (usable < 1) {
                d.put("tip", a.guest ? "您的游客体验时长已用完，请升级为正式账号后继续游戏"
                        : "您今日的游戏时长已用完，请合理安排游戏时间");
            }
        }
        if (a.warnEndDate != null) {
            d.put("warnEndDate", a.warnEndDate);
        }
        if (a.destroyDate != null) {
            d.put("destroyTip", "账号注销冷静期：将于" + a.destroyDate + "完成注销，如需撤销请联系客服");
        }
        Notice n = newestNotice(a.username, game, true);
        if (n != null) {
            noticeSeen.add(a.username + "|" + n.id);
        }
        d.put("noticeId", n == null ? "" : n.id);
        d.put("showProtocol", "1".equals(privacyAgree.get(a.sid)) ? "0" : "1");
        d.put("game", game);
        d.put("channelNo", p.get("channelNo"));
        if (a.facePending) {
            putFace(d, a);
            return answer("10026", "为保障账号安全，请完成人脸验证", d);
        }
        if (a.payTicket != null) {
            Map<String, String> pay = new LinkedHashMap<>();
            pay.put("amount", "1");
            pay.put("msg", a.payTicket);
            return answer("10019", gson.toJson(pay), d);
        }
        if (age >= 0 && age < 14 && a.guardianPhone == null) {
            return answer("70027", "未满14周岁的用户需经监护人同意后方可登录", d);
        }
        if (a.destroyDate != null) {
            return answer("9", "账号处于注销冷静期", d);
        }
        return answer("0", "登录成功", d);
    }

    private Long usableTime(Account a, int age) {
        long now = System.currentTimeMillis();
        if (a.guest) {
            return Math.max(0, GUEST_TRIAL_S - (now - a.registTime) / 1000);
        }
        if (age >= 0 && age < 18) {
            String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
            if (!today.equals(a.minorDay)) {
                a.minorDay = today;
                a.minorDayStart = now;
            }
            return Math.max(0, MINOR_DAILY_S - (now - a.minorDayStart) / 1000);
        }
        return null;
    }

    private void putFace(Map<String, Object> d, Account a) {
        d.put("uid", a.uid);
        d.put("faceStrategy", a.faceStrategy);
        d.put("faceTitle", "人脸验证");
        d.put("faceContent", "为保障您的账号安全，请进行人脸验证");
    }

    // ------------------------------------------------------------------------------ SMS codes

    /** Why a guest can't be moved onto the target account, or null when it can. */
    private String upgradeRefusal(Account t, Map<String, String> p) {
        if (t == null) {
            return answer("10001", "账号不存在", null);
        }
        if (t.phone == null) {
            return answer("10016", "该账号未绑定手机", null);
        }
        if (t.games.contains(game(p))) {
            return answer("10011", "该账号已有本游戏数据，无法绑定", null);
        }
        return null;
    }

    private String sendCode(Map<String, String> p) {
        String type = String.valueOf(p.get("type"));
        String phone = p.get("phone");
        if (typeIn(type, UPGRADE)) {
            Account t = target(p.get("username"));
            String refused = upgradeRefusal(t, p);
            return refused != null ? refused : issue(t.phone, type, false);
        }
        if (!isPhone(phone)) {
            return answer("10005", "手机号格式错误", null);
        }
        if (typeIn(type, LOGIN)) {
            Account a = findByPhone(phone);
            if (a != null && a.pwdOnly) {
                return answer("10004", "该账号已开启密码保护，请使用账号密码登录", null);
            }
            return issue(phone, type, phone.matches("170\\d{8}"));
        }
        if (typeIn(type, REGISTER)) {
            if (findByPhone(phone) != null) {
                return answer("10001", "此手机号已被注册，若确认号码无误可尝试绑定已有账号。", null);
            }
            return issue(phone, type, false);
        }
        if (typeIn(type, BIND)) {
            if (findByPhone(phone) != null) {
                return answer("10008", "该手机号已被其他账号绑定", null);
            }
            return issue(phone, type, false);
        }
        if (typeIn(type, PWD)) {
            Account a = byName(p.get("username"));
            if (a == null) {
                return answer("10001", "账号不存在", null);
            }
            if (!phone.equals(a.phone)) {
                return answer("10016", a.phone == null ? "该账号未绑定手机" : "手机号与账号绑定的手机不一致", null);
            }
            return issue(phone, type, false);
        }
        if (typeIn(type, IDCARD) || typeIn(type, PARENT)) {
            return issue(phone, type, false);
        }
        return answer("10005", "不支持的验证码类型", null);
    }

    /** Generates, stores and logs a code for phone; counts the phone's daily sends. */
    private String issue(String phone, String type, boolean mo) {
        String key = phone + "|" + LocalDate.now();
        int count = smsCount.getOrDefault(key, 0);
        Map<String, Object> d = new LinkedHashMap<>();
        if (count >= DAILY_SMS_LIMIT) {
            d.put("limit", "1");
            return answer("10006", "今日验证码发送次数已达上限", d);
        }
        smsCount.put(key, ++count);
        SmsCode c = new SmsCode();
        c.code = String.format("%06d", random.nextInt(1000000));
        c.type = type;
        c.mo = mo;
        c.expires = System.currentTimeMillis() + CODE_TTL_MS;
        codes.put(phone, c);
        System.out.println("[AccountServer] SMS " + (mo ? "uplink code for " : "to ") + phone + ": " + c.code + " (" + type + ")");
        if (mo) {
            d.put("code", c.code);
            d.put("moPhone", MO_GATEWAY);
        }
        d.put("timeout", CODE_TIMEOUT_S);
        d.put("limit", count >= DAILY_SMS_LIMIT ? "1" : "0");
        return mo ? answer("70023", "请使用本机发送短信验证码完成登录", d) : answer("0", "验证码已发送", d);
    }

    /** True (and the code is used up) if phone holds code of one of types and it has not expired. */
    private boolean verify(String phone, String code, String[] types) {
        SmsCode c = phone == null ? null : codes.get(phone);
        if (c == null || c.mo || !typeIn(c.type, types) || c.expires < System.currentTimeMillis() || !c.code.equals(code)) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    // ------------------------------------------------------------------------------ account calls

    private String bindStatus(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("isBind", a.phone != null);
        d.put("phone", a.phone == null ? "" : a.phone);
        return answer("0", "ok", d);
    }

    private String notice(Map<String, String> p) {
        Account a = byName(p.get("username"));
        Notice n = newestNotice(a == null ? String.valueOf(p.get("username")) : a.username, game(p), false);
        if (n == null) {
            return answer("10012", "暂无公告", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("noticeId", n.id);
        d.put("title", n.title);
        d.put("content", n.content);
        d.put("link", n.link);
        return answer("0", "ok", d);
    }

    private String bindIdCard(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        if (a.idCard != null && !"1".equals(p.get("reBind"))) {
            return answer("10018", "该账号已完成实名认证", null);
        }
        String bad = checkIdCard(p);
        if (bad != null) {
            return bad;
        }
        String phone = p.get("phone");
        if (!verify(phone, p.get("phoneCode"), IDCARD)) {
            return answer("10003", "验证码错误或已过期", null);
        }
        setIdCard(a, p);
        Account owner = findByPhone(phone);
        if (a.phone == null && (owner == null || owner == a)) {
            a.phone = phone;
        }
        return answer("0", "实名认证成功", realNameData(a));
    }

    private String bindIdCardNew(Map<String, String> p, boolean face) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        Session s = sessions.get(String.valueOf(p.get("token")));
        if (s == null || !s.sid.equals(a.sid) || !a.sid.equals(p.get("sid"))) {
            return answer("10009", "登录状态已失效，请重新登录", null);
        }
        if (a.phone == null) {
            return answer("10016", "账号未绑定手机，请先验证手机", null);
        }
        if (a.idCard != null) {
            return answer("10018", "该账号已完成实名认证", null);
        }
        String bad = checkIdCard(p);
        if (bad != null) {
            return bad;
        }
        if (face && (a.facePending || a.faceOnRealName)) {
            a.faceBinding = p;
            Map<String, Object> d = new LinkedHashMap<>();
            putFace(d, a);
            return answer("10026", "请完成人脸验证", d);
        }
        setIdCard(a, p);
        return answer("0", "实名认证成功", realNameData(a));
    }

    private String bindPhone(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        String phone = p.get("phone");
        if (a.phone != null) {
            return answer("10008", "该账号已绑定手机", null);
        }
        if (!isPhone(phone)) {
            return answer("10005", "手机号格式错误", null);
        }
        if (findByPhone(phone) != null) {
            return answer("10008", "该手机号已被其他账号绑定", null);
        }
        if (!verify(phone, p.get("code"), BIND)) {
            return answer("10003", "验证码错误或已过期", null);
        }
        a.phone = phone;
        return answer("0", "绑定成功", null);
    }

    private String checkUserExists(Map<String, String> p) {
        String username = blankToNull(p.get("username"));
        if (username == null) {
            return answer("10005", "请输入账号", null);
        }
        Account a = byName(username);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("isExists", a != null && !a.guest);
        return answer("0", "ok", d);
    }

    private String setPwd(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        Session s = sessions.get(String.valueOf(p.get("token")));
        if (s == null || !s.username.equals(a.username) || !s.code.equals(p.get("code"))) {
            return answer("10009", "登录状态已失效，请重新登录", null);
        }
        String plain = DesUtil.decrypt(String.valueOf(p.get("userpwd")));
        if (!validPwd(plain)) {
            return answer("10022", "密码须为6-20位字符且不含空格", null);
        }
        a.pwd = plain;
        return answer("0", "密码设置成功", null);
    }

    private String resetPwd(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        String phone = p.get("phone");
        if (a.phone == null || !a.phone.equals(phone)) {
            return answer("10016", a.phone == null ? "该账号未绑定手机" : "手机号与账号绑定的手机不一致", null);
        }
        String plain = DesUtil.decrypt(String.valueOf(p.get("userpwd")));
        if (!validPwd(plain)) {
            return answer("10022", "密码须为6-20位字符且不含空格", null);
        }
        if (!verify(phone, p.get("phoneCode"), PWD)) {
            return answer("10003", "验证码错误或已过期", null);
        }
        a.pwd = plain;
        dropSessions(a.username);
        return answer("0", "密码修改成功", null);
    }

    private String bindParentInfo(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        if (!a.sid.equals(p.get("sid"))) {
            return answer("10009", "登录状态已失效，请重新登录", null);
        }
        String phone = p.get("phone");
        if (!isPhone(phone)) {
            return answer("10005", "手机号格式错误", null);
        }
        LocalDate birth = parseDate(p.get("birthDate"));
        if (birth == null || birth.isAfter(LocalDate.now())) {
            return answer("10005", "出生日期格式错误", null);
        }
        if (Period.between(birth, LocalDate.now()).getYears() < 18) {
            return answer("10017", "监护人须年满18周岁", null);
        }
        if (!verify(phone, p.get("code"), PARENT)) {
            return answer("10003", "验证码错误或已过期", null);
        }
        a.guardianPhone = phone;
        a.guardianBirth = birth.toString();
        return answer("0", "监护人信息提交成功", null);
    }

    private String adultInfo(Map<String, String> p) {
        String sid = String.valueOf(p.get("sid"));
        String expected = md5(sid + "%" + p.get("gameCode") + "%" + SIGN_SALT);
        if (!expected.equalsIgnoreCase(String.valueOf(p.get("cookie")))) {
            return answer("10025", "签名错误", null);
        }
        Account a = bySid(sid);
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        int age = a.idCard == null ? -1 : idAge(a.idCard);
        if (age < 0) {
            return answer("10013", "未实名认证", null);
        }
        return age < 18 ? answer("10014", "未成年", null) : answer("10015", "已成年", null);
    }

    private String faceVerify(Map<String, String> p) {
        Account a = bySid(p.get("sid"));
        if (a == null && blankToNull(p.get("uid")) != null) {
            for (Account x : accounts.values()) {
                if (String.valueOf(x.uid).equals(p.get("uid"))) {
                    a = x;
                }
            }
        }
        if (a == null) {
            return answer("10001", "账号不存在", null);
        }
        a.facePending = false;
        a.faceOnRealName = false;
        if (a.faceBinding != null) {
            setIdCard(a, a.faceBinding);
            a.faceBinding = null;
        }
        Session s = newestSession(a);
        return answer("0", s == null ? "" : s.token, null);
    }

    // ------------------------------------------------------------------------------ helpers

    private String realNameAuth(Account a) {
        return a.idCard != null ? "1" : a.forceRealName ? "2" : "0";
    }

    private Map<String, Object> realNameData(Account a) {
        int age = idAge(a.idCard);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("realNameAuth", "1");
        d.put("adult", age >= 18 ? "1" : "0");
        d.put("age", String.valueOf(age));
        return d;
    }

    /** Null if idCard and realName pass, else the error answer. */
    private String checkIdCard(Map<String, String> p) {
        if (idAge(p.get("idCard")) < 0) {
            return answer("10007", "身份证号码有误，请核对后重新输入", null);
        }
        String name = blankToNull(p.get("realName"));
        if (name == null || name.trim().length() < 2 || name.trim().length() > 30) {
            return answer("10005", "请输入正确的真实姓名", null);
        }
        return null;
    }

    private void setIdCard(Account a, Map<String, String> p) {
        a.idCard = p.get("idCard").toUpperCase();
        a.realName = p.get("realName").trim();
    }

    private Account findByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        Account a = accounts.get(phone);
        if (a != null && !a.guest) {
            return a;
        }
        for (Account x : accounts.values()) {
            if (phone.equals(x.phone)) {
                return x;
            }
        }
        return null;
    }

    /** The account named username, or else the formal account bound to it as phone. */
    private Account byName(String username) {
        Account a = username == null ? null : accounts.get(username);
        return a != null ? a : target(username);
    }

    /** A privacy-agreement log: its agree ("1" or "0") is the account's consent from now on. */
    private synchronized void recordAgree(Map<String, String> log) {
        if (log.get("sid") != null) {
            privacyAgree.put(log.get("sid"), String.valueOf(log.get("agree")));
        }
    }

    /** A formal account named username, or bound to it as phone. */
    private Account target(String username) {
        Account a = username == null ? null : accounts.get(username);
        if (a == null) {
            a = findByPhone(username);
        }
        return a == null || a.guest ? null : a;
    }

    private Account bySid(String sid) {
        for (Account a : accounts.values()) {
            if (a.sid.equals(sid)) {
                return a;
            }
        }
        return null;
    }

    private Session newestSession(Account a) {
        Session best = null;
        for (Session s : sessions.values()) {
            if (s.sid.equals(a.sid) && (best == null || s.created >= best.created)) {
                best = s;
            }
        }
        return best;
    }

    /** The newest notice of game for the user (with unseenOnly, one no login answer has named to it). */
    private Notice newestNotice(String username, String game, boolean unseenOnly) {
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice n = notices.get(i);
            if (n.game.equals(game) && (n.target == null || n.target.equals(username))
                    && !(unseenOnly && noticeSeen.contains(username + "|" + n.id))) {
                return n;
            }
        }
        return null;
    }

    private static String game(Map<String, String> p) {
        String g = blankToNull(p.get("game"));
        return g == null ? DEFAULT_GAME : g;
    }

    private static boolean isPhone(String phone) {
        return phone != null && (phone.matches("1\\d{10}") || phone.matches("\\(\\d{1,4}\\)\\d{5,15}"));
    }

    private static boolean validPwd(String pwd) {
        return pwd != null && pwd.length() >= 6 && pwd.length() <= 20 && !pwd.matches(".*\\s.*");
    }

    private static boolean typeIn(String type, String[] types) {
        return Arrays.asList(types).contains(type);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s) ? null : s;
    }

    /** yyyy-MM-dd, yyyy/MM/dd, yyyyMMdd or yyyy年M月d日; null if it is none of them. */
    private static LocalDate parseDate(String s) {
        if (s == null) {
            return null;
        }
        try {
            String digits = s.replaceAll("\\D", "");
            if (digits.length() == 8 && s.matches("\\d{8}")) {
                return LocalDate.parse(digits, DateTimeFormatter.BASIC_ISO_DATE);
            }
            String[] parts = s.trim().split("\\D+");
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (Exception e) {
            return null;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String answer(String status, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        m.put("type", "");
        m.put("data", data == null ? "" : data instanceof String ? data : gson.toJson(data));
        return gson.toJson(m);
    }

    private Map<String, String> jsonToMap(String json) {
        Map<String, Object> raw = gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (Map.Entry<String, Object> e : raw.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
                    v = String.valueOf(((Double) v).longValue());
                }
                m.put(e.getKey(), v == null ? null : String.valueOf(v));
            }
        }
        return m;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> m = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return m;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    /** The params JSON of a log post: URL-encoded, or raw JSON after "params=". */
    private static String logParams(String body) {
        if (body.startsWith("params=")) {
            String rest = body.substring("params=".length());
            return rest.startsWith("{") ? rest : decode(rest);
        }
        String v = parseForm(body).get("params");
        return v == null ? body : v;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String page(String path) {
        String safe = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pritatix</title></head>"
                + "<body><h3>Pritatix 用户协议与隐私政策</h3><p>本页面由本地替身服务器提供（" + safe + "）。</p></body></html>";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
