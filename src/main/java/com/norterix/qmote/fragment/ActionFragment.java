/*
 * Shows one button action of a remote on a pager page. Based on the action's function code and
 * level it picks icons and labels, chooses which bottom panel to show, fills a note list, and
 * hosts a map for functions 8 and 17. bindAction must run before the view is created, because
 * onCreateView calls refreshViews and then setupNoteList, and both read the bound action.
 * onActivityCreated starts the map, and onResume, onPause and onDetach forward to it under the
 * same function test. Clicks on five views go to one handler: delete goes to the host activity
 * through OnFragmentListener, and the others toggle the action, create a shortcut or open a store
 * page or link.
 */
package com.norterix.qmote.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.GeoFence;
import com.norterix.qmote.model.Receiver;
import com.norterix.qmote.model.RequestInfo;
import com.norterix.qmote.model.StringPair;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.ValuePair;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.widget.ShortcutConfigActivity;

import java.util.ArrayList;

/**
 * The fragment is the click listener for every clickable view it wires and also the map-ready
 * callback, so each of those events comes back through onClick or onMapReady.
 */
public class ActionFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback{
	/**
	 * Set in onAttach from the host activity and cleared in onDetach; only the delete click uses
	 * it.
	 */
	private OnFragmentListener listener;
	private final String TAG = "ActionFragment";
	private View view;
	/**
	 * Both fields are filled only by bindAction; everything that renders or toggles the action
	 * reads them and not the index.
	 */
	private ActionManager actionManager = null;
	private Action action = null;
	
	private TextView functionText;
	private ImageView pressedCodeImage;
	private ImageView functionImage;
	private RelativeLayout functionBottomLayout, noteLayout, contactLayout, navigationLayout, listLayout;
	
	private TextView contactInfoText, messageText, noteText, destinationText;
	private ScrollView messageScroll;
	private ImageView naviTypeImage, naviMethodImage, bulbImage;
	
	private Button underNoteButton;
	private MapView mapView;
    private GoogleMap googleMap;
    private Marker marker;
    
    private int actionIndex = 0;
    private boolean editable = false;
    private ImageButton enableButton, deleteButton, createShortcutButton;
    
    private TextView singleShotText;
    
	private ListView subitemList;
	private LinearLayout quantumLayout;
	
	/**
	 * Must be called before onCreateView. If action is still null there, the exception is caught
	 * in onCreateView and the page is backed out of.
	 */
	public void bindAction(ActionManager actionManager, int actionIndex, boolean editable){
		this.actionManager = actionManager;
		this.actionIndex = actionIndex;
		this.editable = editable;
		action = actionManager.getAction(actionIndex);
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.debug(TAG, "onCreateView");
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_action_pager, container, false);
		functionText = (TextView)view.findViewById(R.id.textFunction);
		pressedCodeImage = (ImageView)view.findViewById(R.id.imgPressedCode);
		
		functionImage = (ImageView)view.findViewById(R.id.imgFunction);
		functionBottomLayout = (RelativeLayout)view.findViewById(R.id.layoutFunctionBottom);
		noteLayout = (RelativeLayout)view.findViewById(R.id.layoutBottomNote);
		contactLayout = (RelativeLayout)view.findViewById(R.id.layoutBottomContact);
		listLayout = (RelativeLayout)view.findViewById(R.id.layoutBottomList);
		navigationLayout = (RelativeLayout)view.findViewById(R.id.layoutBottomNalivigation);
		
		contactInfoText = (TextView)view.findViewById(R.id.txtContactInformation);
		messageText = (TextView)view.findViewById(R.id.txtMessage);
		
		noteText = (TextView)view.findViewById(R.id.textNote);
		bulbImage = (ImageView)view.findViewById(R.id.imgLifxBulb);
		naviMethodImage = (ImageView)view.findViewById(R.id.imgNaviMethod);
		naviTypeImage = (ImageView)view.findViewById(R.id.imgNaviType);
		messageScroll = (ScrollView)view.findViewById(R.id.scrollViewMessage);
		
		subitemList = (ListView)view.findViewById(R.id.listSubitem);
		singleShotText = (TextView)view.findViewById(R.id.txt_single_shot);
		
		underNoteButton = (Button)view.findViewById(R.id.btnUnderNote);
		mapView = (MapView)view.findViewById(R.id.mapView);
		
