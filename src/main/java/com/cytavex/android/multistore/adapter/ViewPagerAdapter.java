/*
 * Supplies a two-page pager, Featured then Wizard. Both fragments are built once in the
 * constructor and returned by position, and page titles are string resource ids resolved through
 * the activity's resources.
 */
package com.cytavex.android.multistore.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.entity.AppCategoryEnum;
import com.cytavex.android.multistore.ui.fragment.AppFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

	final int PAGE_COUNT = 2;
	/**
	 * Indexed by page position, so this order must match the order used in getItem.
	 */
	int[] titles = new int[] { R.string.Featured, R.string.Wizard };

	private AppFragment fgFeatured;
	private AppFragment fgWizard;

	Context context;

	public ViewPagerAdapter(Activity activity) {
		super(activity.getFragmentManager());
		context = activity;

		fgFeatured = AppFragment.getFragment(AppCategoryEnum.FEATURED);
		fgWizard = AppFragment.getFragment(AppCategoryEnum.WIZARD);

	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 yields the Wizard fragment; PAGE_COUNT keeps positions to 0
		// and 1.
		return (position == 0) ? fgFeatured : fgWizard;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getResources().getString(titles[position]);
	}

}
