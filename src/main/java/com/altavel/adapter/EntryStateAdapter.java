/*
 * Feeds a string array to single-choice list rows and ticks the row whose index equals selected.
 * The text colour follows the light or dark theme flag at the moment each row is drawn.
 */
package com.altavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import panso.remwordfour.R;

/**
 * Rows of a popup menu; the selected row is ticked (-1 = none).
 */
public class EntryStateAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private RemwordApp mainApp;
	private String[] rows;
	/**
	 * -1 matches no position, so no row is ticked.
	 */
	private int selected = -1;

	public EntryStateAdapter(Context context, String[] rows, RemwordApp mainApp) {
		inflater = LayoutInflater.from(context);
		this.rows = rows;
		this.mainApp = mainApp;
	}

	public void setList(String[] rows) {
		this.rows = rows;
		// The selection index is kept, so after a new array it may tick a different string.
		notifyDataSetChanged();
	}

	public void setSelected(int row) {
		// Does not call notifyDataSetChanged; the tick moves on the next redraw, for example after
		// setList.
		selected = row;
	}

	@Override
	public int getCount() {
		return rows.length;
	}

	@Override
	public Object getItem(int position) {
		return rows[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
		row.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status
				: R.drawable.rf_listview_item_text_title_status_dark));
		row.setText(rows[position]);
		row.setChecked(position == selected);
		return row;
	}
}
