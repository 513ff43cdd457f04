/*
 * Static helpers: wrappers over android.util.Log with several alias names per level, a history
 * list kept in QApplication, OK-only and spinner dialogs, hex and byte conversion, BLE scan record
 * parsing, and device and permission checks. Most aliases only forward to one base method, so
 * changing the base changes every alias that uses it. Only isEnabled depends on appContext, so
 * init must run before it.
 */
package com.norterix.qmote.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.SettingsState;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Log output under each caller's tag, the device history that the about screen shows, and the
 * small dialog, format and device helpers the screens share.
 */
public class Logger {
    private static Context appContext;

    public static void init(Context context) {
        // Stores the application context, so the static field never keeps an activity that was
        // passed in.
        appContext = context.getApplicationContext();
    }

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as the text null.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        // debug and logDebug, like the other alias pairs below, only forward to the one-letter
        // method of their level.
        d(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void warning(String tag, String msg) {
        w(tag, msg);
    }

    public static void logWarn(String tag, String msg) {
        w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void verbose(String tag, String msg) {
        v(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        v(tag, msg);
    }

    /**
     * Appends a timestamped line to the history list, dropping the oldest line at 100.
     */
    public static void addHistory(Context context, String msg) {
        // The list never grows past 100. At 100 the oldest entry is removed before the new one is
        // appended, so a full list stays at 100. The context argument is not used.
        if (QApplication.history.size() >= 100) {
            QApplication.history.remove(0);
        }
        // The formatted time is joined straight to msg; no separator is added here.
        QApplication.history.add(QApplication.dateFormat.format(new Date(System.currentTimeMillis())) + msg);
    }

    public static void log(Context context, String msg) {
        // log and logToFile only add to the in-memory history, the same as addHistory.
        addHistory(context, msg);
    }

    public static void logToFile(Context context, String msg) {
        addHistory(context, msg);
    }

    /**
     * An OK-only message dialog; a title of 0 shows none.
     */
    public static void showMessage(Context context, int titleRes, int msgRes) {
        // msgRes has no such escape: it is always looked up.
        showMessage(context, titleRes == 0 ? null : context.getString(titleRes), context.getString(msgRes));
    }

    public static void showMessage(Context context, String title, String msg) {
        MessageDialog dialog = new MessageDialog(context);
        // A null title leaves the dialog without a title.
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(msg).setPositiveButton(R.string.dialog_ok, new DismissListener());
        dialog.show();
    }

    public static void showWarning(Context context, int titleRes, int msgRes) {
        // showWarning and the String aliases below show the same OK-only dialog as showMessage.
        showMessage(context, titleRes, msgRes);
    }

    public static void showTitledMessage(Context context, String title, String msg) {
        showMessage(context, title, msg);
    }

    public static void showTextMessage(Context context, String title, String msg) {
        showMessage(context, title, msg);
    }

    public static void showAlert(Context context, String title, String msg) {
        showMessage(context, title, msg);
    }

    public static void showErrorDialog(Context context, String title, String msg) {
        showMessage(context, title, msg);
    }

    public static void showToast(Context context, int duration, int resId) {
        // The arguments come as duration then resource, the reverse of Toast.makeText.
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * Dismisses the old dialog if it is showing and returns a new one, already shown.
     */
    public static LoadingDialog showLoading(LoadingDialog old, Context context) {
        // The old dialog is closed first so spinners never stack. The caller must keep the
        // returned dialog to pass in as old next time.
        dismissLoading(old);
        LoadingDialog dialog = new LoadingDialog(context, R.style.ProgressDialogTheme, true);
        dialog.show();
        return dialog;
    }

    public static LoadingDialog showLoadingDialog(LoadingDialog old, Context context) {
        return showLoading(old, context);
    }

    public static LoadingDialog showProgress(LoadingDialog old, Context context) {
        return showLoading(old, context);
    }

    public static LoadingDialog showBlockingLoading(LoadingDialog old, Context context) {
        dismissLoading(old);
        // The same dialog as showLoading, but not cancelable, so the back key does not close it.
        LoadingDialog dialog = new LoadingDialog(context, R.style.ProgressDialogTheme, false);
        dialog.show();
        return dialog;
    }

    public static void dismissLoading(Dialog dialog) {
        // A null or already hidden dialog is left alone, so calling this twice does nothing more.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void hideLoading(Dialog dialog) {
        dismissLoading(dialog);
    }

    public static void dismissProgress(Dialog dialog) {
        dismissLoading(dialog);
    }

    public static void dismissDialog(Dialog dialog) {
        dismissLoading(dialog);
    }

    public static void showFirstTimeDialog(Activity activity) {
        showMessage(activity, R.string.first_time_title, R.string.first_time_content);
    }

    public static void showWhatsNew(Activity activity) {
        showMessage(activity, R.string.whats_new_title, R.string.whats_new_content);
    }

    /**
     * "Qmote " and the last two octets of the address, so "AA:BB:CC:DD:EE:FF" gives "Qmote EEFF".
     */
    public static String formatDeviceName(String address) {
        String[] tmp = address.split(":");
        // The address must split into at least two parts. With no colon, tmp.length - 2 is -1 and
        // the index throws.
        return "Qmote " + tmp[tmp.length - 2] + tmp[tmp.length - 1];
    }

    public static String defaultName(String address) {
        return formatDeviceName(address);
    }

    public static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // & 0xFF stops a negative byte from sign-extending, so (byte) 0xA0 gives a0 rather
            // than ffffffa0. The output is lowercase, two digits per byte.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }

    public static String toHex(byte[] data) {
        String hex = toHexString(data);
        // toHex also logs the result at debug level under the Logger tag.
        d("Logger", "hex: " + hex);
        return hex;
    }

    public static byte[] toBytes(String hex) {
        // An odd-length string drops its last character, so "0fa" gives one byte, 0x0f. A non-hex
        // pair throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Pairs above 7f wrap to negative bytes, so "ff" gives -1.
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static String bytesToString(byte[] data) {
        // trim removes leading and trailing characters up to 0x20, which strips the low header
        // bytes from a device reply.
        return new String(data, Charset.forName("UTF-8")).trim();
    }

    /**
     * The second byte of the 2C keep-alive frame.
     */
    public static byte keepAliveByte() {
        return 0x01;
    }

    public static int clickCode(byte code) {
        // Reads the byte as unsigned, so (byte) 0xF0 gives 240 instead of -16.
        return code & 0xFF;
    }

    /**
     * A random opaque RGB colour, used where 0 was stored as "random".
     */
    public static Integer randomColor() {
        // nextInt gives 0 to 0xFFFFFF and the OR adds full alpha, so 0x123456 becomes 0xFF123456,
        // a negative int.
        return 0xFF000000 | new Random().nextInt(0x1000000);
    }

    public static boolean isManufacturer(String name) {
        // The comparison ignores case; a null Build.MANUFACTURER gives false.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase(name);
    }

    public static boolean isEnabled(String prefKey) {
        // A key that was never stored counts as enabled.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(prefKey, true);
    }

    /**
     * True when the device takes the given pairing command, so the phone bonds before connecting.
     */
    public static boolean isCommandSupported(byte[] command) {
        // Only the array itself is checked: any non-null, non-empty command returns true, and the
        // device is not asked.
        return command != null && command.length > 0;
    }

    /**
     * A scan row: the address and the advertised name. hasControlService marks a device that
     * advertises the control service, isTracMo a tracMo and isNamedQmote a device named Qmote.
     */
    public static SettingsState parseScanResult(BluetoothDevice device, byte[] scanRecord) {
        SettingsState state = new SettingsState();
        state.address = device.getAddress();
        state.name = device.getName();
        int i = 0;
        // Each advertising entry is a length byte, a type byte and then length - 1 data bytes. The
        // loop stops at a zero length, at a length byte of 0x80 or more (negative as a signed
        // byte), or when fewer than two bytes remain.
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] > 0) {
            int length = scanRecord[i] & 0xFF;
            int type = scanRecord[i + 1] & 0xFF;
            // end is clamped to the record, so a truncated last entry is read only up to the bytes
            // present.
            int end = Math.min(i + 1 + length, scanRecord.length);
            if (type == 0x08 || type == 0x09) {
                // Types 0x08 and 0x09 carry the shortened and the complete local name. The
                // advertised name replaces device.getName(), and a later name entry overwrites an
                // earlier one.
                state.name = new String(scanRecord, i + 2, end - i - 2, Charset.forName("UTF-8"));
            } else if (type == 0x06 || type == 0x07) {
                // Types 0x06 and 0x07 list 128-bit UUIDs, 16 bytes each. A length of 0x11 holds
                // exactly one UUID, at i + 2 through i + 17, and a partial trailing UUID is
                // skipped.
                for (int j = i + 2; j + 16 <= end; j += 16) {
                    long low = 0, high = 0;
                    for (int k = 0; k < 8; k++) {
                        // The bytes arrive least significant first, so the first eight form the
                        // low half and the next eight form the high half.
                        low |= (long) (scanRecord[j + k] & 0xFF) << (8 * k);
                        high |= (long) (scanRecord[j + 8 + k] & 0xFF) << (8 * k);
                    }
                    // |= keeps the flag set once any listed UUID matches.
                    state.hasControlService |= Commands.controlServiceId.equals(new UUID(high, low));
                }
            }
            i = end;
        }
        if (state.name != null) {
            // With no name from either source, both flags keep their default values.
            state.isTracMo = state.name.contains("tracMo");
            state.isNamedQmote = state.name.startsWith("Qmote");
        }
        return state;
    }

    /**
     * Asks for the permissions the app needs from the start; true when a request (code 1111) is
     * now pending.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity) {
        String[] needed = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            // Only permissions not yet granted are requested. The answer arrives later in the
            // activity's onRequestPermissionsResult, with request code 1111.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // When everything is granted, nothing is requested and false tells the caller it can
            // go on.
            return false;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1111);
        return true;
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares the fully qualified class name against every running service the system
            // reports.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The location counts as enabled when either the GPS or the network provider is on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The phone's own setting: vibrate mode, or vibrate when ringing.
     */
    public static boolean isVibrateEnabled(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing vibrate_when_ringing setting reads as 0, which counts as off.
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                || Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0) == 1;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty string instead of throwing.
            return "";
        }
    }

    /**
     * A 36-character id derived from the phone's ANDROID_ID, the same on every call.
     */
    public static String getDeviceIdentifier(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // nameUUIDFromBytes builds a name-based UUID, so the same ANDROID_ID always maps to the
        // same id. A null ANDROID_ID becomes the text null and still gives one fixed id.
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }

    public static Intent createChooser(Context context, Intent intent, String title) {
        // The context argument is not used.
        return Intent.createChooser(intent, title);
    }

    public static int dipToPx(Context context, float dip) {
        // The result is truncated, not rounded: at density 1.5, 10 dip gives 15, and 0.5 dip gives
        // 0 (0.75 cut down).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static void tint(Drawable drawable, Integer color) {
        if (drawable != null && color != null) {
            // mutate gives the drawable its own state, so other drawables from the same resource
            // keep their colour. A null drawable or colour changes nothing.
            DrawableCompat.setTint(DrawableCompat.wrap(drawable).mutate(), color);
        }
    }

    public static void tintDrawable(Drawable drawable, Integer color) {
        tint(drawable, color);
    }

    /**
     * The bitmap scaled to size x size and cut to a circle.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        // ARGB_8888 starts fully transparent, so everything outside the circle stays see-through.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The circle is centred with radius size / 2, so it touches all four edges of the square.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static void setSoftInputVisible(Context context, boolean visible) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (visible) {
            // Showing toggles the keyboard and needs no focused view.
            manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else if (focus != null) {
            // Hiding needs the window token of the focused view; with a non-Activity context or no
            // focus, nothing is hidden.
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static <T> List<T> merge(List<T> first, List<T> second) {
        // Builds a new list so neither input changes. Duplicates are kept, and the items of first
        // come before those of second.
        List<T> merged = new ArrayList<>(first);
        merged.addAll(second);
        return merged;
    }
}
