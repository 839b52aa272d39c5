// Stand-in for the customised ViewPagerIndicator library's title indicator (only its listener is used).
package com.viewpagerindicator;

public class TitlePageIndicator {
	public interface OnCenterItemClickListener {
		void onCenterItemClick(int position);
	}
}
