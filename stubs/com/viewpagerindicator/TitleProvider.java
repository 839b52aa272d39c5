// Stand-in for the customised ViewPagerIndicator library: pager adapters supply tab titles.
package com.viewpagerindicator;

public interface TitleProvider {
	String getTitle(int position);
}