		destinationText = (TextView)view.findViewById(R.id.txtDestination);
		
		deleteButton = (ImageButton)view.findViewById(R.id.btnDeleteAction);
		enableButton = (ImageButton)view.findViewById(R.id.btnEnableAction);
		createShortcutButton = (ImageButton)view.findViewById(R.id.btnCreateShortcut);
		
		quantumLayout = (LinearLayout)view.findViewById(R.id.layout_quantum);
		// All five listeners point at this fragment, and onClick tells them apart by view id.
		quantumLayout.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		enableButton.setOnClickListener(this);
		createShortcutButton.setOnClickListener(this);
		underNoteButton.setOnClickListener(this);
		
        // refreshViews must come first, since setupNoteList for function 1 reuses the drawable
        // that refreshViews put on pressedCodeImage.
        try{
	        refreshViews();
	        setupNoteList();
        }
        catch(Exception e){
        	Logger.error(TAG, e.toString());
        	getActivity().onBackPressed();
        }
		return view;
	}

	/**
	 * Can be called again after binding. It returns early while no view exists, and sets
	 * visibility only for the panels the current function needs, relying on the layout's initial
	 * visibility for the rest.
	 */
	public void refreshViews(){
		if (null == view || null == functionText) return;
        // One try covers all cases, so a failed cast or a null extra logs the error and leaves the
        // views as far as they were filled.
        try{
        	// Orders 1 to 9 pick the matching click drawable. Any other order keeps whatever image
        	// the layout supplied.
        	switch(action.getOrder())
	        {
			case 1:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_1); break;
			case 2:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_2); break;
			case 3:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_3); break;
			case 4:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_4); break;
			case 5:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_5); break;
			case 6:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_6); break;
			case 7:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_7); break;
			case 8:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_8); break;
			case 9:  pressedCodeImage.setImageResource(R.drawable.selector_click_c_9); break;
	        }
	        
	        // Default icon and label come from the function code. Cases 5, 12 and 19 below
	        // overwrite them with entries keyed by level.
	        functionImage.setImageResource(Action.getFunctionIcon(action.getFunction()));
	        functionText.setText(Action.ACTION_LABELS.get(action.getFunction()));
	        
	        // Disabled actions are drawn with enabled false so the selectors show their disabled
	        // look. onClick repeats the same steps when the state is toggled.
	        pressedCodeImage.setEnabled(action.isEnabled());
	        functionImage.setEnabled(action.isEnabled());
	        
	        enableButton.setSelected(action.isEnabled());
	        
	        if(action.isEnabled())
	        {
	        	functionText.setTextColor(getResources().getColor(R.color.gray_text));
	        }
	        else
	        {
	        	functionText.setTextColor(getResources().getColor(R.color.gray_hint));
	        }
	        
	        switch(action.getFunction())
	        {
	        case 1:
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	listLayout.setVisibility(View.VISIBLE);
	        	// Level 2 swaps the subitem list for the single-shot text, and the store button's
	        	// position is tied to that text.
	        	if(action.getLevel() == 2) 
	        	{
	        		subitemList.setVisibility(View.GONE);
	        		singleShotText.setVisibility(View.VISIBLE);
	        		// The existing params object is changed in place; because this runs while the
	        		// view is created, the new rule is used at the first layout.
	        		RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) underNoteButton.getLayoutParams();
	                btnLayoutParams.addRule(RelativeLayout.BELOW, R.id.txt_single_shot);
	        	}
	        	// offer the camera app only when it is not installed
	        	try{
	        		// getPackageInfo throws NameNotFoundException when the package is absent,
	        		// which is the only way the store button becomes visible.
	        		getActivity().getPackageManager().getPackageInfo("com.norterix.opencamera", PackageManager.GET_ACTIVITIES);
	        	}
	        	catch(PackageManager.NameNotFoundException e)
	        	{
	        		underNoteButton.setVisibility(View.VISIBLE);
	        	}
	        	break;
	        case 4:
	        	StringPair stringPair;
	        	ApplicationInfo ai;
		        // For function 4 the extra's first string is looked up as an installed application
		        // and its icon replaces the function icon. If the lookup fails, the error is
		        // logged and the generic icon stays.
		        PackageManager pm = getActivity().getPackageManager();
		        stringPair = (StringPair)action.getExtra();
		        try {
		        	if (stringPair != null){
			        	ai = pm.getApplicationInfo(stringPair.getFirst(), PackageManager.GET_META_DATA);
			        	functionImage.setImageDrawable(ai.loadIcon(pm));
			        }
		        } catch (final PackageManager.NameNotFoundException e) {
		            Logger.error("ActionFragment", e.toString());
		        }
		        // The bottom panel shows the second string as a note, and is hidden when there is
		        // no pair or no second string.
		        if(stringPair != null && stringPair.getSecond() != null){
		        	functionBottomLayout.setVisibility(View.VISIBLE);
		        	noteLayout.setVisibility(View.VISIBLE);
		        	noteText.setText(stringPair.getSecond());
		        }
		        else{
		        	functionBottomLayout.setVisibility(View.GONE);
		        }
		        break;
	        case 5: {
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	// Only levels 50, 51 and 52 change the icon and label; other levels keep the ones
	        	// set from the function code.
	        	switch(action.getLevel())
	        	{
	        	case 50:
	        		functionImage.setImageResource(Action.getFunctionIcon(50));
	        		functionText.setText(Action.ACTION_LABELS.get(50));
	        		break;
	        	case 51:
	        		functionImage.setImageResource(Action.getFunctionIcon(51));
	        		functionText.setText(Action.ACTION_LABELS.get(51));
	    	        break;
	        	case 52:
	        		functionImage.setImageResource(Action.getFunctionIcon(52));
	        		functionText.setText(Action.ACTION_LABELS.get(52));
	        		break;
	        	}
		        // The receiver's label is the note. Without a receiver a fixed note string is
		        // shown.
		        Receiver receiver = (Receiver)action.getExtra();
		        if(receiver != null)
		        	noteText.setText(receiver.getLabel());
		        else
		        	noteText.setText(R.string.action_music_note);
		        break;
		    }
	        case 6:
	        case 7: {
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	contactLayout.setVisibility(View.VISIBLE);
	        	ApiError note = (ApiError)action.getExtra();
	        	// For example, name "Office" and contact "a@b.com" give "TO: Office (a@b.com)".
	        	contactInfoText.setText("TO: " + note.getName() + " (" + note.getContact() + ")");
	        	// TextUtils.isEmpty treats null and "" alike, so both hide the message area.
	        	if(!TextUtils.isEmpty(note.getMessage()))
	        	{
	        		messageScroll.setVisibility(View.VISIBLE);
	        		messageText.setText(note.getMessage());
	        	}
	        	else
	        	{
	        		messageScroll.setVisibility(View.GONE);
	        	}
	        	break;
	        }
	        case 8:
	        case 17:
	        {
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	navigationLayout.setVisibility(View.VISIBLE);
	        	// Both functions show the destination name, but function 17 skips the navigation
	        	// icons and shows only the destination and the map.
	        	GeoFence geoAction = (GeoFence)action.getExtra();
	        	destinationText.setText(geoAction.getName());
	        	if(action.getFunction() != 17)
	        	{
	        		naviTypeImage.setVisibility(View.VISIBLE);
		        	// A navigationApp of exactly 0.0 selects the map navigation icon plus a travel-method
		        	// icon; any other value shows the other navigation icon only. The level then
		        	// picks the method: 1 gives bus, 2 gives walk, anything else gives car.
		        	if(geoAction.getNavigationApp() == 0.0)
		        	{
		        		naviTypeImage.setImageResource(R.drawable.navigation_google_map);
		        		naviMethodImage.setVisibility(View.VISIBLE);
		        		int resId = R.drawable.navigation_car;
		        		switch(action.getLevel()){
		        		case 1:
		        			resId = R.drawable.navigation_bus;
		        			break;
		        		case 2:
		        			resId = R.drawable.navigation_walk;
		        		}
		        		naviMethodImage.setImageResource(resId);
		        	}
		        	else
		        	{
		        		naviTypeImage.setImageResource(R.drawable.navigation_waze); 
		        	}
	        	}
	        	break;
	        }
	        case 12:
	        	// Levels 120 to 124 each pick their own icon and label. This function never shows
	        	// the bottom panel.
	        	switch(action.getLevel())
	        	{
	        	case 120:
		        	functionImage.setImageResource(Action.getFunctionIcon(120));
		        	functionText.setText(Action.ACTION_LABELS.get(120));
	        		break;
	        	case 121:
		        	functionImage.setImageResource(Action.getFunctionIcon(121));
		        	functionText.setText(Action.ACTION_LABELS.get(121));
	        		break;
	        	case 122:
		        	functionImage.setImageResource(Action.getFunctionIcon(122));
		        	functionText.setText(Action.ACTION_LABELS.get(122));
	        		break;
	        	case 123:
		        	functionImage.setImageResource(Action.getFunctionIcon(123));
		        	functionText.setText(Action.ACTION_LABELS.get(123));
	        		break;
	        	case 124:
		        	functionImage.setImageResource(Action.getFunctionIcon(124));
		        	functionText.setText(Action.ACTION_LABELS.get(124));
	        		break;
	        	}
	        	functionBottomLayout.setVisibility(View.GONE);
	        	break;
	        case 15:
	        	// Function 15 always shows the same fixed folder note.
	        	noteText.setText(R.string.action_screenshot_folder);
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	break;
	        case 19:
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	// Levels 190 to 192 set both the note and the icon. Any other level leaves the
	        	// note text as the layout had it, with the function icon.
	        	switch(action.getLevel())
	        	{
	        	case 190:
	        		noteText.setText(R.string.go_pro_photo);
	        		functionImage.setImageResource(Action.getFunctionIcon(190));
	        		break;
	        	case 191:
	        		noteText.setText(R.string.go_pro_start_video);
	        		functionImage.setImageResource(Action.getFunctionIcon(191));
	        		break;
	        	case 192:
	        		noteText.setText(R.string.go_pro_stop_video);
	        		functionImage.setImageResource(Action.getFunctionIcon(192));
	        		break;
	        	}
	        	break;
	        case 11:
	        {
	        	ApiError note = (ApiError)action.getExtra();
	        	// The recipient is shown only when the contact type is not 2 and the contact is non-empty.
	        	// Otherwise the bottom panel keeps the layout's visibility.
	        	if (note.getContactType() != 2 && !note.getContact().isEmpty())
	        	{
	        		functionBottomLayout.setVisibility(View.VISIBLE);
	        		contactLayout.setVisibility(View.VISIBLE);
		        	contactInfoText.setText("TO: " + note.getName() + " (" + note.getContact() + ")");
	        	}
	        	break;
	        }
	        case 16:
	        case 23:
	        	// the second bulb type has its own image view
	        	if (action.getFunction() == 23){
	        		// The field itself is reassigned, so the later enable toggle in onClick shows
	        		// and hides this second image view and not the first.
	        		bulbImage = (ImageView)view.findViewById(R.id.imgHueBulb);
	        	}
	        	
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	// The quantum panel opens the link from R.string.quantum when tapped, as handled
	        	// in onClick.
	        	quantumLayout.setVisibility(View.VISIBLE);
	        	TypedEvent te = (TypedEvent)action.getExtra();
	        	// The state label is a string resource looked up by code, so a label "On" and spec
	        	// "50%" give "On - 50%".
	        	noteText.setText(
	        			this.getString(TypedEvent.STATE_LABELS.get(te.getCode()))+ " - " + te.getSpec());
	        	
	        	Integer bulbColor = te.getBulbColor();
	        	// A null colour or code 2 shows no bulb image. A colour of 0
	        	// selects the random bulb drawable. Any other value goes to Logger.tint together
	        	// with the plain bulb drawable.
	        	if(bulbColor != null && te.getCode() != 2) {
	        		if (bulbColor == 0){
	        			if (action.getFunction() == 16){
	        				bulbImage.setImageResource(R.drawable.icon_lifx_bulb_random);
	        			}
	        			else{
	        				bulbImage.setImageResource(R.drawable.icon_hue_bulb_random);
	        			}
	        		}
	        		else{
		        		Drawable wrappedDrawable;
		        		
		        		if (action.getFunction() == 16){
		        			wrappedDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_lifx_bulb);
		        		}
		        		else{
		        			wrappedDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.icon_hue_bulb);
		        		}
		        		Logger.tint(wrappedDrawable, bulbColor);
		        		bulbImage.setImageDrawable(wrappedDrawable);
	        		}
	        		// The bulb image is made visible only inside this branch, so a null colour or
	        		// code 2 leaves it as the layout had it.
	        		bulbImage.setVisibility(View.VISIBLE);
	        	}
	        	break;
	        case 20:
	        {
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	ValuePair pair = (ValuePair)action.getExtra();
	        	// For example, first 21 and second 5 give "21(5)".
	        	noteText.setText(pair.getFirst() + "(" + pair.getSecond() + ")");
	        	break;
	        }
	        case 22:
	        {
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	// The extra is cast straight to a String. A non-String extra throws here and is
	        	// logged by the outer catch.
	        	noteText.setText((String)action.getExtra());
	        	break;
	        }
	        // Function 10 shows the note panel with the layout's own note text.
	        case 10:
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	break;
	        case 14:
	        case 18:
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	// Functions 14 and 18 show the list panel, whose content comes from setupNoteList.
	        	listLayout.setVisibility(View.VISIBLE);
	        	break;
	        case 13:
	        {
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	contactLayout.setVisibility(View.VISIBLE);
	        	RequestInfo ri = (RequestInfo)action.getExtra();
	        	int methodCode = ri.getMethodCode();
	        	String url = ri.getUrl();
	    		// The header is the method name plus the URL, e.g. a method code naming "POST" and
	    		// a URL "u" give "POST - u".
	    		String method = RequestInfo.METHOD_NAMES.get(methodCode) + " - " + url;
	    		String body = ri.getParams();
	    		if (!body.isEmpty()){
		    		messageScroll.setVisibility(View.VISIBLE);
		    		// The "(json)" suffix is added only when the JSON flag is exactly "1",
		    		// and only when the body is non-empty.
		    		if (ri.getJsonFlag().equals("1")){
		    			method += "(json)";
		    		}
	            	// Each comma in the body becomes a line break, so "a=1,b=2" shows on two
	            	// lines.
	            	body = body.replace(",", "\n");
	            	messageText.setText(body);
	            	messageText.setGravity(Gravity.CENTER_HORIZONTAL);
	        	}
	    		else{
	    			messageScroll.setVisibility(View.GONE);
	    		}
	    		// The header is set only after the body check, so the "(json)" suffix added above
	    		// is included.
	    		contactInfoText.setText(method);
	        	break;
	        }
	        case 25:
	        {
	        	functionBottomLayout.setVisibility(View.VISIBLE);
	        	noteLayout.setVisibility(View.VISIBLE);
	        	quantumLayout.setVisibility(View.VISIBLE);
	        	// Function 25 shows the thermostat info text with the quantum panel.
	        	ThermostatMode info = (ThermostatMode)action.getExtra();
	        	noteText.setText(info.getInfo());
	        	break;
	        }
	        default:
        		// Any function without a case hides the whole bottom panel.
        		functionBottomLayout.setVisibility(View.GONE);
	        }
        }
        catch(Exception e)
        {
        	Logger.error("ActionFragment", e.toString());
        }
	}
	
	/**
	 * Builds the subitem list. Functions 1 and 14 each add one row for ActionItemAdapter, function
	 * 18 installs a plain string adapter and returns, and any other function installs an adapter
	 * over an empty list.
	 */
	private void setupNoteList()
	{
		ArrayList<NoteItem> items = new ArrayList<NoteItem>();
		int iconRes = R.drawable.click_2_c_blue;
		switch(action.getFunction())
        {
        case 1:
        	// Order 1 gets the double-click instruction with the two-click icon. Any other order
        	// gets the single-click instruction with the one-click icon. Each message is three
        	// strings joined.
        	if(action.getOrder()==1)
        	{
        		iconRes = R.drawable.click_2_c_blue;
        		String msg = getString(R.string.action_camera_note2) + getString(R.string.action_camera_click_double) + getString(R.string.action_camera_note3);
        		// The pattern row reuses the drawable refreshViews chose for this order, so for
        		// orders 1 to 9 it matches the header image.
        		items.add(new NoteItem(pressedCodeImage.getDrawable(), R.string.action_camera_note1, iconRes, msg));
        	}
        	else
        	{
        		iconRes = R.drawable.click_1_c_blue;
        		String msg = getString(R.string.action_camera_note2) + getString(R.string.action_camera_click_once) + getString(R.string.action_camera_note3);
        		items.add(new NoteItem(pressedCodeImage.getDrawable(), R.string.action_camera_note1, iconRes, msg));
        	}
        	break;
        case 14:
        {
        	// The device's fields are read directly to pick the shutter icon and build the row
        	// text.
        	DeviceInfo note = (DeviceInfo)action.getExtra();
        	// Click patterns 1 to 9 map to click icons and 20 maps to the volume icon. Anything else
        	// gives 0, meaning no icon resource.
        	switch(note.clickPattern)
        	{
				case 1:  iconRes = R.drawable.click_1_c_blue; break;
				case 2:  iconRes = R.drawable.click_2_c_blue; break;
				case 3:  iconRes = R.drawable.click_3_c_blue; break;
				case 4:  iconRes = R.drawable.click_4_c_blue; break;
				case 5:  iconRes = R.drawable.click_5_c_blue; break;
				case 6:  iconRes = R.drawable.click_6_c_blue; break;
				case 7:  iconRes = R.drawable.click_7_c_blue; break;
				case 8:  iconRes = R.drawable.click_8_c_blue; break;
				case 9:  iconRes = R.drawable.click_9_c_blue; break;
				case 20:  iconRes = R.drawable.edit_find_phone_volume; break;
				default:  iconRes = 0; break;
        	}
        	// The action name is appended in parentheses only when non-empty, e.g. "Remote(Lamp)". Passing
        	// a null icon and text 0 makes the adapter hide the pattern row.
        	items.add(new NoteItem(null, 0, iconRes, ((note.firmware).isEmpty()?(note.deviceName):(note.deviceName + "(" + note.firmware + ")"))));
			break;
        }
        case 18:
        	WemoInfo info = (WemoInfo)action.getExtra();
        	// Each display name from the device info becomes one centred text row.
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_simple_center, info.getDisplayNames(getActivity()));
			subitemList.setAdapter(adapter);
			// Returning here keeps the empty ActionItemAdapter below from replacing this adapter.
			return;
        }
		ActionItemAdapter adapter = new ActionItemAdapter(items);
		subitemList.setAdapter(adapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// A missing action is only logged, and the map is never started.
		if (action == null){
			Logger.error(TAG, "action = null");
		}
		
		else if(action.getFunction() == 8 || action.getFunction() == 17){
			// Only functions 8 and 17 initialise Maps and forward onCreate. The lifecycle methods
			// below test the same condition, so the MapView gets no other calls unless onCreate
			// ran. getMapAsync leads to onMapReady.
			MapsInitializer.initialize(getActivity());
			mapView.onCreate(savedInstanceState);
	        mapView.getMapAsync(this);
	        
		}
		
	}
	
	@Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try
        {
        	listener = (OnFragmentListener)activity;
        }
        catch(ClassCastException e)
        {
        	throw new ClassCastException(activity.toString() + " must implement OnFragmentListener");  
        }
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		Logger.info(TAG, "onDetach");
		// The map is destroyed in onDetach under the same function test used when it was created.
		if (action != null && (action.getFunction() == 8 || action.getFunction() == 17)){
			mapView.onDestroy();
		}
        listener = null;
	}
	
	@Override
    public void onResume(){
        super.onResume();
        // onResume and onPause forward to the MapView only for the map functions, mirroring
        // onActivityCreated.
        if(action != null && (action.getFunction() == 8 || action.getFunction() == 17)){
        	mapView.onResume();
        }
    }
	
	@Override
    public void onPause(){
        super.onPause();
        if(action != null && (action.getFunction() == 8 || action.getFunction() == 17)){
        	mapView.onPause();
        }
    }
	
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		GeoFence geofence = (GeoFence)(action.getExtra());
		if(!HttpHelper.isNetworkConnected(getActivity())){
			Logger.debug(TAG, "internet error");
		}

		if(geofence != null){
			marker = googleMap.addMarker(new MarkerOptions()
			.position(new LatLng(geofence.getLatitude(), geofence.getLongitude())));
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(geofence.getLatitude(), geofence.getLongitude()), 15));
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId())
		{
		case R.id.btnDeleteAction:
			// Deletion is left to the host, which gets the view id and the action. This fragment
			// changes none of its own views here.
			listener.onActionDelete(v.getId(), action);
			break;
		case R.id.btnEnableAction:
			// The new state is read back from the action after toggle, not inverted here, so the
			// views follow whatever toggle stored.
			actionManager.toggle(action);
			boolean toState = action.isEnabled();
			enableButton.setSelected(toState);
	        pressedCodeImage.setEnabled(toState);
	        functionImage.setEnabled(toState);
	        
	        if(toState) 
	        {
	        	functionText.setTextColor(getResources().getColor(R.color.gray_text));
	        	
	        	// Only function 23 shows or hides its bulb on toggle. INVISIBLE keeps the bulb's
	        	// space in the layout so nothing shifts.
	        	if(action.getFunction()==23)
	        	{
	        		bulbImage.setVisibility(View.VISIBLE);
	        	}
	        }
	        else
	        {
	        	functionText.setTextColor(getResources().getColor(R.color.gray_hint));
	        	if(action.getFunction()==23)
	        	{
	        		bulbImage.setVisibility(View.INVISIBLE);
	        	}
	        }
			break;
		case R.id.btnCreateShortcut:
			// The shortcut carries the manager's address, the device name found for that address,
			// and the action's order as a string.
			ShortcutConfigActivity.createShortcut(this.getActivity(), actionManager.getAddress(), QApplication.getInstance().qmoteManager.findQmote(actionManager.getAddress()).getDeviceName(), Integer.toString(action.getOrder()));
			break;
		case R.id.btnUnderNote:
			try{
	    		// The market scheme is tried first. ActivityNotFoundException means no app handles
	    		// it, and the web store page is opened instead.
	    		Intent underNoteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norterix.opencamera"));
	    		startActivity(underNoteIntent);
	    	}
	    	catch(ActivityNotFoundException e)
	    	{
	    		Intent underNoteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norterix.opencamera"));
	    		startActivity(underNoteIntent);
	    	}
			break;
		case R.id.layout_quantum:
			// The link comes from the quantum string resource and opens with ACTION_VIEW.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.quantum)));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows NoteItem rows, each with a shutter line that is always filled and a pattern line that
	 * can be hidden.
	 */
	private class ActionItemAdapter extends BaseAdapter {
		private ArrayList<NoteItem> items = null;
		public ActionItemAdapter(ArrayList<NoteItem> items) {
			this.items = items;
		}
		
		public int getCount() { return items.size(); }
		public Object getItem(int position) { return items.get(position); }
		public long getItemId(int position) { return position; }
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NoteItem item = items.get(position);
			// A new row is inflated on every call instead of reusing convertView, so no row keeps
			// state from an earlier position.
			convertView = getActivity().getLayoutInflater().inflate(R.layout.item_camera_note, null);
			
			ImageView patternImage = (ImageView)convertView.findViewById(R.id.img_click_pattern);
			TextView patternText = (TextView)convertView.findViewById(R.id.txt_click_pattern);
			LinearLayout secondLine = (LinearLayout)convertView.findViewById(R.id.line2);
			
			ImageView shutterImage = (ImageView)convertView.findViewById(R.id.img_shutter);
			TextView shutterText = (TextView)convertView.findViewById(R.id.txt_shutter);
			// A shutter icon of 0, as setupNoteList gives for unknown click patterns, leaves the
			// image without a drawable.
			shutterImage.setImageResource(item.shutterIconRes);
			shutterText.setText(item.shutterText);
			
			// If either pattern value is missing, both pattern views are hidden together.
			if(item.patternIcon == null || item.patternTextRes == 0)
			{
				patternImage.setVisibility(View.GONE);
				patternText.setVisibility(View.GONE);
			}
			else
			{
				patternImage.setImageDrawable(item.patternIcon);
				patternText.setText(item.patternTextRes);
			}
			
			return convertView;
		}
	}
	
	/**
	 * One row of the note list. The pattern fields are optional, and the shutter fields are always
	 * shown.
	 */
	private class NoteItem
	{
		public Drawable patternIcon = null;
		public int patternTextRes = 0;
		public int shutterIconRes = 0;
		public String shutterText = "";
		
		public NoteItem(Drawable _patternIcon, int _patternTextRes, int _shutterIconRes, String _shutterText)
		{
			patternIcon = _patternIcon;
			patternTextRes = _patternTextRes;
			shutterIconRes = _shutterIconRes;
			shutterText = _shutterText;
		}
	}
	
	/**
	 * Implemented by the host activity; only the delete click is passed up, with the clicked view
	 * id and the bound action.
	 */
	public interface OnFragmentListener{
		public void onActionDelete(int viewId, Action action);
	}
}
