/*
 * Wraps the common hint so chained calls stay typed as this subclass. Each override calls the
 * common setter and returns this. The int overloads resolve resource text through
 * getContext().getText, or take a drawable id, and pass it on.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.view.View;

import com.lorlabex.tools.widget.OnKGViewClosedListener;

/**
 * The CMS's hint: common.view.KGHintView with texts from resource ids, a button background by
 * drawable id and plain click listeners. Its setters return it for chaining.
 */
public class KGHintView extends com.lorlabex.common.view.KGHintView {

    public KGHintView(Activity activity) {
        super(activity);
    }

    /**
     * Without this covariant return, a chain after setTitleText would be typed as the common hint
     * and lose the resId overloads below.
     */
    @Override
    public KGHintView setTitleText(CharSequence title) {
        super.setTitleText(title);
        return this;
    }

    public KGHintView setTitleText(int resId) {
        return setTitleText(getContext().getText(resId));
    }

    @Override
    public KGHintView setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    public KGHintView setMessage(int resId) {
        return setMessage(getContext().getText(resId));
    }

    @Override
    public KGHintView setFirstBtnText(CharSequence text) {
        super.setFirstBtnText(text);
        return this;
    }

    public KGHintView setFirstBtnText(int resId) {
        return setFirstBtnText(getContext().getText(resId));
    }

    /**
     * Replaces the solid colour set by the common constructor with a drawable resource; the common
     * String overload loads an image through ImgLoader instead.
     */
    public KGHintView setFirstBtnBackground(int drawableId) {
        btnFirst.setBackgroundResource(drawableId);
        return this;
    }

    /** The hint has the first button alone. */
    public KGHintView setOnlyOneButton() {
        return this;
    }

    /**
     * This replaces the closing listener the common constructor set, so the first button no longer
     * closes the hint unless the given listener calls close().
     */
    public KGHintView setOnFirstBtnClickListener(View.OnClickListener listener) {
        btnFirst.setOnClickListener(listener);
        return this;
    }

    /**
     * Likewise replaces the close image's default closing listener.
     */
    public KGHintView setOnCloseBtnClickListener(View.OnClickListener listener) {
        ivClose.setOnClickListener(listener);
        return this;
    }

    @Override
    public KGHintView setOnKGViewClosedListener(OnKGViewClosedListener listener) {
        super.setOnKGViewClosedListener(listener);
        return this;
    }

    public void close() {
        closeCurrentWindow();
    }
}
