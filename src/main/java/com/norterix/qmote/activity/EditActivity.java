/*
 * Edits and inspects the one device named by the "key_address" intent extra, which onCreate looks
 * up in the app's device manager before binding views by the device's color. onResume registers
 * with EventBus and starts a ping timer every two seconds, and onPause cancels both. User actions
 * either write a command to the device's GATT command characteristic and record what reply is
 * awaited in pendingAction, or open dialogs whose listener classes receive this activity and act
 * on the choice. onEventMainThread matches incoming device events against pendingAction to finish
 * each request. While busy is set, every touch is swallowed and back navigation stays on this
 * screen.
 */
package com.norterix.qmote.activity;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norterix.qmote.R;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Commands;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;

public class EditActivity extends Activity implements View.OnClickListener{
    private Toolbar  toolbar = null;
    private ImageView qmoteImage;
    TextView nameText;
    private TextView macText;
    private LinearLayout funcLayout;
    private Button responseButton, infoButton, resetButton, findPhoneButton, firmwareButton;
    private ToggleButton autoWakeupToggle;

    /**
     * Codes for pendingAction. The response-time, fcode-ack and device-info events are ignored by
     * onEventMainThread unless pendingAction holds the matching code.
     */
    private final int ACTION_NONE = 0;
    private final int ACTION_RENAME = 1;
    private final int ACTION_RESPONSE = 2;
    private final int ACTION_INFO = 3;
    private final int ACTION_FCODE_ACK = 4;
    private DeviceInfoAdapter deviceInfoAdapter = null;
    QApplication app = null;
    com.norterix.qmote.model.QmoteDevice device = null;
    private boolean  isVirtual = false, isTracMo =false;
    /**
     * bindViews shows the firmware button when the first four firmware characters parse below this
     * value. For example, "2.10" gives 2.10 < 2.25, so the button is shown, while "2.30" leaves it
     * as it is.
     */
    private static final Double firmwareThreshold = 2.25;

    com.norterix.qmote.util.LoadingDialog loadingDialog = null;
    MediaPlayer ringtonePlayer = null;
    /**
     * True while a blocking request awaits its reply; dispatchTouchEvent drops every touch and
     * onBackPressed stays on screen while it is set. requestResponseTime sets it, and
     * showResponseTimeDialog, the fcode-ack branch and a disconnect clear it.
     */
    boolean busy = false;
    int pendingAction = ACTION_NONE;
    /**
     * Created in startRefreshTimer from onResume and cancelled and nulled in onPause, so it exists
     * only while the activity is resumed.
     */
    private Timer refreshTimer = null;

    /**
     * Runs on the main thread for each posted ParamHolder. Events for another address, or arriving
     * while no device is loaded, are dropped before any state changes.
     */
    public void onEventMainThread(com.norterix.qmote.event.ParamHolder params) {
        // EventBus callback for device state changes
        com.norterix.qmote.util.Logger.verbose("EditActivity", "onEvent");
        Map<String, String> map = params.getParams();
        String event = map.get("key_event");

        if(device == null || ! map.get("key_address").equals(device.getAddress())) {
            return;
        }

        com.norterix.qmote.util.Logger.verbose("EditActivity", map.get("key_address") + ": " + event);

        if (event.equals("com.norterix.qmote.disconneted")) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "disconnected");
            // A disconnect abandons whatever request was pending: pendingAction and busy are
            // cleared so the screen accepts input again, and the loading dialog is dismissed. The
            // layout is redrawn only for devices with a cloud id, just as onResume hides the
            // function layout for devices without one.
            pendingAction = ACTION_NONE;
            busy = false;
            com.norterix.qmote.util.Logger.dismissLoading(loadingDialog);

