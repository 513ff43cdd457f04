/*
 * Shows the app's version, a toolbar with a log menu, and links to a website and a support
 * address. While resumed, it posts an EnabledFlag(true) event and runs a two-second timer of
 * DisableFlagTask, which onPause stops. The log dialog lists the application's shared history
 * list. A long press on the log button and the toolbar's navigation and menu items are routed to
 * helper listener classes.
 */
package com.norterix.qmote.activity;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.event.EnabledFlag;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Logger;

import java.util.Timer;

public class AboutActivity extends Activity
{
	private final String TAG = "AboutActivity";
	private QApplication app = null;

	// all views on this screen
	private ImageButton logButton = null;
	private TextView versionText;
	private Toolbar toolbar = null;

	MenuItem qmoteLogItem = null;

	// periodic timer, running while the screen is resumed
    private Timer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
		app = (QApplication)getApplication();
        initViews();
    }

    private void initViews ()
    {
        // initial views
        toolbar = (Toolbar) findViewById(R.id.tbAbout);
        // The menu is inflated before findItem below, which would otherwise find no item.
        toolbar.inflateMenu(R.menu.menu_about);
        versionText = (TextView) findViewById(R.id.textVersionName);
        logButton = (ImageButton) findViewById(R.id.btnQmoteLog);
        qmoteLogItem = toolbar.getMenu().findItem(R.id.itemQmoteLog);

        // set actions for views
        versionText.setText(getVersionName());
        logButton.setOnLongClickListener(new AboutLongClickListener(this));
        toolbar.setNavigationOnClickListener(new AboutBackListener(this));
        toolbar.setOnMenuItemClickListener(new AboutMenuItemListener(this));
    }

    private String getVersionName()
    {
        String packageName = getPackageName();
        String versionName = "";

        try
        {
            // When the package lookup fails, an empty string is returned, so the version text is
            // simply blank.
            versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, e.toString());
        }

        return versionName;
    }

    protected void openUrl (String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }


	
	/**
	 * send an email to the given address through a chooser
	 */
	public void sendEmail(String support) 
	{
		// A wildcard type plus an EXTRA_EMAIL array fills in only the recipient; NEW_TASK on both
		// intents starts the chosen app in its own task.
		Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("*/*");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[] { support });
		Email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent chooser = Logger.createChooser(this, Email, "Send via Email");
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(chooser);
	}
	
	@Override
    protected void onResume()
    {
	    super.onResume();
	    startTimer();
    }
	
	 /**
	   * timer control
	   */
	private void startTimer()
	{
	    // The true flag is posted at once, and DisableFlagTask then runs immediately and every
	    // 2000 ms on the timer's own thread until onPause cancels it.
	    EventBus.getDefault().post(new EnabledFlag(true));
	    timer = new Timer();
	    timer.schedule(new DisableFlagTask(this), 0, 2000);
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    // cancel timer when paused
	    timer.cancel();
	    // cancel stops future runs and purge drops the cancelled tasks; a cancelled Timer takes no
	    // new tasks, so startTimer creates a fresh one on each resume.
	    timer.purge();
	    timer = null;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Applied after super so this back animation replaces the default one for the finish.
		overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
	}

    /**
     * show the qmote log in a dialog, or a message when it is empty
     */
    final void showQmoteLog()
    {
        // An empty history shows a toast instead of an empty dialog.
        if(app.history.size() == 0)
        {
            Logger.debug(TAG, "log is null");
            Logger.showToast(this, Toast.LENGTH_SHORT, R.string.cloud_log_empty);
        }
        else
        {
            View view = getLayoutInflater().inflate(R.layout.dialog_list, null);
            ListView listLog = (ListView) view.findViewById(R.id.listInDialog);
            // The adapter reads the application's history list directly, so the dialog shows its
            // entries in list order.
            listLog.setAdapter(new ArrayAdapter<String>(this, R.layout.item_text, app.history));
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.dialog_title_qmote_log);
            messageDialog.setCustomView(view).show();
        }
    }

    /**
	 * handle button click
	 */
	public void onClick(View v)
	{
        // Dispatches on the clicked view's id. The website link and the support address are read
        // from string resources and trimmed before use, and any other id does nothing.
        switch (v.getId())
        {
            case R.id.textNorterixWebsite:
                Logger.debug(TAG, "click examplecorp website");
                openUrl(getString(R.string.link_norterix_website).trim());
                break;
            case R.id.textSupportMail:
                Logger.debug(TAG, "click tech support");
                sendEmail(getString(R.string.links_support_email).trim());
                break;
            default:
                break;
	    }
    }
}
