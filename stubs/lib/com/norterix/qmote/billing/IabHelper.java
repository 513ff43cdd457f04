// Stand-in for the in-app billing helper (no billing service is served here). It answers unpaid:
// set-up succeeds, the inventory is empty, a purchase fails as billing unavailable and a consume
// finds nothing owned. Results come on the main looper; one operation runs at a time.
package com.norterix.qmote.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    static final int BILLING_UNAVAILABLE = 3;
    static final int ITEM_NOT_OWNED = 8;

    private static final String[] RESPONSES = {
            "OK", "User cancelled", "Service unavailable", "Billing unavailable", "Item unavailable",
            "Developer error", "Error", "Item already owned", "Item not owned"};

    /** Thrown when an operation starts while another one has not finished. */
    public static class AsyncInProgressException extends RuntimeException {
        AsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String operation;

    /**
     * Both arguments are ignored; the real helper verifies purchases with the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public static String getResponseDesc(int code) {
        // Any negative code gives "Unknown response" here, while the real helper names its own
        // negative error codes.
        return code >= 0 && code < RESPONSES.length ? RESPONSES[code] : "Unknown response " + code;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        begin("query inventory");
        handler.post(() -> {
            operation = null;
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refreshed."), new Inventory());
        });
    }

    /**
     * Activity, request code and payload are ignored.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String payload) {
        begin("purchase");
        handler.post(() -> {
            operation = null;
            listener.onPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Cannot buy " + sku), null);
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        begin("consume");
        handler.post(() -> {
            operation = null;
            listener.onConsumeFinished(purchase, new IabResult(ITEM_NOT_OWNED, "Nothing to consume"));
        });
    }

    /** No purchase screen is ever started, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Drops the answers not yet delivered. */
    public void dispose() {
        handler.removeCallbacksAndMessages(null);
        operation = null;
    }

    /**
     * Only the one-at-a-time rule is kept; the real helper also throws IllegalStateException
     * before set-up finishes or after dispose.
     */
    private void begin(String name) {
        if (operation != null) {
            throw new AsyncInProgressException("Cannot start " + name + " while " + operation + " is in progress.");
        }
        operation = name;
    }
}
