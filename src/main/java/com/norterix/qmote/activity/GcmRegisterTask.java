/*
 * Fetches the token in doInBackground, off the UI thread, and passes the result to onRegistered on
 * the UI thread. A failed fetch logs the exception and yields an empty string, which onRegistered
 * treats as nothing to do. On success, the token and a version string are saved in the "GCM_SP"
 * preferences and then sent to the cloud service.
 */
package com.norterix.qmote.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import com.norterix.qmote.util.Logger;

/**
 * An async task which registers for a GCM token, stores it with the version value and sends both to the cloud.
 */
class GcmRegisterTask extends AsyncTask<Void, Void, String> {
    final MainActivity activity;
    /**
     * Version to record with the token; when it is empty, the app's version name is used instead.
     */
    final String lastSentValue;

    GcmRegisterTask(MainActivity activity, String lastSentValue) {
        this.activity = activity;
        this.lastSentValue = lastSentValue;
    }

    @Override
    protected String doInBackground(Void... params) {
        // This empty default is the failure signal that onRegistered checks before doing any work.
        String msg = "";
        try {
            InstanceID instanceID = InstanceID.getInstance(activity.getApplicationContext());
            msg = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM",
                    null);
            Logger.debug("MainActivity", "registerGCM regId received");
        } catch (IOException ex) {
            Logger.error("MainActivity", ex.toString());
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String result) {
        onRegistered(result);
    }

    protected void onRegistered(String result) {
        if (!result.isEmpty()) {
            String version = lastSentValue;
            if (version.isEmpty()) {
                version = Logger.getVersionName(activity);
            }
            SharedPreferences gcmPref = activity.getSharedPreferences
                    ("GCM_SP", Context.MODE_PRIVATE);
            // The two keys are written through separate editors and apply calls, and each is
            // committed asynchronously.
            gcmPref.edit().putString("gcm_token", result)
                    .apply();
            gcmPref.edit().putString("gcm_sent", version)
                    .apply();
            Logger.info("MainActivity", "sent gcm token");
            // The send happens after both values are stored locally, so the saved preferences do
            // not depend on whether it succeeds.
            activity.app.cloudService.sendNotificationToken(result, version);
        }
    }
}
