/*
 * Packs three checkbox states into one number and saves it as the device's action-feedback
 * setting.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.adapter.DeviceCheckListAdapter;
import com.norterix.qmote.fragment.MessageDialog;

class SetSwitchBitsListener implements MessageDialog.PositiveListener {
    final EditActivity activity;
    final DeviceCheckListAdapter selector;

    SetSwitchBitsListener(EditActivity a, DeviceCheckListAdapter s) {
        activity = a;
        selector = s;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // Index 0 is the most significant bit; for example, checked, unchecked, checked gives
        // "101". Three or more states must be present.
        String bits = (selector.getCheckedStates()[0] ? "1" : "0") +
                (selector.getCheckedStates()[1] ? "1" : "0") +
                (selector.getCheckedStates()[2] ? "1" : "0");

        // Parsed as binary, "101" becomes 5, so stored values range from 0 to 7.
        activity.app.qmoteManager.setActionFeedback(activity.device.getAddress(), Integer.parseInt(bits, 2));

        dialog.dismiss();
    }
}
