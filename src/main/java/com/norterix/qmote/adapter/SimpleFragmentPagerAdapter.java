/*
 * Supplies a fixed number of intro pages to a view pager. The constructor stores the count and
 * attaches the adapter, and getItem builds a new IntroPageFragment for each position the pager
 * asks for.
 */
package com.norterix.qmote.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.norterix.qmote.fragment.IntroPageFragment;
import com.norterix.qmote.util.Logger;

public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

	private Context context = null;
	private ViewPager viewPager = null;
	private int count = 0;

	public SimpleFragmentPagerAdapter(FragmentManager fm, Context context,
			ViewPager viewPager, int count) {
		super(fm);
		this.context = context;
		this.viewPager = viewPager;
		this.count = count;
		this.viewPager.setAdapter(this);
		Logger.d("PagerAdapter", "onCreate");
	}

	@Override
	public Fragment getItem(int position) {
		Logger.d("PagerAdapter", "getItem, position = " + position);
		// As a state pager adapter, it destroys pages that leave the kept range, saves their state
		// and rebuilds them here later.
		return IntroPageFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return count;
	}

}
