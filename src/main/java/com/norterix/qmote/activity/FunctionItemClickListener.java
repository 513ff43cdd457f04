/*
 * Decides what happens when the user taps a function in the select-function list. The tapped
 * position is mapped through functionInfos to a function type, which is stored on the activity.
 * That type is then checked against its needs: runtime permissions, a minimum Android version, a
 * network connection or the write-settings grant. If a need is unmet, the code requests or
 * explains it and returns; otherwise control falls through to openActionSet. Types 14 and 24 never
 * reach openActionSet and handle the tap themselves.
 */
package com.norterix.qmote.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class FunctionItemClickListener implements AdapterView.OnItemClickListener {

    final SelectFunctionActivity activity;

    FunctionItemClickListener(SelectFunctionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // functionType is written before any check, so the activity holds the chosen type even
        // when this tap returns early for a permission request. The adapter labels the same
        // values; for example, 1 is the camera shutter.
        activity.functionType = SelectFunctionActivity.functionInfos.get(position);
        switch (activity.functionType) {
            case 1:
                // A permission is requested when it is not granted or when the system says a
                // rationale should be shown. 113 is the request code handed back to the activity's
                // permission-result callback, and every camera request in this method uses it.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA},
                            113);
                    Logger.debug("SelectFunctionActivity", "add FLASHLIGHT");
                    // Returning here skips openActionSet for this tap.
                    return;
                }
                // Storage is checked only after the camera check passes, so a tap raises at most
                // one permission dialog.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            116);
                    Logger.debug("SelectFunctionActivity", "add STORAGE");
                    return;
                }
                break;
            // Type 7, labelled send SMS/email in the adapter, needs SEND_SMS only, with request
            // code 112.
            case 7:
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.SEND_SMS},
                            112);
                    Logger.debug("SelectFunctionActivity", "add SEND_SMS");
                    return;
                }
                break;
            // Types 16, 23 and 25 (LIFX, Hue and Nest in the adapter) need a network connection;
            // without one the user gets a message and nothing opens.
            case 16:
            case 23:
            case 25:
                if (!HttpHelper.isNetworkConnected(activity)) {
                    Logger.debug("SelectFunctionActivity", "Internet Error");
                    Logger.showMessage(activity, 0, R.string.caution_c_internet_error);
                    return;
                }
                break;
            case 10:
                // Audio recording needs RECORD_AUDIO first and storage second, and reuses the
                // storage request code 116 shared with types 1 and 15.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            115);
                    Logger.debug("SelectFunctionActivity", "add RECORD");
                    return;
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            116);
                    Logger.debug("SelectFunctionActivity", "add STORAGE");
                    return;
                }
                break;
            case 9:
                // Flashlight toggling needs only the camera permission.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA},
                            113);
                    Logger.debug("SelectFunctionActivity", "add FLASHLIGHT");
                    return;
                }
                break;
            case 6:
                // Sending the current location needs coarse location first and then SEND_SMS, with
                // one request per tap in that order.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            114);
                    Logger.debug("SelectFunctionActivity", "add LOCATION");
                    return;
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.SEND_SMS},
                            112);
                    Logger.debug("SelectFunctionActivity", "add SEND_SMS");
                    return;
                }
                break;
            case 11:
                // Type 11, labelled make call, needs CALL_PHONE with request code 111.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CALL_PHONE},
                            111);
                    Logger.debug("SelectFunctionActivity", "add CALL_PHONE");
                    return;
                }
                break;
            case 8:
                // Navigation needs only coarse location, with the same request code 114 as type 6.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            114);
                    Logger.debug("SelectFunctionActivity", "add LOCATION");
                    return;
                }
                break;

            case 18:
                // Type 18 needs READ_PHONE_STATE, with request code 117.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            117);
                    Logger.debug("SelectFunctionActivity", "add READ_PHONE_STATE");
                    return;
                }
                break;

            case 3:
                // Type 3 needs the camera permission first and then, on Android 6.0 and later, the
                // system write-settings grant.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA},
                            113);
                    Logger.debug("SelectFunctionActivity", "add FLASHLIGHT");
                    return;
                }
                // The SDK check must come first because Settings.System.canWrite exists only from
                // API 23. The write-settings grant cannot be requested like a runtime permission,
                // so a dialog sends the user to the system settings screen instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !Settings.System.canWrite(activity)) {
                    MessageDialog dialog = new MessageDialog(activity);
                    dialog.setMessage(R.string.caution_c_allow_modify_setting);
                    dialog.setPositiveButton(R.string.dialog_btn_allow_modify_setting,
                            new WriteSettingsDialogListener(this))
                            .show();
                    return;
                }
                break;

            case 15:
                // Screenshots need API 19 or later; older devices get a message and stop here
                // before any permission is asked.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Logger.showMessage(activity, 0, R.string.caution_c_os5);
                    return;
                }
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            116);
                    Logger.debug("SelectFunctionActivity", "add STORAGE");
                    return;
                }
                break;

            case 0:
                // Snooze is offered only from API 23 on; older versions get a message and stop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Logger.showMessage(activity, 0, R.string.caution_c_os6);
                    return;
                }
                break;

            case 14:
                // Remote Qmote asks the activity for a device list and returns, so openActionSet
                // is not called from here.
                activity.requestDeviceList();
                return;

            case 24:
                Logger.debug("SelectFunctionActivity", "find phone notification");
                // The device is looked up by the activity's address; if none is found, the screen
                // closes through onBackPressed.
                QmoteDevice device = activity.app.qmoteManager.findQmote(activity.address);
                if (device == null) {
                    activity.onBackPressed();
                    return;
                }
                // Devices in mode 2 get a different info text. Either way, this type only informs
                // the user and never opens the action set.
                if (device.getMode() == 2) {
                    Logger.showMessage(activity.mContext, R.string.function_find_phone, R.string.vq_info_find_phone);
                } else {
                    Logger.showMessage(activity.mContext, R.string.function_find_phone, R.string.info_find_phone);
                }
                return;
            default:
                // Types without a case, such as 2, 4, 5, 12 and 13, need no checks and go straight
                // to openActionSet.
                break;
        }
        // Reached only after every check for the chosen type has passed.
        activity.openActionSet();
    }
}
