/*
 * Draws a home-screen widget of nine buttons for one stored device, and turns each button press
 * into a TimedCommand posted on the EventBus. refreshWidget reads the address that
 * AllClickWidgetConfigureActivity saved under the widget id, labels the widget and binds one
 * broadcast to each button. onReceive catches those broadcasts and passes the stored address and
 * click number to sendClick. System update requests are deferred through WidgetUpdateTask, which
 * calls refreshWidget for each id.
 */
package com.norterix.qmote.widget;

import de.greenrobot.event.EventBus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.norterix.qmote.R;
import com.norterix.qmote.event.TimedCommand;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.manager.QApplication;

import java.util.Timer;

public class AllClickWidget	extends AppWidgetProvider
{
	/**
	 * Rebuilds the whole view for one id from the stored address, so it can be called again at any
	 * time. The configure activity calls it right after saving, and WidgetUpdateTask calls it for
	 * each updated id.
	 */
	static void refreshWidget(Context context, AppWidgetManager appWidgetManager,
								final int appWidgetId)
	{

		Logger.debug("AllClickWidget", "updateAppWidget: " + Integer.toString(appWidgetId));

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_9click);

		String addr = AllClickWidgetConfigureActivity.loadWidgetAddress(context, appWidgetId);
		QmoteDevice qmote = QApplication.getInstance().qmoteManager.findQmote(addr);

		// The qmoteManager's device name is shown when it knows the address; otherwise the stored
		// address itself is shown.
		if ( qmote != null )
			views.setTextViewText(R.id.tvQmoteName, qmote.getDeviceName());
		else
			views.setTextViewText(R.id.tvQmoteName, addr);

		Intent active = new Intent();
		active.setAction("QmoteWidgetClick");
		active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);		

		for ( int i = 1; i < 10; i ++ )
		{
			// The same Intent is reused, so each PendingIntent gets its own copy of it.
			active.putExtra("click", i);
			// The request code appWidgetId * 10 + i keeps the nine PendingIntents of every widget
			// distinct, e.g. widget 7, button 3 gives 73. With equal codes Android would treat
			// them as one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its click extra.
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
					context,
					appWidgetId * 10 + i,
					new Intent(active),
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Only this switch ties click numbers to buttons, e.g. btnClickSelectLPPP sends 6 and
			// btnClickSelectLPP sends 7.
			switch (i)
			{
				case 1:
					views.setOnClickPendingIntent(R.id.btnClickSelectP, actionPendingIntent);
					break;
				case 2:
					views.setOnClickPendingIntent(R.id.btnClickSelectPP, actionPendingIntent);
					break;
				case 3:
					views.setOnClickPendingIntent(R.id.btnClickSelectPPP, actionPendingIntent);
					break;
				case 4:
					views.setOnClickPendingIntent(R.id.btnClickSelectPPPP, actionPendingIntent);
					break;
				case 5:
					views.setOnClickPendingIntent(R.id.btnClickSelectLP, actionPendingIntent);
					break;
				case 6:
					views.setOnClickPendingIntent(R.id.btnClickSelectLPPP, actionPendingIntent);
					break;
				case 7:
					views.setOnClickPendingIntent(R.id.btnClickSelectLPP, actionPendingIntent);
					break;
				case 8:
					views.setOnClickPendingIntent(R.id.btnClickSelectPLP, actionPendingIntent);
					break;
				case 9:
					views.setOnClickPendingIntent(R.id.btnClickSelectLLP, actionPendingIntent);
					break;
			}
		}

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds)
	{
		// The widgets are refreshed after a delay of two seconds.
		new Timer().schedule(new WidgetUpdateTask(this, appWidgetIds,
				context, appWidgetManager), 2000);
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		// When the user deletes the widget, delete the preference associated with it.
		for (int appWidgetId : appWidgetIds)
		{
			Logger.debug("AllClickWidget", "onDeleted id: " + Integer.toString(appWidgetId));
			AllClickWidgetConfigureActivity.removeWidgetConfig(context, appWidgetId);
		}
	}

	@Override
	public void onEnabled(Context context)
	{
	}

	@Override
	public void onDisabled(Context context)
	{
	}

	/**
	 * Only the widget's own click broadcast is handled here. A missing click extra reads as 0, and
	 * a missing id reads as INVALID_APPWIDGET_ID.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( action.equals("QmoteWidgetClick"))
		{
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			int click = intent.getIntExtra("click", 0);

			Logger.debug("AllClickWidget", "onReceive appWidgetId: " + Integer.toString(widgetId));
			String addr = AllClickWidgetConfigureActivity.loadWidgetAddress(context, widgetId);

			sendClick(addr, click);
		}

		// The base class still receives every broadcast, which is how update and delete broadcasts
		// reach onUpdate and onDeleted.
		super.onReceive(context, intent);
	}

	private void sendClick(String addrClick, int click)
	{
		TimedCommand actionCommand;
		try
		{
			Logger.info("AllClickWidget", "sendClickEven: " + addrClick);

			// A stored value such as "X,3" yields address "X" and click 3, whichever button was
			// pressed.
			String[] params = addrClick.split(",");
			actionCommand = new TimedCommand(params[0], Integer.valueOf(params[1]), null, 0);
		}
		catch (Exception e)
		{
			// Without a click number in the stored value, the pressed button's click is used.
			Logger.error("AllClickWidget", e.toString());
			actionCommand = new TimedCommand(addrClick, click, null, 0);
		}

		EventBus.getDefault().post(actionCommand);
	}
}
