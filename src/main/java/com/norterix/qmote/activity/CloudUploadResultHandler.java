/*
 * Result callback for the revoke request that DialogConfirmListener starts; it reaches the
 * activity through that listener. It always hides the loader. On success it hides the disconnect
 * button, and also the log area when type is 1; on failure it shows the response in an untitled
 * error dialog.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class CloudUploadResultHandler implements CloudClient.ResultCallback {

    final DialogConfirmListener parentListener;

    CloudUploadResultHandler(DialogConfirmListener listener) {
        parentListener = listener;
    }

    @Override
    public void onResult(int status, String response, String msg) {
        Logger.hideLoading(parentListener.activity.loader);
        if (status == 0) {
            parentListener.activity.disconnectButton.setVisibility(View.GONE);
            if (parentListener.activity.type == 1) {
                parentListener.activity.logLayout.setVisibility(View.GONE);
            }
        } else {
            Logger.showErrorDialog(parentListener.activity.mContext, null, response);
        }
    }
}
