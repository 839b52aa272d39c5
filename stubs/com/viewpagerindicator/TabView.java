// Stand-in for the customised ViewPagerIndicator library's tab: a title (android.R.id.text1), bold when selected.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TabView extends FrameLayout {
	private final TextView text;

	public TabView(Context context, CharSequence title) {
		super(context);
		text = new TextView(context);
		text.setId(android.R.id.text1);
		text.setText(title);
		text.setGravity(Gravity.CENTER);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
	}
}
