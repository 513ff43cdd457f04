/*
 * Writes each seek bar position straight into the system screen brightness setting through the
 * dashboard's content resolver, and logs either the value or the error under the activity's tag.
 */
package com.norterix.qmote.action;

import android.provider.Settings;
import android.widget.SeekBar;

import com.norterix.qmote.util.Logger;

class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener
{
    final DashboardActivity activity;

    BrightnessSeekListener (DashboardActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        try
        {
            // This runs on every change, including changes made by code, because fromUser is never
            // checked; a failed write is only logged.
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
            Logger.debug(activity.TAG, "n: " + progress);
        }
        catch (Exception e)
        {
            Logger.error(activity.TAG, e.getMessage());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
