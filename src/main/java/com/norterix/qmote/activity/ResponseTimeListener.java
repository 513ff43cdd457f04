/*
 * Reads the response-time seekbar when its dialog is confirmed and turns the position into a
 * two-byte command for the device. Both bytes start with '.', and the second byte depends on the
 * position. The command is written, and the dialog is always dismissed.
 */
package com.norterix.qmote.activity;

import android.widget.SeekBar;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class ResponseTimeListener implements MessageDialog.PositiveListener {
    final EditActivity activity;

    ResponseTimeListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.response_seekbar);
        int progress = seekbar.getProgress();
        byte[] command_progress;
        // Positions 0 to 3 each map to their own second byte; any other value falls through to
        // default.
        switch (progress) {
            case 0:
                command_progress = new byte[]{(byte) '.', 112};
                break;
            case 1:
                command_progress = new byte[]{(byte) '.', 0};
                break;
            case 2:
                command_progress = new byte[]{(byte) '.', -80};
                break;
            case 3:
                command_progress = new byte[]{(byte) '.', -128};
                break;
            // The default reuses position 2's bytes, so an unexpected seekbar value sends the same
            // command as position 2.
            default:
                command_progress = new byte[]{(byte) '.', -80};
                break;
        }

        // A failed write only skips the debug log; nothing is retried or reported to the user.
        if ((activity.writeCommand(command_progress))) {
            Logger.debug("EditActivity", "send command: set response time");
        }

        dialog.dismiss();
    }
}
