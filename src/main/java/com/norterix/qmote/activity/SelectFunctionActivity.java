/*
 * Lists the functions that can be assigned to one click of a device, taking the device address and
 * click from the intent. Taps go to FunctionItemClickListener, which may ask for a permission or
 * load the cloud device list before openActionSet forwards address, click and functionType. A
 * granted permission leads back here: the row of the current functionType is tapped again through
 * the same listener, so the checks repeat until the set-up opens. The static functionInfos table
 * links list rows to function ids for that reverse lookup.
 */
package com.norterix.qmote.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;

/**
 * Lists the functions for one click of a device ("key_address", "key_click"). A tap runs the
 * function's checks (FunctionItemClickListener) and then opens ActionSetActivity.
 */
public class SelectFunctionActivity extends FragmentActivity {
    private final static String TAG = "SelectFunctionActivity";

    // list row -> function id
    static final KeyCodeTable functionInfos = new KeyCodeTable();

    QApplication app;
    Context mContext;
    String address;
    String clickAction;
    /**
     * Function id sent as key_function and used to find the list row again after a grant; it is 0
     * until something assigns it.
     */
    int functionType;
    LoadingDialog loadingDialog = null;

    private ListView functionList;
    private FunctionItemClickListener itemClickListener;

    class ViewHolder {
        ImageView icon;
        TextView label;
        ImageButton infoButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_function);

        mContext = this;
        app = (QApplication) getApplication();
        address = getIntent().getStringExtra("key_address");
        clickAction = getIntent().getStringExtra("key_click");

        // findQmote is called only when both the manager and the address exist; otherwise device
        // stays null and the screen closes.
        QmoteDevice device = (app.qmoteManager == null || address == null) ? null : app.qmoteManager.findQmote(address);
        if (device == null || clickAction == null) {
            Logger.logError(TAG, "no device or click");
            // Leaving through onBackPressed closes the screen with the back animation; the return
            // stops setup of the toolbar and list.
            onBackPressed();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.tbSelectFunction);
        toolbar.setNavigationOnClickListener(new SelectFunctionBackListener(this));
        ((TextView) findViewById(R.id.toolbar_text)).setText(device.getDeviceName());

        itemClickListener = new FunctionItemClickListener(this);
        functionList = (ListView) findViewById(R.id.list_function);
        functionList.setAdapter(new FunctionListAdapter(this));
        functionList.setOnItemClickListener(itemClickListener);
    }

    final void openActionSet() {
        Intent intent = new Intent(this, ActionSetActivity.class);
        intent.putExtra("key_address", address);
        intent.putExtra("key_click", clickAction);
        // The receiving screen reads the chosen function from key_function together with the
        // address and click.
        intent.putExtra("key_function", functionType);
        startActivity(intent);
        overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
    }

    /**
     * Function 14 (trigger another device): loads the cloud device list first; the callback keeps
     * it in TokenHolder and opens the set-up.
     */
    final void requestDeviceList() {
        // Without a connection, no loading dialog is shown and no request is made.
        if (!HttpHelper.isNetworkConnected(mContext)) {
            Logger.showMessage(mContext, 0, R.string.caution_c_internet_error);
            return;
        }
        // The loading dialog is shown before the request so SelectFunctionCloudCallback can close
        // it when the list arrives.
        loadingDialog = Logger.showLoading(loadingDialog, mContext);
        app.cloudService.getDeviceList(new SelectFunctionCloudCallback(this));
    }

    /**
     * Each tap asks for at most one permission (111-117). Once it is granted the tapped function is
     * checked again, so the next permission or the set-up follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes only reach super.
        if (requestCode < 111 || requestCode > 117) return;
        // A denial, or a result with no entries, stops here; the user has to tap the function
        // again.
        if (grantResults == null || grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Logger.logDebug(TAG, "permission denied: " + requestCode);
            return;
        }

        // The dashboard's camera is granted; what is left is the system settings access.
        if (functionType == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            MessageDialog dialog = new MessageDialog(mContext);
            dialog.setMessage(R.string.caution_c_allow_modify_setting);
            dialog.setPositiveButton(R.string.dialog_btn_allow_modify_setting, new WriteSettingsClickListener(this))
                    .show();
            return;
        }

        // Scans for the row whose function id equals functionType. For example, if row 5 holds
        // function 9 and functionType is 9, row 5 is tapped again.
        for (int i = 0; i < functionInfos.size(); i++) {
            if (functionInfos.valueAt(i) == functionType) {
                int position = functionInfos.keyAt(i);
                // The listener is called with a null view and with the position as the id, so it
                // must not read either of them.
                itemClickListener.onItemClick(functionList, null, position, position);
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }
}
