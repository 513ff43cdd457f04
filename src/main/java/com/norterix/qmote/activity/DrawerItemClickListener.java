/*
 * Handles taps on the navigation drawer. It closes the drawer and then acts on the tapped
 * position, which must follow the row order built by DrawerIndexAdapter.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    DrawerItemClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drawers are closed before any action, so the drawer is already shut when the user comes
        // back from the next screen.
        activity.drawerLayout.closeDrawers();

        Uri uri;
        Intent intent;

        // Positions 1 and 3 open URLs read from string resources in an external viewer. Positions
        // 0 and 5 start app screens with an empty address, and 2 and 4 show in-app content.
        switch (position) {
            case 0:
                activity.startActivityWithAddress(activity, CloudActivity.class, "");
                break;

            case 1:
                uri = Uri.parse(activity.getString(R.string.link_tutorial));
                intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                break;

            case 2:
                activity.showLicenseNotices();
                break;

            case 3:
                uri = Uri.parse(activity.getString(R.string.link_faq));
                intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                break;

            case 4:
                Logger.showWhatsNew(activity);
                break;

            case 5:
                activity.startActivityWithAddress(activity, AboutActivity.class, "");
                break;

            default:
                break;
        }
    }
}
