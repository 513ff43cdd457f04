/*
 * Keeps at most one KeyguardLock for the process behind a lazily created shared instance.
 */
package com.norterix.qmote.model;

import android.app.KeyguardManager;
import android.util.Log;

public class KeyguardLocker {
    KeyguardManager.KeyguardLock keyguardLock=null;
    public static KeyguardLocker instance;
    public static KeyguardLocker getInstance()
    {
        if (instance==null)
            instance = new KeyguardLocker();
        return instance;
    }
    public void setLock(KeyguardManager.KeyguardLock lock)
    {
        Log.i("lock","setLock");
        // Re-enables the previous lock before replacing it, so a swapped-out lock is not left
        // disabled.
        if (keyguardLock!=null)
            keyguardLock.reenableKeyguard();
        keyguardLock=lock;
    }
    public void reenableKeyguard()
    {
        if (keyguardLock!=null)
        {
            Log.i("lock", "reenableKeyguard");
            keyguardLock.reenableKeyguard();
            // Clearing the field makes a second call a no-op.
            keyguardLock=null;
        }
    }
}
