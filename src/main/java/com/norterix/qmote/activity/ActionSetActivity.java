/*
 * Screen for creating or editing one action tied to a click pattern on a device, which is found by
 * address in the application's device manager. onCreate takes either an existing Action from a
 * DataBinder extra or the address, click and function code from plain extras. updateFunctionViews
 * then shows the input panel for that function code and, when editing, fills it from the action's
 * extra object. On save, validateAndSave calls buildFunctionInfo to turn the visible inputs, or a
 * nested fragment's inputs, into the function's extra object, may detour through a permission
 * request or a cloud upload, and saveAction writes the Action through the device's ActionManager
 * before returning to ActionActivity. subFunctionCode is shared state whose meaning depends on the
 * function: listeners, the detail fragment and the map controls change it, and buildFunctionInfo
 * and saveAction read it.
 */
package com.norterix.qmote.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norterix.qmote.R;
import com.norterix.qmote.adapter.ContactCursorAdapter;
import com.norterix.qmote.adapter.IftttLogAdapter;
import com.norterix.qmote.adapter.SublineAdapter;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.cloud2.DeviceCache;
import com.norterix.qmote.cloud2.DeviceRegistry;
import com.norterix.qmote.event.StatusResult;
import com.norterix.qmote.fragment.AppSelectDialogFragment;
import com.norterix.qmote.fragment.MessageDialog;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.norterix.qmote.fragment.ThermostatFragment;
import com.norterix.qmote.lifx.LifxMessenger;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.DeviceEntry;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.GeoFence;
import com.norterix.qmote.model.Receiver;
import com.norterix.qmote.model.RequestInfo;
import com.norterix.qmote.model.StringPair;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.TokenHolder;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.ValuePair;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.util.DataBinder;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.util.MapHelper;
import com.norterix.qmote.wemo.WemoDevice;
import com.norterix.qmote.wemo.WemoRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Implements OnMapReadyCallback so that mapView.getMapAsync(this) delivers the map to onMapReady;
 * that call is made only for functions 8 and 17. The many listener objects created here are given
 * this activity and call back into its package-visible fields and methods, such as
 * validateAndSave, performSearch, placeMarker and showToast.
 */
public class ActionSetActivity extends FragmentActivity implements OnMapReadyCallback {


    /**
     * Application object that supplies qmoteManager, where deviceAddress is looked up, and
     * cloudService. onCreate assigns it before the device checks.
     */
    QApplication app = null;
    /**
     * Manager of the device found by deviceAddress; saveAction writes through it, calling update
     * when editing and add otherwise.
     */
    private ActionManager actionManager = null;
    /**
     * Shared progress dialog. Logger.showLoading takes it and returns it, so every call site
     * reassigns the field. The branches of validateAndSave that stop before saving dismiss it.
     */
    LoadingDialog loadingDialog = null;
    /**
     * Non-null only when onCreate found an Action in the key_action binder. Its presence switches
     * every setup path from new-action defaults to filling inputs from getExtra(), whose runtime
     * type depends on the function, and makes saveAction call update instead of add.
     */
    private Action editingAction = null;

    private String deviceAddress = null;
    /**
     * Click pattern kept as a decimal string. It is parsed both in updateFunctionViews, to pick
     * the click icon, and in saveAction, to set the Action order. For example, an edited action
     * with order 3 becomes "3".
     */
    private String clickType = null;
    /**
     * Function code that selects the panel shown, the branch of buildFunctionInfo and the level
     * rule in saveAction.
     */
    int functionType = 0;
    private String functionName = null;
    /**
     * Result of buildFunctionInfo, kept as a field so that a later saveAction, run from the
     * permission result, uses the object built in validateAndSave.
     */
    private Object functionInfo = null;

    /**
     * Created for every function but initialised and given lifecycle calls only for functions 8
     * and 17.
     */
    private MapView mapView = null;
    /**
     * Null until onMapReady runs; placeMarker does nothing before then.
     */
    GoogleMap googleMap = null;
    /**
     * The single destination marker. buildFunctionInfo refuses to build a navigation or address
     * action while it is null, and the cancel button removes it and sets it back to null.
     */
    private Marker marker = null;
    /**
     * Read once in updateFunctionViews for the map functions; used to centre the map for a new
     * action and passed to place searches.
     */
    private Location lastLocation = null;

    /**
     * Built lazily on the first bottom-button press for function 4 or 5 and reused afterwards.
     */
    AppSelectDialogFragment appSelectDialog = null;
    /**
     * Set for function 4. When it stays null, for example because the saved package is not
     * installed, buildFunctionInfo returns null and the user sees the blank-field caution.
     */
    ApplicationInfo applicationInfo = null;
    String selectedActivityName = null;
    /**
     * Set for function 5. While it is null, an edited action keeps its existing Receiver extra.
     */
    ActivityInfo activityInfo = null;

    /**
     * Meaning depends on functionType: a navigation method counter (8), a sub-function code (5,
     * 12, 19), an HTTP method 1 to 4 (13), a light power code 1 to 3 (16, 23), an index into the
     * thermostat device cache (25, starting at -1), or a click code (14).
     */
    int subFunctionCode = 1;
    /**
     * Bulb colour for functions 16 and 23: null means no colour, 0 means random, and any other
     * value is the picked colour that tints the bulb icon.
     */
    private Integer bulbColor = null;

    Context mContext;
    /**
     * Created only for functions 16, 23 and 25; onNewIntent and the login button use it.
     */
    CloudApiClient cloudClient;
    /**
     * Function 18 list whose items are device MAC address strings. buildFunctionInfo pairs item i
     * with row view i.
     */
    SublineAdapter wemoAdapter = null;
    SubFunctionAdapter subFunctionAdapter = null;
    ArrayList<DeviceInfo> qmoteList = null;
    /**
     * Index into qmoteList of the chosen device. The value 100 means no device is chosen, and
     * buildFunctionInfo then returns null.
     */
    int qmoteIndex = 100;

    /**
     * Gates onEvent: a StatusResult is acted on only while this flag is set, and each event clears
     * it.
     */
    private boolean awaitingDeviceCheck = false;


    /**
     * Delivered by EventBus only between onResume and onPause. On success the dialog is dismissed
     * and validateAndSave runs again; on failure the dialog is dismissed and a try-later caution
     * is shown. Clearing the flag afterwards means only the first result after a check is acted
     * on.
     */
    public void onEvent(final StatusResult event) {
        if (awaitingDeviceCheck && event.isSuccess()) {
            Logger.i("ActionSetActivity", "get token");
            Logger.dismissLoading(loadingDialog);
            validateAndSave();

        } else if (awaitingDeviceCheck && !event.isSuccess()) {
            Logger.d("ActionSetActivity", "Unrecognized device");
            Logger.dismissLoading(loadingDialog);
            showToast(getResources().getString(R.string.caution_c_try_later));
        }
        awaitingDeviceCheck = false;
    }


    /**
     * Reads the intent extras first because the views are filled from functionName, clickType and
     * the edited action. Then it checks the device, and it leaves through onBackPressed when the
     * device, its manager or the view setup fails.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);   // always hide softkeyboard at onCreate
        // Done before initViews, because every findViewById there depends on this layout.
        setContentView(R.layout.activity_action_set);
        mContext = this;

        // get data from intent or binder
        DataBinder dataBinder = (DataBinder) getIntent().getExtras().getBinder("key_action");
        // A key_action binder means edit mode. The Action stores its click as an int order, so it
        // is turned into the same string form that the add path gets from key_click.
        if (dataBinder != null) {
            editingAction = (Action) dataBinder.getData();
            if (editingAction != null) {
                Logger.v("ActionSetActivity", "editAction");
                deviceAddress = editingAction.getDeviceAddress();
                clickType = Integer.toString(editingAction.getOrder());
                functionType = editingAction.getFunction();
                // ACTION_LABELS maps a function code to a string resource id for the title.
                functionName = getString(Action.ACTION_LABELS.get(functionType));
            }
        } else {
            Logger.v("ActionSetActivity", "addAction");
            deviceAddress = getIntent().getStringExtra("key_address");
            clickType = getIntent().getStringExtra("key_click");
            functionType = getIntent().getIntExtra("key_function", 0);
            functionName = getString(Action.ACTION_LABELS.get(functionType));
        }
        Logger.d("ActionSetActivity", "FunctionName = " + functionName);
        app = (QApplication) getApplication();

        // make sure qmoteManager is not null
        if (app.qmoteManager == null || app.qmoteManager.count() == 0 || deviceAddress == null || app.qmoteManager.findQmote(deviceAddress) == null) {
            Logger.d("ActionSetActivity", "something = null");
            onBackPressed();
        }

        // get action manager
        try {
            // The device is looked up again here; any exception from the lookup also leads back.
            actionManager = app.qmoteManager.findQmote(deviceAddress).getManager();
        } catch (Exception e) {
            Logger.e("ActionSetActivity", e.toString());
            onBackPressed();
        }

        // make sure actionManager is not null
        if (actionManager == null) {
            Logger.d("ActionSetActivity", "actionManager = null");
            onBackPressed();
        }

        // init views and function
        try {
            // initViews must run first because the other two use the views it binds.
            // setupSubFunctions runs after updateFunctionViews, so for an edited function 5, 12 or
            // 19 its icon and label replace the ones set there. A bad click string or a wrong
            // extra type throws here and sends the user back.
            initViews();
            updateFunctionViews(savedInstanceState);
            setupSubFunctions();
        } catch (Exception e) {
            Logger.e("ActionSetActivity", e.toString());
            onBackPressed();
        }
    }


    // for ActionDetailFragment to get editingAction
    public Action getEditingAction() {
        // ActionDetailFragment reads this in onCreateView to restore the saved light or HTTP
        // settings.
        return editingAction;
    }

    /**
     * Attached to the toolbar in initViews.
     */
    private Toolbar.OnMenuItemClickListener menuListener = new ActionSetMenuListener(this);


    /**
     * Init all views
     */
    private Toolbar toolbar;
    /**
     * The view fields below are bound once in initViews; updateFunctionViews switches their
     * visibility per function.
     */
    private TextView toolbarText;

    private LinearLayout contactLayout;
    private LinearLayout commaLayout;
    private LinearLayout nameLayout;
    private RelativeLayout bottomListLayout;
    /**
     * For functions 16, 23 and 25 its visibility acts as login state. showActionFragment and
     * showNestFragment make it INVISIBLE, and buildFunctionInfo refuses to build while it is still
     * VISIBLE.
     */
    RelativeLayout bottomButtonLayout;
    private RelativeLayout broadcastLayout;
    private RelativeLayout bottomNoteLayout;
    private RelativeLayout functionBottomLayout;
    private ScrollView navigationScroll, actionSetScroll;

