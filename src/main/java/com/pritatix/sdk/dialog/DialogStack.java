package com.pritatix.sdk.dialog;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The SDK's stack of dialogs: only the top one is visible. push hides the top and shows the new
 * one, pop dismisses the top and displays the one below, clear dismisses them all. Use it from the
 * UI thread.
 */
public class DialogStack {

    private static volatile DialogStack sInstance;

    private final Deque<IDialog> mStack = new ArrayDeque<>();

    private DialogStack() {
    }

    public static DialogStack getInstance() {
        if (sInstance == null) {
            synchronized (DialogStack.class) {
                if (sInstance == null) {
                    sInstance = new DialogStack();
                }
            }
        }
        return sInstance;
    }

    /**
     * Hides the current top and shows dialog on top of it. A dialog already in the stack is moved
     * to the top. Nothing happens for a null dialog or a finishing activity.
     */
    public synchronized void push(IDialog dialog, Activity activity) {
        if (dialog == null || activity == null || activity.isFinishing()) {
            return;
        }
        IDialog top = mStack.peekFirst();
        if (top == dialog) {
            dialog.display();
            return;
        }
        if (top != null) {
            top.hide();
        }
        mStack.remove(dialog);
        mStack.push(dialog);
        dialog.show();
    }

    /**
     * Dismisses the top dialog and displays the one below it, if any.
     */
    public synchronized void pop(Activity activity) {
        IDialog top = mStack.pollFirst();
        if (top == null) {
            return;
        }
        top.dismiss();
        IDialog below = mStack.peekFirst();
        if (below != null && activity != null && !activity.isFinishing()) {
            below.display();
        }
    }

    /**
     * Dismisses every dialog, the top one first, and empties the stack.
     */
    public synchronized void clear() {
        List<IDialog> dialogs = new ArrayList<>(mStack);
        mStack.clear();
        for (IDialog dialog : dialogs) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
