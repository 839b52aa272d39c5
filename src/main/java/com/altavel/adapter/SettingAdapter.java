/*
 * Renders a settings list from maps. Rows with a "title" key become section headers showing
 * "name". All other rows become entries with a name, an optional description, and either an info
 * text or a checkbox. getView uses getItemViewType both to inflate the matching layout and to fill
 * it, so a recycled view always holds the holder built for its kind.
 */
package com.altavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import panso.remwordfour.R;

public class SettingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, Object>> arrayList;
	final int TITLE = 1;
	final int CONTENT = 2;

	public SettingAdapter(Context context,
			ArrayList<HashMap<String, Object>> arrayList) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.arrayList = arrayList;
	}

	public int getCount() {
		return arrayList.size();
	}

	public Object getItem(int position) {
		return arrayList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Android requires every getItemViewType result to be below this count; the values returned
	 * are 1 and 2.
	 */
	public int getViewTypeCount() {
		return 4;
	}

	public int getItemViewType(int position) {
		return ((HashMap<String, Object>) getItem(position))
				.containsKey("title") ? TITLE : CONTENT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> hashMap = (HashMap<String, Object>) getItem(position);

		int type = getItemViewType(position);
		SettingViews viewHolder = null;
		if (convertView == null) {
			viewHolder = new SettingViews();
			switch (type) {
			case TITLE:
				convertView = layoutInflater.inflate(
						R.layout.rf_search_list_item, null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.rf_search_item_title);
				convertView
						.setOnClickListener(null);

				break;
			case CONTENT:
				convertView = layoutInflater.inflate(
						R.layout.rf_setting_checkbox, null);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.rf_setting_box_text);
				viewHolder.box = (CheckBox) convertView
						.findViewById(R.id.rf_setting_box);
				viewHolder.info = (TextView) convertView
						.findViewById(R.id.rf_setting_info);
				viewHolder.desc = (TextView) convertView
						.findViewById(R.id.rf_setting_box_desc);
				// Colors are chosen once at inflation from Constants.isLight, so recycled entries
				// keep their first theme.
				viewHolder.name.setTextColor(context
						.getResources().getColorStateList(
								Constants.isLight == true ? R.drawable.rf_setting_text_info_status
										: R.drawable.rf_listview_item_text_title_status_dark));
				viewHolder.info
						.setTextColor(context
								.getResources()
								.getColorStateList(
										Constants.isLight == true ? R.drawable.rf_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				viewHolder.desc
						.setTextColor(context
								.getResources()
								.getColorStateList(
										Constants.isLight == true ? R.drawable.rf_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				break;
			}
			convertView.setTag(viewHolder);
		} else {

			viewHolder = (SettingViews) convertView.getTag();
		}
		switch (type) {
		case TITLE:
			viewHolder.name.setText(hashMap.get("name") + "");
			break;
		case CONTENT:
			// "type" 1 shows the info text and hides the checkbox, and any other number shows the
			// checkbox. A missing or non-numeric "type" makes parseInt throw.
			int boxType = Integer.parseInt(hashMap.get("type") + "");
			if (boxType == 1) {// information
				viewHolder.info.setVisibility(View.VISIBLE);
				viewHolder.box.setVisibility(View.GONE);
			} else {// checkbox
				viewHolder.info.setVisibility(View.GONE);
				viewHolder.box.setVisibility(View.VISIBLE);
			}

			if (hashMap.containsKey("desc")) {
				viewHolder.desc.setVisibility(View.VISIBLE);
				viewHolder.desc.setText(hashMap.get("desc") + "");
			} else
				viewHolder.desc.setVisibility(View.GONE);
			viewHolder.name.setText(hashMap.get("name") + "");
			// A missing or null "info" shows the R.string.no text.
			viewHolder.info
					.setText(hashMap.get("info") == null ? context
							.getString(R.string.no) : hashMap.get("info") + "");
			// The box is checked only when "isChecked" parses to 1; when it is absent the box is
			// unchecked, which also clears state left on a recycled view.
			if (hashMap.get("isChecked") != null)
				viewHolder.box.setChecked(Integer.parseInt(hashMap.get("isChecked") + "") == 1);
			else
				viewHolder.box.setChecked(false);
			// Rows without "id" store 404.
			viewHolder.id = Integer.parseInt(hashMap.get("id") == null ? "404" : hashMap.get("id") + "");

			// Example: for rows [header, A, B, header, C], A is followed by entry B and gets the
			// plain status background. B is followed by a header and gets status1. C is last and
			// gets the plain one.
			if ((position + 1 < getCount() && getItemViewType(position + 1) != TITLE)
					|| position == getCount() - 1)
				convertView
						.setBackgroundResource(R.drawable.rf_exlist_item_setting_status);
			else
				convertView
						.setBackgroundResource(R.drawable.rf_exlist_item_setting_status1);
			break;
		}

		return convertView;
	}


	/**
	 * Widget cache kept as the row view's tag.
	 */
	public class SettingViews {
		public TextView name;
		public TextView info;
		public TextView desc;
		public CheckBox box;
		public ImageView imageView;
		public int id;
	}

}