    private ImageView clickImage1, clickImage2, navigationIcon;
    ImageView functionIcon;
    TextView functionText;
    private TextView navigationText;

    Button bottomButton;
    private Button underNoteButton;
    /**
     * Reused by several functions: the chosen activity for function 4, the sub-functions for
     * function 5, and the device rows for function 18.
     */
    ListView underButtonList;
    private ListView subItemList;

    /**
     * Autocompletes contact names for functions 6, 7 and 11; picking a suggestion is handled by
     * ContactPickListener.
     */
    AutoCompleteTextView nameInput;
    EditText contactInput;
    private EditText messageInput;
    private EditText actionNameInput;
    private EditText intentInput, keyInput, valueInput;
    private TextView noteText;
    private View clickLayout;

    EditText destinationInput;
    ImageButton navigationCancelButton, navigationMethodButton;
    private ToggleButton navigationTypeToggle;
    CheckBox singleShotCheckbox;

    /**
     * Binds every view by id, sizes the map and attaches the toolbar and destination listeners. It
     * does not depend on the function code.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.tbActionSet);
        toolbar.inflateMenu(R.menu.menu_action_set);
        toolbarText = (TextView) findViewById(R.id.toolbar_text);

        clickImage1 = (ImageView) findViewById(R.id.imgClick);
        clickImage2 = (ImageView) findViewById(R.id.imgClick2);
        functionIcon = (ImageView) findViewById(R.id.imgFunction);
        navigationIcon = (ImageView) findViewById(R.id.imgNavigation);

        functionText = (TextView) findViewById(R.id.textFunction);
        navigationText = (TextView) findViewById(R.id.textNavigation);
        functionBottomLayout = (RelativeLayout) findViewById(R.id.layoutFunctionBottom);

        bottomNoteLayout = (RelativeLayout) findViewById(R.id.layoutBottomNote);
        contactLayout = (LinearLayout) findViewById(R.id.layoutBottomContact);
        commaLayout = (LinearLayout) findViewById(R.id.layout_comma);
        nameLayout = (LinearLayout) findViewById(R.id.layout_name);
        bottomListLayout = (RelativeLayout) findViewById(R.id.layoutBottomList);
        bottomButtonLayout = (RelativeLayout) findViewById(R.id.layoutBottomButton);
        broadcastLayout = (RelativeLayout) findViewById(R.id.layoutBottomBroadcast);

        bottomButton = (Button) findViewById(R.id.btnBottom);
        underNoteButton = (Button) findViewById(R.id.btnUnderNote);
        underButtonList = (ListView) findViewById(R.id.listUnderBtn);
        singleShotCheckbox = (CheckBox) findViewById(R.id.checkbox_singleshot);

        navigationScroll = (ScrollView) findViewById(R.id.scrollViewNavigation);
        actionSetScroll = (ScrollView) findViewById(R.id.scrollViewActionSet);
        noteText = (TextView) findViewById(R.id.textNote);
        nameInput = (AutoCompleteTextView) findViewById(R.id.editInputName);
        contactInput = (EditText) findViewById(R.id.editInputContact);
        messageInput = (EditText) findViewById(R.id.editMessage);
        intentInput = (EditText) findViewById(R.id.editIntent);
        keyInput = (EditText) findViewById(R.id.editKey);
        valueInput = (EditText) findViewById(R.id.editValue);
        subItemList = (ListView) findViewById(R.id.listSubitem);

        mapView = (MapView) findViewById(R.id.navigation_map);
        navigationCancelButton = (ImageButton) findViewById(R.id.btnNavigationCancel);
        navigationMethodButton = (ImageButton) findViewById(R.id.btnNavigationMethod);
        navigationTypeToggle = (ToggleButton) findViewById(R.id.btnNavigationType);
        destinationInput = (EditText) findViewById(R.id.editDestination);

        actionNameInput = (EditText) findViewById(R.id.editActionName);

        clickLayout = findViewById(R.id.layout_click);

        nameInput.setOnItemClickListener(new ContactPickListener(this));

        // init map
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;

        Logger.d("ActionSetActivity", "screenHeight = " + screenHeight);
        // The map takes half the display height. For example, a 1920 px tall display gives a 960
        // px map, and requestLayout applies the changed LayoutParams.
        mapView.getLayoutParams().height = screenHeight / 2;
        mapView.requestLayout();


        // set listener
        destinationInput.setOnEditorActionListener(new ActionSetEditorActionListener(this));
        destinationInput.addTextChangedListener(new DestinationTextWatcher(this));
        toolbar.setNavigationOnClickListener(new ActionSetBackListener(this));
        toolbar.setOnMenuItemClickListener(menuListener);
    }


    /**
     * Chooses the panel by functionType. Several cases fall through on purpose, so the later
     * case's shared setup also runs: 8 into 17, 15 into 10, and 16 into 23 and 25. Unknown codes
     * hide the function panel entirely.
     */
    private void updateFunctionViews(Bundle savedInstanceState) {
        functionText.setText(functionName);
        navigationText.setText(functionName);
        try {
            // A failed device lookup only leaves the title unset.
            toolbarText.setText(app.qmoteManager.findQmote(deviceAddress).getDeviceName());
        } catch (Exception e) {
            Logger.e("ActionSetActivity", e.toString());
        }

        // click pattern icon
        switch (Integer.parseInt(clickType)) {
            case 1:
                clickImage1.setImageResource(R.drawable.click_1_c_blue);
                clickImage2.setImageResource(R.drawable.click_1_c_blue);
                break;
            case 2:
                clickImage1.setImageResource(R.drawable.click_2_c_blue);
                clickImage2.setImageResource(R.drawable.click_2_c_blue);
                break;
            case 3:
                clickImage1.setImageResource(R.drawable.click_3_c_blue);
                clickImage2.setImageResource(R.drawable.click_3_c_blue);
                break;
            case 4:
                clickImage1.setImageResource(R.drawable.click_4_c_blue);
                clickImage2.setImageResource(R.drawable.click_4_c_blue);
                break;
            case 5:
                clickImage1.setImageResource(R.drawable.click_5_c_blue);
                clickImage2.setImageResource(R.drawable.click_5_c_blue);
                break;
            case 6:
                clickImage1.setImageResource(R.drawable.click_6_c_blue);
                clickImage2.setImageResource(R.drawable.click_6_c_blue);
                break;
            case 7:
                clickImage1.setImageResource(R.drawable.click_7_c_blue);
                clickImage2.setImageResource(R.drawable.click_7_c_blue);
                break;
            case 8:
                clickImage1.setImageResource(R.drawable.click_8_c_blue);
                clickImage2.setImageResource(R.drawable.click_8_c_blue);
                break;
            case 9:
                clickImage1.setImageResource(R.drawable.click_9_c_blue);
                clickImage2.setImageResource(R.drawable.click_9_c_blue);
                break;
        }

        // Default function icon. Later branches may replace it with an app icon or a sub-function
        // icon.
        functionIcon.setImageResource(Action.getFunctionIcon(functionType));

        // custom action
        switch (functionType) {
            // camera
            case 1:
                bottomNoteLayout.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                // Single-shot is stored as action level 2, and an edited action shows the box
                // checked only for that level.
                singleShotCheckbox.setVisibility(View.VISIBLE);
                if (editingAction != null) {
                    singleShotCheckbox.setChecked(editingAction.getLevel() == 2);
                } else {
                    // For a new action, the box is pre-checked and given its listener only when
                    // the device mode is 3. In other modes it starts unchecked with no listener.
                    if (app.qmoteManager.findQmote(deviceAddress).getMode() == 3) {
                        singleShotCheckbox.setChecked(true);
                        singleShotCheckbox.setOnCheckedChangeListener(new SingleShotCheckListener(this));
                    }
                }
                try {
                    // getPackageInfo throws NameNotFoundException when the package is not
                    // installed. The exception, not a return value, decides between hiding the
                    // note and showing the install note with the store button.
                    getPackageManager().getPackageInfo("com.norterix.opencamera", PackageManager.GET_ACTIVITIES);
                    noteText.setVisibility(View.GONE);
                } catch (PackageManager.NameNotFoundException e) {
                    noteText.setText(R.string.action_camera_note);
                    underNoteButton.setVisibility(View.VISIBLE);
                }
                break;

            // open app
            case 4:
                bottomButtonLayout.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                // The saved StringPair holds the package name first and an optional activity name
                // second. A lookup failure is only logged and leaves applicationInfo null, so
                // saving then fails.
                if (editingAction != null) {
                    StringPair pair = (StringPair) editingAction.getExtra();
                    PackageManager packageManager = getPackageManager();
                    try {
                        applicationInfo = packageManager.getApplicationInfo(pair.getFirst(), PackageManager.GET_META_DATA);
                        functionIcon.setImageDrawable(applicationInfo.loadIcon(packageManager));
                        bottomButton.setText(applicationInfo.loadLabel(packageManager));

                        if (pair.getSecond() != null) {
                            selectedActivityName = pair.getSecond();
                            underButtonList.setVisibility(View.VISIBLE);
                            // Shows the chosen activity as a single-row list under the button.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, new String[]{selectedActivityName});
                            underButtonList.setAdapter(adapter);
                        } else {
                            underButtonList.setVisibility(View.GONE);
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.e("ActionSetActivity", e.toString());
                    }
                }
                break;

            case 5:
                bottomButtonLayout.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                if (editingAction != null) {
                    // Only the label is restored. activityInfo stays null, so buildFunctionInfo
                    // keeps the existing Receiver unless the user picks a new activity.
                    Receiver info = (Receiver) editingAction.getExtra();
                    bottomButton.setText(info.getLabel());
                }
                break;

            case 12:
                // The volume rows themselves are added to subItemList by setupSubFunctions.
                bottomListLayout.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);
                break;

            // gopro
            case 19:
                bottomListLayout.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);
                break;

            // broadcast
            case 20:
                // Broadcast panel with three inputs: the intent action, a key and a value.
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);
                broadcastLayout.setVisibility(View.VISIBLE);

                if (editingAction != null) {
                    ValuePair pair = (ValuePair) editingAction.getExtra();
                    intentInput.setText(pair.getFirst());
                    // The saved second value is read as key and value, split at the first commas;
                    // pieces 0 and 1 fill the two inputs.
                    String[] keyAndValue = pair.getSecond().split(",");
                    keyInput.setText(keyAndValue[0]);
                    valueInput.setText(keyAndValue[1]);
                }
                break;

