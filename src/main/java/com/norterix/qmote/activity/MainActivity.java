/*
 * Runs the main screen: it lists registered devices, adds new ones from a Bluetooth LE scan or
 * from the cloud as virtual devices, and shows connection status that arrives over the EventBus.
 * onCreate starts and binds QService and logs in to the cloud. Event handlers are registered only
 * between onResume and onPause, so they run only while the screen is in front. A new device passes
 * from the scan (startScan, scanLe or scanLegacy, addScannedDevice) to addQmote. addQmote keeps
 * its address in pendingAddress and QApplication.pendingAddresses until a StatusResult or
 * checkPendingQueue calls syncDevice. parseConfig turns a device's config JSON into Action entries
 * in its ActionManager.
 */
package com.norterix.qmote.activity;

import de.greenrobot.event.EventBus;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.norterix.qmote.QService;
import com.norterix.qmote.R;
import com.norterix.qmote.adapter.QmoteAdapter;
import com.norterix.qmote.adapter.SublineAdapter;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.event.EmptyPayload;
import com.norterix.qmote.event.EnabledFlag;
import com.norterix.qmote.event.ParamHolder;
import com.norterix.qmote.event.StatusResult;
import com.norterix.qmote.event.TargetActivityHolder;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.GeoFence;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.Receiver;
import com.norterix.qmote.model.RequestInfo;
import com.norterix.qmote.model.SettingsState;
import com.norterix.qmote.model.StringPair;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.ValuePair;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.util.VersionChecker;
import com.norterix.qmote.widget.ShortcutConfigActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own ServiceConnection for QService and as the click listener for the buttons in
 * its layout. The other listeners and callbacks receive this activity and call back into its
 * package-visible methods.
 */
public class MainActivity extends FragmentActivity implements ServiceConnection, View.OnClickListener {

	/**
	 * Static, so every instance of this activity shares it. Each scan clears its pending callbacks
	 * before replacing it, and onDestroy clears it again, so a 30 second scan timeout never
	 * outlives the scan or the screen that started it.
	 */
	private static Handler mHandler = null;
	Context mContext;
	QApplication app = null;
	/**
	 * Binder set in onServiceConnected and reset to null in onServiceDisconnected. It stays null
	 * until the bind started in onCreate completes, and addQmote calls connectDevice on it.
	 */
	QService.TokenSession service = null;

	/**
	 * Created on the first scanLe call and then reused, so stopScan receives the same callback
	 * instance that startScan was given.
	 */
	private ScanCallback leScanCallback;
	/**
	 * Created on the first scanLegacy call and reused for the same reason: stopLeScan must get the
	 * instance passed to startLeScan.
	 */
	private BluetoothAdapter.LeScanCallback legacyScanCallback;

	DrawerLayout drawerLayout;
	private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	private Toolbar toolbar = null;
	private ListView navigationList = null;
	private ListView qmoteList = null;
	QmoteAdapter qmoteAdapter = null;

	LoadingDialog progressDialog = null;

	/**
	 * Progress dialog for the running scan. showProgressDialog replaces it on each new scan, and
	 * onDestroy dismisses it.
	 */
	LoadingDialog scanDialog = null;
	private boolean scanning = false;
	/**
	 * Holds the SettingsState rows found by the current scan. It is the same list object that
	 * deviceAdapter wraps, so it is cleared in place rather than replaced once both exist.
	 */
	List devices;
	private SublineAdapter deviceAdapter;

	/**
	 * Set once the bonding-keys-full dialog is shown, so repeated events for that status open no
	 * further dialogs while it is true.
	 */
	boolean bondingKeysDialogShown = false;

	private RelativeLayout tutorialLayout;
	private RelativeLayout tutorialVqLayout;
	private BluetoothAdapter bluetoothAdapter;

	private FloatingActionButton addButton;
	FrameLayout floatingMenuFrame;
	FloatingActionsMenu fabMenu;
	/**
	 * Address of the device most recently added by addQmote that still waits for its token event.
	 * A StatusResult for the same address clears it.
	 */
	private String pendingAddress = null;

