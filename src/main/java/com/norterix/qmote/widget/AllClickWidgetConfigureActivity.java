package com.norterix.qmote.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norterix.qmote.R;
import com.norterix.qmote.adapter.DeviceCheckListAdapter;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.manager.QApplication;

/**
 * The configuration screen for the {@link AllClickWidget AllClickWidget} AppWidget.
 */
public class AllClickWidgetConfigureActivity extends Activity {

	/**
	 * Kept for the static helpers called from onClick.
	 */
	private Context mContext;

	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private View viewClick;
	private EditText widgetNameEdit;
	private ListView qmoteListView;
	private DeviceCheckListAdapter clickAdapter;


	public AllClickWidgetConfigureActivity()
	{
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.info("AllClickConfigureActivity", "onCreate");

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.activity_shortcut_configure);

		mContext = this;

		QApplication app = ((QApplication)getApplication());
		// Finishing here leaves the result CANCELED, so the host drops the widget placement.
		if ( app.qmoteManager.count() == 0)
		{
			finish();
			return;
		}

		// Find the widget id from the intent.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If this activity was started with an intent without an app widget ID, finish with an error.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		initViews();
	}

	/**
	 * Shares its layout with ShortcutConfigActivity. The toolbar, click picker and name field are
	 * hidden because the widget exposes all nine clicks.
	 */
	private void initViews()
	{
		findViewById(R.id.tbShortcut).setVisibility(View.GONE);
		findViewById(R.id.divider).setVisibility(View.GONE);

		qmoteListView = (ListView) findViewById(R.id.lv_qmote_check);

		viewClick = findViewById(R.id.view_click);
		widgetNameEdit = (EditText) findViewById(R.id.edit_widget_name);

		viewClick.setVisibility(View.GONE);
		widgetNameEdit.setVisibility(View.GONE);

		clickAdapter = new DeviceCheckListAdapter(this);
		qmoteListView.setAdapter(clickAdapter);
	}

	/**
	 * Saving must come before refreshWidget, which reads the address back from preferences.
	 * apply() updates the in-memory values at once, so the read sees the new address.
	 */
	public void onClick(View view) {

		Logger.debug("AllClickConfigureActivity", "onClick");

		// When the button is clicked, store the string locally.
		String selectedAddress = clickAdapter.getSelectedDeviceAddress();

		// It is the responsibility of the configuration activity to update the app widget.
		saveWidgetConfig(mContext, widgetId, selectedAddress);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		AllClickWidget.refreshWidget(mContext, appWidgetManager, widgetId);

		// Make sure we pass back the original appWidgetId.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * One entry per widget in "QMOTE_WIDGET_SP", keyed by id. Widget 12 is stored under
	 * "widgetId_12".
	 */
	static void saveWidgetConfig(Context context, int appWidgetId, String address)
	{
		SharedPreferences pref = context.getSharedPreferences("QMOTE_WIDGET_SP", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("widgetId_" + appWidgetId, address).apply();
	}

	/**
	 * Returns "" when the widget has no entry, for example after removal.
	 */
	static String loadWidgetAddress(Context context, int appWidgetId)
	{
		SharedPreferences pref = context.getSharedPreferences("QMOTE_WIDGET_SP", Context.MODE_PRIVATE);
		return pref.getString("widgetId_" + appWidgetId, "");
	}

	static void removeWidgetConfig(Context context, int appWidgetId)
	{
		SharedPreferences pref = context.getSharedPreferences("QMOTE_WIDGET_SP", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		// Both per-widget keys are removed, so a reused id starts with no stored values.
		prefEdit.remove("widgetId_" + appWidgetId).remove("widgetName_" + appWidgetId).apply();
	}

}
