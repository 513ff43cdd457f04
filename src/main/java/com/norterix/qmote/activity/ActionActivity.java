/*
 * Shows one device's actions as tabs over a ViewPager and keeps them in step with its
 * ActionManager. onCreate looks up the device by the key_address extra and leaves the screen when
 * the manager, device or actions are missing; otherwise it builds the views, fills the adapter
 * with one fragment per action and sets up the tabs. Every rebuild repeats clear, initAdapter,
 * setupTabs and selectPage in that order. onResume compares the action count with actionCount to
 * choose between adding a first action, leaving or rebuilding, and it registers for EventBus
 * events that onPause unregisters.
 */
package com.norterix.qmote.activity;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.adapter.ActionPagerAdapter;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.event.ParamHolder;
import com.norterix.qmote.fragment.ActionFragment;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.DataBinder;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;

import java.util.Map;

public class ActionActivity extends FragmentActivity implements ActionFragment.OnFragmentListener
{
	private final String TAG = "ActionActivity";
	
	// action adapter to help building tabs and pages
	ActionPagerAdapter actionAdapter = null;
	
	// all views on this screen
	private TabHost tabHost = null;
	private ViewPager viewPager = null;
    private HorizontalScrollView tabScrollView = null;
	private Toolbar toolbar = null;
	private TextView titleText;
	private MenuItem editItem;

	// address of the selected device
    String address = null;
	private QmoteDevice device = null;
	ActionManager actions = null;
	private QApplication app = null;

	// a flag to lock dispatch touch action
    private boolean locked = false;
	
	LoadingDialog dialogHelper = null;

    private boolean firstResume = true;
    /**
     * The action count recorded at create or on a new intent; onResume compares against it to spot
     * changes made on other screens.
     */
    private int actionCount = 0;

