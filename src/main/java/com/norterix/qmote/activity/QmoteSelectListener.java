package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.fragment.MessageDialog;

class QmoteSelectListener implements AdapterView.OnItemClickListener {
    final ActionSetActivity activity;
    final MessageDialog dialog;

    QmoteSelectListener(
            ActionSetActivity host, MessageDialog messageDialog) {
        activity = host;
        dialog = messageDialog;
    }

    /**
     * Row position indexes qmoteList, so the dialog rows must follow qmoteList order. qmoteIndex and the
     * button label change together.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.qmoteIndex = position;
        activity.bottomButton.setText(activity.qmoteList.get(position).deviceName);
        dialog.dismiss();
    }
}
