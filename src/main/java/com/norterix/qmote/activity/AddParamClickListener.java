/*
 * Opens the add-parameter dialog for the action detail fragment. It inflates the HTTP key/value
 * form as the dialog's custom view and wires Save to AddParamSaveListener and Cancel to
 * AddParamCancelListener.
 */
package com.norterix.qmote.activity;

import android.view.LayoutInflater;
import android.view.View;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;

class AddParamClickListener implements View.OnClickListener {
    final ActionSetActivity.ActionDetailFragment fragment;
    final LayoutInflater inflater;

    AddParamClickListener(ActionSetActivity.ActionDetailFragment detailFragment, LayoutInflater layoutInflater) {
        fragment = detailFragment;
        inflater = layoutInflater;
    }
    @Override
    public void onClick(View view) {
        // The form is inflated without a parent, so layout params from the XML root are not
        // applied, and each click gets a fresh, empty form.
        final View contentView = inflater.inflate(
                R.layout.content_action_http, null);
        MessageDialog msgParam = new MessageDialog(fragment.getActivity());
        msgParam.setTitle(R.string.action_set_parameter);
        msgParam.setCustomView(contentView);
        // The save listener finds the fields through the dialog, so this form must be the dialog's
        // custom view.
        msgParam.setPositiveButton(R.string.dialog_save,
                new AddParamSaveListener(this))
                .setNegativeButton(R.string.dialog_cancel,
                        new AddParamCancelListener(this)).show();
    }
}
