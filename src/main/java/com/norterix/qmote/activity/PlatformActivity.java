/*
 * Shows one integration screen chosen by the int "type" extra and runs its connect, open and
 * disconnect actions. onCreate binds views, then setupPlatform sets the title, info text and main
 * button for the type. Types 3, 7 and 8 create a CloudApiClient and start activation at once.
 * Types 1, 2 and 4 ask the application's cloud service for connection status when the network is
 * up. Cloud replies go to small handler objects built with this activity. onNewIntent passes the
 * new intent to cloudClient.authenticate.
 */
package com.norterix.qmote.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.adapter.IftttLogAdapter;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class PlatformActivity extends Activity {
    private final static String TAG = "PlatformActivity";

    QApplication application;
    CloudApiClient cloudClient;
    MenuItem locationItem;

    /**
     * Platform selector read from the "type" extra, 0 when the extra is absent; setupPlatform,
     * onButtonClick and the disconnect switch all branch on it.
     */
    int type;
    String platformName;
    /**
     * Mirrors the "uart_location" flag in the QCLOUD_SP preferences; setupLocationMenu reads it,
     * and it is written back only when the location permission request (code 114) is granted.
     */
    boolean locationEnabled = false;
    Context mContext;
    Button actionButton, disconnectButton;
    LinearLayout logLayout;
    private Toolbar toolbar;
    private TextView toolbarText, infoText;
    private View divider;
    private ListView logList;

    /**
     * Each show passes the current dialog to Logger.showLoading and keeps the one returned;
     * showLogs and onDestroy dismiss it.
     */
    LoadingDialog loader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platform);

        mContext = this;
        application = QApplication.getInstance();
        type = getIntent().getIntExtra("type", 0);
        // A zero type triggers back navigation, but onCreate still runs initViews and
        // setupPlatform, where type 0 takes the default branch and gets an empty title.
        if (type == 0) {
            onBackPressed();
        }

        initViews();
        setupPlatform();
    }

    /**
     * 將 View 綁定到全域變數
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.tbPlatform);
        toolbarText = (TextView) findViewById(R.id.toolbar_text);
        infoText = (TextView) findViewById(R.id.txt_info);
        divider = findViewById(R.id.divider);
        disconnectButton = (Button) findViewById(R.id.btn_disconnect);
        logLayout = (LinearLayout) findViewById(R.id.layout_log);
        logList = (ListView) findViewById(R.id.list_log);
        actionButton = (Button) findViewById(R.id.btn_blue);
        // Makes links inside the info text respond to taps.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupPlatform() {
        switch (type) {
            case 1:
                platformName = getString(R.string.function_ifttt);
                infoText.setText(R.string.info_ifttt);
                actionButton.setText(R.string.ifttt_manage_applets);
                break;
            case 2:
                platformName = getString(R.string.function_zapier);
                infoText.setText(R.string.info_zapier);
                actionButton.setText(R.string.zapier_go_to);
                break;
            case 3:
            case 7:
            case 8:
                // The three account-login types share the quantum layout and the activation flow,
                // and differ only in their strings and the number passed to CloudApiClient.
                findViewById(R.id.layout_quantum).setVisibility(View.VISIBLE);
                if (type == 3) {
                    platformName = getString(R.string.function_lifx);
                    infoText.setText(R.string.info_lifx);
                    actionButton.setText(R.string.lifx_login);
                    cloudClient = new CloudApiClient(this, this, 16);
                } else if (type == 7) {
                    platformName = getString(R.string.function_hue);
                    infoText.setText(R.string.info_hue);
                    actionButton.setText(R.string.hue_login);
                    cloudClient = new CloudApiClient(this, this, 23);
                } else {
                    platformName = getString(R.string.function_nest);
                    infoText.setText(R.string.info_nest);
                    actionButton.setText(R.string.nest_login);
                    cloudClient = new CloudApiClient(this, this, 25);
                }
                // The loader is shown before activation starts; XimActivationHandler is built with
                // this activity to take the result.
                loader = Logger.showLoading(loader, mContext);
                cloudClient.activate(new XimActivationHandler(this));

                break;
            case 4:
                platformName = getString(R.string.function_muzzley);
                infoText.setText(R.string.info_muzzley);

                try {
                    // getPackageInfo throws NameNotFoundException when com.muzzley is not
                    // installed, so the button offers to get the app instead of opening it.
                    getPackageManager().getPackageInfo("com.muzzley", PackageManager.GET_ACTIVITIES);
                    actionButton.setText(R.string.muzzley_go_to);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    actionButton.setText(R.string.muzzley_get_app);
                }
                break;
            case 5:
                platformName = getString(R.string.function_wemo);
                infoText.setText(R.string.info_wemo);

                actionButton.setVisibility(View.GONE);
                disconnectButton.setVisibility(View.VISIBLE);
                break;
            case 6:
                platformName = getString(R.string.function_gopro);
                infoText.setText(R.string.integrate_gopro);

                actionButton.setVisibility(View.GONE);
                break;
            default:
                platformName = "";
                break;
        }
        toolbarText.setText(platformName);

        // Only types 1, 2 and 4 query the cloud for connection status, and only 1 and 2 get the
        // location menu; with no network a message is shown and checkStatus is skipped.
        if (type == 1 || type == 2 || type == 4) {
            if (type != 4) setupLocationMenu();

            if (!HttpHelper.isNetworkConnected(mContext)) {
                Logger.showMessage(mContext, 0, R.string.caution_c_internet_error);
            } else {
                checkStatus();
            }
        }
    }

    private void setupLocationMenu() {
        SharedPreferences preferences = getSharedPreferences("QCLOUD_SP", MODE_PRIVATE);

        // Defaults to off when the preference has never been written.
        locationEnabled = preferences.getBoolean("uart_location", false);
        toolbar.inflateMenu(R.menu.menu_platform);
        locationItem = toolbar.getMenu().findItem(R.id.checked_Location);
        locationItem.setChecked(locationEnabled);
        locationItem.setIcon(locationEnabled ? R.drawable.navigationbar_location_on : R.drawable.navigationbar_location_off);
        toolbar.setOnMenuItemClickListener(new LocationMenuItemListener(this, preferences));
    }

    /**
     * Routes layout button clicks first by view id, then by type; a type with no case under a
     * button does nothing.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_blue:
                switch (type) {
                    case 1:
                        if (!HttpHelper.isNetworkConnected(mContext)) {
                            Logger.showMessage(mContext, 0, R.string.caution_c_internet_error);
                            break;
                        }

                        linkIfttt();
                        break;
                    case 2:
                        Uri uri = Uri.parse(getString(R.string.link_zapier_website));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        break;
                    case 3:
                    case 7:
                    case 8:
                        if (!HttpHelper.isNetworkConnected(mContext)) {
                            Logger.showMessage(mContext, 0, R.string.caution_c_internet_error);
                            break;
                        }
                        loader = Logger.showLoading(loader, mContext);
                        // Shows the loader before starting OAuth; ActivationFailureHandler is
                        // built with this activity.
                        cloudClient.startOauth(new ActivationFailureHandler(this));
                        break;
                    case 4:
                        try {
                            // getLaunchIntentForPackage returns null when the app is missing; a
                            // NullPointerException falls back to the market link, and if nothing
                            // handles that scheme the web store page opens instead.
                            startActivity(getPackageManager().getLaunchIntentForPackage("com.muzzley"));
                        } catch (NullPointerException e) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.muzzley")));
                            } catch (ActivityNotFoundException ae) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.muzzley")));
                            }
                        }
                        break;
                }
                break;
            case R.id.layout_quantum:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.quantum))));
                break;
            case R.id.btn_disconnect:
                // Every disconnect path needs the network, so it is checked before any dialog;
                // type 6 has no case here and does nothing.
                if (!HttpHelper.isNetworkConnected(mContext)) {
                    Logger.showMessage(mContext, 0, R.string.caution_c_internet_error);
                    break;
                }

                switch (type) {
                    case 1:
                        showRevokeDialog(R.string.revoke_integrate_ifttt);
                        break;
                    case 2:
                        showRevokeDialog(R.string.revoke_integrate_zapier);
                        break;
                    case 3:
                        showLogoutDialog(R.string.caution_c_lifx_logout);
                        break;
                    case 7:
                        showLogoutDialog(R.string.caution_c_hue_logout);
                        break;
                    case 8:
                        showLogoutDialog(R.string.caution_c_nest_logout);
                        break;
                    case 4:
                        showRevokeDialog(R.string.revoke_integrate_muzzley);
                        break;
                    case 5:
                        showWemoResetDialog();
                        break;
                }
                break;
        }
    }

    private void checkStatus() {
        // The name comes from a localized string set in setupPlatform; Locale.ROOT keeps the
        // lower-casing the same under any device locale, for example a Turkish locale would
        // otherwise map "I" to a dotless i.
        application.cloudService.getIntegrateConnect(platformName.toLowerCase(Locale.ROOT), new CloudStatusHandler(this));
    }

    final void loadIftttDevices() {
        loader = Logger.showLoading(loader, mContext);
        // Fetches the "ifttt" pattern log; CloudSyncResultHandler is built with this activity.
        application.cloudService.getPatternLog("ifttt", new CloudSyncResultHandler(this));
    }

    final void showLogs(ArrayList<DeviceInfo> deviceList) {
        IftttLogAdapter adapter = new IftttLogAdapter(this, deviceList);
        logList.setAdapter(adapter);

        // Dismisses the loader shown by loadIftttDevices once the list has its adapter.
        Logger.dismissLoading(loader);
    }

    final ArrayList<DeviceInfo> parseLogs(String content) {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        // Any exception, such as a missing key or content that is not a JSON array, stops parsing
        // at that entry. The entries already added are kept and returned, so input that cannot be
        // parsed gives an empty or partial list and no exception.
        try {
            JSONArray json = new JSONArray(content);
            for (int i = 0; i < json.length(); i++) {
                String btaddress = json.getJSONObject(i).getString("bd_address");
                String name = json.getJSONObject(i).getString("device_name");
                String message = json.getJSONObject(i).getString("uart_msg");
                String color = json.getJSONObject(i).getString("device_color");
                String time = json.getJSONObject(i).getString("ifttt_fetched_at");
                // org.json getInt also accepts a numeric string; the value becomes the count in
                // DeviceInfo.
                int count = json.getJSONObject(i).getInt("press_pattern");

                list.add(new DeviceInfo(btaddress, name, count, time, message, color));
            }
        } catch (Exception ex) {
            Logger.logError(TAG, ex.getMessage());
        }

        return list;
    }

    private void linkIfttt() {
        loader = Logger.showLoading(loader, mContext);
        // Requests a one-time token with the loader showing; IftttAppletOpener is built with this
        // activity.
        application.cloudService.getOneTimeToken(new IftttAppletOpener(this));
    }

    /**
     * Revoke dialog used for types 1, 2 and 4; OK goes to DialogConfirmListener, unlike the logout
     * dialog for 3, 7 and 8, which uses UnlinkConfirmListener.
     */
    private void showRevokeDialog(int content) {
        MessageDialog dialog = new MessageDialog(mContext);
        dialog.setTitle(R.string.disconnect);
        dialog.setMessage(content);
        dialog.addButton(R.string.dialog_ok, new DialogConfirmListener(this))
                .addButton(R.string.dialog_cancel, new DialogDismissListener(this))
                .show();
    }

    private void showLogoutDialog(int content) {
        MessageDialog dialog = new MessageDialog(mContext);
        dialog.setTitle(R.string.disconnect);
        dialog.setMessage(content);
        dialog.addButton(R.string.dialog_ok, new UnlinkConfirmListener(this))
                .addButton(R.string.dialog_cancel, new PlatformCancelListener(this))
                .show();
    }

    /**
     * Used only for type 5, the one type whose disconnect button setupPlatform makes visible.
     */
    private void showWemoResetDialog() {
        MessageDialog dialog = new MessageDialog(mContext);
        dialog.setTitle(R.string.wemo_delete);
        dialog.setMessage(R.string.caution_c_wemo_reset);
        dialog.addButton(R.string.dialog_ok, new WemoRevokeConfirmListener(this))
                .addButton(R.string.dialog_cancel, new PlatformCancelListener(this))
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug(TAG, "onNewIntent");

        // setIntent makes later getIntent calls return this new intent and not the one that
        // created the activity.
        setIntent(intent);
        loader = Logger.showLoading(loader, mContext);
        // Uses the cloudClient that setupPlatform creates only for types 3, 7 and 8.
        cloudClient.authenticate(new ActivationResultHandler(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for exactly one permission are handled; anything else is ignored.
        if (grantResults == null || grantResults.length != 1) return;

        switch (requestCode) {
            case 114:

                // On denial only the field is cleared, and the menu and stored flag stay as they
                // were; on grant the current locationEnabled value is shown on the menu item and
                // saved.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    locationEnabled = false;
                } else {
                    Logger.showMessage(mContext, 0, R.string.uart_location);
                    locationItem.setChecked(locationEnabled);
                    locationItem.setIcon(locationEnabled ? R.drawable.navigationbar_location_on : R.drawable.navigationbar_location_off);
                    getSharedPreferences("QCLOUD_SP", MODE_PRIVATE).edit().putBoolean("uart_location", locationEnabled).apply();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Placed after super.onBackPressed so the back animation applies to the finishing screen.
        overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the loader before the activity is torn down so no dialog stays attached to it.
        Logger.dismissLoading(loader);
        super.onDestroy();
    }
}
