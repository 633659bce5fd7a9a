/*
 * Builds a row of equal-width text tabs, one per page of the pager's adapter, and keeps their
 * colours in step with the current page. setViewPager registers the strip itself as the pager's
 * page-change listener, so a caller that wants those events sets its listener on the strip, which
 * forwards each one after marking the selected tab.
 */
package com.evlalor.player.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab for each page of a ViewPager, titled by its adapter. A click on a tab selects its page;
 * the selected tab is marked, and the pager's page changes are passed on to the listener.
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {

	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegate;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces any listener set on the pager before; callers keep receiving events
		// through setOnPageChangeListener on the strip instead.
		pager.setOnPageChangeListener(this);
		// Clearing the old tabs lets setViewPager be called again without duplicating them.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// The pager needs its adapter before this call; the tab count is read now, and later
		// adapter changes show only after another call.
		for (int i = 0; i < adapter.getCount(); i++) {
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(0, 16, 0, 16);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(page);
				}
			});
			// Zero width with weight 1 splits the row evenly, so three tabs each take a third.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		markSelected(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	private void markSelected(int page) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setSelected(i == page);
			tab.setTextColor(i == page ? Color.WHITE : Color.LTGRAY);
			tab.setBackgroundColor(i == page ? 0xFFB71C1C : 0xFF424242);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tab is marked before the event is forwarded, so the delegate sees the strip already
		// updated.
		markSelected(position);
		if (delegate != null) {
			delegate.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		if (delegate != null) {
			delegate.onPageScrolled(position, offset, offsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (delegate != null) {
			delegate.onPageScrollStateChanged(state);
		}
	}
}
