package com.lorlabex.tools.widget;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.lorlabex.tools.KGWindowManager;

/**
 * Base of every SDK window shown over the game. A window is open while attached; closing removes
 * it but keeps it usable, so a preloaded window can be shown again until {@link #finish()}.
 */
public class KGViewGroup extends RelativeLayout {

    private String windowGroup;
    private String windowIdentifier;
    private boolean cancelable = true;
    private boolean backPressedThrough;
    private boolean detached = true;
    private OnKGViewClosedListener closedListener;

    public KGViewGroup(Context context) {
        super(context);
        // Touches on the window do not reach the game below, and the back key comes here first.
        setClickable(true);
        setFocusableInTouchMode(true);
    }

    public void setWindowGroup(String group) {
        windowGroup = group;
    }

    public String getWindowGroup() {
        return windowGroup;
    }

    public void setWindowIdentifier(String identifier) {
        windowIdentifier = identifier;
    }

    public String getWindowIdentifier() {
        return windowIdentifier;
    }

    /** Whether the back key closes the window. */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Whether the back key goes on to the game instead. */
    public void setBackPressedThrough(boolean through) {
        backPressedThrough = through;
    }

    public KGViewGroup setOnKGViewClosedListener(OnKGViewClosedListener listener) {
        closedListener = listener;
        return this;
    }

    /** True while the window is not shown. */
    public boolean isDetached() {
        return detached;
    }

    public void closeCurrentWindow() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    /** Closes the window for good; subclasses free what they keep for showing again. */
    public void finish() {
        closeCurrentWindow();
    }

    /** Called once each time the window closes. */
    protected void onDetached() {
    }

    /** What the closed listener is handed: the window itself unless a subclass says otherwise. */
    protected Object getClosedResult() {
        return this;
    }

    /** Called when the game's activity pauses while the window is open. */
    protected void onPause() {
    }

    public final void dispatchPause() {
        onPause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        KGWindowManager.register(this);
        requestFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (KGWindowManager.unregister(this)) {
            detached = true;
            onDetached();
            if (closedListener != null) {
                closedListener.onClosed(getClosedResult());
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !backPressedThrough) {
            if (event.getAction() == KeyEvent.ACTION_UP && cancelable) {
                closeCurrentWindow();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
