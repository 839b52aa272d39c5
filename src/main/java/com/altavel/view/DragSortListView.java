/*
 * Touch handling for a reorderable list. onInterceptTouchEvent claims a gesture only when
 * ACTION_DOWN lands inside a row's drag handle, and records the row, its position and the start
 * point. onTouchEvent then shifts that row with the finger and, on release, calls the remove or
 * drop listener. A non-null dragged marks a drag in progress.
 */
package com.altavel.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import panso.remwordfour.R;

/**
 * A row pressed on its handle (id drag) follows the finger. Released over another row it is
 * dropped there; released more than half the width sideways it is removed.
 */
public class DragSortListView extends ListView {
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private View dragged;
	private int from = INVALID_POSITION;
	private float startX, startY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			View handle = row == null ? null : row.findViewById(R.id.drag);
			Rect hit = new Rect();
			if (handle != null && handle.getGlobalVisibleRect(hit)
					&& hit.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				from = position;
				dragged = row;
				startX = ev.getX();
				startY = ev.getY();
				// Returning true takes the gesture from the rows, so the events that follow arrive
				// at onTouchEvent.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragged == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Translation only moves the drawing; the adapter's order stays as it was until a
			// listener acts.
			dragged.setTranslationX(ev.getX() - startX);
			dragged.setTranslationY(ev.getY() - startY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragged.setTranslationX(0);
			dragged.setTranslationY(0);
			// dragged is cleared before the branch, so release and cancel both end the drag;
			// cancel then reports nothing.
			dragged = null;
			if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
				break;
			}
			// Sideways distance is measured from the press: in a list 1080 pixels wide, a move of
			// more than 540 pixels left or right removes row from.
			if (Math.abs(ev.getX() - startX) > getWidth() / 2) {
				if (removeListener != null) {
					removeListener.remove(from);
				}
			} else {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (to == INVALID_POSITION) {
					// Released outside any row: above the start point it drops on the first
					// visible position, below it on the last.
					to = ev.getY() < startY ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				// Dropping a row on its own position calls nothing.
				if (to != from && dropListener != null) {
					dropListener.drop(from, to);
				}
			}
			break;
		}
		return true;
	}
}
