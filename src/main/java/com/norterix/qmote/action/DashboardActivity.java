/*
 * Shows a control panel over the lock screen with a brightness bar, ringer, Wi-Fi and flashlight
 * toggles, and shortcuts to the main activity and system settings. Views are looked up through
 * initViews, which onCreate calls and onResume or onWindowFocusChanged call again only while
 * initialized is false. Each focus change re-reads the system brightness and torch state into the
 * bar and the flashlight button, while button taps are handled by onButtonClick. On API 23 and up,
 * onCreate, onResume and every focus change call showWriteSettingsDialog. The activity is
 * registered with EventBus from onCreate to onDestroy, so a TargetActivityHolder event can close
 * it.
 */
package com.norterix.qmote.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.norterix.qmote.R;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.util.ActionUtil;
import com.norterix.qmote.util.Flashlight;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.event.TargetActivityHolder;

import de.greenrobot.event.EventBus;

public class DashboardActivity extends Activity
{
	String TAG = DashboardActivity.class.getSimpleName();
	
	private SeekBar brightnessBar = null;
	private ImageButton silenceButton = null;
	private ImageButton flashlightButton = null;
	private Camera	camera = null;
	private QApplication app = null;
	private Flashlight flashlight = null;
    /**
     * Set at the end of initViews; onResume and onWindowFocusChanged test it so views are looked
     * up and listeners attached only once per instance.
     */
    private boolean initialized = false;
    /**
     * Remembers the last permission prompt so showWriteSettingsDialog can see whether it is still
     * showing and not open a second one.
     */
    private MessageDialog writeSettingsDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // These two flags let the panel appear over the keyguard and wake the display; the exit
        // button clears them again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        EventBus.getDefault().register(this);

        app = (QApplication) this.getApplication();

        // Also called from onResume and onWindowFocusChanged, so the prompt keeps returning until
        // write permission is granted, one at a time. Below API 23 nothing is shown.
        showWriteSettingsDialog();
        initViews();
	}
    private void showWriteSettingsDialog() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Prompts only while write permission is missing and no earlier prompt is on screen;
            // for example, focus and resume callbacks that arrive while the dialog is up create
            // nothing new.
            if(!Settings.System.canWrite(this) && (writeSettingsDialog == null || !writeSettingsDialog.isShowing())) {
                // Stored before show so the next call sees this dialog as showing.
                MessageDialog md = writeSettingsDialog = new MessageDialog(this);
                md.setMessage(R.string.caution_c_allow_modify_setting);
                md.setOnCancelListener(new DashboardCancelListener(this));
                md.setPositiveButton(R.string.dialog_btn_allow_modify_setting,
                        new ManageSettingsClickListener(this)).show();
            }
        }
    }
    private void initViews() {
        Logger.debug(TAG, "init view");
        brightnessBar = (SeekBar) findViewById (R.id.seekbarBrightness);
        brightnessBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this));

        flashlightButton = (ImageButton) findViewById(R.id.btnFlashlight);
        silenceButton = (ImageButton) findViewById(R.id.btnSilence);
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Selected means any mode other than vibrate, the same meaning onButtonClick gives when it
        // switches between vibrate and normal.
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE){
            silenceButton.setSelected(true);
        }
        initialized = true;
        Log.v(TAG, "init");
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        showWriteSettingsDialog();
        if (!initialized) {
            initViews();
        }
		// If the brightness setting is missing, the exception is only logged and the bar keeps its
		// previous progress.
		int brightness = -1;
        try {
            // Read on every focus change, so returning from another screen shows the current
            // system value.
            brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            brightnessBar.setProgress(brightness);
        } catch (Settings.SettingNotFoundException e) {
            Logger.debug (TAG, e.getMessage());
        }

        // update flashlight button state (API 23 and up keep it in Flashlight, as onButtonClick does)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Flashlight.getInstance().isEnabled() : app.getTorchOn()) {
			flashlightButton.setSelected(true);
		} else {
			flashlightButton.setSelected(false);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        ((QApplication)getApplication()).setDashboardShown(true);

        showWriteSettingsDialog();

        if (!initialized) {
            initViews();
        }
    }

	@Override
    protected void onPause() {
        super.onPause();
        ((QApplication)getApplication()).setDashboardShown(false);
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
		overridePendingTransition(R.transition.activity_fade_in, R.transition.activity_fade_out);
    }
    /**
     * EventBus delivers TargetActivityHolder events to this method on the main thread, from
     * register in onCreate until unregister in onDestroy.
     */
    public void onEventMainThread(TargetActivityHolder event) {
        // 2 targets this dashboard
        if (2 == event.getTargetActivity()) {
            finish();
            overridePendingTransition(R.transition.activity_fade_in, R.transition.activity_fade_out);
        }
    }

    public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btnSilence: {
			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				v.setSelected(true);
			} else {
				audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
				v.setSelected(false);
			}
			break;
		}
		case R.id.btnWifi: {
			WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			if (manager != null) {
				// Asks for the opposite of the current state; if the request is refused, the
				// button falls back to whatever isWifiEnabled now reports.
				boolean wifiEnabled = !manager.isWifiEnabled();
				if (manager.setWifiEnabled(wifiEnabled)) {
					v.setSelected(wifiEnabled);
				} else {
					v.setSelected(manager.isWifiEnabled());
				}
			}
			break;
		}
		case R.id.btnExit: {
			finish();
            // Removes the lock-screen and wake flags added in onCreate.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			overridePendingTransition(R.transition.activity_fade_in, R.transition.activity_fade_out);
			break;
		}
		case R.id.btnFlashlight: {
            // API 23 and up read the state from Flashlight; older versions use
            // app.getTorchOn().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.debug(TAG, "sdk >= 23");
                // After toggling, the state is read back from the Flashlight instance instead of
                // being assumed, so the button follows what Flashlight reports.
                ActionUtil.toggleFlashlightSwitch(app);
                flashlight = Flashlight.getInstance();
                if (flashlight.isEnabled())
                    flashlightButton.setSelected(true);
                else
                    flashlightButton.setSelected(false);
            } else {
                ActionUtil.toggleFlashlight(app);
                if (app.getTorchOn()) {
                    flashlightButton.setSelected(true);
                } else {
                    flashlightButton.setSelected(false);
                }
            }

            break;
		}
		case R.id.btnQmoteApp: {
			
			// back to MainActivity, clearing the activities above it
			Intent intent = new Intent();
			// setFlags replaces all flags, so it has to come before addFlags adds CLEAR_TOP.
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    intent.setClass(this, MainActivity.class);
		   
		    startActivity(intent);
		    finish();
			break;
		}
		case R.id.btnSetting: {
			// Opens system settings and closes the dashboard behind it.
			startActivity(new Intent(Settings.ACTION_SETTINGS));
			finish();
			overridePendingTransition(R.transition.activity_fade_in, R.transition.activity_fade_out);
			break;
		}
		default: break;
		}
	}
}
