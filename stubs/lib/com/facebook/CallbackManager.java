// Stand-in for the Facebook SDK's CallbackManager (the SDK is not served). The stand-in login starts
// no activity, so no activity result is ever its own.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
    private CallbackManager() {
    }

    public static final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Always false here, unlike the SDK, which routes a matching login result to its callback and
     * returns true.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
