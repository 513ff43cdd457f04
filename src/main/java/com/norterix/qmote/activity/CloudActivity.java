/*
 * Account screen that checks for a cloud session every time it comes to the front. Without a
 * session it sends the user to the intro; with one it shows the stored e-mail. Logout, change
 * password and revoke each open a MessageDialog whose buttons are listener objects holding this
 * activity. The status button shows a loading dialog and asks cloudService for the virtual-device
 * status, with CloudStatusCallback receiving the answer. The listeners and callbacks reach the
 * screen through the package-private fields.
 */
package com.norterix.qmote.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;

/**
 * Account screen (drawer row 0): the signed-in e-mail, log out, change password, revoke the cloud
 * ids and the virtual-device status.
 */
public class CloudActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "CloudActivity";

    QApplication app;
    Context mContext;
    /**
     * Passed back into Logger.showLoading, which receives the previous dialog on each call; it
     * stays null until the first status request.
     */
    LoadingDialog loadingDialog = null;

    private TextView emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);

        mContext = this;
        app = (QApplication) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbCloud);
        toolbar.setNavigationOnClickListener(new ToolbarBackListener(this));

        emailText = (TextView) findViewById(R.id.txt_email);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        findViewById(R.id.btn_change_password).setOnClickListener(this);
        findViewById(R.id.btn_revoke).setOnClickListener(this);
        findViewById(R.id.btn_vq_status).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs in onResume rather than onCreate, so a session that ended while another
        // screen was on top still sends the user away on return.
        checkLoginState();
    }

    /**
     * Shows the account e-mail while a session is held; without one, goes back to the intro.
     */
    final void checkLoginState() {
        if (!app.cloudService.isLoggedIn()) {
            Logger.logDebug(TAG, "not logged in");
            Intent intent = new Intent(this, IntroActivity.class);
            // Clearing the task makes the intro the only screen, so back cannot return here
            // without a session.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // An empty string is shown when QCLOUD_SP has no stored e-mail.
        emailText.setText(getSharedPreferences("QCLOUD_SP", MODE_PRIVATE).getString("email", ""));
    }

    @Override
    public void onClick(View view) {
        MessageDialog dialog;
        switch (view.getId()) {
            case R.id.btn_logout:
                dialog = new MessageDialog(mContext);
                dialog.setTitle(R.string.account);
                dialog.setMessage(R.string.caution_c_logout);
                dialog.addButton(R.string.dialog_ok, new LogoutConfirmListener(this))
                        .addButton(R.string.dialog_cancel, new LogoutCancelListener(this))
                        .show();
                break;
            case R.id.btn_change_password:
                dialog = new MessageDialog(mContext);
                dialog.setTitle(R.string.change_password);
                // The password fields come from an inflated layout; ChangePasswordConfirmListener
                // receives this activity, not the view.
                dialog.setCustomView(View.inflate(mContext, R.layout.content_change_password, null));
                dialog.addButton(R.string.dialog_ok, new ChangePasswordConfirmListener(this))
                        .addButton(R.string.dialog_cancel, new ChangePasswordCancelListener(this))
                        .show();
                break;
            case R.id.btn_revoke:
                dialog = new MessageDialog(mContext);
                dialog.setTitle(R.string.cloud);
                dialog.setMessage(R.string.caution_c_revoke_cloud_id);
                dialog.addButton(R.string.dialog_ok, new RevokeConfirmListener(this))
                        .addButton(R.string.dialog_cancel, new RevokeCancelListener(this))
                        .show();
                break;
            case R.id.btn_vq_status:
                // The loading dialog goes up before the request, so the callback has a dialog to
                // close when the answer arrives.
                loadingDialog = Logger.showLoading(loadingDialog, mContext);
                app.cloudService.getVQmoteStatus(new CloudStatusCallback(this));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the back animation replaces the default transition.
        overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }
}
