/*
 * Two nested suites run through Enclosed. Rules checks the input checks, age, masking and ciphers
 * in PreCheck, DateUtil, StringUtil, DesUtil and AesUtil, and Stores checks the saved-login stores
 * DbUtil and UserNameDbUtil. ID card numbers come from AccountServer.idCardFor, which appends a
 * weighted check character to a number built from the birth date.
 */
package com.pritatix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.stub.server.AccountServer;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The util rules the account jobs rest on: plain JUnit, and Robolectric for the SQLite stores. */
@RunWith(Enclosed.class)
public class UtilRulesTest {

    public static class Rules {

        private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

        @Test
        public void blankChecks() {
            // The word "null", in any case and with surrounding spaces, counts as blank for
            // isAnyBlankOrNull, though "nullable" does not; isAnyBlank takes "null" as real text.
            assertTrue(PreCheck.isAnyBlankOrNull("a", "null"));
            assertTrue(PreCheck.isAnyBlankOrNull(" NULL "));
            assertTrue(PreCheck.isAnyBlankOrNull("a", " "));
            assertTrue(PreCheck.isAnyBlankOrNull("a", (String) null));
            assertFalse(PreCheck.isAnyBlankOrNull("a", "nullable"));
            assertFalse(PreCheck.isAnyBlank("null"));
        }

        @Test
        public void phoneNumbers() {
            // Only eleven digits starting with 1 pass, and 13 and 19 pass where 12 fails; ten or
            // twelve digits and the bracketed overseas form all fail.
            assertTrue(PreCheck.isPhoneNum("13912345678"));
            assertTrue(PreCheck.isPhoneNum("19912345678"));
            assertFalse(PreCheck.isPhoneNum("12912345678"));
            assertFalse(PreCheck.isPhoneNum("1391234567"));
            assertFalse(PreCheck.isPhoneNum("139123456789"));
            assertFalse(PreCheck.isPhoneNum("(852)91234567"));
        }

        @Test
        public void idCards() {
            // idCardFor builds "110101" + "19900307" + "123" and appends the check character from
            // the weighted digit sum mod 11.
            String id = AccountServer.idCardFor("19900307");
            assertTrue(PreCheck.isIdCard(id));
            // Swapping the check character for a different one must fail, as must a February 30
            // birth, a birth tomorrow and a 17-digit number.
            char wrong = id.charAt(17) == '1' ? '2' : '1';
            assertFalse(PreCheck.isIdCard(id.substring(0, 17) + wrong));
            assertFalse(PreCheck.isIdCard(AccountServer.idCardFor("19900230")));
            assertFalse(PreCheck.isIdCard(AccountServer.idCardFor(LocalDate.now().plusDays(1).format(DAY))));
            assertFalse(PreCheck.isIdCard(id.substring(0, 17)));
            String x = null;
            // Walks day by day from 1990-01-01 until the weighted sum mod 11 is 2, which picks 'X'
            // from "10X98765432", to prove a lower-case x passes.
            for (LocalDate d = LocalDate.of(1990, 1, 1); x == null; d = d.plusDays(1)) {
                String candidate = AccountServer.idCardFor(d.format(DAY));
                if (candidate.endsWith("X")) {
                    x = candidate;
                }
            }
            assertTrue(PreCheck.isIdCard(x.toLowerCase()));
        }

        @Test
        public void passwordKinds() {
            // One kind of character alone (letters, digits or symbols) fails checkPwd; any two
            // kinds pass, so "123.45" passes with digits and a dot.
            assertFalse(PreCheck.checkPwd("abcdef"));
            assertFalse(PreCheck.checkPwd("123456"));
            assertFalse(PreCheck.checkPwd("!@#$%^"));
            assertTrue(PreCheck.checkPwd("abc123"));
            assertTrue(PreCheck.checkPwd("abc!@#"));
            assertTrue(PreCheck.checkPwd("123.45"));
            // checkPwdChars accepts letters, digits and symbols such as ~ and _, but rejects a
            // space or Chinese characters.
            assertTrue(PreCheck.checkPwdChars("Ab1!~_"));
            assertFalse(PreCheck.checkPwdChars("abc 123"));
            assertFalse(PreCheck.checkPwdChars("abc中文1"));
        }

        @Test
        public void ageCountsBirthdaysReached() {
            LocalDate today = LocalDate.now();
            assertEquals(20, DateUtil.getAge(today.minusYears(20).format(DAY)));
            // A birthday that falls tomorrow is not yet counted, so the age is one less than the
            // year difference, matching Period.between.
            LocalDate notYet = today.minusYears(20).plusDays(1);
            assertEquals(Period.between(notYet, today).getYears(), DateUtil.getAge(notYet.format(DAY)));
            // withDayOfMonth(28) keeps the date valid in any month.
            LocalDate earlierMonth = today.minusYears(20).minusMonths(1).withDayOfMonth(28);
            assertEquals(Period.between(earlierMonth, today).getYears(), DateUtil.getAge(earlierMonth.format(DAY)));
            // A birth date in the future and an impossible date both give -1.
            assertEquals(-1, DateUtil.getAge(today.plusDays(1).format(DAY)));
            assertEquals(-1, DateUtil.getAge("19900230"));
        }

