// Stand-in for Google Play services' GCM InstanceID (the library is not served). Each install gets a
// random id, kept in SharedPreferences, and one random token per sender and scope built on it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
    private static final String PREFS = "stub_instance_id";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The extras are ignored and no server is asked; the real call sends them in a blocking
     * registration request.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            return token(authorizedEntity, scope);
        }
    }

    private String token(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = id() + ":" + randomText(24);
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }

    private String id() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = randomText(8);
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    private static String randomText(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