	/**
	 * Dispatches on the key_event parameter. Bonding success is re-posted as EnabledFlag(true),
	 * and Bluetooth off asks the user to turn Bluetooth on. Two caution statuses open dialogs
	 * titled with the formatted key_address. Any other value goes to updateStatus as a
	 * connection-state action together with the address. Events without key_event are ignored.
	 */
	public void onEventMainThread(ParamHolder event) {
		Logger.logVerbose("MainActivity", "on MainEvent");
		Map<String, String> params = event.getParams();
		String status = params.get("key_event");
		if (status != null) {
			if (status.equals("com.norterix.qmote.bonded")) {
				Logger.logDebug("MainActivity", "Qmote bonded");
				EventBus.getDefault().post(new EnabledFlag(true));
			} else if (status.equals("com.norterix.bluetooth.off")) {
				Logger.logDebug("MainActivity", "bt not able, to request");
				// not enabled, request
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 257);
			} else if (status.equals("com.norterix.qmote.callback.bonding.keys.full")) {
				Logger.logDebug("MainActivity", "bonding keys full, dialog");
				// Keeps a repeated keys-full event from stacking a second dialog on top of the
				// first.
				if (!bondingKeysDialogShown) {
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(Logger.formatDeviceName(params.get("key_address")));
					dialog.setMessage(R.string.caution_c_bonding_key_full);
					dialog.setPositiveButton(R.string.dialog_ok, new BondingConfirmListener(this, params)
					).setOnDismissListener(new MainDialogDismissListener(this));
					dialog.show();
					bondingKeysDialogShown = true;
				}
			} else if (status.equals("com.norterix.qmote.callback.disable.hid.command")) {
				Logger.logDebug("MainActivity", "LG disable HID caution, dialog");
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(Logger.formatDeviceName(params.get("key_address")));
				dialog.setMessage(R.string.caution_c_disable_hid);
				dialog.setPositiveButton(R.string.dialog_ok, new DismissListener(this));
				dialog.show();
			} else {
				// All remaining statuses are row updates; updateStatus itself ignores addresses
				// that are missing or not registered.
				updateStatus(status, params.get("key_address"));
			}
		}
	}

	/**
	 * A target of 1 sends the user back to IntroActivity and finishes this screen; any other
	 * target is ignored.
	 */
	public void onEventMainThread(TargetActivityHolder event) {
		if (event.getTargetActivity() == 1) {
			Logger.logInfo("MainActivity", "event bus: finish");
			gotoIntro();
		}
	}

	/**
	 * A database change only needs the list and tutorial redrawn, which refreshUi does.
	 */
	public void onEventMainThread(EmptyPayload event) {
		Logger.logVerbose("MainActivity", "on DBEvent");
		refreshUi();
	}

	/**
	 * Matters only while a newly added device is waiting. A success for the waiting address
	 * removes it from the shared queue and syncs its config; a failure is only logged. Example:
	 * after addQmote sets pendingAddress to A, a success event for A calls syncDevice(A), and the
	 * final check clears pendingAddress. A success for some other address B syncs nothing and
	 * keeps waiting for A.
	 */
	public void onEventMainThread(StatusResult event) {
		Logger.logVerbose("MainActivity", "on TokenEvent");
		if (pendingAddress != null && event.isSuccess()) {
			Logger.logDebug("MainActivity", "get token");
			Logger.logVerbose("MainActivity", event.getDeviceAddress());
			Logger.logVerbose("MainActivity", pendingAddress);
			if (event.getDeviceAddress().equals(pendingAddress)) {
				QApplication.pendingAddresses.remove(pendingAddress);
				syncDevice(pendingAddress);
			}
		} else if (pendingAddress != null && !event.isSuccess()) {
			Logger.logDebug("MainActivity", "Unrecognized device");
		}

		// only the new device's own token event ends the wait
		if (event.getDeviceAddress().equals(pendingAddress))
			pendingAddress = null;
	}

	/**
	 * Order matters here. The service is started before it is bound, so it stays running after
	 * unbindService in onDestroy. initViews must run before setupDrawer, which passes toolbar to
	 * the drawer toggle, and before setupNavigation, which fills navigationList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Logger.logDebug("MainActivity", "onCreate");

		app = (QApplication) this.getApplication();
		mContext = this;

		// make sure service is running
		startService(new Intent(this, QService.class));
		bindService(new Intent(this, QService.class), this, Context.BIND_AUTO_CREATE);

		initViews();

		setupDrawer();

		setupNavigation();

		checkFirstTimeVersion();

		// First login attempt, with no callback. onResume retries with a callback when the session
		// is still not logged in.
		app.cloudService.login(null);

		// GCM sending
		SharedPreferences preferences = getSharedPreferences("GCM_SP", MODE_PRIVATE);
		// An empty value means no GCM token has been stored yet. In that case registration first
		// needs READ_PHONE_STATE.
		String storedToken = preferences.getString("gcm_sent", "");

		if (storedToken.isEmpty()) {
			int hasReadPhonePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			// granted and no rationale needed: send right away, otherwise ask
			if (hasReadPhonePermission == PackageManager.PERMISSION_GRANTED
					&& !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
				sendGcmRegistration("");
			} else {
				// Request code 117 is matched in onRequestPermissionsResult, which sends the
				// registration once the permission is granted.
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 117);
				Logger.logDebug("MainActivity", "add READ_PHONE_STATE");
			}
		} else {
			// A stored token is passed along as the previous token for GcmRegisterTask.
			sendGcmRegistration(storedToken);
		}

	}

	/**
	 * Finds the views and wires the toolbar menu and the floating-menu listener. The fields set
	 * here are used by every later step, so it must run first in onCreate.
	 */
	private void initViews() {

		tutorialLayout = (RelativeLayout) findViewById(R.id.layout_tutorial);
		tutorialVqLayout = (RelativeLayout) findViewById(R.id.layout_tutor_vq);

		toolbar = (Toolbar) findViewById(R.id.tbMain);

		toolbar.inflateMenu(R.menu.menu_main);
		toolbar.setOnMenuItemClickListener(new MenuItemClickListener(this));

		navigationList = (ListView) findViewById(R.id.main_navigation_list);

		qmoteList = (ListView) findViewById(R.id.main_qmote_list);

		addButton = (FloatingActionButton) findViewById(R.id.btnAdd);

		floatingMenuFrame = (FrameLayout) findViewById(R.id.frame_floatingMeun);
		// The frame behind the floating menu starts with a fully transparent background.
		floatingMenuFrame.getBackground().setAlpha(0);

		fabMenu = (FloatingActionsMenu) findViewById(R.id.fab_add);
		fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingMenuListener(this));

	}

	/**
	 * Registration here is paired with the unregister call in onPause. If the device has no
	 * Bluetooth adapter, a dialog offers only an exit and refreshUi is skipped. The
	 * bluetoothAdapter field set here is the one restartDiscovery and the scan-stop branches use.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Logger.logVerbose("MainActivity", "onResume");
		EventBus.getDefault().register(this);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setMessage(R.string.caution_c_bt_not_support);
			dialog.setPositiveButton(R.string.dialog_ok, new ExitConfirmListener(this)).show();
		} else {
			refreshUi();

		}

		// Token events posted while the screen was paused were not delivered, so queued devices
		// that already have a token are synced here.
		checkPendingQueue();

		// Retries only when a network is connected. If login with the error callback returns
		// false, the user is sent to the intro screen.
		if (!app.cloudService.isLoggedIn() && HttpHelper.isNetworkConnected(mContext)) {
			Logger.logWarn("MainActivity", "not login or network error");
			if (!app.cloudService.login(new StartupErrorCallback(this))) {
				gotoIntro();
			}
		}

		// check if we need to show the vq icon
		SharedPreferences sp = getSharedPreferences("QCLOUD_SP", MODE_PRIVATE);
		// Having a virtual device chooses the plain add button over the floating menu.
		boolean hasVq = sp.getBoolean("has_virtual_qmote", false);
		updateAddButtonVisibility(hasVq);

	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.logVerbose("MainActivity", "onPause");
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Undoes onCreate and the scan work: it stops discovery, drops any pending scan timeout,
	 * dismisses the scan dialog and unbinds from QService.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.logWarn("MainActivity", "onDestroy");
		if (bluetoothAdapter != null)
			bluetoothAdapter.cancelDiscovery();

		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		Logger.dismissDialog(scanDialog);
		unbindService(this);

	}

	/**
	 * Finishes directly instead of using the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Needs Bluetooth on; otherwise it asks the user to enable it and does not scan. It first adds
	 * any GATT-connected device whose name contains the marker checked below, without scanning for
	 * it. It then looks for bonded LE devices whose 10-character name starts with the
	 * six-character prefix checked below but which qmoteManager does not know. If any are found,
	 * startScan runs only after the user confirms the warning dialog.
	 */
	private void scanForQmotes() {
		// check bluetooth state
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth.isEnabled()) {

			// add connected tracMo devices

			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			List<BluetoothDevice> connected = manager.getConnectedDevices(BluetoothProfile.GATT);
			for (BluetoothDevice device : connected) {
				Logger.logWarn("MainActivity", device.getAddress() + "/ " + device.getName());
				if (device.getName() != null) {
					if (device.getName().contains("tracMo")) {
						// isTracMo true makes addQmote connect through the service instead of
						// pairing.
						addQmote(device.getAddress(), device.getName(), true, null);
					}
				}
			}

			// check if there's ghost one
			Set<BluetoothDevice> devSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			// Each match appends its formatted address and a space. The string is therefore
			// non-empty exactly when at least one unknown bonded device was found, and it appears
			// twice in the dialog text.
			String deviceList = "";
			for (BluetoothDevice qmoteBtDevice : devSet) {
				if (qmoteBtDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE
						&& qmoteBtDevice.getName() != null
						&& qmoteBtDevice.getName().length() == 10
						&& qmoteBtDevice.getName().substring(0, 6).equals("Qmote ")
						&& app.qmoteManager.findQmote(qmoteBtDevice.getAddress()) == null) {

					Logger.logWarn("MainActivity", "Qmote not in list: " + qmoteBtDevice.getAddress());
					deviceList += Logger.formatDeviceName(qmoteBtDevice.getAddress()) + " ";
				}
			}

			if (!deviceList.isEmpty()) {
				String dialogText = deviceList + getString(R.string.remove_qmote_from_bt1) + deviceList + getString(R.string.remove_qmote_from_bt2);
				MessageDialog dialog = new MessageDialog(this);
				dialog.setMessage(dialogText);
				dialog.setPositiveButton(R.string.continue_scan, new StartScanListener(this)
				).show();
			} else {
				startScan();
			}

		} else {
			// not enabled, request
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 257);
		}
	}

	/**
	 * Acts only on a single granted result; a denial does nothing. Code 114 comes from startScan's
	 * location request and restarts the scan, and code 117 comes from onCreate's phone-state
	 * request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults != null && grantResults.length == 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 114:
					startScan();
					break;
				case 117:
					sendGcmRegistration("");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * An empty previousToken means no token was stored before. The task gets the activity so it
	 * can report back.
	 */
	void sendGcmRegistration(String previousToken) {
		new GcmRegisterTask(this, previousToken).execute(null, null, null);
	}

	/**
	 * btnExit closes the virtual-device tutorial and unlocks the drawer that addQmote locked while
	 * it was shown. Both floating-menu entries collapse the menu before starting their flow.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.btnExit:
				setDrawerEnabled(true);
				tutorialVqLayout.setVisibility(View.GONE);
				break;

			case R.id.btnIntegration:
				startActivity(new Intent(this, IntegrationActivity.class));
				overridePendingTransition(R.transition.activity_up_enter, 0);
				break;

			case R.id.btnAdd:
				scanForQmotes();
				break;

			case R.id.fab_vq:
				fabMenu.collapse();
				startVirtualQmoteFlow();
				break;

			case R.id.fab_qmote:
				fabMenu.collapse();
				scanForQmotes();
				break;

			case R.id.btn_shortcut:
				// An empty address makes startActivityWithAddress leave out the key_address extra.
				startActivityWithAddress(this, ShortcutConfigActivity.class, "");
				break;

			default:
				break;
		}
	}

	/**
	 * Shows the first-run dialog only for FIRST_TIME_VERSION. FIRST_TIME is only logged, and any
	 * other result does nothing.
	 */
	public void checkFirstTimeVersion() {
		switch (VersionChecker.check(this)) {
			case FIRST_TIME_VERSION:
				Logger.logInfo("MainActivity", "FIRST_TIME_VERSION");
				Logger.showFirstTimeDialog(this);
				break;
			case FIRST_TIME:
				Logger.logInfo("MainActivity", "FIRST_TIME");
				break;
			default:
				break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The toggle is tied to the toolbar and registered as the drawer listener, so it follows
	 * drawer slides. syncState aligns its icon with the drawer's current state.
	 */
	private void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawerlayout);
		drawerToggle = new DrawerToggle(this, this, drawerLayout, toolbar, R.string.cloud, R.string.app_name);
		drawerToggle.syncState();
		drawerLayout.setDrawerListener(drawerToggle);
	}

	private void setupNavigation() {
		DrawerIndexAdapter drawerIndexAdapter = new DrawerIndexAdapter(this);
		navigationList.setAdapter(drawerIndexAdapter);
		navigationList.setOnItemClickListener(new DrawerItemClickListener(this));
	}

	/**
	 * Exactly one add control is visible at a time. Once a virtual device exists, the plain add
	 * button replaces the floating menu that offers the virtual option.
	 */
	private void updateAddButtonVisibility(boolean hasVq) {
		if (hasVq) {
			// show + only, disable floating menu
			floatingMenuFrame.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
		} else {
			// show floating menu only
			floatingMenuFrame.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The tutorial shows when qmoteManager is null or empty. The adapter and its click listeners
	 * are created on the first call only, and later calls just notify it of changes.
	 */
	final void refreshUi() {
		Logger.logInfo("MainActivity", "refresh UI");

		// set tutorial view visibility
		if (app.qmoteManager != null && !app.qmoteManager.isEmpty()) {
			tutorialLayout.setVisibility(View.GONE);
		} else {
			tutorialLayout.setVisibility(View.VISIBLE);
		}

        /* if adapter is not created, create and setting up an adapter
         * otherwise notify adapter to item set has been changed.
         */
		if (qmoteAdapter == null) {
			qmoteAdapter = new QmoteAdapter(this);
			qmoteList.setAdapter(qmoteAdapter);
			qmoteList.setItemsCanFocus(true);
			qmoteList.setOnItemClickListener(new ProgramItemClickListener(this));
			qmoteList.setOnItemLongClickListener(new OnDeviceLongClickListener(this));
		} else {
			qmoteAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Updates one visible row for an address-based status event. If the device has no colour yet
	 * and a network is connected, it also asks the cloud for device info. Off-screen rows are
	 * skipped, because the adapter redraws them when they scroll into view.
	 */
	private void updateStatus(String action, String address) {
		Logger.logDebug("MainActivity", "setStatus: " + action);
		Logger.logDebug("MainActivity", "address: " + address);

		if (TextUtils.isEmpty(address) || app.qmoteManager.findQmote(address) == null)
			return;

		if (app.qmoteManager.findQmote(address).getColor().isEmpty() && HttpHelper.isNetworkConnected(this)) {
			Logger.logDebug("MainActivity", "ask qmote color: " + address);
			app.cloudService.getDeviceInfo(address, new DeviceNameCallback(this, address)
			);
		}

		int index = app.qmoteManager.indexOf(address);
		// getChildAt counts only the views on screen, so the list index is shifted by the first
		// visible position. Example: index 7, first visible position 5 and no headers give 7 - 5 =
		// 2, the third child. Index 3 gives -2, and the method returns.
		final int wantedPosition = index - (qmoteList.getFirstVisiblePosition() - qmoteList.getHeaderViewsCount());

		if (wantedPosition < 0 || wantedPosition >= qmoteList.getChildCount()) {
			Logger.logWarn("MainActivity", "Unable to get view for desired position, because it's not being displayed on screen.");
			return;
		}
		// Could also check if wantedPosition is between listView.getFirstVisiblePosition() and listView.getLastVisiblePosition() instead.
		View wantedView = qmoteList.getChildAt(wantedPosition);

		// Rows without a ViewHolder tag are left alone. The holder's views are looked up again
		// before the runnable updates them.
		QmoteAdapter.ViewHolder holder = (QmoteAdapter.ViewHolder) wantedView.getTag();
		if (holder == null)
			return;

		holder.imageView = (ImageView) wantedView.findViewById(R.id.img_qmote);
		holder.nameText = (TextView) wantedView.findViewById(R.id.txt_qmote_name);
		holder.noteText = (TextView) wantedView.findViewById(R.id.txt_note);

		// updateStatus is reached from a main-thread event handler, so runOnUiThread runs the
		// update immediately.
		runOnUiThread(new ConnectionStateRunnable(this, action, address, holder));
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.logError("MainActivity", "onQServiceConnected");
		// Assumes the binder returned by QService is a QService.TokenSession; any other binder
		// type would make this cast throw.
		this.service = (QService.TokenSession) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.logError("MainActivity", "Service disconnected");
		service = null;
	}

	/**
	 * Lists the license notices through LicenseAdapter inside a message dialog.
	 */
	final void showLicenseNotices() {
		LicenseAdapter noticeAdapter = new LicenseAdapter(this);
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.license_notices_title);
		dialog.setAdapter(noticeAdapter).show();
	}

	@Override
	protected void onNewIntent(Intent data) {
		super.onNewIntent(data);
		// setIntent makes later getIntent calls return this intent and not the one that started
		// the activity.
		setIntent(data);
		Logger.logInfo("MainActivity", "onNewIntent");
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			String bdAddress = bundle.getString("bd_address");
			String vqExpire = bundle.getString("expired_at");

			// deviceName is null, so addQmote takes the virtual-device path. expired_at, when
			// present, schedules the expiry alarm, and when absent the device is marked as
			// purchased.
			addQmote(bdAddress, null, false, vqExpire);
		}

	}

	/**
	 * A null deviceName means a virtual device. A name containing the marker gets its own colour
	 * and mode, and any other name keeps the constructor defaults. Only if qmoteManager accepts
	 * the device does it become pending and get paired, connected or identified. A virtual device
	 * also locks the drawer and shows its tutorial until btnExit is pressed.
	 */
	void addQmote(String address, String deviceName, boolean isTracMo, String expiredAt) {
		Logger.logInfo("MainActivity", "Add Qmote");
		QmoteDevice qmote = new QmoteDevice(address,
				deviceName,
				"",
				1,
				"",
				50,
				"",
				"",
				4,
				"");

		if (deviceName == null) {
			// virtual Qmote
			qmote.setDeviceName(getString(R.string.virtual_qmote_name));

			if (expiredAt != null && !expiredAt.isEmpty()) {
				Logger.logDebug("MainActivity", "expired at: " + expiredAt);
				// For virtual devices the cloud id holds the expiry text, or "OK" when no expiry
				// was given.
				qmote.setCloudId(expiredAt);
				// start alarm
				scheduleVirtualQmoteExpiry(address, expiredAt);
			} else {
				Logger.logDebug("MainActivity", "is purchased");
				qmote.setCloudId("OK");
			}

			qmote.setColor("virtual_qmote");
			qmote.setMode(2);
		} else if (deviceName.contains("tracMo")) {
			qmote.setColor("tracMo");
			qmote.setMode(3);
		}

		// A rejected add is only logged, so no pending state, pairing or cloud call follows.
		if (!app.qmoteManager.addQmote(qmote)) {
			Logger.logError("MainActivity", "fail to add qmote");
		} else {
			refreshUi();
			// remember the address until its token event arrives
			pendingAddress = address;
			QApplication.pendingAddresses.add(address);

			if (deviceName == null) {
				// virtual Qmote
				getSharedPreferences("QCLOUD_SP", MODE_PRIVATE).edit().putBoolean("has_virtual_qmote", true).apply();
				updateAddButtonVisibility(true);
				setDrawerEnabled(false);
				tutorialVqLayout.setVisibility(View.VISIBLE);
				qmote.virtualIdentify(app);
			} else {
				// Pairs only when the firmware supports pair mode and the device is not from the
				// connected-device path; everything else is connected through the bound service.
				if (Logger.isCommandSupported(Commands.PAIR_MODE) && !isTracMo) {
					Logger.logInfo("MainActivity", "pair Qmote");
					qmote.pair();
				} else {
					Logger.logInfo("MainActivity", "connect Qmote");
					service.connectDevice(qmote.getAddress());
				}

				// Marker-named devices already got a colour above, so only devices with the
				// default empty colour ask the cloud for info.
				if (HttpHelper.isNetworkConnected(this) && qmote.getColor().isEmpty()) {
					app.cloudService.getDeviceInfo(address, new RenameCallback(this, address)
					);
				}
			}
		}
	}

	/**
	 * Walks the shared queue with the iterator so entries can be removed during the walk without a
	 * ConcurrentModificationException. Entries whose device is gone are dropped. Entries with a
	 * token are dropped and synced, and entries still without a token stay for a later pass.
	 */
	private void checkPendingQueue() {
		Iterator<String> i = QApplication.pendingAddresses.iterator();
		while (i.hasNext()) {
			String address = i.next();
			Logger.logWarn("MainActivity", "queue: " + address);
			QmoteDevice qmote = app.qmoteManager.findQmote(address);
			if (qmote != null) {
				if (!qmote.getToken().isEmpty()) {
					// remove from queue and sync token
					i.remove();
					syncDevice(address);
				}
			} else {
				i.remove();
			}

		}
	}

	/**
	 * Does nothing for an address that was removed in the meantime. Otherwise it asks the cloud
	 * for the device's app config, handing SyncReloadCallback the address.
	 */
	private void syncDevice(String address) {
		if (app.qmoteManager.findQmote(address) != null) {

			app.cloudService.getAppConfig(address, new SyncReloadCallback(this, address)
			);
		}
	}

	/**
	 * Expects name, find_phone and feedback at the top level and an "action" array. updateConfig
	 * is applied before the array is read. Each action's function code picks the parameter type,
	 * and codes not listed leave param null. A JSONException stops the loop, and actions added
	 * before it remain in the manager.
	 */
	final void parseConfig(String address, String result) {
		Logger.logInfo("MainActivity", "parseConfig");
		if (app.qmoteManager.findQmote(address) == null) {

			// Qmote has been removed, ignore
			return;
		}

		try {
			JSONObject json = new JSONObject(result);
			// getString and getInt throw if a key is missing, so a config without these three keys
			// changes nothing.
			app.qmoteManager.updateConfig(address, json.getString("name"), json.getInt("find_phone"), json.getInt("feedback"));

			ActionManager m = app.qmoteManager.findQmote(address).getManager();

			JSONArray actions = json.getJSONArray("action");
			for (int j = 0; j < actions.length(); j++) {
				int function = actions.getJSONObject(j).getInt("function");
				Object param = null;
				switch (function) {
					case 4:
						param = new StringPair(actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optString("param_detail"));
						break;
					case 5:
					case 51:
					case 52:
						param = new Receiver(actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optString("param_detail"));
						break;
					case 6:
					case 7:
						param = new ApiError(actions.getJSONObject(j).optInt("param_type"),
								actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optString("param_1"),
								actions.getJSONObject(j).optString("param_detail"));
						break;
					case 8:
					case 17:
						param = new GeoFence(actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optDouble("param_1"),
								actions.getJSONObject(j).optDouble("param_2"),
								actions.getJSONObject(j).optString("param_detail").isEmpty() ? 0 : 1);
						break;
					case 11:
						param = new ApiError(0,
								actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optString("param_1"),
								"");
						break;
					case 13:
						param = new RequestInfo(actions.getJSONObject(j).optInt("param_type"),
								actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optString("param_detail"),
								actions.getJSONObject(j).optString("param_1"));
						break;
					case 14:
						param = new DeviceInfo(actions.getJSONObject(j).optString("param_detail"),
								actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optInt("param_type"),
								null,
								actions.getJSONObject(j).optString("param_1"),
								null);
						break;
					case 20:
						// Uses getString, so a missing param_title ends parsing through the
						// JSONException handler, unlike the optString fields elsewhere.
						param = new ValuePair(actions.getJSONObject(j).getString("param_title"),
								actions.getJSONObject(j).optString("param_detail"));
						break;

					case 16:
					case 23:
						// The warning arrives as text. The literal "null" leaves warning null, and
						// text such as "15" becomes 15.
						String temp = actions.getJSONObject(j).getString("param_1");
						Integer warning = null;
						if (!temp.equals("null"))
							warning = Integer.valueOf(temp);

						param = new TypedEvent(actions.getJSONObject(j).optInt("param_type"),
								actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optString("param_detail"),
								warning);
						break;

					case 18:
						// Also uses getString, so param_title is required for this function code.
						param = new WemoInfo(actions.getJSONObject(j).getString("param_title"));
						break;

					case 22:
						// This code keeps the plain title string as its parameter.
						param = actions.getJSONObject(j).optString("param_title");
						break;

					case 25:
						param = new ThermostatMode(actions.getJSONObject(j).optString("param_1"),
								actions.getJSONObject(j).optString("param_title"),
								actions.getJSONObject(j).optString("param_detail"),
								actions.getJSONObject(j).optInt("param_type"),
								actions.getJSONObject(j).optString("param_2"));
						break;


				}
				// click, enable and param_type are required for every action. An enable of 0 means
				// disabled and any other number means enabled.
				Action action = new Action(address,
						actions.getJSONObject(j).getInt("click"),
						function,
						actions.getJSONObject(j).getInt("enable") == 0 ? false : true,
						actions.getJSONObject(j).getInt("param_type"),
						param);

				// The array index j is passed as the position, so the actions keep the order they
				// have in the JSON.
				m.addConfig(action, j);
			}
		} catch (JSONException e) {
			Logger.logError("MainActivity", e.toString());
		}
    }

    /**
     * Start to scan available Qmote bluetooth devices.
     */
    void startScan() {
        // clean up devices list
		if (devices != null && deviceAdapter != null) {
			// Clearing in place keeps deviceAdapter bound to the same list object.
			devices.clear();
		} else {
			// First scan: the list and its adapter are created together, and the adapter wraps
			// this exact list.
			devices = new ArrayList<>();
			deviceAdapter = new SublineAdapter(this, devices, 1);
		}

		// Before Lollipop no runtime permission is checked, and the legacy LE API is used. From
		// Lollipop on, coarse location must be granted and location services on before scanLe
		// runs. Without the permission, request 114 brings the flow back here once it is granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			showDeviceSelectDialog();
			scanLegacy(true);
		} else if ((android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
			if (!Logger.isLocationEnabled(this)) {
				// When location services are off, the dialog's button opens the settings, and the
				// scan does not start.
				MessageDialog dialog = new MessageDialog(this);
				dialog.setMessage(R.string.enable_location);
				dialog.setPositiveButton(R.string.dialog_btn_allow_modify_setting,
						new LocationSettingsListener(this)
				).enableLinks().show();
			} else {
				showDeviceSelectDialog();
				scanLe(true);
			}
		} else {
			android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 114);
		}
	}

    /**
     * The refresh listener lets the user rerun the scan, and item clicks go to
     * SettingsItemClickListener, which also receives this dialog. deviceAdapter must already
     * exist, which startScan ensures.
     */
    private void showDeviceSelectDialog() {
        MessageDialog dialog = new MessageDialog(this);
        // list of found devices, click to add
        dialog.setTitle(R.string.action_select_qmote);
		dialog.setRefreshListener(new ScanRetryListener(this));
		dialog.setAdapter(deviceAdapter, new SettingsItemClickListener(this, dialog)
		).show();
	}


	/**
	 * Returns whether a scan is running, which after a start is the result of startLeScan. A start
	 * shows a fresh progress dialog, replaces the timeout with a 30000 ms one and restarts classic
	 * discovery alongside the LE scan. A stop cancels discovery and stops the LE scan with the
	 * same callback.
	 */
	final boolean scanLegacy(boolean doScan) {
        if (legacyScanCallback == null) {
			legacyScanCallback = new LeScanListener(this);
		}

		if (doScan) {
			scanDialog = showProgressDialog(scanDialog, this);

			if (mHandler != null) mHandler.removeCallbacksAndMessages(null); // an earlier scan's timeout
			mHandler = new Handler();
			mHandler.postDelayed(new DismissScanDialogRunnable(this), 30000L);
			restartDiscovery();
			scanning = BluetoothAdapter.getDefaultAdapter().startLeScan(legacyScanCallback);
		} else {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			scanning = false;
			BluetoothAdapter.getDefaultAdapter().stopLeScan(legacyScanCallback);
		}
		return scanning;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	final boolean scanLe(boolean doScan) {
		if (leScanCallback == null) {
			leScanCallback = new ScanResultCallback(this);
		}

		if (doScan) {
			scanDialog = showProgressDialog(scanDialog, this);

			if (mHandler != null) mHandler.removeCallbacksAndMessages(null); // an earlier scan's timeout
			mHandler = new Handler();
			mHandler.postDelayed(new DismissScanRunnable(this), 30000L);
			scanning = true;

			restartDiscovery();

			BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

			List<ScanFilter> filters = new ArrayList<>();
			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.startScan(filters, settings, leScanCallback);
			}
		} else {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			scanning = false;
			BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
			if (bluetoothLeScanner != null) {
				bluetoothLeScanner.stopScan(leScanCallback);
			}
		}
		return scanning;
	}

	/**
	 * Cancels any discovery in progress so that a new one always starts. It uses the field set in
	 * onResume, so it must run after onResume.
	 */
	private void restartDiscovery() {
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}




	/**
	 * Keeps a result only if parseScanResult found the control service, the marker or a matching
	 * name. The loop keeps exist true once any row has the same address, so a device reported
	 * twice appears once. Example: two reports from address A add one row, and the second report
	 * changes nothing.
	 */
	void addScannedDevice(BluetoothDevice device, byte[] scanRecord) {
		SettingsState commonData = Logger.parseScanResult(device, scanRecord);

		if (commonData.hasControlService || commonData.isTracMo || commonData.isNamedQmote) {
			boolean exist = false;
			for (SettingsState s : (List<SettingsState>) devices) {
				exist = s.address.equals(commonData.address) ? true : exist;
			}

			if (!exist) {
				devices.add(commonData);

				deviceAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows a loading dialog, then asks the cloud whether a virtual device was purchased.
	 * PurchaseStatusCallback receives the answer.
	 */
	private void startVirtualQmoteFlow() {
		progressDialog = Logger.showLoadingDialog(progressDialog, this);

		app.cloudService.getVQmoteStatus(new PurchaseStatusCallback(this));
	}

	final void loadVirtualQmote() {
		Logger.logDebug("MainActivity", "getVQmote");
		// Goes through QApplication.getInstance() rather than the app field; AddQmoteCallback
		// receives the result.
		QApplication.getInstance().cloudService.getVQmote(new AddQmoteCallback(this));
	}

	/**
	 * Reads only the first 19 characters, the date and time to the second, as UTC, so any fraction
	 * or zone suffix is dropped. Text shorter than 19 characters or a parse failure is logged, and
	 * no alarm is set.
	 */
	private void scheduleVirtualQmoteExpiry(String address, String expiryTime) {

		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			final Date date = sDateFormat.parse(expiryTime.substring(0, 19));
			Calendar calendar = Calendar.getInstance();
			// The deprecated Date getters return fields in the default time zone, and
			// Calendar.getInstance uses that zone too. The copied fields therefore name the same
			// instant that was parsed as UTC.
			calendar.set(Calendar.YEAR, date.getYear() + 1900);
			calendar.set(Calendar.MONTH, date.getMonth());
			calendar.set(Calendar.DATE, date.getDate());
			calendar.set(Calendar.HOUR_OF_DAY, date.getHours());
			calendar.set(Calendar.MINUTE, date.getMinutes());
			calendar.set(Calendar.SECOND, date.getSeconds());

			Logger.logInfo("MainActivity", Integer.toString(date.getYear() + 1900) + "," + Integer.toString(date.getMonth()) + ","
					+ Integer.toString(date.getDate()) + "," + Integer.toString(date.getHours()) + "," + Integer.toString(date.getMinutes())
					+ "," + Integer.toString(date.getSeconds()));

			Intent intentAlarm = new Intent(getApplicationContext(), com.norterix.qmote.billing.CalendarReceiver.class);
			intentAlarm.setAction("VirtualQmoteExpire");
			intentAlarm.putExtra("bd_address", address);
			// Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
			// A later set therefore replaces the earlier alarm, and only one virtual-device expiry
			// is pending at a time.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
					1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
		} catch (Exception e) {
			Logger.logError("MainActivity", e.toString());
		}
	}

	/**
	 * parent serves only as the intent's context. An empty address sends no key_address extra, and
	 * the screen change uses the activity_change transitions.
	 */
	final void startActivityWithAddress(Activity parent, Class targetScreen, String address) {
		Intent intent = new Intent(parent, targetScreen);
		if (!address.isEmpty()) {
			intent.putExtra("key_address", address);
		}
		startActivity(intent);
		overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
	}

	final void gotoIntro() {
		Intent intent = new Intent(this, IntroActivity.class);
		// NEW_TASK with CLEAR_TASK empties the back stack, so back from the intro screen does not
		// return here. finish also ends this instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

		finish();
	}

	/**
	 * The parameter shadows the field of the same name. Any dialog still showing is dismissed, and
	 * a new one is always created with ScanDismissListener attached. The caller stores the result,
	 * which scanLe and scanLegacy put in scanDialog.
	 */
	private LoadingDialog showProgressDialog(LoadingDialog progressDialog, Context context) {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = new LoadingDialog(context, R.style.ProgressDialogTheme, true);

		progressDialog.setOnDismissListener(new ScanDismissListener(this));

		progressDialog.show();

		return progressDialog;
	}

	/**
	 * Locking closed also hides the drawer indicator, and syncState redraws the toolbar icon for
	 * the new state.
	 */
	public void setDrawerEnabled(boolean enabled) {
		if (enabled) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerToggle.syncState();
		} else {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.syncState();
		}
	}

}
