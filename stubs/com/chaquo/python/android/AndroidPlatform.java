/*
 * Stand-in for Chaquopy's AndroidPlatform (com.chaquo.python.android), whose native Python can't
 * load under Robolectric: it hands the app's context to the stand-in Python.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
