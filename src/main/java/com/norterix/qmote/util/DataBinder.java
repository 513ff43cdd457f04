/*
 * Wraps a single object in a Binder so it can travel in a Bundle; getData returns the same
 * reference that was passed in.
 */
package com.norterix.qmote.util;

import android.os.Binder;

/**
 * Hands one object to another screen of the same process through Bundle.putBinder.
 */
public class DataBinder extends Binder {
    private final Object data;

    public DataBinder(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
