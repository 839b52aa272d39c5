/*
 * Once the rows are drawn, dispatchDraw asks the adapter for the state of the first visible row,
 * then measures, places and draws the header on top. headerVisible records whether the header was
 * drawn. dispatchTouchEvent uses that flag, so a gesture that starts on the drawn header is
 * consumed and turned into a click instead of reaching the rows.
 */
package com.altavel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Expandable list that draws the header of the top group pinned over the first row, as the
 * adapter (PinnedExpandableListViewAdapter) says: 0 or 404 hidden, 1 shown, 2 pushed up by the
 * next group. A tap on the pinned header goes to its click listener.
 */
public class UITableExpandableView extends ExpandableListView {
	public interface PinnedExpandableListViewAdapter {
		int getPinnedHeaderState(int groupPosition, int childPosition);

		void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);
	}

	private View header;
	private boolean headerVisible;
	private boolean headerTouched;
	private int headerTop;
	private View.OnClickListener headerClick;

	public UITableExpandableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		header = view;
		requestLayout();
	}

	public void setOnPinnedHeaderClickLisenter(View.OnClickListener listener) {
		headerClick = listener;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		headerVisible = false;
		if (header == null || !(getExpandableListAdapter() instanceof PinnedExpandableListViewAdapter)
				|| getChildCount() == 0) {
			return;
		}
		PinnedExpandableListViewAdapter adapter = (PinnedExpandableListViewAdapter) getExpandableListAdapter();
		// The flat first visible position is unpacked into group and child, so the adapter can
		// judge the header by group.
		long packed = getExpandableListPosition(getFirstVisiblePosition());
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		int state = adapter.getPinnedHeaderState(group, child);
		if (state != 1 && state != 2) {
			return;
		}
		header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = header.getMeasuredHeight();
		int bottom = getChildAt(0).getBottom();
		// In state 2 the header rises with the first row's bottom: height 60 and bottom 40 give
		// headerTop -20.
		headerTop = state == 2 && bottom < height ? bottom - height : 0;
		// Alpha fades as the header is pushed off: in the example 255 * 40 / 60 = 170. Math.max
		// avoids dividing by zero when the header's height is 0.
		adapter.configurePinnedHeader(header, group, child, 255 * (height + headerTop) / Math.max(height, 1));
		// Measured again after configurePinnedHeader has filled in the header.
		header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		header.layout(0, headerTop, getWidth(), headerTop + height);
		headerVisible = true;
		drawChild(canvas, header, getDrawingTime());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Decided only on ACTION_DOWN, so a gesture begun on the rows stays with them even if
			// it moves over the header.
			headerTouched = headerVisible && ev.getY() < header.getBottom();
		}
		if (!headerTouched) {
			return super.dispatchTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			headerTouched = false;
			// The click fires only if the finger is still above the header's bottom when lifted.
			if (ev.getY() < header.getBottom() && headerClick != null) {
				headerClick.onClick(header);
			}
		} else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
			headerTouched = false;
		}
		// Every event of a header gesture is consumed, moves included.
		return true;
	}
}
