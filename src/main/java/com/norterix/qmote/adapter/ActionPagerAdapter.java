/*
 * Drives a tabbed pager of actions, with pages and tabs both indexed by position in actionManager.
 * getItem builds an ActionFragment bound to a position, and setupTabs builds one tab per action,
 * labelled by its function and iconed by its order. onTabChanged and onPageSelected each move the
 * other view to the chosen index. They also tell the hosting ActionActivity whether the action is
 * toggleable. The constructor attaches the adapter to the pager, so actionManager must be ready
 * before construction.
 */
package com.norterix.qmote.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.activity.ActionActivity;
import com.norterix.qmote.fragment.ActionFragment;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.util.Logger;

import java.util.ArrayList;

public class ActionPagerAdapter extends FragmentPagerAdapter implements
		ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {

	private final String TAG = "PagerAdapter";

	private ActionManager actionManager = null;
	private Context context = null;
	private Activity activity = null;
	private TabHost tabHost = null;
	private ViewPager viewPager = null;
	private HorizontalScrollView tabScroller = null;

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	public ActionPagerAdapter(FragmentManager fm, Context context, Activity activity,
			ActionManager actionManager, ViewPager viewPager, TabHost tabHost,
			HorizontalScrollView tabScroller) {
		// Fields are stored before setAdapter, because attaching makes the pager read getCount,
		// which uses actionManager.
		super(fm);
		this.context = context;
		this.activity = activity;
		this.actionManager = actionManager;
		this.viewPager = viewPager;
		this.tabHost = tabHost;
		this.tabScroller = tabScroller;
		this.viewPager.setAdapter(this);
		this.viewPager.addOnPageChangeListener(this);
		Logger.d(TAG, "onCreate");
	}

	@Override
	public Fragment getItem(int position) {
		Logger.d(TAG, "getItem, position = " + position);
		ActionFragment fragment = new ActionFragment();
		fragment.bindAction(actionManager, position, false);
		return fragment;
	}

	@Override
	public int getCount() {
		// Read on every call. setupTabs uses the same count, so tab i and page i both refer to
		// action i.
		return actionManager.size();
	}

	/**
	 * Drops the entry at oldFragmentIndex unless it is -1. It then inserts a new fragment at the
	 * index the manager reports for the action's order. For example, removing index 2 and
	 * inserting at index 0 shifts the former entries 0 and 1 up by one.
	 */
	public void addFragment(Action action, int oldFragmentIndex) {
		//1.Remove the old fragment
		if(oldFragmentIndex != -1) {
			fragments.remove(oldFragmentIndex);
		}
		//2.Gets the index of the action fragment being put in
		int actionFragmentIndex = actionManager.indexOf(action.getOrder());
		//3.Put a fragment in that place
		Logger.d(TAG, "add new fragment on index = " + actionFragmentIndex);
		ActionFragment fragment = new ActionFragment();
		fragments.add(actionFragmentIndex,fragment);
		//4.Bind the action to the fragment
		fragment.bindAction(actionManager, actionFragmentIndex, false);
	}

	public void setupTabs() {
		// Existing tabs are removed first, so getChildAt(i) below refers to the tab built for
		// action i and the host's tab i to the same one.
		tabHost.clearAllTabs();
		Logger.d(TAG,
				"actionManager getQmoteAmount = " + actionManager.size());

		for (int i = 0; i < actionManager.size(); i++) {
			Logger.d(TAG, "tab " + i);
			View tabView = LayoutInflater.from(context).inflate(
					R.layout.item_tabs, null);
			ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
			TextView text = (TextView) tabView.findViewById(R.id.text);
			// The label resource is looked up in ACTION_LABELS by the action's function value.
			text.setText(Action.ACTION_LABELS.get(actionManager.getAction(i).getFunction()).intValue());

			// Set Icon by button order
			switch (actionManager.getAction(i).getOrder()) {
			case 1:
				icon.setImageResource(R.drawable.click_1_white);
				break;
			case 2:
				icon.setImageResource(R.drawable.click_2_white);
				break;
			case 3:
				icon.setImageResource(R.drawable.click_3_white);
				break;
			case 4:
				icon.setImageResource(R.drawable.click_4_white);
				break;
			case 5:
				icon.setImageResource(R.drawable.click_5_white);
				break;
			case 6:
				icon.setImageResource(R.drawable.click_6_white);
				break;
			case 7:
				icon.setImageResource(R.drawable.click_7_white);
				break;
			case 8:
				icon.setImageResource(R.drawable.click_8_white);
				break;
			case 9:
				icon.setImageResource(R.drawable.click_9_white);
				break;
			}
			// The tag is built from the order, for example "Tab 3", while the tab's index is its
			// position i.
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab "
					+ actionManager.getAction(i).getOrder());
			tabSpec.setContent(new DummyTabContentFactory(context));
			tabSpec.setIndicator(tabView);
			tabHost.addTab(tabSpec);
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_trip);
		}

		// Registered after the loop, so the first tab becoming current while tabs are added does
		// not reach onTabChanged.
		tabHost.setOnTabChangedListener(this);
	}

	public int getCurrentPosition() {
		return viewPager.getCurrentItem();
	}
	
	/**
	 * Each view fires its listener only when its index changes, so setting the index it already
	 * shows ends the exchange between onPageSelected and onTabChanged. The activity must be an
	 * ActionActivity for the cast below.
	 */
	public void selectPage(int position) {
		viewPager.setCurrentItem(position);
		tabHost.setCurrentTab(position);
		if(actionManager.getAction(position) != null)
			((ActionActivity) activity).setEditVisible(actionManager.getAction(position).isToggleable());
	}
	
	/**
	 * Removes the pages' fragments, so that a new adapter builds its pages afresh instead of
	 * re-attaching the old ones by tag. Does nothing when the manager is null.
	 */
	public void clearFragments(FragmentManager fragmentManager) {
		if (fragmentManager != null && fragmentManager.getFragments() != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			for (Fragment fragment : fragmentManager.getFragments()) {
				transaction.remove(fragment);
			}
			// Runs the removals at once instead of queuing them, even if the activity's state was
			// already saved.
			transaction.commitNowAllowingStateLoss();
		}
	}

	// Empty views as tab content; the pages are shown by the view pager
	private class DummyTabContentFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		public DummyTabContentFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumHeight(0);
			v.setMinimumWidth(0);
			return v;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// Any exception, including a failed cast to ActionActivity, is logged and skips the
		// remaining steps.
		try {
			int pos = this.tabHost.getCurrentTab();
			if(actionManager.getAction(pos) != null)
				((ActionActivity) activity).setEditVisible(actionManager.getAction(pos).isToggleable());
			this.viewPager.setCurrentItem(pos);
			View v = this.tabHost.getCurrentTabView();
			// Centres the current tab in the scroller. For example, a tab at left 600 and 200 wide
			// in a scroller 1000 wide gives 600 - (1000 - 200) / 2 = 200.
			int scrollPos = v.getLeft()
					- (this.tabScroller.getWidth() - v.getWidth()) / 2;
			this.tabScroller.smoothScrollTo(scrollPos, 0);

		} catch (Exception e) {
			Logger.e(TAG, e.toString());
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	// Keeps the tab and the activity's edit state in step with the pager
	@Override
	public void onPageSelected(int position) {
		this.viewPager.setCurrentItem(position);
		this.tabHost.setCurrentTab(position);
		if(actionManager.getAction(position) != null)
			((ActionActivity) activity).setEditVisible(actionManager.getAction(position).isToggleable());

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
