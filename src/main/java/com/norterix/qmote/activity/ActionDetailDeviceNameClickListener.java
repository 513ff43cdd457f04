/*
 * Handles a row tap in the device-name dialog. It copies the tapped device name onto the detail
 * fragment's action button, then closes the dialog.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.cloud2.DeviceRegistry;
import com.norterix.qmote.fragment.MessageDialog;

import java.util.List;

class ActionDetailDeviceNameClickListener implements AdapterView.OnItemClickListener {
    final ActionDetailPickClickListener parent;
    final MessageDialog dialog;

    ActionDetailDeviceNameClickListener(
            ActionDetailPickClickListener owner, MessageDialog messageDialog) {
        parent = owner;
        dialog = messageDialog;
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the registry's name list directly. The dialog's adapter must
        // list devices in the same order, or the wrong name is picked or the lookup throws.
        List<String> deviceNames = DeviceRegistry.getInstance().getDeviceNames();
        this.parent.fragment.actionButton.setText(deviceNames.get(position));
        dialog.dismiss();
    }
}
