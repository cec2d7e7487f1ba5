package com.lorlabex.tools.widget;

public interface OnKGViewClosedListener {
    /** The window that closed. */
    void onClosed(Object view);
}
