/*
 * Saves the find-phone volume from the dialog's seekbar into the device manager for the current
 * device, then dismisses the dialog.
 */
package com.norterix.qmote.activity;

import android.widget.SeekBar;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class SetFindPhoneVolumeListener implements MessageDialog.PositiveListener {
    final EditActivity activity;

    SetFindPhoneVolumeListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.volume_seekbar);
        int progress = seekbar.getProgress();

        // The raw seekbar progress is stored unscaled, keyed by the device address.
        activity.app.qmoteManager.setFindPhoneVolume(activity.device.getAddress(), progress);

        Logger.debug("EditActivity", "setFindPhoneVolume =" + progress);

        dialog.dismiss();
    }
}
