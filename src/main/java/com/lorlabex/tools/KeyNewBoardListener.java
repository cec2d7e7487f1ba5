/*
 * Checks the decor view's visible frame on each layout pass to tell whether a soft keyboard covers
 * the bottom, calling back only when the covered height changes; unregister detaches it.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/** Tells when the soft keyboard opens or closes over the activity, with the height it covers. */
public class KeyNewBoardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnKeyBoardChangeListener {
        void keyBoardShow(int oldBottom);

        void keyBoardHide(int oldBottom);
    }

    private final View decorView;
    private OnKeyBoardChangeListener listener;
    /**
     * Last height reported, 0 while hidden; 480 then 500 fires keyBoardShow twice.
     */
    private int keyboardHeight;

    public KeyNewBoardListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
    }

    public void registerKeyBoardChangeListener(OnKeyBoardChangeListener listener) {
        this.listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void unRegisterKeyBoardChangeListener() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        // A decor height of 1920 with a visible bottom of 1100 leaves 820 covered, more than 480,
        // so it counts as a keyboard.
        int covered = decorView.getHeight() - visible.bottom;
        // Less than a quarter of the screen is a system bar, not a keyboard.
        int height = covered > decorView.getHeight() / 4 ? covered : 0;
        if (listener == null || height == keyboardHeight) {
            return;
        }
        int old = keyboardHeight;
        keyboardHeight = height;
        if (height > 0) {
            // Show gets the new height and hide gets the previous one, although both parameters
            // are named oldBottom.
            listener.keyBoardShow(height);
        } else {
            listener.keyBoardHide(old);
        }
    }
}
