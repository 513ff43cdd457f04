/*
 * Holds the refresh that AllClickWidget.onUpdate schedules on a Timer. When the delay ends, run
 * calls refreshWidget on the timer's thread for each id passed in.
 */
package com.norterix.qmote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.norterix.qmote.util.Logger;

import java.util.TimerTask;

class WidgetUpdateTask extends TimerTask {
    final AllClickWidget widget;
    final int[] appWidgetIds;
    final Context context;
    final AppWidgetManager manager;

    WidgetUpdateTask(
            AllClickWidget widget, int[] appWidgetIds, Context context, AppWidgetManager manager) {
        this.widget = widget;
        this.appWidgetIds = appWidgetIds;
        this.context = context;
        this.manager = manager;
    }

    /**
     * Ids are refreshed in array order; an empty array does nothing.
     */
    public void run() {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds
             ) {
            Logger.debug("AllClickWidget", "onUpdate id: " + Integer.toString(appWidgetId));

            AllClickWidget.refreshWidget(context, manager, appWidgetId);
        }
    }
}
