package com.norterix.qmote.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.norterix.qmote.QService;
import com.norterix.qmote.R;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Logger;

public class LaunchActivity extends Activity {
	private final static String TAG = "LaunchActivity";
	private QApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);



		application = (QApplication)getApplication();

		if (!isTaskRoot()
				&& getIntent() != null
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			// Android launched another instance of the root activity into an existing task
			//  so just quietly finish and go away, dropping the user back into the activity
			//  at the top of the stack (ie: the last state of this task)
			finish();
			// Return so the finishing duplicate starts no permission request and no second
			// activity.
			return;
		}
		// Any running QService is stopped on a real launch (MainActivity starts it again); a
		// duplicate start above leaves the running one to the task it returns to.
		if(Logger.isServiceRunning(QService.class,this)){
			stopService(new Intent(this,QService.class));
			Logger.logDebug(TAG,"stop service");
		}
			// A Play Services failure is only logged, and startup continues either way.
			if(!checkPlayServices()){
				Logger.logDebug(TAG,"decline gcm");
			}
			Logger.logDebug(TAG,"check permission");

			// While a request is pending, the next screen is started from
			// onRequestPermissionsResult (code 1111) instead.
			if(Logger.requestPermissionsIfNeeded(this)){
				Logger.logDebug(TAG,"wait permission request result");
            }
				else{
					startNextActivity();
				}
	}

    private boolean checkPlayServices() {
        Logger.logDebug(TAG, "checkPlayServices");
        boolean result = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            result = true;
        } else {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Logger.logDebug(TAG, "This device does not support gcm.");
            }
        }
        if(!result) return false;
        
        return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1111:
				// An empty result, such as a cancelled request, still moves on to the next screen.
				if (grantResults == null || grantResults.length <= 0) {
					Logger.logDebug("LaunchActivity", "grantResults.length = 0");
				}

				startNextActivity();
				break;
		}
	}

    private void startNextActivity() {
        Intent intent;
		 	// Users with a stored session go to MainActivity and others to the intro; finish() keeps this
		 	// screen off the back stack.
		 	if (application.cloudService.login(null)) {
            intent = new Intent(this, MainActivity.class);
        }
				else intent = new Intent(this, IntroActivity.class);
        startActivity(intent);
        finish();
    }
	
}
