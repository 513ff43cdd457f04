/*
 * Supplies the rows of the app picker list, each showing an icon and a label loaded through the
 * fragment's PackageManager. The adapter keeps no data of its own. Count, items and row contents
 * all come from the fragment's apps, appType and packageManager fields, so the fragment's onCreate
 * must fill them before the list asks for rows.
 */
package com.norterix.qmote.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.qmote.R;

class AppListAdapter extends BaseAdapter {
    final AppSelectDialogFragment fragment;

    AppListAdapter(AppSelectDialogFragment fragment) {
        this.fragment = fragment;
    }

    public int getCount() {
        return fragment.apps.size();
    }

    public Object getItem(int position) {
        return fragment.apps.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // ViewHolder is an inner class of the fragment, so it needs a fragment instance to be
        // built; for a recycled view this fresh holder is replaced by the one kept in the view's
        // tag.
        AppSelectDialogFragment.ViewHolder holder = fragment.new ViewHolder();
        Drawable drawable = null;
        String label = null;
        Log.v("SelectAppDialogFragment", "getView: " + position);
        // A row is inflated only when no recycled view is given; its icon and label views are
        // looked up once and cached in the tag, so reuse skips findViewById.
        if (view == null) {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_app, null);
            holder.icon = (ImageView)view.findViewById(R.id.imgAppIcon);
            holder.label = (TextView)view.findViewById(R.id.txtAppName);
            view.setTag(holder);
        } else {
            holder = (AppSelectDialogFragment.ViewHolder)view.getTag();
        }
         // The cast must match what the fragment loaded: type 1 holds ResolveInfo entries and
         // shows the receiver's own icon and label, while 0 and any other value read a
         // PackageInfo's application icon and label.
         switch (fragment.appType) {
         default:
        	 PackageInfo packageInfo = (PackageInfo)fragment.apps.get(position);
             drawable = packageInfo.applicationInfo.loadIcon(fragment.packageManager);
             label = packageInfo.applicationInfo.loadLabel(fragment.packageManager).toString();
        	 break;
         case 1:
        	 ResolveInfo resolveInfo = (ResolveInfo)fragment.apps.get(position);
             drawable = resolveInfo.activityInfo.loadIcon(fragment.packageManager);
             label = resolveInfo.activityInfo.loadLabel(fragment.packageManager).toString();
        	 break;
         }
        holder.icon.setImageDrawable(drawable);
        holder.label.setText(label);
        return view;
    }
}
