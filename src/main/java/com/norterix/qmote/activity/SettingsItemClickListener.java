/*
 * When a scan row is tapped, adds that device as a qmote if the activity's service field is set
 * and the manager has no entry at that address. The dialog is closed in every case.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.SettingsState;

class SettingsItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;
    final MessageDialog dialog;

    SettingsItemClickListener(MainActivity activity, MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are SettingsState scan rows: the device address and the advertised name.
        SettingsState settings = (SettingsState) activity.devices.get(position);
        String address = settings.address;
        String name;
        if (settings.name != null) {
            name = settings.name;
        } else {
            // Without an advertised name, a name is built from the address: "AA:BB:CC:DD:EE:FF"
            // becomes "AABBCCDDEEFF", and substring(8) keeps "EEFF", giving "Qmote EEFF".
            name = "Qmote " + address.replace(":", "").substring(8);
        }
        if (activity.service != null) {
            QmoteDevice device = activity.app.qmoteManager.findQmote(address);
            // An address that is already known is skipped silently, so tapping it again adds no
            // duplicate.
            if (device == null) {
                activity.addQmote(address, name, settings.isTracMo, null);
            }
        }
        dialog.dismiss();
    }
}
