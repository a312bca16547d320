/*
 * Handler tied to the main looper, so its work runs on the UI thread.
 */
package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main thread.
 */
public class BaseHandler extends Handler {
    public BaseHandler() {
        super(Looper.getMainLooper());
    }
}