        @Test
        public void accountNamesAreMasked() {
            // Eleven digits keep the first 3 and last 4 around "****"; "(852)91234567" keeps
            // "(852)912"; "abcdef" keeps its first and last characters; "ab" keeps only "a"; null
            // gives "".
            assertEquals("138****5678", StringUtil.getAccountName("13812345678"));
            assertEquals("(852)912****4567", StringUtil.getAccountName("(852)91234567"));
            assertEquals("a****f", StringUtil.getAccountName("abcdef"));
            assertEquals("a****", StringUtil.getAccountName("ab"));
            assertEquals("", StringUtil.getAccountName(null));
        }

        @Test
        public void encodingsRoundTrip() {
            // DES output is the same for the same input, and G_1 decrypts it the same way as the
            // default decrypt; any other key, or text that is not a cipher, does not give back the
            // plain text.
            String des = DesUtil.encrypt("pass1234");
            assertEquals(des, DesUtil.encrypt("pass1234"));
            assertNotEquals("pass1234", des);
            assertEquals("pass1234", DesUtil.decrypt(des));
            assertEquals("pass1234", DesUtil.decrypt(des, BaseConstantUtil.G_1));
            assertNotEquals("pass1234", DesUtil.decrypt(des, BaseConstantUtil.G_1 + "robolectric"));
            assertEquals("张三,10000001", DesUtil.decrypt(DesUtil.encrypt("张三,10000001")));
            assertEquals("", DesUtil.decrypt("not a cipher"));

            String aes = AesUtil.encrypt("{\"username\":\"g1\"}");
            // Two AES encryptions of the same text differ, while a DES cipher or one changed
            // character at index 20 decrypts to "".
            assertNotEquals(aes, AesUtil.encrypt("{\"username\":\"g1\"}"));
            assertEquals("{\"username\":\"g1\"}", AesUtil.decrypt(aes));
            assertEquals("", AesUtil.decrypt(des));
            char[] tampered = aes.toCharArray();
            tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
            assertEquals("", AesUtil.decrypt(new String(tampered)));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Stores {

        private final Context app = RuntimeEnvironment.getApplication();

        @Test
        public void loginUserStore() {
            DbUtil db = DbUtil.defaultDB();
            // Saved accounts list the newest login first, and isUserLogin fills the given bean
            // with the current user.
            db.newUserLogin(app, user("alice", "pwA", "t1"));
            db.newUserLogin(app, user("bob", "pwB", "t2"));
            assertEquals(Arrays.asList("bob", "alice"), names(db.getSavedAccount(app)));
            UserBean now = new UserBean();
            assertTrue(db.isUserLogin(app, now));
            assertEquals("bob", now.getUsername());

            // A repeat login with a null password moves alice to the front and updates her token
            // to t3 while keeping her stored password.
            db.newUserLogin(app, user("alice", null, "t3"));
            assertEquals(Arrays.asList("alice", "bob"), names(db.getSavedAccount(app)));
            assertTrue(db.isUserLogin(app, now));
            assertEquals("alice", now.getUsername());
            assertEquals("pwA", now.getUserpwd());
            assertEquals("t3", now.getToken());

            db.updateUserLogin(app, user("bob", null, "t4"));
            assertEquals("t4", db.queryByUsername(app, "bob").getToken());
            assertEquals("pwB", db.queryByUsername(app, "bob").getUserpwd());
            // Deleting a password leaves "", not null; deleting the current user alice leaves no
            // one logged in.
            db.deletePwdByUsername(app, "bob");
            assertEquals("", db.queryByUsername(app, "bob").getUserpwd());
            db.deleteByUsername(app, "alice");
            assertEquals(Arrays.asList("bob"), names(db.getSavedAccount(app)));
            assertFalse(db.isUserLogin(app, null));
            // A username with quotes is stored as one more row without touching the others; logout
            // clears the login but keeps both saved accounts.
            db.newUserLogin(app, user("x' OR '1'='1", "p", "t"));
            db.userLogout(app);
            assertFalse(db.isUserLogin(app, null));
            assertEquals(2, db.getSavedAccount(app).size());
        }

        @Test
        public void usernameStore() {
            UserNameDbUtil db = UserNameDbUtil.defaultDB();
            // A blank " " is not saved; logging in again moves a number to the front without a
            // duplicate.
            db.newUserLogin(app, "13800000001");
            db.newUserLogin(app, "(852)91234567");
            db.newUserLogin(app, " ");
            assertEquals(Arrays.asList("(852)91234567", "13800000001"), db.getSavedAccount(app));
            db.newUserLogin(app, "13800000001");
            assertEquals(Arrays.asList("13800000001", "(852)91234567"), db.getSavedAccount(app));
            db.deleteByUsername(app, "13800000001");
            assertEquals(Arrays.asList("(852)91234567"), db.getSavedAccount(app));
        }

        private static UserBean user(String name, String pwd, String token) {
            UserBean u = new UserBean();
            u.setUsername(name);
            u.setUserpwd(pwd);
            u.setToken(token);
            // Every test user gets sid "1".
            u.setSid("1");
            return u;
        }

        private static List<String> names(List<UserBean> users) {
            List<String> out = new ArrayList<>();
            for (UserBean u : users) {
                out.add(u.getUsername());
            }
            return out;
        }
    }
}