            if (! device.getCloudId().isEmpty())
                updateConnectionState(false);

        } else if (event.equals("com.norterix.qmote.conneted")) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "connected");
            pendingAction = ACTION_NONE;

            if (! device.getCloudId().isEmpty()  && ! device.getCloudId().isEmpty()  )
                updateConnectionState(true);

        } else if (event.equals("com.norterix.qmote.callback.response") && pendingAction == ACTION_RESPONSE) {
            // Handled only after requestResponseTime asked for it. showResponseTimeDialog itself
            // clears pendingAction and busy.
            com.norterix.qmote.util.Logger.debug("EditActivity", "callback - responseTime");
            showResponseTimeDialog(device.getResponseTime());

        } else if (event.equals("com.norterix.qmote.callback.set.fcode.ack") && pendingAction == ACTION_FCODE_ACK) {
            // Clearing pendingAction first makes a repeated ack do nothing. Then the device is
            // saved locally and to the cloud, and only after that is busy released.
            pendingAction = ACTION_NONE;
            com.norterix.qmote.util.Logger.debug("EditActivity", "callback - reset ack/ fcode ack");
            saveDeviceChanges();
            busy = false;

        } else if (event.equals("com.norterix.qmote.callback.info") && pendingAction == ACTION_INFO) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "callback - device info");
            // The adapter exists only after showDeviceInfo opened the list. Each reply redraws the
            // rows, and checkDeviceInfo then requests the next empty field, so fields fill in one
            // per round trip until none is empty.
            if(deviceInfoAdapter != null) {
                deviceInfoAdapter.notifyDataSetChanged();
                checkDeviceInfo();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        app = (QApplication) getApplication();
        String address = getIntent().getStringExtra("key_address");
        // When the address is unknown the activity leaves at once and skips binding, since every
        // later step reads device.
        device = app.qmoteManager.findQmote(address);

        if(device == null) {
            onBackPressed();
            return;
        }

        bindViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so device events reach this activity only while
        // it is resumed.
        EventBus.getDefault().register(this);

        // With no cloud id the null state hides the function layout. Otherwise a status of 0 draws
        // the disconnected state and any other value the connected one.
        if(device.getCloudId().isEmpty()) {
            updateConnectionState(null);
        } else {
            funcLayout.setVisibility(View.VISIBLE);
            if(device.getStatus() == 0) {
                updateConnectionState(false);
            } else {
                updateConnectionState(true);
            }
        }

        startRefreshTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel stops further runs and purge removes the cancelled task. Nulling the field leaves
        // it empty until the next onResume.
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts EnabledFlag(true), then runs PingTimerTask at once and every 2000 ms on the Timer's
     * own background thread. Each onResume creates a new Timer here, which is why onPause has to
     * cancel the previous one.
     */
    private void startRefreshTimer() {
        EventBus.getDefault().post(new com.norterix.qmote.event.EnabledFlag(true));
        refreshTimer = new Timer();
        refreshTimer.schedule(new PingTimerTask(this), 0L, 2000L);
    }

    /**
     * Must run after setContentView and after device has been found, because every step reads
     * either a view or the device.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.tbEdit);
        toolbar.inflateMenu(R.menu.menu_edit);

        funcLayout = (LinearLayout)findViewById(R.id.edit_func_layout);
        qmoteImage = (ImageView)findViewById(R.id.edit_qmote_img);
        nameText = (TextView)findViewById(R.id.edit_name_text);
        macText = (TextView)findViewById(R.id.edit_mac_text);
        responseButton = (Button) findViewById(R.id.edit_response_btn);
        infoButton = (Button) findViewById(R.id.edit_info_btn);
        resetButton = (Button) findViewById(R.id.edit_reset_btn);
        findPhoneButton = (Button) findViewById(R.id.edit_find_phone_btn);
        firmwareButton = (Button) findViewById(R.id.edit_firmware_btn);
        autoWakeupToggle = (ToggleButton) findViewById(R.id.tg_btn_auto_wakeup);

        nameText.setText(device.getDeviceName());

        // The first four firmware characters are parsed as a double. A shorter or non-numeric
        // string throws, and the exception is only logged, so the button keeps its layout
        // visibility.
        try {
            com.norterix.qmote.util.Logger.info("EditActivity", "Firmware: " + device.getFirmware().substring(0, 4));
            if (Double.valueOf(device.getFirmware().substring(0, 4)) < firmwareThreshold)
                firmwareButton.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            com.norterix.qmote.util.Logger.error("EditActivity", e.toString());
        }

        // The color string picks the image and sets the isTracMo or isVirtual flag. The virtual
        // case returns early, so the MAC text stays hidden and the address, selected and enabled
        // settings below are skipped. The default case hides the firmware button even if the
        // threshold check above showed it.
        switch (device.getColor()) {
            case "golden_amber":
                qmoteImage.setImageResource(R.drawable.selector_qmote_amber);
                break;

            case "green_turquoise":
                qmoteImage.setImageResource(R.drawable.selector_qmote_turquoise);
                break;

            case "gray_obsidian":
                qmoteImage.setImageResource(R.drawable.selector_qmote_obsidian);
                break;

            case "blue_slate":
                qmoteImage.setImageResource(R.drawable.selector_qmote_blue);
                break;

            case "tracMo":
                isTracMo = true;
                qmoteImage.setImageResource(R.drawable.selector_tracmo);
                break;

            case "virtual_qmote":
                isVirtual = true;
                qmoteImage.setImageResource(R.drawable.qmote_virtual);
                macText.setVisibility(View.GONE);
                return;

            default:
                firmwareButton.setVisibility(View.GONE);
                qmoteImage.setImageResource(R.drawable.selector_qmote_default);
                break;
        }

        macText.setText(device.getAddress());
        // The image's selected state mirrors the connection: selected for any nonzero status.
        qmoteImage.setSelected(device.getStatus() != 0);
        qmoteImage.setEnabled(false);
    }

    private void bindListeners() {
        responseButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        // Toolbar navigation, the menu and the auto-wakeup toggle each use their own listener
        // class, which is given this activity.
        toolbar.setNavigationOnClickListener(new BackClickListener(this));
        toolbar.setOnMenuItemClickListener(new EditMenuItemListener(this));
        autoWakeupToggle.setOnCheckedChangeListener(new ToggleListener(this));
    }

    /**
     * null means the device has no cloud id, so the function layout is hidden. true draws white
     * buttons with right arrows, and false draws light-gray buttons without arrows. For a virtual
     * device only the response and info buttons are hidden and the state is ignored. For isTracMo
     * three buttons are hidden and then the state is still applied.
     */
    void updateConnectionState(Boolean connected) {
        if(isVirtual) {
            responseButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);

        } else {
            if(isTracMo) {
                responseButton.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                findPhoneButton.setVisibility(View.GONE);
            }

            if(connected == null) {
                funcLayout.setVisibility(View.GONE);

            } else if (connected) {
                qmoteImage.setSelected(true);
                funcLayout.setVisibility(View.VISIBLE);

                responseButton.setBackgroundColor(getResources().getColor(R.color.white));
                responseButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_response_time, 0, R.drawable.icon_arrow_right, 0);

                infoButton.setBackgroundColor(getResources().getColor(R.color.white));
                infoButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_device_info, 0, R.drawable.icon_arrow_right, 0);

                resetButton.setBackgroundColor(getResources().getColor(R.color.white));
                resetButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_factory_reset, 0, R.drawable.icon_arrow_right, 0);

            } else {
                qmoteImage.setSelected(false);
                funcLayout.setVisibility(View.VISIBLE);

                responseButton.setBackgroundColor(getResources().getColor(R.color.gray_light));
                responseButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_response_time, 0, 0, 0);

                infoButton.setBackgroundColor(getResources().getColor(R.color.gray_light));
                infoButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_device_info, 0, 0, 0);

                resetButton.setBackgroundColor(getResources().getColor(R.color.gray_light));
                resetButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.edit_factory_reset, 0, 0, 0);
            }
        }
    }

    final void showDeleteDialog() {
        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setTitle(R.string.edit_delete);
        dialog.setMessage(R.string.edit_delete_c);
        dialog.addButton(R.string.dialog_ok, new DeleteDeviceListener(this))
        .addButton(R.string.dialog_cancel, new EditPopupCloseListener(this))
        .show();
    }

    /**
     *  onClick operation list.(function menuLayout)
     */
    @Override
    public void onClick(final View view) {

        // these operations do not need connection
        if(isVirtual) {
            // A virtual device needs no connection, so reset opens the confirm dialog directly.
            // Its other clicks fall through to the main switch below.
            if(view.getId() == R.id.edit_reset_btn) {
                showConfirmResetDialog();
                return;
            }

        } else if (device.getGattCallback()== null || device.getStatus() == 0) {
            // For a real device with no GATT callback or a status of 0, the three buttons that
            // need a connection only show a toast. Other ids fall through.
            switch (view.getId()) {
            case R.id.edit_response_btn:
            case R.id.edit_info_btn:
            case R.id.edit_reset_btn:
                com.norterix.qmote.util.Logger.showToast(this, Toast.LENGTH_SHORT, R.string.caution_c_qmote_disconnect);
                return;
            }
        }

        switch (view.getId()) {
            case R.id.edit_rename_btn:
                showRenameDialog();
                break;

            case R.id.edit_response_btn:
                requestResponseTime();
                break;

            case R.id.edit_info_btn:
                showDeviceInfo();
                break;

            case R.id.edit_reset_btn:
                onReset();
                break;

            case R.id.edit_find_phone_btn:
                showFindPhoneDialog();
                break;

            case R.id.edit_feedback_btn:
                showFeedbackDialog();
                break;

            case R.id.edit_firmware_btn:
                Uri uri = Uri.parse("https://vendor.example/support#collapseE07");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            default:
                // An id not listed here resets pendingAction.
                pendingAction = ACTION_NONE;
                break;
        }
    }

    /**
     * The write needs a GATT callback, a nonzero status, a command characteristic and a GATT
     * object. It returns true once writeCharacteristic has been called; that call's own result is
     * not checked. Callers use the return value to decide whether to set up pending state.
     */
    boolean writeCommand(byte[] command) {
        if(device.getGattCallback() != null && device.getStatus() != 0) {
            BluetoothGattCharacteristic cmdChar = device.getGattCallback().getCommandCharacteristic();

            if(cmdChar != null && device.getGatt() != null) {
                cmdChar.setValue(command);
                device.getGatt().writeCharacteristic(cmdChar);
                return true;
            }
        }
        return false;
    }

    final void showRenameDialog() {
        // pendingAction is set before the dialog opens. The OK and cancel listener classes both
        // receive this activity.
        pendingAction = ACTION_RENAME;
        View layout = getLayoutInflater().inflate(R.layout.content_edit_dialog, null);
        final EditText input = (EditText) layout.findViewById(R.id.content_input_edit);
        input.setHint(R.string.hint_rename);
        input.setText(device.getDeviceName());
        // Puts the cursor after the current name.
        input.setSelection(input.getText().length());

        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setTitle(R.string.edit_rename);
        dialog.setCustomView(layout);
        dialog.addButton(R.string.dialog_ok, new RenameDeviceListener(this, input))
        .addButton(R.string.dialog_cancel, new ResetStateDismissListener(this))
        .show();
    }

    final void showBlankFieldWarning() {
        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setTitle(R.string.warning);
        dialog.setMessage(R.string.caution_c_blank_field);
        dialog.addButton(R.string.dialog_ok, new ApplyDialogListener(this))
        .show();
    }

    private void requestResponseTime() {
        // Only a write that went through sets pendingAction and busy and shows the blocking
        // loading dialog. It also posts ResponseTimeoutRunnable to run after 8000 ms on the
        // Handler of the calling main thread.
        if(writeCommand(Commands.REQUEST_CONFIGURATION)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "send command: request configuration retrieve");
            pendingAction = ACTION_RESPONSE;
            busy = true;
            loadingDialog = com.norterix.qmote.util.Logger.showBlockingLoading(loadingDialog, this);
            new Handler().postDelayed(new ResponseTimeoutRunnable(this), 8000);
        }
    }

    private void showResponseTimeDialog(byte responseTime) {
        pendingAction = ACTION_NONE;
        com.norterix.qmote.util.Logger.debug("EditActivity", "responseTime = " + responseTime);

        // map the device's response byte to a seek bar step
        int progress = responseTime == 112
                ? 0 : responseTime == 0
                ? 1 : responseTime == -128
                ? 3 : 2;

        View layout = getLayoutInflater().inflate(R.layout.content_response_time, null);
        ((SeekBar) layout.findViewById(R.id.response_seekbar)).setProgress(progress);

        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setTitle(R.string.edit_response_time);
        dialog.setCustomView(layout);
        dialog.addButton(R.string.dialog_ok, new ResponseTimeListener(this))
        .addButton(R.string.dialog_cancel, new EditDismissListener(this))
        .show();

        // Dismissing the loading dialog and clearing busy after the dialog is shown ends the
        // blocking request that requestResponseTime started.
        com.norterix.qmote.util.Logger.dismissLoading(loadingDialog);
        busy = false;
    }

    private void showDeviceInfo() {
        // Without device info there is nothing to list, so only a toast is shown.
        if(device.getDeviceInfo() == null) {
            com.norterix.qmote.util.Logger.showToast(this, Toast.LENGTH_SHORT, R.string.caution_c_try_later);
        } else {
            View layout = getLayoutInflater().inflate(R.layout.dialog_list, null);
            ListView listView = (ListView) layout.findViewById(R.id.listInDialog);
            // A new adapter is stored in the field each time, so onEventMainThread redraws the
            // list that is currently shown.
            deviceInfoAdapter = new DeviceInfoAdapter();
            listView.setAdapter(deviceInfoAdapter);
            new com.norterix.qmote.fragment.MessageDialog(this).setCustomView(layout).show();
            // This uses showLoading rather than showBlockingLoading and does not set busy, so
            // touches still pass while the fields load.
            loadingDialog = com.norterix.qmote.util.Logger.showLoading(loadingDialog, this);
            checkDeviceInfo();
        }
    }

    /**
     * Requests the first empty device info field in a fixed order: battery (read directly), then
     * manufacturer, model, serial number, firmware, hardware, FCC, IC and NCC ids, and bonded
     * rate. Once all are filled, the pending action and the loading dialog are cleared.
     */
    private void checkDeviceInfo() {
        // Set before any request below, so onEventMainThread accepts the info reply that this call
        // triggers.
        pendingAction = ACTION_INFO;
        com.norterix.qmote.model.ConfigStrings deviceInfo = device.getDeviceInfo();

        if(deviceInfo == null) {
            device.resetDeviceInfo();
        }

        // Battery comes from a read of the read characteristic. Every other field is requested by
        // writing a command.
        if(TextUtils.isEmpty(deviceInfo.batteryLevel)) {
            readBattery(device);
        } else if(TextUtils.isEmpty(deviceInfo.manufacturer)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "manufacture is empty");
            sendCommand(Commands.REQUEST_MANUFACTURER);
        } else if(TextUtils.isEmpty(deviceInfo.modelName)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "model is empty");
            sendCommand(Commands.REQUEST_MODEL);
        } else if(TextUtils.isEmpty(deviceInfo.serialNumber)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "serial num is empty");
            sendCommand(Commands.REQUEST_SERIAL_NUMBER);
        } else if(TextUtils.isEmpty(deviceInfo.firmwareVersion)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "firmware is empty");
            sendCommand(Commands.REQUEST_FIRMWARE);
        } else if(TextUtils.isEmpty(deviceInfo.hardwareVersion)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "hardware is empty");
            sendCommand(Commands.REQUEST_HARDWARE);
        } else if(TextUtils.isEmpty(deviceInfo.fccId)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "fcc is empty");
            sendCommand(Commands.REQUEST_FCC_ID);
        } else if(TextUtils.isEmpty(deviceInfo.icId)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "ic is empty");
            sendCommand(Commands.REQUEST_IC_ID);
        } else if(TextUtils.isEmpty(deviceInfo.nccId)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "ncc is empty");
            sendCommand(Commands.REQUEST_NCC_ID);
        } else if(TextUtils.isEmpty(deviceInfo.bondedRate)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "bonded is empty");
            sendCommand(Commands.REQUEST_BONDED);
        } else {
            // Every field is filled, so the chain of requests ends here.
            pendingAction = ACTION_NONE;
            com.norterix.qmote.util.Logger.dismissLoading(loadingDialog);
        }
    }

    /**
     * The write result is only logged. A failed write still leaves pendingAction at ACTION_INFO.
     */
    private void sendCommand(byte[] command) {
        if(writeCommand(command)) {
            com.norterix.qmote.util.Logger.debug("EditActivity", "send command: request device info");
        }
    }

    /**
     * Uses its parameter, which shadows the device field. It does nothing when the device is null,
     * has no GATT callback, has a status of 0, or has no read characteristic.
     */
    public void readBattery(com.norterix.qmote.model.QmoteDevice device) {
        if(device == null) {
            com.norterix.qmote.util.Logger.warn("EditActivity", "getBattery qmote null");
            return;
        }

        if (device.getGattCallback() == null || device.getStatus() == 0) return;
        BluetoothGattCharacteristic batCharacteristic = device.getGattCallback().getReadCharacteristic();
        if (batCharacteristic != null) {
            device.getGatt().readCharacteristic(batCharacteristic);
        }
    }

    /**
     * Confirmation for a connected device. ResetConfigurationListener handles OK and
     * EditCancelListener handles cancel.
     */
    private void onReset() {
        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setTitle(R.string.edit_factory_reset);
        dialog.setMessage(R.string.edit_reset_c);
        dialog.addButton(R.string.dialog_ok, new ResetConfigurationListener(this))
        .addButton(R.string.dialog_cancel, new EditCancelListener(this))
        .show();
    }

    /**
     * Confirmation used for a virtual device. OK goes to ConfirmSaveListener rather than the
     * listener that onReset uses.
     */
    private void showConfirmResetDialog() {
        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setTitle(R.string.edit_factory_reset);
        dialog.setMessage(R.string.edit_reset_c);
        dialog.addButton(R.string.dialog_ok, new ConfirmSaveListener(this))
        .addButton(R.string.dialog_cancel, new EditHideListener(this))
        .show();
    }

    /**
     * The device is saved locally first. The cloud name is updated only with a network and a
     * non-empty token, but the stale cloud config is always deleted.
     */
    final void saveDeviceChanges() {
        // isVirtual is passed along with the address. The name text is then reread from the device
        // after the reset.
        app.qmoteManager.resetQmote(device.getAddress(), isVirtual);
        nameText.setText(device.getDeviceName());

        if(com.norterix.qmote.cloud.HttpHelper.isNetworkConnected(this) && ! TextUtils.isEmpty(device.getToken())) {
            app.cloudService.renameDevice(device.getToken(), device.getDeviceName(), null);  // update cloud
        }

        app.cloudService.deleteAppConfig(device.getAddress());
        com.norterix.qmote.util.Logger.dismissLoading(loadingDialog);
    }

    private void showFindPhoneDialog() {
        // The stored volume is a percentage, used both for the seek bar and to scale the music
        // stream.
        int currentVolume = device.getFindPhoneVolume();
        com.norterix.qmote.util.Logger.debug("EditActivity", "setFindPhoneVolume: current:" + currentVolume);

        // play find phone music(no ring mode)
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured before the volume is changed, so RingDismissListener can restore it when the
        // dialog closes.
        final int normalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.find_phone);
        ringtonePlayer = new MediaPlayer();
        // The player is set to the music stream, loops and is prepared, but it is not started
        // here. A failure while preparing is only logged.
        try {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ringtonePlayer.setDataSource(this, notification);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            com.norterix.qmote.util.Logger.debug ("EditActivity", "find phone ring");

        } catch (Exception e) {
            com.norterix.qmote.util.Logger.error("EditActivity", e.toString());
        }

        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  // get the max volume
        // For example, a maximum of 15 and a stored 60 give (int)(15 * 60 * 0.01) = 9.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * currentVolume * 0.01), 0);  // scale the stream to the stored volume percentage

        View layout = getLayoutInflater().inflate(R.layout.content_find_phone_volume, null);
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.volume_seekbar);
        seekBar.setProgress(currentVolume);
        // The listener is given maxVolume so it can convert seek bar percentages into stream
        // steps.
        seekBar.setOnSeekBarChangeListener(new RingVolumeSeekListener(this, audioManager, maxVolume));

        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setTitle(R.string.edit_find_phone_volume);
        dialog.setCustomView(layout);
        dialog.addButton(R.string.dialog_ok, new SetFindPhoneVolumeListener(this))
        .addButton(R.string.dialog_cancel, new EditCloseListener(this))
        .setOnDismissListener(new RingDismissListener(this, audioManager, normalVolume));
        dialog.show();
    }

    private void showFeedbackDialog() {
        // Only the low three bits of the feedback are used, most significant first. 5 gives "101",
        // which is on, off, on; 2 gives "010"; 9 ("1001") gives "001".
        String flags = Integer.toBinaryString(device.getFeedback());
        // A short string is padded first: feedback 1 gives "1", then "0001".substring(1) is "001".
        String checkFlag = "000".concat(flags).substring(flags.length());

        // Subtracting 48, the code of '0', turns each character into 0 or 1.
        int bit1 = checkFlag.charAt(0) - 48;
        int bit2 = checkFlag.charAt(1) - 48;
        int bit3 = checkFlag.charAt(2) - 48;

        ListView listView = new ListView(this);
        // The three flags, in display order, are paired with the feedback string array.
        // SetSwitchBitsListener later reads the checked state from this adapter.
        com.norterix.qmote.adapter.DeviceCheckListAdapter checkListAdapter = new com.norterix.qmote.adapter.DeviceCheckListAdapter(
                this, new boolean[] {bit1 == 1, bit2 == 1, bit3 == 1}, Arrays.asList(getResources().getStringArray(R.array.edit_feedback_array)));

        listView.setAdapter(checkListAdapter);
        com.norterix.qmote.fragment.MessageDialog dialog = new com.norterix.qmote.fragment.MessageDialog(this);
        dialog.setCustomView(listView);
        dialog.addButton(R.string.dialog_ok, new SetSwitchBitsListener(this, checkListAdapter));
        dialog.addButton(R.string.dialog_cancel, new EditDialogCloseListener(this));
        dialog.show();
    }

    /**
     *  stop the find phone ring and leave unless a request is pending
     */
    @Override
    public void onBackPressed() {
        com.norterix.qmote.util.Logger.debug("EditActivity", "onBackPressed");

        // The ring is stopped and dropped on every back press, even when busy keeps the activity
        // open.
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
        }
        ringtonePlayer = null;

        if(! busy) {
            super.onBackPressed();
            overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true while busy consumes every touch, so no view in the activity receives it.
        return busy ? true : super.dispatchTouchEvent(ev);
    }

    /**
     * Always ten rows, in display order, which differs from the request order in checkDeviceInfo.
     * Each row rereads the info, so notifyDataSetChanged shows newly arrived values. Every row
     * is inflated fresh rather than reusing the recycled view.
     */
    public class DeviceInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() { return 10; }

        @Override
        public Object getItem(int position) { return position; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The info is reread for each row, so a position 9 with an empty battery value shows
            // only " %".
            com.norterix.qmote.model.ConfigStrings configStrings = device.getDeviceInfo();
            final View result = getLayoutInflater().inflate(R.layout.item_device_info, null);
            final TextView titleText = (TextView) result.findViewById(R.id.item_device_info_title_text);
            final TextView line1Text = (TextView) result.findViewById(R.id.item_device_info_line1_text);

            switch (position) {
            case 0:
                titleText.setText(R.string.device_info_Serial_num);
                line1Text.setText(configStrings.serialNumber);
                break;

            case 1:
                titleText.setText(R.string.device_info_model_name);
                line1Text.setText(configStrings.modelName);
                break;

            case 2:
                titleText.setText(R.string.device_info_firmware);
                line1Text.setText(configStrings.firmwareVersion);
                break;

            case 3:
                titleText.setText(R.string.device_info_hardware);
                line1Text.setText(configStrings.hardwareVersion);
                break;

            case 4:
                titleText.setText(R.string.device_info_manufacture);
                line1Text.setText(configStrings.manufacturer);
                break;

            case 5:
                titleText.setText(R.string.device_info_fcc_id);
                line1Text.setText(configStrings.fccId);
                break;

            case 6:
                titleText.setText(R.string.device_info_ic_id);
                line1Text.setText(configStrings.icId);
                break;

            case 7:
                titleText.setText(R.string.device_info_ncc_id);
                line1Text.setText(configStrings.nccId);
                break;

            case 8:
                titleText.setText(R.string.device_info_bond);
                line1Text.setText(configStrings.bondedRate);
                break;

            case 9:
                titleText.setText(R.string.device_info_battery);
                line1Text.setText(configStrings.batteryLevel + " %");
                break;
            }

            return result;
        }
    }
}
