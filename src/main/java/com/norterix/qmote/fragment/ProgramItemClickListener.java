/*
 * Applies a device chosen in the picker dialog. The row position becomes the activity's
 * sub-function code and also picks the device from the shared cache, after which the fragment
 * rebuilds its controls for that device and the dialog closes.
 */
package com.norterix.qmote.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.activity.ActionSetActivity;
import com.norterix.qmote.cloud2.DeviceCache;

class ProgramItemClickListener implements AdapterView.OnItemClickListener {
    final ModeDialogClickListener parent;
    final MessageDialog dialog;

    ProgramItemClickListener(ModeDialogClickListener parent, MessageDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((ActionSetActivity) this.parent.fragment.getActivity()).setSubFunctionCode(position);
        // This relies on the adapter's rows being in the same order as DeviceCache's device list.
        this.parent.fragment.thermostat = DeviceCache.getInstance().getDevices().get(position);
        this.parent.fragment.refreshView();
        dialog.dismiss();
    }
}
