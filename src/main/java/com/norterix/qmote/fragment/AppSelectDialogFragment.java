/*
 * Dialog fragment that loads a list of apps when created and shows it through AppListAdapter,
 * which reads this fragment's apps, appType and packageManager fields directly. newInstance puts
 * the type in the arguments bundle, and onCreate reads it back. Type 0 loads installed packages
 * and type 1 loads receivers of the media button broadcast. In the DialogFragment lifecycle,
 * onCreate fills the list before onCreateDialog builds the ListView.
 */
package com.norterix.qmote.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.R;

import java.util.Iterator;
import java.util.List;

public class AppSelectDialogFragment extends DialogFragment {
	PackageManager packageManager = null;
	List apps = null;
	
	private AdapterView.OnItemClickListener itemClickListener = null;

	class ViewHolder {
		public ImageView icon = null;
		public TextView label = null;
	}
	/**
	 * The type this fragment loaded; AppListAdapter reads it to cast the items.
	 */
	int appType = 0;
	/**
	 * Only stored here; it reaches the ListView in onCreateDialog, so it must be set before the
	 * dialog is built to take effect.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public static AppSelectDialogFragment newInstance(int type) {
		AppSelectDialogFragment f = new AppSelectDialogFragment();

		Bundle args = new Bundle();
		// Kept in the arguments bundle rather than a field so the type is still present when the
		// framework re-creates the fragment.
		args.putInt("type", type);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appType = getArguments().getInt("type");
		packageManager = getActivity().getPackageManager();
		// Loads only while apps is still null, so a list already held by this instance is kept;
		// any type other than 0 or 1 leaves it null.
		if (apps == null) {
			switch (appType) {
				case 0:
					apps = packageManager.getInstalledPackages(0);
					// Filter out the system applications with no UI
					for (Iterator appsIt = apps.iterator(); appsIt.hasNext();) {
						PackageInfo packageInfo = (PackageInfo)appsIt.next();
						// A package is dropped only when it is flagged as a system app and also
						// has no launch intent; non-system packages are always kept.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
							if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) == null) {
								appsIt.remove();
							}
						}
					}
					break;
				case 1:
					apps = packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
					break;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View appListView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
		ListView appListInDialog = (ListView) appListView.findViewById(R.id.listInDialog);
		appListInDialog.setAdapter(new AppListAdapter(this));
		appListInDialog.setOnItemClickListener(itemClickListener);

		return new AlertDialog.Builder(getActivity()).setView(appListView).create();
	}

}