	/**
	 * EventBus delivers this on the main thread while the activity is registered, between onResume
	 * and onPause. A token-not-exist event for this device's address rebuilds the tabs from the
	 * manager's current contents.
	 */
	public void onEventMainThread(ParamHolder event)
    {
        Logger.debug(TAG, "onEvent");
        Map<String, String> parameters = event.getParams();
        String what = parameters.get("key_event");

        if(address != null && parameters.get("key_address").equals(address) && what.equals("com.norterix.cloud.token.not.exist"))
        {
            Logger.debug(TAG, "trigger get token not exist, delete this qmote cloud action and update ui");
            removeAction(null);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

		// The device address is the only input; a missing extra makes the check below leave the
		// screen.
		address = getIntent().getStringExtra("key_address");
		app = (QApplication)getApplication();

        try
        {
            if (app.qmoteManager == null || app.qmoteManager.count() == 0 || address == null)
            {
                onBackPressed();
            }

            device = app.qmoteManager.findQmote(address);

            if (device == null)
            {
                onBackPressed();
            }

            actions = device.getManager();

            if (actions == null)
            {
                onBackPressed();
            }

            actionCount = actions.size();

            // initViews must run before initAdapter, which takes the pager, tab host and scroll
            // view that initViews finds.
            initViews();
            initAdapter();
            setupTabs();
            actionAdapter.selectPage(0);
        }
        catch (Exception e)
        {
            Logger.error(TAG, e.toString());
            onBackPressed();
        }
    }

    /**
     * setup tabs and adapter
     */
    private void setupTabs ()
    {
        // A TabHost found by id must be set up before tabs are added, so this call comes before
        // the adapter's setupTabs.
        tabHost.setup();
        actionAdapter.setupTabs();
    }

    /**
     * initial all views of screen
     */
    private void initViews ()
    {
        toolbar = (Toolbar) findViewById(R.id.tbAction);
        toolbar.inflateMenu(R.menu.menu_action);
        titleText = (TextView) findViewById(R.id.toolbar_text);
        editItem = toolbar.getMenu().findItem(R.id.btn_editAction);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabScrollView = (HorizontalScrollView) findViewById(R.id.horizonScrollView);

        toolbar.setNavigationOnClickListener(new ActionNavigationListener(this));
        toolbar.setOnMenuItemClickListener(menuItemListener);

        titleText.setText(device.getDeviceName());
    }
    
	/**
	 * Created during construction, before onCreate, and attached to the toolbar in initViews.
	 */
	private Toolbar.OnMenuItemClickListener menuItemListener = new ActionMenuListener(this);

    /**
	 * run an action through the cloud service while showing a loading dialog,
	 * or show an error when there is no network connection
	 */
	final void runCloudAction(Action action)
	{
		// Without a network connection only a toast appears. Otherwise a loading dialog is shown,
		// and the device list request hands this activity and the action to ActionSaveCallback.
		if(!HttpHelper.isNetworkConnected(this))
		{
			Logger.debug(TAG, "Internet Error");
			Logger.showToast(this, Toast.LENGTH_SHORT, R.string.caution_c_internet_error);
		}
		else
		{
			dialogHelper = Logger.showLoadingDialog(dialogHelper, this);
            app.cloudService.getDeviceList(new ActionSaveCallback(this, action));
        }
	}

	/**
	 * Open selected action page with action sets
	 */
    final void openActionSet(Action action)
    {
        Bundle extras = new Bundle();
        // The action travels as a binder extra under key_action rather than being flattened into
        // the intent.
        extras.putBinder("key_action", new DataBinder(action));
        startActivity(new Intent(this, ActionSetActivity.class).putExtras(extras));
        overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
    }

    /**
	 * show or hide the edit menu item
	 */
	public void setEditVisible(boolean visible)
	{
        // editItem is null until initViews runs, so calls made before then are ignored.
        if (editItem != null)
        {
            editItem.setVisible(visible);
        }
	}

    /**
     * initial adapter to building page and tab contents
     */
    private void initAdapter ()
    {
        actionAdapter = new ActionPagerAdapter(getSupportFragmentManager(), this, this,
                actions, viewPager, tabHost, tabScrollView);

        for(int index = 0; index < actions.size(); index++)
        {
            Action action = actions.getAction(index);
            // Adds one fragment per action in the manager's order, so each tab's position follows
            // the action's index.
            actionAdapter.addFragment(action, -1);
        }

        actionAdapter.notifyDataSetChanged();
    }

    /**
     * remove the given action (if any) from the database and rebuild the ui
     */
    final void removeAction (Action action)
    {
        Logger.warn(TAG, "remove action from db and ui");

        // A null action skips removal and just rebuilds from the manager's current contents.
        if(action != null)
        {
            actions.remove(action);
        }

        Logger.error(TAG, Integer.toString(actions.size()));

        // When no actions remain, the screen is left. Otherwise the old fragments are cleared
        // before rebuilding so none linger, and the first tab is selected.
        if (actions.size() == 0)
        {
            onBackPressed();
        }
        else
        {
            actionAdapter.clearFragments(getSupportFragmentManager());
            initAdapter();
            setupTabs();
            actionAdapter.selectPage(0);
        }
    }

    @Override
	protected void onResume()
	{
		super.onResume();
        Logger.debug(TAG , "onResume");

        if (app.qmoteManager == null || app.qmoteManager.count() == 0 || address == null || device == null || actions == null)
        {
            finish();
            overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
        }

        // On the first resume, an empty list opens SelectClickActivity to add an action; on later
        // resumes, an empty list closes this screen. Otherwise a count that differs from
        // actionCount, such as 3 recorded and 2 now, triggers a rebuild.
        if(actions.size() == 0 && firstResume)
        {
            Intent intent = new Intent(this, SelectClickActivity.class);
            intent.putExtra("key_address", address);
            startActivity(intent);
            overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
        }
        else if(actions.size() == 0 && !firstResume)
        {
            finish();
            overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
        }
        else if(actions.size() != actionCount && !firstResume)
        {
            removeAction(null);
        }

        // Cleared after the checks, so only the resume that follows onCreate counts as the first.
        firstResume = false;

        // Paired with the unregister in onPause, so events arrive only while the activity is
        // resumed.
        EventBus.getDefault().register(this);
        actionAdapter.notifyDataSetChanged();
    }
		
	@Override
    protected void onPause ()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
	public void onBackPressed()
	{
        Logger.debug(TAG, "onBackPressed");

        // While locked, back is ignored and only logged.
        if(!locked)
        {
            super.onBackPressed();
            overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
        }
        else
        {
            Logger.debug(TAG, "lock screen");
        }
    }
	
	// swallow touch events while locked
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Returning true consumes every touch without passing it to any view.
        if (locked)
        {
            return true;
        } 
        else 
        {
            return super.dispatchTouchEvent(ev);
        }
    }

	/**
	 * handle delete action
	 */
	@Override
	public void onActionDelete(int id, Action action)
	{
        switch (id)
        {
            // Only the delete button opens the confirmation, and the confirm listener receives the
            // action to delete.
            case R.id.btnDeleteAction:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.edit_delete);
                dialog.setMessage(R.string.caution_c_delete_pattern);
                dialog.setPositiveButton(R.string.dialog_ok, new ActionConfirmListener(this, action)).
                        setNegativeButton(R.string.dialog_cancel, new ActionCancelListener(this)).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Logger.info(TAG, "onNewIntent");

        // Rebuilds the tabs and selects key_index_action, or tab 0 when it is absent. It then
        // records the new count so the next onResume sees no change and does not rebuild again.
        if(device != null && actions != null)
        {
            int tabIndex = intent.getIntExtra("key_index_action", 0);
            actionAdapter.clearFragments(getSupportFragmentManager());
            initAdapter();
            setupTabs();
            actionAdapter.selectPage(tabIndex);
            actionCount = actions.size();
        }
    }
}
