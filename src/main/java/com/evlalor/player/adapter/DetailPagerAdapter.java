/*
 * Supplies the fragment pages of a view pager from a caller-given list, titling each page by its
 * position. The adapter keeps the list by reference, so the page count follows that list's current
 * size.
 */
package com.evlalor.player.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evlalor.player.fragment.BaseFragment;

import java.util.List;

public class DetailPagerAdapter extends FragmentStatePagerAdapter {
	private List<BaseFragment> fragments;
	private final String[] titles = { "Info", "Related", "Comment", "Playing" };

	public DetailPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int i) {
		return fragments.get(i);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int i) {
		// Positions 0 to 3 map to the four titles; a higher position throws
		// ArrayIndexOutOfBoundsException.
		return titles[i];
	}
}