            // navigation, continues with the address setup
            case 8:
                // Only navigation gets the method button and the metric toggle. subFunctionCode is
                // reset to 0, the car icon, before the shared map setup of case 17 runs.
                navigationMethodButton.setVisibility(View.VISIBLE);
                navigationTypeToggle.setVisibility(View.VISIBLE);
                navigationTypeToggle.setOnCheckedChangeListener(new NavigationMethodToggleListener(this));
                subFunctionCode = 0;
            case 17:
                navigationIcon.setImageResource(Action.getFunctionIcon(functionType));

                // init map
                MapsInitializer.initialize(this);
                mapView.onCreate(savedInstanceState);
                mapView.getMapAsync(this);

                actionSetScroll.setVisibility(View.GONE);
                mapView.setVisibility(View.VISIBLE);
                navigationScroll.setVisibility(View.VISIBLE);

                // Read once; onMapReady and performSearch use it later.
                lastLocation = getLastLocation(this);

                if (editingAction != null) {
                    GeoFence fence = (GeoFence) editingAction.getExtra();
                    destinationInput.setText(fence.getName());
                    if (functionType == 8) {
                        // A navigationApp of 1.0 corresponds to the checked toggle, the same metric value
                        // buildFunctionInfo writes.
                        if (fence.getNavigationApp() == 1.0) {
                            navigationTypeToggle.setChecked(true);
                        }

                        // The saved level is 0, 1 or 2, as written by saveAction (subFunctionCode
                        // % 3). It maps to the same icons as the method button cycle: 1 is bus, 2
                        // is walk, and anything else is car.
                        subFunctionCode = editingAction.getLevel();
                        int drawableId = R.drawable.navigation_car;
                        switch (subFunctionCode) {
                            case 2:
                                drawableId = R.drawable.navigation_walk;
                                break;
                            case 1:
                                drawableId = R.drawable.navigation_bus;
                                break;
                        }
                        navigationMethodButton.setImageResource(drawableId);
                    }
                }
                break;

