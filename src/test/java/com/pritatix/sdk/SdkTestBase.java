package com.pritatix.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pritatix.sdk.activity.GameActivity;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.stub.server.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in account server on a free port, points the SDK's settings at it and starts
 * the SDK the way a game does: through GameActivity. Robolectric keeps static fields between
 * tests, so the SDK's singletons are dropped before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected AccountServer server;
    protected GameActivity activity;

    @Before
    public void startServer() throws Exception {
        for (Class<?> c : new Class<?>[]{PritatixSDK.class, SdkConfigManager.class, PritatixUserManager.class,
                DialogStack.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        server = AccountServer.start(0);
        SdkConfigManager config = SdkConfigManager.getInstanse();
        config.init(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"accountUrl", "logmonitorUrl"}) {
            Field f = SdkConfigManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(config, server.getUrl());
        }
        BaseConstantUtil.LT_PRIVACY_PROTOCOL_HTML_URL = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts GameActivity (it initialises the SDK and logs in) and lets its first posts run. */
    protected GameActivity startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending requests answer: waits until no new main-looper work shows up for a while. */
    protected static void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Whether the newest alert is showing with this title. */
    protected static boolean alertTitled(String title) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() && title.contentEquals(shadowOf(alert).getTitle());
    }

    /** Waits for the privacy consent a login asks for and agrees. */
    protected static void agreePrivacy() {
        waitFor("privacy consent", () -> alertTitled("用户协议与隐私政策"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What GameActivity shows of the SDK's answers. */
    protected String gameResult() {
        return findGameResult().getText().toString();
    }

    private TextView findGameResult() {
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

    /** Clicks GameActivity's button with this text. */
    protected void clickGameButton(String text) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                child.performClick();
                idle();
                return;
            }
        }
        fail("no button " + text);
    }

    /** The shown view with this resource id name, in the newest showing dialog that has it. */
    protected View view(String idName) {
        View v = findView(idName);
        assertNotNull("no shown view " + idName, v);
        return v;
    }

    protected View findView(String idName) {
        int id = ResUtil.getResId(activity, "id", idName);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null) {
                View v = d.getWindow().getDecorView().findViewById(id);
                if (v != null && v.isShown()) {
                    return v;
                }
            }
        }
        return null;
    }

    protected void click(String idName) {
        view(idName).performClick();
        idle();
    }

    /** Types into the EditText with this id, or into the et_content inside the row with this id. */
    protected void type(String idName, String text) {
        View v = view(idName);
        EditText edit = v instanceof EditText ? (EditText) v
                : (EditText) v.findViewById(ResUtil.getResId(activity, "id", "et_content"));
        edit.setText(text);
        idle();
    }

    protected String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }
}
