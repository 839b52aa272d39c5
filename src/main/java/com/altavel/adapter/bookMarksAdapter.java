/*
 * Lists bookmarks from maps. Each row shows "name", "time" and a label for how the bookmark was
 * added, and its widgets are cached in a bookmarkViews tag on each recycled view.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import panso.remwordfour.R;

public class bookMarksAdapter extends BaseAdapter {
	private Activity context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, Object>> arrayList;
	private RemwordApp mainApp;
	public bookMarksAdapter(Activity context,
			ArrayList<HashMap<String, Object>> arrayList) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.arrayList = arrayList;
		mainApp = (RemwordApp) context.getApplication();
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		bookmarkViews bookmarkViews = null;
		final HashMap<String, Object> hashMap = arrayList.get(position);
		if (convertView == null) {
			bookmarkViews = new bookmarkViews();
			convertView = layoutInflater.inflate(
					R.layout.rf_list_bookmark_dialog, null);
			bookmarkViews.bookmark_name = (TextView) convertView
					.findViewById(R.id.rf_bookmark_name);
			bookmarkViews.bookmark_addtime = (TextView) convertView
					.findViewById(R.id.rf_bookmark_addtime);
			bookmarkViews.bookmark_autoadd = (TextView) convertView
					.findViewById(R.id.rf_bookmark_autoadd);
			// Only the name color follows Constants.isLight, and it is set once at inflation.
			bookmarkViews.bookmark_name.setTextColor(context
					.getResources().getColorStateList(
							Constants.isLight == true ? R.drawable.rf_listview_item_text_title_status
									: R.drawable.rf_listview_item_text_title_status_dark));
			convertView.setTag(bookmarkViews);
		} else {
			bookmarkViews = (bookmarkViews) convertView.getTag();
		}
		bookmarkViews.bookmark_name.setText(hashMap.get("name") + "");

		// "flag" must be present and numeric: a null value throws NullPointerException on
		// toString, and non-numeric text throws NumberFormatException. 1 shows the manual-add
		// label, 0 the auto-add label, and other values set no text.
		if (Integer.parseInt(hashMap.get("flag").toString()) == 1) {
			bookmarkViews.bookmark_autoadd.setText("手动添加");
		} else if(Integer.parseInt(hashMap.get("flag").toString()) == 0){
			bookmarkViews.bookmark_autoadd.setText("自动添加");
		}
		// A missing "time" shows as "null".
		bookmarkViews.bookmark_addtime.setText(hashMap.get("time") + "");
		return convertView;
	}

	public class bookmarkViews {
		public TextView bookmark_name;
		public TextView bookmark_addtime;
		public TextView bookmark_autoadd;
	}

}
