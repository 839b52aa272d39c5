// Stand-in for the customised ViewPagerIndicator library's tab strip over a support-v4 ViewPager.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	public interface OnTabCenterClickListener {
		void onTabCenterClick(TabView tabView, int position, boolean isSelectedPosition);
	}

	public int Proportion;
	/** Badges on tabs 0 and 1, GONE until the caller shows them. */
	public View selectimage1, selectimage2;
	private final LinearLayout tabs;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener pageListener;
	private OnTabCenterClickListener centerListener;
	private int selected;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnTabCenterClickListener(OnTabCenterClickListener listener) {
		centerListener = listener;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageListener = listener;
	}

	public void setViewPager(ViewPager view) {
		pager = view;
		view.setOnPageChangeListener(this);
		tabs.removeAllViews();
		TitleProvider titles = (TitleProvider) view.getAdapter();
		int badge = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			final int position = i;
			final TabView tab = new TabView(getContext(), titles.getTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					boolean wasSelected = position == selected;
					if (!wasSelected) {
						setCurrentItem(position);
					}
					if (centerListener != null) {
						centerListener.onTabCenterClick(tab, position, wasSelected);
					}
				}
			});
			if (i < 2) {
				View image = new View(getContext());
				image.setBackgroundColor(Color.RED);
				image.setVisibility(View.GONE);
				tab.addView(image, new FrameLayout.LayoutParams(badge, badge, Gravity.TOP | Gravity.RIGHT));
				if (i == 0) {
					selectimage1 = image;
				} else {
					selectimage2 = image;
				}
			}
			tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		select(view.getCurrentItem());
	}

	public void setCurrentItem(int item) {
		// pager stays null until setViewPager, so an earlier call fails here with a
		// NullPointerException; the ViewPagerIndicator library checks this case and throws
		// IllegalStateException instead.
		pager.setCurrentItem(item);
		select(item);
	}

	public int getCurrentPosition() {
		return selected;
	}

	private void select(int item) {
		// This only marks the tabs as selected; the ViewPagerIndicator library also scrolls the
		// strip to bring the selected tab into view.
		selected = item;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setSelected(i == item);
		}
	}

	public void onPageSelected(int position) {
		select(position);
		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (pageListener != null) {
			pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageScrollStateChanged(int state) {
		if (pageListener != null) {
			pageListener.onPageScrollStateChanged(state);
		}
	}
}
