/*
 * Stand-in for Chaquopy's Python (com.chaquo.python), whose native Python can't load under
 * Robolectric: modules run in Debian's /usr/bin/python3 with HOME set to the app's files directory,
 * as Chaquopy does (see PyObject).
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;
import java.io.File;

public class Python {
    private static Python instance;

    final File home;

    private Python(File home) {
        this.home = home;
    }

    /**
     * Under Robolectric each test is a new app process whose files directory is new, while static
     * fields stay: a Python whose home is gone belongs to an ended process.
     */
    public static synchronized boolean isStarted() {
        return instance != null && instance.home.isDirectory();
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (isStarted()) throw new IllegalStateException("Python already started");
        instance = new Python(platform.getContext().getFilesDir());
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        // A module that does not exist is not noticed until callAttr, while Chaquopy's getModule
        // imports at once and throws PyException.
        return new PyObject(this, name, name);
    }
}
