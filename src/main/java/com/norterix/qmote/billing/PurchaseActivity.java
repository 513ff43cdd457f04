/*
 * Screen for the virtual Qmote trial and purchase. It maps the "purchase_status" extra through
 * statusCodes to a code from 0 to 4, and showStatus lays out the views for that code. Except for
 * code 4, an IabHelper is then set up. The inventory, purchase and consume listener objects get
 * this activity and call back into its package-private steps: belongsToCurrentUser,
 * registerVQmote, consumePurchase, getVQmote and startMainActivity. progressDialog is shared by
 * those steps, so a loading dialog shown by one is dismissed by another. onDestroy unregisters the
 * receiver and disposes the helper.
 */
package com.norterix.qmote.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class PurchaseActivity extends Activity implements InventoryReceiver.InventoryListener {
    /**
     * Static and shared by every instance; maps the status string from the intent to the code used
     * by status and showStatus.
     */
    private static final HashMap<String, Integer> statusCodes = new PurchaseStatusMap();
    IabHelper iabHelper;
    InventoryReceiver inventoryReceiver;
    Context mContext;
    private int status = 0;
    private boolean hasVirtualQmote;
    private TextView contentText;
    private TextView timeText;
    private Button actionButton;
    private Toolbar toolbar = null;
    /**
     * Set from the return value of Logger.showLoading, so each new show reuses this dialog, and
     * dismissLoading elsewhere closes it.
     */
    LoadingDialog progressDialog = null;
    /**
     * Created at field initialization with this activity, so they exist before the helper can
     * report to them.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new com.norterix.qmote.billing.InventoryListener(this);
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new PurchaseFinishedListener(this);
    IabHelper.OnConsumeFinishedListener consumeListener = new ConsumeFinishedListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_purchase);

        this.mContext = this;
        this.contentText = (TextView) this.findViewById(R.id.txt_content);
        this.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        this.timeText = (TextView) this.findViewById(R.id.txt_time);
        this.actionButton = (Button) this.findViewById(R.id.btn_txt);

        this.toolbar = (Toolbar)this.findViewById(R.id.tbVirtualQmote);
        this.toolbar.setNavigationOnClickListener(new BackClickListener(this));

        // A missing extra is turned into an empty string before the map lookup.
        String purchaseStatus = this.getIntent().getStringExtra("purchase_status") == null ? "" : this.getIntent().getStringExtra("purchase_status");

        SharedPreferences preferences = this.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE);
        this.hasVirtualQmote = preferences.getBoolean("has_virtual_qmote", false);
        Logger.logDebug("PurchaseActivity", "status: " + purchaseStatus + ", has vq? " + Boolean.toString(this.hasVirtualQmote));
        this.status = statusCodes.get(purchaseStatus);

        showStatus(this.status);
        // Code 0 leaves the screen at once. Code 4 means the purchase is already owned: it returns
        // before any helper is built, so iabHelper stays null and onActivityResult and onDestroy
        // skip it.
        if (this.status == 0) {
            onBackPressed();
        } else if (this.status == 4) {
            return;
        }

        initHelper();
    }

    private void initHelper() {
        iabHelper = new IabHelper(this, "YOUR_BASE64_PUBLIC_KEY");
        // Setup runs asynchronously; SetupFinishedListener receives the outcome.
        iabHelper.startSetup(new SetupFinishedListener(this));
    }

    @Override
    public void onInventoryRequested() {
        Log.d("PurchaseActivity", "Received broadcast notification. Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.AsyncInProgressException e) {
            Logger.logError("PurchaseActivity", "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Tied to the buy button. With no stored email nothing happens. The email is passed as the
     * extra data that belongsToCurrentUser later compares with the purchase's developer payload.
     * The result comes back through onActivityResult under request code 99999.
     */
    public void onClickBuy(View view) {
        Logger.logInfo("PurchaseActivity", "Buy Qmote button clicked.");
        SharedPreferences userPrefs = getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE);
        String email = userPrefs.getString("email", "");
        if (!email.isEmpty()) {
            try {
                iabHelper.launchPurchaseFlow(this, "qmote", 99999, purchaseListener, email);
            } catch (IabHelper.AsyncInProgressException e) {
                Logger.showMessage(this.mContext, R.string.warning, R.string.caution_c_try_later);
                Logger.logError("PurchaseActivity", "Error launching purchase flow. Another async operation in progress.");
            }
        }
    }

    /**
     * In status 1 a confirmation dialog must be accepted first; its OK listener does the actual
     * request. In every other status the virtual Qmote is requested directly.
     */
    public void onClickText(View view) {
        if (this.status == 1) {
            com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(mContext);
            dialog.setTitle(R.string.dialog_vq_trial_title);
            dialog.setMessage(R.string.dialog_vq_trial_content);
            dialog.addButton(R.string.dialog_ok, new ConfirmDialogListener(this)).addButton(R.string.dialog_cancel, new DismissDialogListener(this))
                    .show();
        } else {
            getVQmote();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("PurchaseActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // No helper exists in status 4 or after onDestroy, so results are then ignored entirely.
        if (iabHelper == null)
            return;

        // The helper recognizes the result of its own purchase flow; any other result goes on to
        // the default Activity handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logDebug("PurchaseActivity", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * True only when the purchase's developer payload exactly matches the email stored for the
     * signed-in user, the same value onClickBuy passed in.
     */
    boolean belongsToCurrentUser(Purchase purchase) {
        SharedPreferences userPrefs = this.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE);
        String email = userPrefs.getString("email", "");
        String developerPayload = purchase.getDeveloperPayload();
        return developerPayload.equals(email);
    }

    /**
     * Shows the loading dialog and sends the purchase token to the cloud. RegisterVqmoteListener
     * also gets the purchase, so it can act on it after the server answers.
     */
    final void registerVQmote(Purchase purchase) {
        Logger.logDebug("PurchaseActivity", "registerVQmote");
        progressDialog = Logger.showLoading(progressDialog, mContext);
        QApplication.getInstance().cloudService.registerBuyVQmote(purchase.getToken(), new RegisterVqmoteListener(this, purchase));
    }

    final void consumePurchase(Purchase purchase) {
        Logger.logDebug("PurchaseActivity", "consumePurchase");

        // If another async operation is running, no consume callback will come, so the loading
        // dialog is dismissed here.
        try {
            iabHelper.consumeAsync(purchase, consumeListener);
        } catch (IabHelper.AsyncInProgressException e) {
            Logger.dismissLoading(progressDialog);
            Logger.logError("PurchaseActivity", "Error consuming. Another async operation in progress.");
        }
    }

    /**
     * Shows the loading dialog and asks the cloud for the virtual Qmote. PurchaseVerifyListener
     * handles the reply.
     */
    final void getVQmote() {
        Logger.logDebug("PurchaseActivity", "getVQmote");
        progressDialog = Logger.showLoading(progressDialog, mContext);
        QApplication.getInstance().cloudService.getVQmote(new PurchaseVerifyListener(this));
    }

    /**
     * CLEAR_TOP with SINGLE_TOP makes an existing MainActivity in the task come to the front and
     * receive this intent through onNewIntent. Any activities above it are finished, and no second
     * copy is created.
     */
    final void startMainActivity(String bdAddress, String expiredAt) {
        Intent it = new Intent(this, MainActivity.class);
        it.putExtra("bd_address", bdAddress);
        it.putExtra("expired_at", expiredAt);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.startActivity(it);
        this.overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }

    /**
     * Shows the layout for a status code. 1 shows the action button without a time. 2 shows the
     * trial expiry date. 3 shows the trial-ended text. 4 hides the buy button and shows the bought
     * text. Any other code leaves the screen.
     */
    final void showStatus(int status) {
        switch (status) {
            case 1:
                this.timeText.setVisibility(View.GONE);
                this.actionButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                Logger.logVerbose("PurchaseActivity", this.getIntent().getStringExtra("expired_at"));
                try {
                    // Only the first 19 characters, which exactly fill the yyyy-MM-dd'T'HH:mm:ss
                    // pattern, are parsed as UTC. They are then printed as a date in the device's
                    // time zone, so a time late in the UTC day can show the next day east of UTC.
                    // A missing or malformed value is caught and logged, and the time text is left
                    // as it was.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date expiredAt = df.parse(this.getIntent().getStringExtra("expired_at").substring(0, 19));
                    df = new SimpleDateFormat("yyyy-MM-dd");
                    df.setTimeZone(TimeZone.getDefault());
                    String time = df.format(expiredAt);
                    this.timeText.setText(this.getString(R.string.trial_expired_at) + time);
                } catch (Exception e) {
                    Logger.logError("PurchaseActivity", e.toString());
                }
                // The add button is offered only when no virtual Qmote is recorded in preferences,
                // the flag CalendarReceiver clears on expiry.
                if (!this.hasVirtualQmote) {
                    this.actionButton.setText(R.string.add_vq);
                    this.actionButton.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                this.timeText.setText(R.string.trial_end);
                break;
            case 4:
                this.findViewById(R.id.btn_buy).setVisibility(View.GONE);
                this.timeText.setText(R.string.vq_bought);
                if (!this.hasVirtualQmote) {
                    this.actionButton.setText(R.string.add_vq);
                    this.actionButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
                this.onBackPressed();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only when one was stored in inventoryReceiver.
        if (inventoryReceiver != null) this.unregisterReceiver(inventoryReceiver);
        Logger.logInfo("PurchaseActivity", "Destroying helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
            // Nulled after dispose so any later onActivityResult returns early instead of using a
            // disposed helper.
            iabHelper = null;
        }
    }
}
