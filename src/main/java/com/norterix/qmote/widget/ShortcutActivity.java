/*
 * Has no screen of its own: opened from a home-screen shortcut, it posts one TimedCommand from the
 * "addr_click" extra and finishes at once.
 */
package com.norterix.qmote.widget;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.os.Bundle;

import com.norterix.qmote.event.TimedCommand;
import com.norterix.qmote.util.Logger;

public class ShortcutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String addrClick = getIntent().getExtras().getString("addr_click");
		sendClick(addrClick);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void sendClick(String addrClick)
	{
		try
		{
			Logger.info("ShortcutActivity", "sendClickEven: " + addrClick);

			// The extra has the form address,click, e.g. "X,4" gives address "X" and click 4. A
			// value without a comma or with a non-numeric click is only logged, and nothing is
			// posted.
			String[] params = addrClick.split(",");
			TimedCommand actionCommand = new TimedCommand(params[0], Integer.valueOf(params[1]), null, 0);
			EventBus.getDefault().post(actionCommand);
		}
		catch (Exception e)
		{
			Logger.error("ShortcutActivity", e.toString());
		}
	}
}
