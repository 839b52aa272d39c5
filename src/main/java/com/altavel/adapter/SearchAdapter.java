/*
 * Binds dictionary search results to list rows. The constructor reads one result map: its "items"
 * list supplies the rows, and its optional "voice" and "id" values set the adapter-wide mode,
 * voice and dictionary id. getView inflates and themes a row once per recycled view and caches its
 * widgets in a ChildInfo tag. It then refills that holder from the row map on every call. In mode
 * 1 all rows share the adapter's id and voice and show the add-note button; in mode 2 each row
 * carries its own "did" and "voice". Play clicks call mainApp.PlayWord on a new thread, and
 * add-note clicks go to the AddNote callback.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavel.bean.localdict.ChildInfo;
import com.altavel.common.RemwordApp;
import com.altavel.util.AddNote;
import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import panso.remwordfour.R;

public class SearchAdapter extends BaseAdapter {

	Activity context;
	ArrayList<HashMap<String, Object>> list;
	LayoutInflater layoutInflater;
	AddNote addNote;
	/**
	 * search类型：数据带有"voice"字段时为1，否则为2
	 */
	int searchbarType;
	/**
	 * Voice parsed from the top-level map in mode 1, or 0 in mode 2, where each row's own "voice"
	 * is used instead.
	 */
	int voice;
	/**
	 * 词典id
	 */
	String did;
	RemwordApp mainApp;
	/**
	 * Example: {"voice": "3", "id": "7", "items": [...]} gives mode 1, voice 3 and did "7", while
	 * a map without "voice" gives mode 2 and voice 0. A missing "id" makes did the string "null",
	 * and a non-numeric voice makes parseInt throw NumberFormatException.
	 */
	public SearchAdapter(Activity con, HashMap<String, Object> list,
			AddNote addNote) {
		boolean isnote = list.containsKey("voice");
		this.context = con;
		this.list = (ArrayList<HashMap<String, Object>>) list.get("items");
		this.addNote = addNote;
		layoutInflater = LayoutInflater.from(con);
		mainApp = (RemwordApp) context.getApplication();
		searchbarType = isnote ? 1 : 2;
		voice = isnote ? Integer.parseInt("" + list.get("voice")) : 0;
		did = "" + list.get("id");
	}
	public int getTpye() {
		return searchbarType;
	}
	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
		ChildInfo childInfo;
		// Colors and icons are set only when a view is inflated, so a recycled view keeps the
		// Constants.isLight theme it was created with.
		if (convertView == null) {
			childInfo = new ChildInfo();
			convertView = layoutInflater.inflate(
					R.layout.rf_search_list_item_selected, null);
			childInfo.im = (ImageView) convertView
					.findViewById(R.id.rf_search_item_selected_ivw);
			childInfo.str = (TextView) convertView
					.findViewById(R.id.rf_search_item_selected_title);
			childInfo.desc = (TextView) convertView
					.findViewById(R.id.rf_search_item_selected_content);
			childInfo.play = (ImageButton) convertView
					.findViewById(R.id.rf_search_item_selected_play);
			childInfo.addnote = (Button) convertView
					.findViewById(R.id.rf_search_item_addnotes);
			
			childInfo.str
					.setTextColor(context
							.getResources()
							.getColorStateList(
									Constants.isLight == true ? R.drawable.rf_listview_item_text_title_status
											: R.drawable.rf_listview_item_text_title_status_dark));
			childInfo.desc
					.setTextColor(context
							.getResources()
							.getColorStateList(
									Constants.isLight == true ? R.drawable.rf_no_listview_item_text_info_status
											: R.drawable.rf_listview_item_text_info_status_dark));
			childInfo.play
					.setImageResource(Constants.isLight == true ? R.drawable.rf_presenter_pronsound_status
							: R.drawable.rf_presenter_pronsound_status_dark);
			childInfo.addnote
					.setBackgroundResource(Constants.isLight == true ? R.drawable.rf_item_addnotes
							: R.drawable.rf_item_addnotes_dark);
			convertView.setTag(childInfo);

		} else {

			childInfo = (ChildInfo) convertView.getTag();
		}
		if (position == getCount() - 1) {
			convertView
					.setBackgroundResource(R.drawable.rf_exlist_item_setting_status1);
		} else
			convertView
					.setBackgroundResource(Constants.isLight == true ? R.drawable.rf_exlist_item_setting_status
							: R.drawable.rf_exlist_item_setting_status_dark);
		/*************** init the childInfo *********************************/
		if (searchbarType == 1) {
			// Mode 1: play is hidden only when the adapter voice is 0.
			childInfo.dict_id =  did;// 词典id,
			childInfo.addnote.setVisibility(View.VISIBLE);
			if (voice == 0)
				childInfo.play.setVisibility(View.INVISIBLE);
			else
				childInfo.play.setVisibility(View.VISIBLE);
		} else {
			// Mode 2: play is hidden only when the row has "voice" equal to 0, so a row without a
			// "voice" key still shows it.
			childInfo.dict_id = map.get("did") + "";// 词典id
			childInfo.addnote.setVisibility(View.GONE);
			if (map.containsKey("voice")
					&& Integer.parseInt(map.get("voice") + "") == 0)
				childInfo.play.setVisibility(View.INVISIBLE);
			else
				childInfo.play.setVisibility(View.VISIBLE);
		}
		childInfo.str.setText(map.get("name") + "");
		childInfo.item_id = map.get("name") + "";
		childInfo.online = map.containsKey("online")?1:0;
		// Example: a mode 2 row with "voice" "2" stores 2, and a mode 2 row without "voice" stores
		// the adapter voice, which is 0.
		childInfo.voice = searchbarType == 1 || !map.containsKey("voice") ? voice : Integer.parseInt(map.get("voice") + "");
		childInfo.id = map.get("bid") + "";

		// Concatenation turns a missing or null "desc" into the text "null", and that case selects
		// the LookupContent string.
		String desc = map.get("desc") + "";
		if (desc == null || "null".equals(desc))
			childInfo.desc.setText(context.getResources().getString(
					R.string.LookupContent));
		else
			childInfo.desc.setText(map.get("desc").toString().trim());
		childInfo.url = map.get("content_url") + "";
		childInfo.name = map.get("name") + "";

		childInfo.mp3url = map.containsKey("mp3url") ? map.get("mp3url") + ""
				: "";
		// "logo" must hold a byte array; rows without it hide the image so it takes no space.
		if (map.containsKey("logo")) {
			childInfo.im.setImageBitmap(mainApp.Bytes2Bimap((byte[]) map
					.get("logo")));
			childInfo.im.setVisibility(View.VISIBLE);
		} else
			childInfo.im.setVisibility(View.GONE);
		/********************************** play ****************************/
		childInfo.play.setOnClickListener(new View.OnClickListener() {

			// The listener is replaced on each bind so it closes over this row's map. Each click
			// starts its own thread, and it uses the same id and voice rules as the visibility
			// logic, with a mode 2 row lacking "voice" passing 0.
			public void onClick(View v) {
				new Thread() {
					public void run() {
						if (searchbarType == 1) {
							if (!mainApp.PlayWord(context, map
									.get("name").toString().trim(), did, voice))
								return;
						} else {
							if (!mainApp.PlayWord(context, map
									.get("name").toString().trim(), map.get("did") + "",
									map.containsKey("voice") ? Integer
											.parseInt(map.get("voice") + "")
											: 0))
								return;
						}

					}
				}.start();

			}
		});
		/********************** add **************************************/
		childInfo.addnote.setOnClickListener(new View.OnClickListener() {

			// Always sends the adapter's did and voice, matching mode 1, the only mode where this
			// button is visible. A null desc is sent as empty, and online is 1 when the row has an
			// "online" key.
			public void onClick(View arg0) {
				addNote.AddNote( did, "" + map.get("name"),
						 map.get("desc") == null ? "" : "" + map.get("desc"), map
								.containsKey("online") ? 1 : 0, voice);
			}
		});
		return convertView;
	}

}
