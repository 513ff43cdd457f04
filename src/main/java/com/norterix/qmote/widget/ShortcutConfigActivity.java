/*
 * Lets the user pick a device from the DeviceCheckListAdapter list, one of nine click numbers
 * through check boxes, and an optional name. It then asks the launcher to place a shortcut that
 * opens ShortcutActivity. checkBoxOnClick keeps the chosen click in selectedClick; onClick gathers
 * the choices and hands them to createShortcut. If the manager has no devices, the screen closes
 * before any view is set up.
 */
package com.norterix.qmote.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.norterix.qmote.R;
import com.norterix.qmote.adapter.DeviceCheckListAdapter;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.manager.QApplication;

import java.util.ArrayList;

/**
 * The configuration screen for home screen shortcuts that send a click.
 */
public class ShortcutConfigActivity extends Activity {

	private Context mContext;

	private Toolbar toolbar = null;

	private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
	private EditText nameEdit;
	private ListView listView;
	private DeviceCheckListAdapter clickAdapter;

	/**
	 * Starts as "1" to match the first check box, which initViews checks. createShortcut parses it
	 * as an integer to choose the icon.
	 */
	private String selectedClick = "1";

	public ShortcutConfigActivity()
	{
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.activity_shortcut_configure);

		mContext = this;

		QApplication app = ((QApplication)getApplication());
		if ( app.qmoteManager.count() == 0)
		{
			finish();
			return;
		}

		initViews();
	}

	private void initViews()
	{
		toolbar = (Toolbar) findViewById(R.id.tbShortcut);
		toolbar.setNavigationOnClickListener(new BackClickListener(this));

		listView = (ListView) findViewById(R.id.lv_qmote_check);
		nameEdit = (EditText) findViewById(R.id.edit_widget_name);

		findViewById(R.id.checkFindPhone).setVisibility(View.GONE);

		// List order does not decide the click number, since checkBoxOnClick reads each box's
		// content description. Index 0 is the box checked by default.
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickP));
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickPP));
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickPPP));
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickPPPP));
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickLP));

		checkBoxes.add((CheckBox) findViewById(R.id.checkClickPLP));
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickLLP));
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickLPP));
		checkBoxes.add((CheckBox) findViewById(R.id.checkClickLPPP));

		checkBoxes.get(0).setChecked(true);

		clickAdapter = new DeviceCheckListAdapter(this);
		listView.setAdapter(clickAdapter);
	}

	/**
	 * Makes the boxes behave as a single choice. equals compares views by identity, so only the
	 * view passed in stays checked, and its content description becomes the click number.
	 */
	public void checkBoxOnClick(View v)
	{
		for ( CheckBox chkClick: checkBoxes)
		{
			chkClick.setChecked(chkClick.equals(v));
		}

		selectedClick = v.getContentDescription().toString();
	}

	public void onClick(View view)
	{
		Logger.debug("ShortcutConfigActivity", "onClick");

		String selectedAddress = clickAdapter.getSelectedDeviceAddress();
		String widgetName = nameEdit.getText().toString().trim();

		// An empty or whitespace-only name falls back to the selected device's name.
		if ( widgetName.isEmpty())
			widgetName = clickAdapter.getSelectedDeviceName();

		createShortcut(this, selectedAddress, widgetName, selectedClick);

		finish();
	}


	/**
	 * The shortcut carries "address,click" as one extra, which ShortcutActivity splits back into
	 * address and click number.
	 */
	public static void createShortcut(Context context, String address, String name, String clickNum)
	{
		//创建快捷方式的intent广播
		Intent shortcutIntent = new Intent(context.getApplicationContext(), ShortcutActivity.class);
		shortcutIntent.putExtra("addr_click", address + "," + clickNum);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		//添加快捷方式名称
		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

		int clickIconId = 0;
		// Picks the small icon for the click number, e.g. "3" gives click_3_blueback_small.
		switch(Integer.valueOf(clickNum)) {
			case 1:
				clickIconId = R.drawable.click_1_blueback_small;
				break;
			case 2:
				clickIconId = R.drawable.click_2_blueback_small;
				break;
			case 3:
				clickIconId = R.drawable.click_3_blueback_small;
				break;
			case 4:
				clickIconId = R.drawable.click_4_blueback_small;
				break;
			case 5:
				clickIconId = R.drawable.click_5_blueback_small;
				break;
			case 6:
				clickIconId = R.drawable.click_6_blueback_small;
				break;
			case 7:
				clickIconId = R.drawable.click_7_blueback_small;
				break;
			case 8:
				clickIconId = R.drawable.click_8_blueback_small;
				break;
			case 9:
				clickIconId = R.drawable.click_9_blueback_small;
				break;
		}
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), clickIconId);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		// The install request goes out as a broadcast of the launcher's install-shortcut action,
		// so the home-screen launcher that receives it creates the shortcut, not this app.
		shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		context.getApplicationContext().sendBroadcast(shortcut);
	}

}
