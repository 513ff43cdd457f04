package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.model.TokenHolder;
import com.norterix.qmote.util.Logger;

class SelectFunctionCloudCallback implements CloudClient.ResultCallback {
    final SelectFunctionActivity activity;

    SelectFunctionCloudCallback(final SelectFunctionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int error, String message, String refreshToken) {
        Logger.dismissLoading(activity.loadingDialog);
        // Zero means success, and only then is the returned message, the device list, stored. On
        // failure the message is what gets logged as the error.
        if (error == 0) {
            activity.openActionSet();
            TokenHolder.getInstance().setDeviceList(message);
        } else {
            Logger.logError("SelectFunctionActivity", message);
            Logger.showMessage(activity, 0, R.string.caution_c_try_later);
        }
    }
}
