/*
 * Checks under Robolectric that a stack of help-number dialogs keeps only its top dialog showing
 * through push, pop and clear, and that a code entry box fires its finish listener only when its
 * text reaches its length limit. Each test gets a fresh DialogStack singleton, and each dialog is
 * identified by the number it displays, read back from the dialogs Robolectric has seen shown.
 */
package com.pritatix.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.TextView;

import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.view.CodeEditText;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.util.ResUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** DialogStack's order over the SDK's own dialogs, and CodeEditText's finish listener. */
@RunWith(RobolectricTestRunner.class)
public class DialogFrameworkTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the static sInstance makes getInstance build a new stack for each test, so
        // dialogs pushed by an earlier test cannot remain on it.
        Field f = DialogStack.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void stackShowsOnlyTheTop() {
        DialogStack stack = DialogStack.getInstance();
        CommonScaleDialog a = dialog("A"), b = dialog("B"), c = dialog("C");
        stack.push(a, activity);
        // Each check first drains the main looper, so any show or dismiss posted there has run
        // before the showing dialogs are read.
        idle();
        assertShowing("A");
        stack.push(b, activity);
        idle();
        assertShowing("B");
        stack.pop(activity);
        idle();
        assertShowing("A");

        // A is still in the stack when it is pushed again; the test expects A on top and, after
        // one pop, C rather than A.
        stack.push(b, activity);
        stack.push(c, activity);
        stack.push(a, activity);
        idle();
        assertShowing("A");
        stack.pop(activity);
        idle();
        assertShowing("C");
        // After clear nothing is showing, and a pop on the emptied stack must not throw.
        stack.clear();
        idle();
        assertShowing();
        stack.pop(activity);
        idle();
        assertShowing();
    }

    @Test
    public void codeBoxFiresOnlyWhenFull() {
        List<String> fired = new ArrayList<>();
        CodeEditText box = new CodeEditText(activity);
        box.setOnTextFinishListener((text, length) -> fired.add(text + "/" + length));
        // With no filter set, only the six-character text fires, reported as "123456/6"; five,
        // seven and zero characters do not fire.
        box.setText("12345");
        box.setText("1234567");
        box.setText("");
        box.setText("123456");
        assertEquals(List.of("123456/6"), fired);
        // A LengthFilter of 4 moves the firing length, so "1234" fires with length 4 and "123"
        // does not.
        box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        box.setText("123");
        box.setText("1234");
        assertEquals(List.of("123456/6", "1234/4"), fired);
    }

    private CommonScaleDialog dialog(String name) {
        return CommonDialogFactory.getInstance().createHelpTelDialog(activity, name);
    }

    /** Exactly these dialogs (by the number they show) are showing. */
    private void assertShowing(String... names) {
        List<String> showing = new ArrayList<>();
        int id = ResUtil.getResId(activity, "id", "lt_tel_num_txt");
        // The set keeps one entry per dialog in first-shown order, so a dialog shown again counts
        // once; isShowing drops dismissed ones.
        for (Dialog d : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (d.isShowing() && d.getWindow() != null) {
                TextView tv = d.getWindow().getDecorView().findViewById(id);
                // Dialogs without the number view are skipped.
                if (tv != null) {
                    showing.add(tv.getText().toString());
                }
            }
        }
        assertEquals(List.of(names), showing);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
