/*
 * Opens the device-picker dialog when the list button is tapped, wiring the refresh action to
 * ConnectionCheckListener and row taps to ProgramItemClickListener. Its fragment, API client and
 * adapter fields are package-visible because those two listeners reach them through this object.
 */
package com.norterix.qmote.fragment;

import android.view.View;

import com.norterix.qmote.adapter.SublineAdapter;
import com.norterix.qmote.cloud2.CloudApiClient;

class ModeDialogClickListener implements View.OnClickListener {
    final ThermostatFragment fragment;
    final CloudApiClient syncer;
    final SublineAdapter adapter;

    ModeDialogClickListener(ThermostatFragment fragment, CloudApiClient syncer, SublineAdapter adapter) {
        this.fragment = fragment;
        this.syncer = syncer;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        MessageDialog dialog = new MessageDialog(fragment.getActivity());
        dialog.setRefreshListener(new ConnectionCheckListener(this));
        dialog.setAdapter(adapter, new ProgramItemClickListener(this, dialog)).show();
    }
}
