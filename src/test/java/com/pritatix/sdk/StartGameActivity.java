/*
 * Runs as a plain Java program. main hands this class to JUnit, so the inherited @Before setup
 * starts the account server and resets the SDK singletons before show runs, and @After stops the
 * server afterwards. show launches GameActivity and waits until main-looper work goes quiet. It
 * then prints the activity's visible view tree, followed by the tree of each dialog still showing,
 * as indented text. The process exit code is 0 only when the test passed.
 */
package com.pritatix.sdk;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's start (not a test): starts the stand-in account server, launches GameActivity under
 * Robolectric and prints what its screen shows, then the dialogs the SDK opened on it.
 *   mvn -q process-test-classes exec:java -Dexec.mainClass=com.pritatix.sdk.StartGameActivity -Dexec.classpathScope=test
 */
public class StartGameActivity extends SdkTestBase {

    public static void main(String[] args) {
        // Running through JUnitCore rather than calling show directly is what makes the base
        // class's @Before and @After run, so the server exists and the singletons are fresh.
        Result result = new JUnitCore().run(StartGameActivity.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit status mirrors the result: 0 on success, 1 if any failure was reported above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        startGame();
        // settle, not a single idle, because network answers come back from other threads and post
        // to the main looper later.
        settle();
        System.out.println("== GameActivity (stand-in account server at " + server.getUrl() + ")");
        print(activity.getWindow().getDecorView(), "");
        // The shown-dialogs list can hold dialogs that have since been dismissed, so isShowing
        // filters them out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static void print(View view, String indent) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button are both TextViews, so they must be tested before the plain TextView
        // branch. An input prints its current text and its hint.
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[输入: " + edit.getText() + " | " + edit.getHint() + "]");
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Each level adds two spaces, so a view two groups below the decor view prints with four
        // spaces of indent.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
