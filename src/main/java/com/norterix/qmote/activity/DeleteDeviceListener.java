/*
 * Runs when deletion is confirmed, and removes the device from the local manager first. If that
 * fails, it shows a failure dialog and changes nothing else. If it succeeds, it removes the device
 * from the cloud when possible, clears the virtual-device flag and cancels the expiry alarm for
 * mode 2 devices, unpairs the device, and then leaves the screen.
 */
package com.norterix.qmote.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.fragment.MessageDialog;

class DeleteDeviceListener implements MessageDialog.PositiveListener {
    final EditActivity activity;

    DeleteDeviceListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();

        // Local removal decides the outcome: the cloud, preference and alarm steps below run only
        // after it has succeeded.
        if (!activity.app.qmoteManager.removeQmote(activity.device.getAddress())) {
            MessageDialog failedDialog = new MessageDialog(activity);
            failedDialog.setMessage(R.string.caution_c_failed);
            failedDialog.setPositiveButton(R.string.dialog_ok, new DeleteFailedOkListener(this)).show();
        } else {
            // remove device from cloud
            if (activity.app.cloudService.isLoggedIn() && HttpHelper.isNetworkConnected(activity))
                activity.app.cloudService.removeDevice(activity.device.getAddress(), null);

            // virtual address handling, flag: has_virtual_qmote
            if (activity.device.getMode() == 2) {
                // Mode 2 devices clear the shared "has_virtual_qmote" flag, so a later check sees
                // no virtual device; apply() saves the change in the background.
                SharedPreferences sp = activity.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE);
                sp.edit().putBoolean("has_virtual_qmote", false).apply();

                // cancel VirtualQmoteExpire alarm
                if (!activity.device.getCloudId().isEmpty()) {
                    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(activity, com.norterix.qmote.billing.CalendarReceiver.class);
                    intent.setAction("VirtualQmoteExpire");
                    intent.putExtra("bd_address", activity.device.getAddress());
                    // PendingIntent matching uses the receiver, action and request code 1. Extras such as
                    // bd_address are not compared, so they do not single out a device.
                    PendingIntent sender = PendingIntent.getBroadcast(activity, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Cancels any alarm registered with an equal PendingIntent. The alarm is
                    // cancelled only when the device has a non-empty cloud id.
                    am.cancel(sender);
                }
            }

            // Unpairing comes after all the bookkeeping, and onBackPressed then closes the edit
            // screen on the device that was just removed.
            activity.device.unpair();

            activity.onBackPressed();
        }
    }
}
