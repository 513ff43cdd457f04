/*
 * Ends a virtual Qmote trial when an expiry broadcast arrives. The intent must have the action
 * "VirtualQmoteExpire" and carry the device address in "bd_address". The device is first removed
 * from the local qmoteManager. Only if that removal succeeds is it also removed from the cloud
 * (when online), the has_virtual_qmote flag cleared and the user notified.
 */
package com.norterix.qmote.billing;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Logger;

public class CalendarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction().equals("VirtualQmoteExpire")) {
            String deviceAddress = intent.getStringExtra("bd_address");
            Logger.logDebug("CalendarReceiver", deviceAddress);

            // A missing address, or an address the manager could not remove, ends the handling
            // with no other change.
            if (deviceAddress != null && QApplication.getInstance().qmoteManager.removeQmote(deviceAddress)) {
                // When offline the cloud removal is skipped and is not retried here. The local
                // flag is still cleared.
                if (HttpHelper.isNetworkConnected(context)) {
                    QApplication.getInstance().cloudService.removeDevice(deviceAddress, null);
                }

                SharedPreferences preferences = context.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE);
                // The flag is written with apply(), so the write is queued and does not block the
                // receiver. PurchaseActivity reads this flag to decide whether to offer adding a
                // virtual Qmote.
                preferences.edit().putBoolean("has_virtual_qmote", false).apply();
                showTrialExpiredNotification(context);
            }
        }
    }

    /**
     * Posts a notification that the trial virtual Qmote was removed, with the default notification
     * sound and the same text as both short content and expanded big text.
     */
    public static void showTrialExpiredNotification(Context context) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationPurchase = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_qmote)
                .setContentTitle(context.getString(R.string.virtual_qmote))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notify_trial_remove)))
                .setContentText(context.getString(R.string.notify_trial_remove))
                .setSound(sound);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1004 means posting again replaces the earlier notification instead of
        // stacking a second one.
        manager.notify(1004, notificationPurchase.build());
    }
}
