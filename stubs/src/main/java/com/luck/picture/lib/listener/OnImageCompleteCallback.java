// Stand-in for the outside gallery picker, written for this project.
package com.luck.picture.lib.listener;

public interface OnImageCompleteCallback {
}
