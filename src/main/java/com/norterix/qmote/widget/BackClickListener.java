/*
 * Sends a toolbar navigation click on ShortcutConfigActivity to that activity's onBackPressed.
 */
package com.norterix.qmote.widget;

import android.view.View;

class BackClickListener implements View.OnClickListener
{
	final ShortcutConfigActivity activity;

	BackClickListener( ShortcutConfigActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		activity.onBackPressed();
	}
}
