/*
 * Lets the user pick a click for one device, then opens SelectFunctionActivity with the device
 * address and that click. onCreate reads "key_address" and leaves when the manager has no device
 * at that address. Otherwise it binds the toolbar and flipper, and for a mode 3 device sends click
 * "1" straight away. onResume backs out of mode 3 devices, so this screen closes behind the
 * function screen.
 */
package com.norterix.qmote.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norterix.qmote.R;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Logger;

public class SelectClickActivity extends Activity {
	private final String TAG = "SelectClickActivity";
	
	private String address = null;

    private QApplication application = null;

    private Toolbar toolbar = null;
	private ViewFlipper flipper;
    private TextView toolbarText;
    QmoteDevice device;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_click);
		
		application = (QApplication) getApplication();
		Intent intent = getIntent();
		address = intent.getStringExtra("key_address");
		
		// Without the device the screen leaves, and onCreate returns at once.
		if(application.qmoteManager == null
		||application.qmoteManager.count() == 0
		|| address == null
		|| application.qmoteManager.findQmote(address) == null){
			onBackPressed();
			return;
		}
		device = application.qmoteManager.findQmote(address);

		// If binding the views fails, the error is logged and the screen goes back, but onCreate
		// still goes on to the mode check.
		try {
			initViews();
		} catch (Exception ex) {
			Logger.logError(TAG, this.toString());
			onBackPressed();
		}

		// mode 3 goes straight to the function selection
		if (device != null && device.getMode() == 3) {
			onClickSelect(null);
		}
	}

	/**
	 * 將 View 綁定到全域變數
	 */
	private void initViews() {		
        toolbar = (Toolbar) findViewById(R.id.tbSelectClick);
        toolbarText = (TextView) findViewById(R.id.toolbar_text);

        toolbar.setNavigationOnClickListener(new SelectClickBackListener(this));
        // Looks the device up again by address; onCreate has already confirmed that it exists.
        toolbarText.setText(application.qmoteManager.findQmote(address).getDeviceName());

		flipper = (ViewFlipper) findViewById(R.id.layout_click);
	}

	public void onClick(View view) {
		// Shows the flipper's second child and hides the tapped view.
		flipper.setDisplayedChild(1);
		view.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Also runs right after onCreate's own mode 3 redirect, which finishes this activity so
		// SelectFunctionActivity sits directly over the previous screen.
		if(device!= null && device.getMode() == 3){
			onBackPressed();
		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Logger.logDebug(TAG,"onBackPressed");
		overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);

	}

	public void onClickSelect(View view){
        // The tapped view's content description carries the click value; a null view, as on the
        // mode 3 path, defaults to "1".
        String click = (view != null) ? view.getContentDescription().toString() : "1";
		Intent intent = new Intent(this,SelectFunctionActivity.class);
		intent.putExtra("key_address", address);
		intent.putExtra("key_click", click);
		startActivity(intent);
		overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);

	}
}
