package com.norterix.qmote.model;

public class TokenHolder {


    String token;
    public static TokenHolder instance;

    /**
     * Created on first call. The token stays null until setToken runs.
     */
    public static TokenHolder getInstance() {
        if (instance == null) {
            instance = new TokenHolder();
        }
        return instance;
    }

    public void setToken(String token) {
        this.token=token;
    }
    public String getToken() {
        return token;
    }

}
