package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class ForgotPasswordCallback implements CloudClient.ResultCallback {
    final ForgotPasswordClickListener parent;

    ForgotPasswordCallback(final ForgotPasswordClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(int status, String message, String value) {
        Logger.dismissLoading(parent.activity.loadingDialog);
        // Success shows a fixed message, while failure shows the message argument as text. Either
        // way, the loading dialog closes first.
        if (status == 0) {
            Logger.showMessage(parent.activity.mContext, 0, R.string.caution_c_forget_pwd_successfully);
        } else {
            Logger.showTextMessage(parent.activity.mContext, null, message);
        }
    }
}
