package com.norterix.qmote.event;

public class StatusResult {
    private boolean success = false;
    private String message = "";

    /**
     * The empty-string default is overwritten, so message is null if null is passed.
     */
    public StatusResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
