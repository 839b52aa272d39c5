// Stand-in for the customised ViewPagerIndicator library's title indicator: the pager's titles in a strip,
// the current one in bold; a title tap shows its page, a tap on the current one is a centre click.
package com.viewpagerindicator;

import android.content.Context;

public class TitlePageIndicator extends TabPageIndicator {
	public interface OnCenterItemClickListener {
		void onCenterItemClick(int position);
	}

	public TitlePageIndicator(Context context) {
		super(context, null);
	}

	public void setOnCenterItemClickListener(final OnCenterItemClickListener listener) {
		setOnTabCenterClickListener(new OnTabCenterClickListener() {
			public void onTabCenterClick(TabView tabView, int position, boolean isSelectedPosition) {
				if (isSelectedPosition) {
					listener.onCenterItemClick(position);
				}
			}
		});
	}
}
