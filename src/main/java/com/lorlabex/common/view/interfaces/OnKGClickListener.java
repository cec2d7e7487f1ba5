/*
 * Click callback that passes the clicked item alongside the tapped view.
 */
package com.lorlabex.common.view.interfaces;

import android.view.View;

public interface OnKGClickListener<T> {
    void onClick(T t, View view);
}