            // screenshot, continues with the note setup
            case 15:
                // The screenshot case only sets its own note text and then falls into the shared
                // note panel of case 10.
                noteText.setText(R.string.action_screenshot_folder);
            case 10:
                bottomNoteLayout.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);
                break;

            case 6:
                contactLayout.setVisibility(View.VISIBLE);
                commaLayout.setVisibility(View.VISIBLE);
                messageInput.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                // Suggestions start after the first typed character because of threshold 1. The
                // adapter gets mode 2 here, while the call case gets mode 1.
                ContactCursorAdapter adapter = new ContactCursorAdapter(this, 2);
                nameInput.setAdapter(adapter);
                nameInput.setThreshold(1);

                // The saved extra carries the name, the contact string and the message.
                if (editingAction != null) {
                    ApiError info = (ApiError) editingAction.getExtra();
                    nameInput.setText(info.getName());
                    contactInput.setText(info.getContact());
                    messageInput.setText(info.getMessage());
                }
                break;

            case 7:
                contactLayout.setVisibility(View.VISIBLE);
                commaLayout.setVisibility(View.VISIBLE);
                messageInput.setVisibility(View.VISIBLE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                ContactCursorAdapter messageAdapter = new ContactCursorAdapter(this, 2);
                nameInput.setAdapter(messageAdapter);
                nameInput.setThreshold(1);

                if (editingAction != null) {
                    ApiError info = (ApiError) editingAction.getExtra();
                    nameInput.setText(info.getName());
                    contactInput.setText(info.getContact());
                    messageInput.setText(info.getMessage());
                }
                break;

            // make a call
            case 11:
                contactLayout.setVisibility(View.VISIBLE);
                messageInput.setVisibility(View.GONE);
                contactInput.setHint(R.string.contact_input_hint);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                // Same contact autocomplete as the message cases, built with adapter mode 1.
                ContactCursorAdapter callAdapter = new ContactCursorAdapter(this, 1);
                nameInput.setAdapter(callAdapter);
                nameInput.setThreshold(1);

                if (editingAction != null) {
                    ApiError info = (ApiError) editingAction.getExtra();
                    nameInput.setText(info.getName());
                    contactInput.setText(info.getContact());
                }
                break;

            // fake call
            case 22:
                contactLayout.setVisibility(View.VISIBLE);
                // Fake call shows only the contact field; the name row and the message are hidden.
                nameLayout.setVisibility(View.GONE);
                messageInput.setVisibility(View.GONE);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);
                contactInput.setHint(R.string.fake_call_input_hint);
                break;

            // lifx, continues with hue / nest setup
            case 16:
                // Only case 16 creates the messenger and sets its bulb image before falling
                // through. The checks just below tell cases 23 and 25 apart inside the shared
                // block.
                this.lifxLoginHelper = new LifxMessenger(this);
                this.bulbImage = (ImageView) findViewById(R.id.imgLifxBulb);
                this.bottomButton.setText(R.string.lifx_login);
            case 23:
            case 25:
                if (functionType == 23) {
                    this.bulbImage = (ImageView) findViewById(R.id.imgHueBulb);
                    this.bottomButton.setText(R.string.hue_login);
                } else if (functionType == 25) {
                    this.bottomButton.setText(R.string.nest_login);
                    // The thermostat device cache is reset and subFunctionCode is set to -1, so no
                    // device counts as chosen. buildFunctionInfo fails with the thermostat caution
                    // until a valid index is set.
                    DeviceCache.getInstance().reset();
                    subFunctionCode = -1;
                }
                functionBottomLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_quantum).setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                // The registry is cleared, so buildFunctionInfo resolves bulb names only against
                // devices loaded from here on.
                DeviceRegistry.getInstance().reset();
                // The loading dialog is shown before activate; ActionSetLoginStatusCallback
                // receives the outcome.
                this.cloudClient = new CloudApiClient(this, this, functionType);
                this.loadingDialog = Logger.showLoading(this.loadingDialog, this);
                this.cloudClient.activate(new ActionSetLoginStatusCallback(this));
                break;

            // http request
            case 13: {
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                // create a new fragment passed with functionCode
                if (savedInstanceState == null) {
                    try {
                        Bundle functionArgs = new Bundle();
                        functionArgs.putInt("action", functionType);
                        ActionDetailFragment actionDetailFragment = new ActionDetailFragment();
                        actionDetailFragment.setArguments(functionArgs);
                        getSupportFragmentManager().beginTransaction().replace(R.id.layoutFunctionBottom, actionDetailFragment).commit();
                    } catch (Exception e) {
                        Logger.e("ActionSetActivity", e.toString());
                    }
                }
                break;
            }

            // wemo
            case 18:
                bottomButtonLayout.setVisibility(View.VISIBLE);
                bottomButton.setText(R.string.wemo_add);
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);

                // Mode 5 rows; long-pressing a row is handled by WemoDeleteLongClickListener.
                wemoAdapter = new SublineAdapter(this, 5);
                underButtonList.setVisibility(View.VISIBLE);
                underButtonList.setAdapter(wemoAdapter);
                underButtonList.setOnItemLongClickListener(new WemoDeleteLongClickListener(this));

                // search WeMo
                if (!HttpHelper.isNetworkConnected(this)) {
                    showToast(getResources().getString(R.string.caution_c_internet_error));
                } else {
                    this.loadingDialog = Logger.showLoading(this.loadingDialog, this);
                    // The registry is cleared before the cloud fetch, so stale devices are not
                    // offered.
                    WemoRegistry.getInstance().clear();
                    app.cloudService.getWemo(new ActionSetWemoCloudCallback(this));

                    // device selected
                    if (editingAction != null) {
                        // Rebuilds registry entries from the saved JSON, an object with a "wemos"
                        // array whose entries have mac_address, name, wemo_type,
                        // authorization_data and status. Existing registry devices are reused and
                        // only their authorization and status are refreshed. buildFunctionInfo
                        // later needs a registry device for every listed MAC address.
                        WemoInfo wemoData = (WemoInfo) editingAction.getExtra();
                        WemoRegistry registry = WemoRegistry.getInstance();
                        try {
                            JSONObject json = new JSONObject(wemoData.getJson());
                            JSONArray wemos = json.getJSONArray("wemos");
                            for (int i = 0; i < wemos.length(); i++) {
                                JSONObject wemo = wemos.getJSONObject(i);
                                String deviceId = wemo.getString("mac_address");
                                WemoDevice device = registry.getDevice(deviceId);
                                if (device == null) {
                                    device = new WemoDevice();
                                    device.macAddress = deviceId;
                                    device.friendlyName = wemo.getString("name");
                                    device.deviceType = wemo.getString("wemo_type");
                                    WemoRegistry.getInstance().addCloudDevice(device.macAddress, device);
                                }
                                device.authorizationData = wemo.getString("authorization_data");
                                device.version = wemo.getString("status");
                                // The list holds MAC address strings; rows are drawn by
                                // SublineAdapter.
                                wemoAdapter.items.add(deviceId);
                            }
                            wemoAdapter.notifyDataSetChanged();
                            Logger.i("ActionSetActivity", json.toString());

                        } catch (Exception e) {
                            Logger.e("ActionSetActivity", e.toString());
                        }
                    }
                }
                break;

            // qmote
            case 14:
                // Must run before parseQmoteList, which checks one of these boxes when editing.
                setupQmoteCheckBoxes();
                functionBottomLayout.setVisibility(View.VISIBLE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);
                bottomButtonLayout.setVisibility(View.VISIBLE);
                actionNameInput.setVisibility(View.VISIBLE);
                clickLayout.setVisibility(View.VISIBLE);
                bottomButton.setText(R.string.action_select_qmote);
                // The device list JSON comes from TokenHolder. parseQmoteList also restores the
                // edited choice and may set qmoteIndex.
                qmoteList = parseQmoteList(TokenHolder.getInstance().getDeviceList());
                break;

            default:
                // Functions that need no extra input show no bottom panel; buildFunctionInfo
                // returns 0 for them.
                functionBottomLayout.setVisibility(View.GONE);
                mapView.setVisibility(View.GONE);
                navigationScroll.setVisibility(View.GONE);
                actionSetScroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the sub-function list only for functions 5, 12 and 19, with default codes 50, 120 and
     * 190. Function 5 uses underButtonList, while 12 and 19 use subItemList. When editing, the
     * saved level replaces the default and also keys the icon and title; for example, level 122
     * shows the icon and label that Action maps to 122.
     */
    private void setupSubFunctions() {
        if (functionType == 5 || functionType == 12 || functionType == 19) {
            // One listener serves whichever list is used; it receives this activity to update
            // subFunctionCode.
            ActionIconPickListener listener = new ActionIconPickListener(this);
            ArrayList<SubFunctionItem> list = new ArrayList<>();
            switch (functionType) {
                case 5: // music play/pause/prev/next
                    list.add(new SubFunctionItem(50, R.drawable.selector_s_play, R.string.subfunction_play_pause));
                    list.add(new SubFunctionItem(51, R.drawable.selector_s_next, R.string.subfunction_next));
                    list.add(new SubFunctionItem(52, R.drawable.selector_s_previous, R.string.subfunction_previous));

                    subFunctionAdapter = new SubFunctionAdapter(list);
                    underButtonList.setVisibility(View.VISIBLE);
                    underButtonList.setAdapter(subFunctionAdapter);
                    underButtonList.setOnItemClickListener(listener);
                    subFunctionCode = 50;
                    break;

                case 12: // volume control
                    list.add(new SubFunctionItem(120, R.drawable.selector_s_v_vibrate, R.string.subfunction_volume_vibrate));
                    list.add(new SubFunctionItem(121, R.drawable.selector_s_v_normal, R.string.subfunction_volume_normal));
                    list.add(new SubFunctionItem(122, R.drawable.selector_s_v_down, R.string.subfunction_volume_down));
                    list.add(new SubFunctionItem(123, R.drawable.selector_s_v_up, R.string.subfunction_volume_up));
                    list.add(new SubFunctionItem(124, R.drawable.selector_s_v_max, R.string.subfunction_volume_max));

                    subFunctionAdapter = new SubFunctionAdapter(list);
                    subItemList.setAdapter(subFunctionAdapter);
                    subItemList.setOnItemClickListener(listener);
                    subFunctionCode = 120;
                    break;

                case 19: // GoPro photo/start/stop
                    list.add(new SubFunctionItem(190, R.drawable.selector_s_gopro_photo, R.string.go_pro_photo));
                    list.add(new SubFunctionItem(191, R.drawable.selector_s_gopro_start, R.string.go_pro_start_video));
                    list.add(new SubFunctionItem(192, R.drawable.selector_s_gopro_stop, R.string.go_pro_stop_video));

                    subFunctionAdapter = new SubFunctionAdapter(list);
                    subItemList.setAdapter(subFunctionAdapter);
                    subItemList.setOnItemClickListener(listener);
                    subFunctionCode = 190;
                    break;
            }

            // update icon and title
            if (editingAction != null) {
                subFunctionCode = editingAction.getLevel();
                functionIcon.setImageResource(Action.getFunctionIcon(subFunctionCode));
                functionText.setText(Action.ACTION_LABELS.get(subFunctionCode));
            }
        }
    }


    /**
     * Click check boxes for qmote action function
     */
    private ArrayList<CheckBox> clickCheckBoxes;

    /**
     * Box order is index order. parseQmoteList relies on index = click code - 1 for codes below 10
     * and on index 9 for the last box. The first box is checked by default, to match
     * subFunctionCode's initial 1.
     */
    private void setupQmoteCheckBoxes() {
        clickCheckBoxes = new ArrayList<>();
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickPP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickPPP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickPPPP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickLP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickLPPP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickLPP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickPLP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkClickLLP));
        clickCheckBoxes.add((CheckBox) findViewById(R.id.checkFindPhone));

        clickCheckBoxes.get(0).setChecked(true);
    }

    /**
     * Makes the boxes act like radio buttons, checking only the clicked one. The click code is
     * read from the view's content description; for example, a description of "20" sets code 20
     * and switches the name hint. A non-numeric description throws NumberFormatException.
     */
    public void checkBoxOnClick(View view) {
        for (CheckBox box : clickCheckBoxes) {
            box.setChecked(box.equals(view));
        }

        subFunctionCode = Integer.parseInt(view.getContentDescription().toString());
        if (subFunctionCode == 20) {
            actionNameInput.setHint(R.string.function_find_phone);
        } else {
            actionNameInput.setHint(R.string.intent_name);
        }
    }


    /**
     * Build action's functionInfo and save it,
     * or notify user if the information is incomplete
     */
    final void validateAndSave() {
        // Shows the loading dialog, then builds functionInfo; a null result means the inputs are
        // incomplete.
        loadingDialog = Logger.showLoading(loadingDialog, this);
        functionInfo = buildFunctionInfo();

        if (functionInfo == null) {
            Logger.e("ActionSetActivity", "null functionInfo");
            Logger.dismissLoading(loadingDialog);

            // sms/email need login
            if ((functionType == 7 || functionType == 6) && !app.cloudService.isLoggedIn()) {
                Logger.d("ActionSetActivity", "is send email but not login");
                showToast(getResources().getString(R.string.caution_c_login_your_account));
            } else if (functionType == 16 || functionType == 23) {
                Logger.d("ActionSetActivity", "lifx/hue no bulb");
                showToast(getResources().getString(R.string.caution_c_bulb_empty));
            } else if (functionType == 25) {
                Logger.d("ActionSetActivity", "no nest");
                showToast(getResources().getString(R.string.caution_c_nest_empty));
            } else if (functionType == 18) {
                Logger.d("ActionSetActivity", "no wemo");
                showToast(getResources().getString(R.string.caution_c_wemo_empty));
            } else if (functionType == 14) {
                Logger.d("ActionSetActivity", "no qmote");
                showToast(getResources().getString(R.string.caution_c_select_qmote));
            } else {
                Logger.d("ActionSetActivity", "Field Invalid");
                showToast(getResources().getString(R.string.caution_c_blank_field));
            }
            return;
        }

        // check send sms/email permission
        if (functionType == 7 || functionType == 6) {
            Logger.d("ActionSetActivity", "function = send sms/email, info != null");
            String name = contactInput.getText().toString();
            if (!name.isEmpty()) {
                if (Logger.isValidPhone(name) && (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS))) {
                    Logger.dismissLoading(loadingDialog);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 112);
                    Logger.d("ActionSetActivity", "SEND_SMS permission check");
                    return;
                }
            }
        }

        // save to wemo cloud server
        if (functionType == 18) {
            if (!HttpHelper.isNetworkConnected(this)) {
                Logger.dismissLoading(loadingDialog);
                showToast(getResources().getString(R.string.caution_c_internet_error));
            } else {
                WemoInfo wemoData = (WemoInfo) functionInfo;
                app.cloudService.saveWemo(wemoData.withoutStatus(), new WemoSaveCallback(this));
            }

        } else {
            saveAction();
        }
    }


    /**
     * Bottom button click listener
     *
     * @param view button
     */
    public void onButtonClick(View view) {
        // Dispatches on the clicked view's id; the cases handle the navigation controls, the
        // bottom button, the store button, the add-contact button and the quantum layout.
        switch (view.getId()) {
            // switch navigation method
            case R.id.btnNavigationMethod:
                if (functionType == 8) {
                    // The counter only grows; modulo 3 picks the method. For example, 0 is car,
                    // one press gives 1 for bus, then 2 for walk, then 3 for car again. saveAction
                    // stores the same modulo.
                    subFunctionCode++;
                    int drawableId = R.drawable.navigation_car;
                    switch (subFunctionCode % 3) {
                        case 1:
                            drawableId = R.drawable.navigation_bus;
                            break;
                        case 2:
                            drawableId = R.drawable.navigation_walk;
                            break;
                    }
                    navigationMethodButton.setImageResource(drawableId);
                }
                break;

            // clear all
            case R.id.btnNavigationCancel:
                // Clears the text and the marker, so buildFunctionInfo fails until a new place is
                // marked.
                if (functionType == 8 || functionType == 17) {
                    destinationInput.setText("");
                    if (marker != null) {
                        marker.remove();
                    }
                    marker = null;
                }
                break;

            // launch system voice input
            case R.id.btnNavigationVoiceInput:
                if (functionType == 8 || functionType == 17) {
                    // Starting the recognizer with no handler would throw
                    // ActivityNotFoundException, so the handler list is checked first.
                    PackageManager packageManager = getPackageManager();
                    Intent testIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, 0);
                    if (list.size() != 0) {
                        startVoiceInput();
                    } else {
                        Logger.e("ActionSetActivity", "no recognition service is present");
                    }
                }
                break;

            // launch app choosing dialog or device login
            case R.id.btnBottom:
                Logger.d("ActionSetActivity", "bottom button");
                // show a dialog to pick an app or an activity
                if (functionType == 4 || functionType == 5) {
                    if (appSelectDialog == null) {
                        switch (functionType) {
                            case 4:
                                appSelectDialog = AppSelectDialogFragment.newInstance(0);
                                appSelectDialog.setOnItemClickListener(new AppPickListener(this));
                                break;
                            case 5:
                                appSelectDialog = AppSelectDialogFragment.newInstance(1);
                                appSelectDialog.setOnItemClickListener(new ActivityPickListener(this));
                                break;
                        }
                    }
                    if (!appSelectDialog.isAdded()) {
                        appSelectDialog.show(getFragmentManager(), "SelectAppDialog");
                    }

                }

                // lifx, hue or nest login
                else if (functionType == 16 || functionType == 23 || functionType == 25) {
                    // Login needs a network. The loading dialog stays until the OAuth flow reports
                    // back through ActionSetResultNotifier or continues in onNewIntent.
                    if (!HttpHelper.isNetworkConnected(this)) {
                        showToast(getResources().getString(R.string.caution_c_internet_error));
                    } else {
                        this.loadingDialog = Logger.showLoading(this.loadingDialog, this.mContext);
                        this.cloudClient.startOauth(new ActionSetResultNotifier(this));
                    }
                }

                // wemo add device
                else if (functionType == 18) {
                    showWemoDialog();
                }

                // qmote
                else if (functionType == 14) {
                    showQmoteDialog();
                }
                break;

            // open camera app in store
            case R.id.btnUnderNote:
                // Opens the store app; when no activity handles the market scheme, a browser page
                // is used instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norterix.opencamera")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norterix.opencamera")));
                }
                break;

            case R.id.btnAddContact:
                Logger.d("ActionSetActivity", "add contact button");
                // Asks for READ_CONTACTS with request code 117, which onRequestPermissionsResult
                // turns into pickContact once granted.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 117);
                    Logger.d("ActionSetActivity", "READ_CONTACT permission check");
                } else {
                    pickContact();
                }
                break;

            case R.id.layout_quantum:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.quantum))));
                break;
        }
    }


    /**
     * Collect the function data from the inputs
     *
     * @return object that will be passed to Action object, or null if incomplete
     */
    private Object buildFunctionInfo() {
        // Returns the extra object for the current function, or null when the inputs are
        // incomplete. Functions without extra data get 0, which is non-null, so they always pass
        // validation.
        Object result = null;
        switch (functionType) {
            // for App
            case 4:
                // Stores the package name with the optional activity name, which is null when no
                // activity was chosen.
                if (applicationInfo != null) {
                    result = new StringPair(applicationInfo.packageName, selectedActivityName);
                    Logger.d("ActionSetActivity", applicationInfo.packageName);
                } else {
                    Logger.d("ActionSetActivity", "applicationInfo = null");
                }
                break;
            // for activity
            case 5:
                // A newly picked activity wins; otherwise an edited action keeps its saved
                // Receiver, and a new action without a pick gives null.
                if (activityInfo != null) {
                    Logger.d("ActionSetActivity", "new activityInfo");
                    result = new Receiver(bottomButton.getText().toString(), activityInfo.packageName, activityInfo.name);
                } else if (editingAction != null) {
                    Logger.d("ActionSetActivity", "editAction info");
                    result = editingAction.getExtra();
                }
                break;
            // navigation & address
            case 8:
            case 17: {
                // Both the typed name and a placed marker are required; the coordinates come only
                // from the marker.
                if (destinationInput.getText().toString().isEmpty() || marker == null) {
                    break;
                }
                String name = destinationInput.getText().toString();
                LatLng latLng = marker.getPosition();
                // GeoFence takes longitude before latitude.
                double longitude = latLng.longitude, latitude = latLng.latitude;
                // A checked toggle stores metric 1, which reads back as navigationApp 1.0 when editing.
                int metric = navigationTypeToggle.isChecked() ? 1 : 0;
                result = new GeoFence(name, longitude, latitude, metric);
                break;
            }
            // broadcast
            case 20:
                // All three broadcast fields must be non-empty.
                if (intentInput.getText().toString().isEmpty() || keyInput.getText().toString().isEmpty() || valueInput.getText().toString().isEmpty()) {
                    break;
                }
                String action = intentInput.getText().toString();
                String key = keyInput.getText().toString();
                String value = valueInput.getText().toString();
                result = new ValuePair(action, key, value);
                break;

            // message is required, at most 127 characters, then continues as sms/email
            case 7:
                // For function 7 the message is required and may have at most 127 characters. It
                // then falls into the contact checks of case 6, where the message is optional.
                if (messageInput.getText().toString().isEmpty() || messageInput.getText().toString().length() > 127) {
                    break;
                }
            // sms & email        "[type-1-email, title, message...], [type-0-phone,...]"
            case 6: {
                // The trimmed contact string is split on commas, and the first entry decides the
                // kind. For example, two valid emails give type 1 and two valid phone numbers give
                // type 0. A mixed list returns null, and a first entry of neither kind leaves
                // result null. The whole string is stored, not the split pieces.
                String contact = contactInput.getText().toString().trim();
                if (contact.isEmpty()) {
                    break;
                } else {
                    String[] contacts = contact.split(",");
                    // type-1-email
                    if (Logger.isValidEmail(contacts[0])) {
                        for (String entry : contacts) {
                            if (!Logger.isValidEmail(entry)) {
                                return null;
                            }
                        }
                        int type = 1;
                        String message = messageInput.getText().toString();
                        result = new ApiError(type, contact, nameInput.getText().toString(), message);
                    }
                    // type-0-phone
                    else if (Logger.isValidPhone(contacts[0])) {
                        for (String entry : contacts) {
                            if (!Logger.isValidPhone(entry)) {
                                return null;
                            }
                        }
                        int type = 0;
                        String message = messageInput.getText().toString();
                        result = new ApiError(type, contact, nameInput.getText().toString(), message);
                    }
                    break;
                }
            }

            // make a call
            case 11:
                // The number is validated as typed but stored with spaces removed, and with an
                // empty message.
                if (contactInput.getText().toString().trim().isEmpty()) {
                    Logger.d("ActionSetActivity", "type empty");
                    break;
                } else if (Logger.isValidPhone(contactInput.getText().toString())) {
                    Logger.d("ActionSetActivity", "type phone");
                    result = new ApiError(0, contactInput.getText().toString().replace(" ", ""), nameInput.getText().toString(), "");
                    break;
                }
                break;

            // fake call
            case 22:
                // Fake call stores the trimmed text itself, without format checks.
                if (contactInput.getText().toString().trim().isEmpty()) {
                    Logger.d("ActionSetActivity", "type empty");
                    break;
                } else {
                    result = contactInput.getText().toString().trim();
                }
                break;

            // http request
            case 13:
                // The values are read from the detail fragment's views. If the fragment or its
                // view is missing, the NullPointerException is caught, url stays empty and the
                // result is null.
                String url = "", params = "", isJson = "";
                try {

                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutFunctionBottom);
                    View fragmentView = ((ActionDetailFragment) fragment).getView();
                    url = ((EditText) fragmentView.findViewById(R.id.http_url)).getText().toString();

                    // Parameters are joined with a trailing comma, e.g. "a=1" and "b=2" give
                    // "a=1,b=2,". The fragment splits on commas, and String.split drops the
                    // trailing empty piece. They are read from the list's adapter, which also
                    // holds the rows scrolled out of view.
                    for (String param : ((ActionDetailFragment) fragment).paramAdapter.params) {
                        params = params + param + ",";
                    }

                    CheckBox jsonCheck = (CheckBox) fragmentView.findViewById(R.id.check_json);
                    isJson = jsonCheck.isChecked() ? "1" : "0";
                } catch (NullPointerException e) {
                    Logger.e("ActionSetActivity", e.toString());
                    isJson = "0";
                }
                if (!url.isEmpty()) {
                    // The method code 1 to 4 comes from subFunctionCode, which the fragment's
                    // radio buttons set.
                    result = new RequestInfo(subFunctionCode, url, params, isJson);
                }
                break;

            // lifx & hue
            case 16:
            case 23:
                // While the login button is still visible, no light action can be built.
                if (bottomButtonLayout.getVisibility() == View.VISIBLE) {
                    break;
                }
                String selectedBulbName;
                try {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutFunctionBottom);
                    View fragmentView = ((ActionDetailFragment) fragment).getView();
                    Button lightListButton = (Button) fragmentView.findViewById(R.id.btn_light_list);
                    selectedBulbName = lightListButton.getText().toString();
                } catch (NullPointerException e) {
                    Logger.e("ActionSetActivity", e.toString());
                    selectedBulbName = "";
                }
                // The button still showing the placeholder text, or a name that the registry
                // cannot resolve, gives null. The stored colour is bulbColor (null, 0 for random,
                // or a picked colour).
                if (!selectedBulbName.equals(getResources().getString(R.string.select_bulb)) && DeviceRegistry.getInstance().getDeviceId(selectedBulbName) != null) {
                    Logger.w("ActionSetActivity", String.valueOf(bulbColor));
                    result = new TypedEvent(subFunctionCode, selectedBulbName, DeviceRegistry.getInstance().getDeviceId(selectedBulbName), bulbColor);
                }
                break;

            // wemo
            case 18: {
                // An empty device list gives null and the empty-device caution.
                if (wemoAdapter.getCount() == 0) {
                    break;
                }
                try {
                    JSONArray wemos = new JSONArray();
                    for (int i = 0; i < wemoAdapter.getCount(); i++) {
                        // Each MAC address must have a registry device; otherwise
                        // device.deviceType throws, the catch logs it, and the result stays null.
                        String macAddressItem = (String) wemoAdapter.items.get(i);
                        JSONObject wemo = new JSONObject();
                        wemo.put("mac_address", macAddressItem);

                        WemoRegistry registry = WemoRegistry.getInstance();
                        WemoDevice device = registry.getDevice(macAddressItem);

                        // Row views are paired with adapter items by child index.
                        View wemoView = underButtonList.getChildAt(i);
                        RadioButton onRadio, offRadio, toggleRadio;
                        onRadio = (RadioButton) wemoView.findViewById(R.id.wemo_on);
                        offRadio = (RadioButton) wemoView.findViewById(R.id.wemo_off);
                        toggleRadio = (RadioButton) wemoView.findViewById(R.id.wemo_toggle);

                        // Status encoding: a CoffeeMaker device is always "0"; otherwise "1" means
                        // on, "0" means off, and "3" is used when neither is checked.
                        if (device.deviceType.equals("CoffeeMaker")) {
                            wemo.put("status", "0");
                        } else if (onRadio.isChecked()) {
                            wemo.put("status", "1");
                        } else if (offRadio.isChecked()) {
                            wemo.put("status", "0");
                        } else {
                            wemo.put("status", "3");
                        }

                        wemo.put("name", device.friendlyName);
                        wemo.put("wemo_type", device.deviceType);
                        wemo.put("authorization_data", device.authorizationData);
                        wemos.put(wemo);
                    }
                    JSONObject json = new JSONObject();
                    json.put("wemos", wemos);
                    String fullInfoString = json.toString();
                    Logger.d("ActionSetActivity", "fullInfoString: " + fullInfoString);
                    result = new WemoInfo(fullInfoString);
                } catch (Exception e) {
                    Logger.e("ActionSetActivity", e.getMessage());
                }
                break;
            }

            // nest
            case 25:
                // The thermostat login gate works like the light one.
                if (bottomButtonLayout.getVisibility() == View.VISIBLE) {
                    break;
                }
                DeviceEntry mDevice;
                try {
                    // subFunctionCode is used as the device index. The initial -1, or any index
                    // out of range, throws here and gives null.
                    mDevice = DeviceCache.getInstance().getDevices().get(subFunctionCode);
                } catch (Exception e) {
                    break;
                }

                try {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutFunctionBottom);
                    View fragmentView = ((ThermostatFragment) fragment).getView();

                    // When the entry is a group, only home or away is stored.
                    if (mDevice.isGroup) {
                        RadioButton homeButton = (RadioButton) fragmentView.findViewById(R.id.home);
                        // Only the home radio is read; any other state stores "away".
                        result = homeButton.isChecked() ? new ThermostatMode("home", mDevice.name, mDevice.deviceId, 0, null)
                                : new ThermostatMode("away", mDevice.name, mDevice.deviceId, 0, null);
                    } else {
                        Spinner spinner = (Spinner) fragmentView.findViewById(R.id.spinner);
                        CheckBox checkBox = (CheckBox) fragmentView.findViewById(R.id.check_temp);
                        TextView leftText = (TextView) fragmentView.findViewById(R.id.txt_left);
                        TextView rightText = (TextView) fragmentView.findViewById(R.id.txt_right);
                        ToggleButton toggleButton = (ToggleButton) fragmentView.findViewById(R.id.toggle_temp);

                        String selectedItem = spinner.getSelectedItem().toString();
                        Logger.v("ActionSetActivity", selectedItem);

                        // For heat or cool with the temperature box checked, the mode is 2 when
                        // the toggle is on and 1 otherwise, and the right-hand text is stored.
                        // heat-cool stores both ends, for example "18-24". With the box unchecked,
                        // control falls through the later cases to default, which stores mode 0
                        // and no temperature.
                        switch (spinner.getSelectedItem().toString()) {
                            case "fan":
                                result = new ThermostatMode(selectedItem, mDevice.name, mDevice.deviceId, 0, rightText.getText().toString());
                                break;
                            case "heat":
                                if (checkBox.isChecked()) {
                                    int mode = toggleButton.isChecked() ? 2 : 1;
                                    result = new ThermostatMode(selectedItem, mDevice.name, mDevice.deviceId, mode, rightText.getText().toString());
                                    break;
                                }
                            case "cool":
                                if (checkBox.isChecked()) {
                                    int mode = toggleButton.isChecked() ? 2 : 1;
                                    result = new ThermostatMode(selectedItem, mDevice.name, mDevice.deviceId, mode, rightText.getText().toString());
                                    break;
                                }
                            case "heat-cool":
                                if (checkBox.isChecked()) {
                                    int mode = toggleButton.isChecked() ? 2 : 1;
                                    String temp = leftText.getText().toString() + "-" + rightText.getText().toString();
                                    result = new ThermostatMode(selectedItem, mDevice.name, mDevice.deviceId, mode, temp);
                                    break;
                                }
                            default:
                                result = new ThermostatMode(selectedItem, mDevice.name, mDevice.deviceId, 0, null);
                                break;
                        }
                    }
                } catch (NullPointerException e) {
                    Logger.e("ActionSetActivity", e.toString());
                }
                break;

            // qmote action
            case 14:
                // The chosen qmote entry gets the click code in clickPattern and the action name in
                // firmware, overwriting those fields on the list entry itself.
                if (qmoteIndex != 100) {
                    // Returns the list entry itself, so qmoteList now carries the chosen click
                    // code and name.
                    DeviceInfo qmote = qmoteList.get(qmoteIndex);
                    qmote.clickPattern = subFunctionCode;
                    qmote.firmware = actionNameInput.getText().toString().trim();
                    result = qmote;
                }
                break;

            // functions without extra data
            default:
                // Non-null so that validateAndSave goes on to save.
                result = 0;
                break;
        }
        return result;
    }


    /**
     * Register for events and resume the map
     */
    @Override
    protected void onResume() {
        // Registers for StatusResult events and resumes the map for functions 8 and 17. A missing
        // map view for those functions closes the screen with the back transition.
        super.onResume();
        EventBus.getDefault().register(this);
        if (functionType == 8 || functionType == 17) {
            if (mapView != null) {
                mapView.onResume();     // handle onResume() when back to this activity
                mapView.setEnabled(true);
            } else {
                finish();
                overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
            }
        }
    }

    /**
     * Pauses the map before unregistering, the reverse of onResume, so no events arrive while the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if ((functionType == 8 || functionType == 17) && mapView != null) {
            mapView.onPause();      // handle onPause() when leave this activity
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Destroys the map only for the functions whose map was created in updateFunctionViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if ((functionType == 8 || functionType == 17) && mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * Also used by onCreate's failure paths. It calls finish and applies the back transition after
     * the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.d("ActionSetActivity", "onBackPressed");
        finish();
        overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }


    /**
     * A method to search a place with the input in the destination and place a marker on the map
     */
    final void performSearch() {
        // An empty or null query is ignored; text made of spaces is still searched. The result
        // arrives in ActionSetSearchListener, which receives this activity.
        String query = destinationInput.getText().toString();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        // make sure internet is accessible and find the place by its name and place marker
        if (!HttpHelper.isNetworkConnected(this)) {
            Logger.d("ActionSetActivity", "internet error");
            showToast(getResources().getString(R.string.caution_c_internet_error));
        } else {
            Logger.i("ActionSetActivity", "performSearch");
            MapHelper.searchPlace(lastLocation, this, query, new ActionSetSearchListener(this));
        }
    }

    /**
     * Keeps one marker: it is created on first use, then made visible again and moved. The address
     * lookup for the position is then handed to the callback; onMapReady passes null when
     * restoring a saved place.
     */
    final void placeMarker(double latitude, double longitude, MapHelper.LocationCallback callback) {
        if (googleMap == null) {
            return;
        }

        if (marker == null) {
            marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
        } else {
            marker.setVisible(true);
            marker.setPosition(new LatLng(latitude, longitude));
        }

        MapHelper.lookupAddress(this, new LatLng(latitude, longitude), callback);
    }

    /**
     * Uses the free-form model with request code 258. onActivityResult appends the first candidate
     * to the destination.
     */
    public void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_input));
        startActivityForResult(intent, 258);
    }

    // handle users' response for permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // When a request is cancelled the arrays are empty. Exactly one permission is requested
        // each time, so exactly one grant is expected.
        switch (requestCode) {
            case 112:
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAction();
                }
                break;

            case 117:
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                }
                break;
        }
    }


    /**
     * Let user pick a contact
     */
    private void pickContact() {
        // Function 11 picks phone rows directly. The other functions pick whole contacts, and
        // onActivityResult then looks up their phone and email.
        Uri contactUri = (functionType == 11) ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
        startActivityForResult(new Intent(Intent.ACTION_PICK, contactUri), 257);
    }

    /**
     * Get selected contact phone or email and set to functionInfo
     * If there are both phone and email, show a dialog to choose one
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles code 257, the contact pick, and code 258, voice input. Cancelled results are
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);

        // ignore cancelled results
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 257:
                try {
                    String name = null, phone = null, email = null;
                    Uri contactUri = data.getData();
                    Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                    // The display name fills the name field, and the autocomplete drop-down is
                    // closed so it does not cover the result.
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        nameInput.setText(name);
                        nameInput.dismissDropDown();
                    }

                    // picked from ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    if (numberColumn != -1) {
                        phone = cursor.getString(numberColumn);
                        cursor.close();
                        contactInput.setText(phone.replace(" ", ""));
                        Logger.d("ActionSetActivity", "name: 16842755 ,phone: " + phone);


                    } else {
                        // look up phone and email by contact id
                        cursor.close();
                        // The picked URI's last path segment is the contact id, used to query both
                        // the phone and the email tables.
                        String id = contactUri.getLastPathSegment();
                        Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                        Cursor cursorPhone = getContentResolver().query(phoneUri, null,
                                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?", new String[]{id}, null);
                        if (cursorPhone != null && cursorPhone.moveToFirst()) {
                            numberColumn = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        }

                        int emailColumn;
                        Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
                        Cursor cursorEmails = getContentResolver().query(emailUri, null,
                                ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?", new String[]{id}, null);

                        if (cursorEmails != null && cursorEmails.moveToFirst()) {
                            emailColumn = cursorEmails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                        } else {
                            emailColumn = -1;
                        }

                        // numberColumn != -1 and emailColumn != -1, show a contact chooser
                        if (numberColumn != -1 && emailColumn != -1) {
                            phone = cursorPhone.getString(numberColumn);
                            email = cursorEmails.getString(emailColumn);
                            showContactChooser(new String[]{phone, email});

                        } else if (numberColumn != -1) {
                            phone = cursorPhone.getString(numberColumn);
                            contactInput.setText(phone.replace(" ", ""));

                        } else if (emailColumn != -1) {
                            email = cursorEmails.getString(emailColumn);
                            contactInput.setText(email.replace(" ", ""));
                        }
                        cursorPhone.close();
                        cursorEmails.close();

                        Logger.d("ActionSetActivity", "name: 16842755 ,phone: " + phone + " ,email: " + email);
                    }
                } catch (Exception e) {
                    Logger.e("ActionSetActivity", e.getMessage());
                }
                break;

            case 258:
                // The first recognized phrase is appended to the existing destination text rather
                // than replacing it.
                ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                destinationInput.append(thingsYouSaid.get(0));
                break;
        }
    }


    /**
     * Offers the found phone and email as choices; ActionSetItemClickListener gets the same array
     * and the dialog, so it can fill the field and close the dialog.
     */
    private void showContactChooser(final String[] array) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, array);

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.dialog_t_contact);
        dialog.setAdapter(adapter, new ActionSetItemClickListener(this, array, dialog)).show();
    }


    /**
     * Map ready: show the saved place or the last known location
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Being offline only shows a caution, and setup continues. An edited action gets a marker
        // at its saved place; a new action centres on the last known location. Both use zoom 15,
        // and with neither the camera is left where it is.
        googleMap = map;

        // make sure internet is accessible
        if (!HttpHelper.isNetworkConnected(this)) {
            Logger.d("ActionSetActivity", "internet error");
            showToast(getResources().getString(R.string.caution_c_internet_error));
        }

        if (editingAction != null) {
            double longitude, latitude;
            GeoFence fence = (GeoFence) editingAction.getExtra();
            longitude = fence.getLongitude();
            latitude = fence.getLatitude();
            placeMarker(latitude, longitude, null);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
        } else if (lastLocation != null) {
            double longitude, latitude;
            longitude = lastLocation.getLongitude();
            latitude = lastLocation.getLatitude();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
        }

        // A tap on the map is handled by ActionSetMapClickListener.
        googleMap.setOnMapClickListener(new ActionSetMapClickListener(this));
    }


    /**
     * Keep the new Intent to get latest data and continue authentication
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent keeps the new intent, so later getIntent calls see the latest data. It then
        // continues authentication, which needs the cloudClient created for functions 16, 23 and
        // 25.
        super.onNewIntent(intent);
        Logger.d("ActionSetActivity", "onNewIntent");
        setIntent(intent);

        this.loadingDialog = Logger.showLoading(this.loadingDialog, this.mContext);
        cloudClient.authenticate(new ActionSetModeCallback(this));
    }


    /**
     * Show the action detail fragment
     */
    final void showActionFragment() {
        // Making the login layout INVISIBLE unlocks buildFunctionInfo for the light functions. The
        // fragment gets the function code in its arguments.
        bottomButtonLayout.setVisibility(View.INVISIBLE);
        try {
            Bundle functionArgs = new Bundle();
            functionArgs.putInt("action", functionType);
            ActionDetailFragment actionDetailFragment = new ActionDetailFragment();
            actionDetailFragment.setArguments(functionArgs);
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutFunctionBottom, actionDetailFragment).commit();
        } catch (Exception e) {
            Logger.e("ActionSetActivity", e.toString());
        }
    }

    final void showNestFragment() {
        // The thermostat fragment gets no arguments; its inputs are read back in
        // buildFunctionInfo.
        bottomButtonLayout.setVisibility(View.INVISIBLE);
        try {
            ThermostatFragment fragment = new ThermostatFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.layoutFunctionBottom, fragment).commit();
        } catch (Exception e) {
            Logger.e("ActionSetActivity", e.toString());
        }
    }


    /**
     * Get last known location from the network or gps provider
     *
     * @param context this
     * @return return Location object
     */
    private Location getLastLocation(Context context) {
        // Prefers the network provider over GPS and returns the cached fix only, with no new
        // request. It returns null when neither provider is on, when no fix is cached, or when
        // permission is missing (the SecurityException is caught).
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;

        if (mLocationManager != null) {
            try {
                String provider;
                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    provider = LocationManager.NETWORK_PROVIDER;
                    location = mLocationManager.getLastKnownLocation(provider);
                } else if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    provider = LocationManager.GPS_PROVIDER;
                    location = mLocationManager.getLastKnownLocation(provider);
                }
            } catch (java.lang.SecurityException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return location;
    }


    /**
     * Detail fragment for http request and lifx/hue light actions
     */
    public static class ActionDetailFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
        /**
         * Fragment used for function 13 and for functions 16 and 23. Only the fields for the
         * inflated layout are bound. Choices are pushed into the host activity through
         * setFunctionCode and setBulbColor, and buildFunctionInfo reads its views back by id.
         */
        View rootView;
        // for http
        EditText urlInput;
        Button actionButton;
        RadioButton httpGet, httpPost, httpDelete, httpPut;
        CheckBox jsonCheckBox;

        // for lifx/hue
        SegmentedGroup lightPowerGroup, lightModeGroup;
        RadioButton lifxOn, lifxOff, lifxToggle;
        ImageButton colorPickerButton;
        RadioButton colorNone, colorPick, colorRandom;
        TextView colorText;
        ListView paramList;
        ParamAdapter paramAdapter;

        SegmentedGroup httpMethodGroup;
        /**
         * Colour used when the pick option is chosen, until the colour picker changes it.
         */
        Integer pickedColor = 0xff4fc0e8;
        LoadingDialog loadingDialog = null;
        /**
         * Replaced by the action argument in onCreateView.
         */
        int actionCode = 1000;

        Action editingAction = null;

        public ActionDetailFragment() {
        }

        /**
         * Returns no view when no arguments were given. An unknown action code also leaves
         * rootView null.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getArguments() == null) {
                return null;
            }
            actionCode = getArguments().getInt("action");
            // Requires the host to be ActionSetActivity; the cast fails otherwise.
            editingAction = ((ActionSetActivity) getActivity()).getEditingAction();

            switch (actionCode) {
                case 16:
                case 23:
                    rootView = inflater.inflate(R.layout.fragment_action_light, container, false);
                    // The light list button gets its own client and a mode 3 list adapter to show
                    // the bulbs to choose from.
                    CloudApiClient cloudApi = new CloudApiClient(getActivity(), getActivity(), actionCode);
                    SublineAdapter adapter = new SublineAdapter(getActivity(), 3);

                    actionButton = (Button) rootView.findViewById(R.id.btn_light_list);
                    actionButton.setOnClickListener(new ActionDetailPickClickListener(this, cloudApi, adapter));

                    colorPickerButton = (ImageButton) rootView.findViewById(R.id.btn_color_picker);
                    colorPickerButton.setOnClickListener(new ColorPickClickListener(this));

                    // set power listener
                    colorText = (TextView) rootView.findViewById(R.id.text_color);
                    colorNone = (RadioButton) rootView.findViewById(R.id.color_none);
                    colorPick = (RadioButton) rootView.findViewById(R.id.color_pick);
                    colorRandom = (RadioButton) rootView.findViewById(R.id.color_random);
                    lifxOn = (RadioButton) rootView.findViewById(R.id.lifx_on);
                    lifxOff = (RadioButton) rootView.findViewById(R.id.lifx_off);
                    lifxToggle = (RadioButton) rootView.findViewById(R.id.lifx_toggle);

                    lightPowerGroup = (SegmentedGroup) rootView.findViewById(R.id.segmented1);
                    lightModeGroup = (SegmentedGroup) rootView.findViewById(R.id.segmented2);
                    // The listeners are attached before the saved choices are checked. Those
                    // setChecked calls therefore run onCheckedChanged, which pushes the power code
                    // and colour into the activity.
                    lightPowerGroup.setOnCheckedChangeListener(this);
                    lightModeGroup.setOnCheckedChangeListener(this);

                    if (editingAction != null) {
                        TypedEvent info = (TypedEvent) editingAction.getExtra();
                        actionButton.setText(info.getSpec());

                        // power state
                        switch (info.getCode()) {
                            case 1:
                                lifxOn.setChecked(true);
                                break;
                            case 2:
                                lifxOff.setChecked(true);
                                break;
                            case 3:
                                lifxToggle.setChecked(true);
                                break;
                        }

                        // color mode
                        pickedColor = info.getBulbColor();
                        // A null colour selects none, 0 selects random, and any other value
                        // selects pick.
                        if (pickedColor == null) {
                            colorNone.setChecked(true);
                        } else if (pickedColor == 0) {
                            colorRandom.setChecked(true);
                        } else {
                            colorPick.setChecked(true);
                        }
                    } else {
                        // A new action starts with power on and no colour.
                        lifxOn.setChecked(true);
                        colorNone.setChecked(true);
                    }
                    break;

                case 13:
                    rootView = inflater.inflate(R.layout.fragment_action_http, container, false);
                    urlInput = (EditText) rootView.findViewById(R.id.http_url);

                    actionButton = (Button) rootView.findViewById(R.id.btn_add_param);
                    actionButton.setOnClickListener(new AddParamClickListener(this, inflater));
                    paramList = (ListView) rootView.findViewById(R.id.list_params);
                    paramAdapter = new ParamAdapter();
                    paramList.setAdapter(paramAdapter);
                    // Long-pressing a parameter row is handled by ParamLongClickListener.
                    paramList.setOnItemLongClickListener(new ParamLongClickListener(this));

                    // set radio listener
                    httpGet = (RadioButton) rootView.findViewById(R.id.http_get);
                    httpPost = (RadioButton) rootView.findViewById(R.id.http_post);
                    httpDelete = (RadioButton) rootView.findViewById(R.id.http_delete);
                    httpPut = (RadioButton) rootView.findViewById(R.id.http_put);
                    jsonCheckBox = (CheckBox) rootView.findViewById(R.id.check_json);

                    jsonCheckBox.setOnCheckedChangeListener(new JsonCheckListener(this));
                    httpMethodGroup = (SegmentedGroup) rootView.findViewById(R.id.segmented);
                    httpMethodGroup.setOnCheckedChangeListener(this);

                    if (editingAction != null) {
                        RequestInfo info = (RequestInfo) editingAction.getExtra();
                        // Method codes 1 to 4 are GET, POST, DELETE and PUT, the same codes
                        // onCheckedChanged sends.
                        switch (info.getMethodCode()) {
                            case 1:
                                httpGet.setChecked(true);
                                break;
                            case 2:
                                httpPost.setChecked(true);
                                break;
                            case 3:
                                httpDelete.setChecked(true);
                                break;
                            case 4:
                                httpPut.setChecked(true);
                                break;
                        }

                        if (info.getJsonFlag().equals("1")) {
                            jsonCheckBox.setChecked(true);
                        }

                        urlInput.setText(info.getUrl());
                        String paramsString = info.getParams();
                        // The empty check matters because "".split(",") yields one empty string,
                        // which would add a blank parameter.
                        if (!paramsString.isEmpty()) {
                            for (String param : paramsString.split(",")) {
                                paramAdapter.addParam(param);
                            }
                        }
                    } else {
                        httpGet.setChecked(true);
                    }
                    break;
                default:
                    Logger.e("ActionSetActivity", "default in fragment");
            }
            return rootView;
        }

        /**
         * Forwards to the host activity, whose subFunctionCode buildFunctionInfo reads.
         */
        public void setFunctionCode(int functionCode) {
            ((ActionSetActivity) getActivity()).setSubFunctionCode(functionCode);
        }

        /**
         * Forwards to updateBulbColor, which also sets the activity's bulbColor.
         */
        public void setBulbColor(Integer color) {
            ((ActionSetActivity) getActivity()).updateBulbColor(color);
        }

        /**
         * One listener serves both layouts; ids from the layout that was not inflated never
         * arrive.
         */
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.http_get:
                    // GET and DELETE cannot carry JSON, so the JSON box is cleared with a caution.
                    setFunctionCode(1);
                    if (jsonCheckBox.isChecked()) {
                        Logger.showToast(getActivity(), Toast.LENGTH_SHORT, R.string.caution_c_no_json);
                        jsonCheckBox.setChecked(false);
                    }
                    break;
                case R.id.http_post:
                    setFunctionCode(2);
                    break;
                case R.id.http_delete:
                    setFunctionCode(3);
                    if (jsonCheckBox.isChecked()) {
                        Logger.showToast(getActivity(), Toast.LENGTH_SHORT, R.string.caution_c_no_json);
                        jsonCheckBox.setChecked(false);
                    }
                    break;
                case R.id.http_put:
                    setFunctionCode(4);
                    break;

                case R.id.lifx_on:
                    // On and toggle keep the colour options and re-apply the current colour
                    // choice. Off hides them and clears the colour.
                    setFunctionCode(1);
                    lightModeGroup.setVisibility(View.VISIBLE);
                    colorText.setVisibility(View.VISIBLE);
                    if (colorNone.isChecked()) {
                        setBulbColor(null);
                        colorPickerButton.setVisibility(View.INVISIBLE);
                    } else if (colorPick.isChecked()) {
                        setBulbColor(pickedColor);
                        colorPickerButton.setVisibility(View.VISIBLE);
                    } else if (colorRandom.isChecked()) {
                        setBulbColor(0);
                        colorPickerButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                case R.id.lifx_off:
                    setFunctionCode(2);
                    lightModeGroup.setVisibility(View.INVISIBLE);
                    colorText.setVisibility(View.INVISIBLE);
                    setBulbColor(null);
                    colorPickerButton.setVisibility(View.INVISIBLE);
                    break;
                case R.id.lifx_toggle:
                    setFunctionCode(3);
                    lightModeGroup.setVisibility(View.VISIBLE);
                    colorText.setVisibility(View.VISIBLE);
                    if (colorNone.isChecked()) {
                        setBulbColor(null);
                        colorPickerButton.setVisibility(View.INVISIBLE);
                    } else if (colorPick.isChecked()) {
                        setBulbColor(pickedColor);
                        colorPickerButton.setVisibility(View.VISIBLE);
                    } else if (colorRandom.isChecked()) {
                        setBulbColor(0);
                        colorPickerButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                case R.id.color_none:
                    setBulbColor(null);
                    colorPickerButton.setVisibility(View.INVISIBLE);
                    break;
                case R.id.color_pick:
                    setBulbColor(pickedColor);
                    colorPickerButton.setVisibility(View.VISIBLE);
                    break;
                case R.id.color_random:
                    setBulbColor(0);
                    colorPickerButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        /**
         * Backs paramList; buildFunctionInfo reads params.
         */
        class ParamAdapter extends BaseAdapter {

            /**
             * buildFunctionInfo joins these strings directly; the list view only displays them.
             */
            public ArrayList<String> params = new ArrayList<>();

            public void addParam(String param) {
                params.add(param);
            }

            public void removeItem(int position) {
                params.remove(position);
            }

            @Override
            public int getCount() {
                return params.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ParamHolder holder;
                // Reuses a recycled row and its holder, and inflates only when there is none.
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_http_param, null);
                    holder = new ParamHolder();
                    holder.paramText = (TextView) view.findViewById(R.id.param);
                    view.setTag(holder);
                } else {
                    holder = (ParamHolder) view.getTag();
                }
                holder.paramText.setText(params.get(i));
                return view;
            }

            class ParamHolder {
                TextView paramText;
            }
        }
    }


    /**
     * Sub function items
     */
    class SubFunctionAdapter extends BaseAdapter {
        /**
         * Rows are highlighted by comparing each item's code with the activity's subFunctionCode.
         */
        private ArrayList<SubFunctionItem> items = null;

        public SubFunctionAdapter(ArrayList<SubFunctionItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubFunctionItem item = items.get(position);
            // Inflates a fresh row on every call. The selected row is the one whose code equals
            // subFunctionCode, so refreshing the adapter moves the highlight.
            View view = getLayoutInflater().inflate(R.layout.item_sub_function, null);
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout_item);
            ImageView icon = (ImageView) view.findViewById(R.id.img_item_icon);
            TextView title = (TextView) view.findViewById(R.id.txt_item_title);

            icon.setImageResource(item.iconRes);
            title.setText(item.titleRes);

            if (subFunctionCode == item.code) {
                layout.setBackgroundResource(R.color.gray_background);
                title.setTextColor(Color.WHITE);
                icon.setSelected(true);
            } else {
                layout.setBackgroundColor(Color.WHITE);
                title.setTextColor(getResources().getColor(R.color.gray_text));
                icon.setSelected(false);
            }
            return view;
        }
    }

    /**
     * sub function item
     */
    class SubFunctionItem {
        /**
         * Sub-function code, icon drawable id and title string id for one row.
         */
        public int code = 0, iconRes = 0, titleRes = 0;

        public SubFunctionItem(int code, int iconRes, int titleRes) {
            this.code = code;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }


    /**
     * Update bulb icon color
     */
    private ImageView bulbImage;
    /**
     * Created only for function 16 in updateFunctionViews.
     */
    LifxMessenger lifxLoginHelper;

    /**
     * Null hides the bulb; 0 shows the random-colour icon. Any other value tints the function's
     * bulb icon with that colour. In every case the value is kept in bulbColor for
     * buildFunctionInfo.
     */
    private void updateBulbColor(Integer color) {
        if (color == null) {
            bulbImage.setVisibility(View.INVISIBLE);
        } else if (color == 0) {
            bulbImage.setVisibility(View.VISIBLE);
            if (functionType == 16) {
                bulbImage.setImageResource(R.drawable.icon_lifx_bulb_random);
            } else {
                bulbImage.setImageResource(R.drawable.icon_hue_bulb_random);
            }
        } else {
            Drawable drawable;
            if (functionType == 16) {
                drawable = ContextCompat.getDrawable(this, R.drawable.icon_lifx_bulb);
            } else {
                drawable = ContextCompat.getDrawable(this, R.drawable.icon_hue_bulb);
            }
            Logger.tintDrawable(drawable, color);
            bulbImage.setVisibility(View.VISIBLE);
            bulbImage.setImageDrawable(drawable);
        }
        this.bulbColor = color;
    }


    /**
     * Start saving action to database and refresh to ActionActivity
     */
    void saveAction() {
        // Builds the Action from the stored address, click, function and functionInfo. The level
        // depends on the function: the contact type for 6 and 7, the sub-function code for 5, 12
        // and 19, the method modulo 3 for 8 (for example, counter 4 gives 1, bus), and 2 for a
        // single-shot camera. Otherwise the level is left as the constructor sets it.
        Action action = new Action(deviceAddress, Integer.parseInt(clickType), functionType, true, 0, functionInfo);

        if (functionType == 7 || functionType == 6) {
            action.setLevel(((ApiError) functionInfo).getContactType());
        } else if (functionType == 5 || functionType == 12 || functionType == 19) {
            action.setLevel(subFunctionCode);
        } else if (functionType == 8) {
            action.setLevel(subFunctionCode % 3);
        } else if (functionType == 1 && singleShotCheckbox.isChecked()) {
            action.setLevel(2);
        }

        int index;
        // Editing updates the stored action and otherwise adds one; the returned index is passed
        // on to ActionActivity.
        if (editingAction != null) {
            index = actionManager.update(action);
            Logger.w("ActionSetActivity", "update to db, index = " + index);
        } else {
            index = actionManager.add(action);
            Logger.w("ActionSetActivity", "added to db, index = " + index);
        }
        openActionActivity(index);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP returns to an existing ActionActivity and delivers the new extras
     * to it, instead of stacking a new one.
     */
    private void openActionActivity(int index) {
        Intent intent = new Intent(this, ActionActivity.class);
        intent.putExtra("key_index_action", index);
        intent.putExtra("key_function", functionType);
        intent.putExtra("key_function_name", functionName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }


    /**
     * Get WEMO devices list
     */
    private void showWemoDialog() {
        // The dialog lists devices with a mode 4 adapter. Its refresh button and item picks go to
        // helper listeners that fill wemoAdapter.
        SublineAdapter adapter = new SublineAdapter(this, 4);
        MessageDialog wemoDialog = new MessageDialog(this);
        wemoDialog.setTitle(R.string.function_wemo);
        wemoDialog.setRefreshListener(new ActionSetConfirmClickListener(this, adapter));
        wemoDialog.setAdapter(adapter, new WemoPickListener(this, adapter, wemoDialog)).show();
    }


    /**
     * Get Qmote devices list
     */
    private void showQmoteDialog() {
        // Does nothing when no device list was parsed. The chosen entry is handled by
        // QmoteSelectListener, which receives this activity and the dialog.
        if (qmoteList == null) {
            return;
        }
        IftttLogAdapter adapter = new IftttLogAdapter(this, qmoteList);
        MessageDialog dialog = new MessageDialog(this);
        dialog.setAdapter(adapter, new QmoteSelectListener(this, dialog)).show();
    }

    /**
     * The argument is a JSON array of devices with bd_address, device_name and color. When
     * editing, it first restores the name and click box, then sets qmoteIndex and the button text
     * for the entry whose id matches. It needs clickCheckBoxes and bottomButton to be ready. On a
     * JSON error, the entries parsed so far are returned.
     */
    private ArrayList<DeviceInfo> parseQmoteList(String token) {
        String deviceId = "";
        if (editingAction != null) {
            DeviceInfo deviceInfo = (DeviceInfo) editingAction.getExtra();
            deviceId = deviceInfo.id;
            actionNameInput.setText(deviceInfo.firmware);
            // The default first box is cleared before the saved click box is checked.
            clickCheckBoxes.get(0).setChecked(false);
            // Codes 1–9 map to box code - 1; larger codes, such as find phone, use box 9.
            if (deviceInfo.clickPattern < 10) {
                clickCheckBoxes.get(deviceInfo.clickPattern - 1).setChecked(true);
            } else {
                clickCheckBoxes.get(9).setChecked(true);
                actionNameInput.setHint(R.string.function_find_phone);
            }
            subFunctionCode = deviceInfo.clickPattern;
        }

        ArrayList<DeviceInfo> result = new ArrayList<>();
        try {
            JSONArray smartButtons = new JSONArray(token);
            for (int i = 0; i < smartButtons.length(); i++) {
                // Each device is read by index, and the matching index becomes qmoteIndex. An
                // edited device missing from the list leaves qmoteIndex at 100, and saving then
                // asks for a device.
                String id = smartButtons.getJSONObject(i).getString("bd_address");
                String name = smartButtons.getJSONObject(i).getString("device_name");
                String color = smartButtons.getJSONObject(i).getString("color");
                result.add(new DeviceInfo(id, name, 0, null, null, color));

                if (deviceId.equals(id)) {
                    qmoteIndex = i;
                    bottomButton.setText(name);
                }
            }
        } catch (Exception e) {
            Logger.e("ActionSetActivity", e.getMessage());
        }
        return result;
    }


    /**
     * Joins the first 24 characters of the device identifier with the given id. The identifier
     * must have at least 24 characters, or substring throws.
     */
    final String buildPrefixedId(String id) {
        return Logger.getDeviceIdentifier(this).substring(0, 24) + id;
    }


    /**
     * Called by the detail fragment to set the HTTP method or light power code.
     */
    public void setSubFunctionCode(int functionCode) {
        this.subFunctionCode = functionCode;
    }


    /**
     * Show a message to the user
     *
     * @param content message text
     */
    final void showToast(String content) {
        // Shows the message with no title through Logger, using the activity context.
        Logger.showMessage(mContext, null, content);
    }
}
