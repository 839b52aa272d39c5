/*
 * Lets the user choose and order the entries of a search list. Items come from one of two sources:
 * a direct dictionary-list request when type is 0, or an OfflineResourceThread reply delivered to
 * handler for any other type. showList merges them with the previously saved selection. The
 * adapter is backed by arrayList, so drag-drops, swipe removals and checkbox changes all edit that
 * list in place. When the activity stops, the ids of the checked items, in their current order,
 * are sent back as the saved list for the same type.
 */
package com.altavel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.tools.thread.OfflineResourceThread;
import com.altavel.view.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class SettingDictSearch extends RemwordActionbarActivity {
	SettingDictSearchAdapter adapter;
	DragSortListView listView;
	/**
	 * Backing list shared by the adapter, showList and onStop; its order is the order that onStop
	 * saves.
	 */
	ArrayList<BasicBSONObject> arrayList = new ArrayList<BasicBSONObject>();
	/**
	 * 0 loads the dictionary list directly, and any other value loads through the offline thread.
	 * The same value is passed both when the saved selection is fetched and when it is stored.
	 */
	int type = 0;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_dict_search);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		type = getIntent().getIntExtra("type", 0);
		getSupportActionBar().setTitle(
				getString(type == 1 ? R.string.settingdict
						: R.string.settinginfo));
		listView = (DragSortListView) findViewById(R.id.setting_dict_search_list);
		listView.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				// Removing and then inserting at the target index reorders arrayList itself,
				// because the adapter wraps it; this new order is what onStop sends.
				BasicBSONObject item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);

			}
		});

		listView.setRemoveListener(new DragSortListView.RemoveListener() {

			@Override
			public void remove(int which) {
				adapter.remove(adapter.getItem(which));
			}
		});
		adapter = new SettingDictSearchAdapter();
		listView.setAdapter(adapter);
		if (type == 0) {
			getDictInfo();
		} else {
			OfflineResourceThread thread = new OfflineResourceThread(handler,
					mainApp,0);
			thread.data.append("actionFlag", 2);
			thread.voiceAction = 0;
			thread.start();
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showList((ArrayList<BasicBSONObject>) msg.obj);
				break;

			default:
				break;
			}
		}

	};

	class SettingDictSearchAdapter extends ArrayAdapter<BasicBSONObject> {

		public SettingDictSearchAdapter() {
			super(SettingDictSearch.this, R.layout.setting_dict_search_list_item,
					arrayList);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public BasicBSONObject getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.setting_dict_search_list_item, null);
				holder.name = (TextView) convertView
						.findViewById(R.id.artist_name_textview);
				holder.view = (ImageView) convertView.findViewById(R.id.drag);
				holder.box = (CheckBox) convertView.findViewById(R.id.artist_box);

				holder.box
						.setButtonDrawable(isLight ? R.drawable.rf_sechbar_box_status
								: R.drawable.rf_sechbar_box_status_dark);
				holder.view
						.setBackgroundResource(isLight ? R.drawable.rf_drag_dark
								: R.drawable.rf_drag_light);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final BasicBSONObject basicBSONObject = getItem(position);
			String id = basicBSONObject.getString("id");
			// The listener is attached before the setChecked call below, so on a recycled row the
			// checked state is written into this position's object, not into the object the view
			// showed before.
			holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					basicBSONObject.put("box", isChecked);
				}
			});
			holder.name.setText(basicBSONObject.getString("name"));
			if (basicBSONObject.getBoolean("box")) {
				holder.box.setChecked(true);
			} else {
				holder.box.setChecked(false);
			}

			return convertView;
		}
	}

	class ViewHolder {
		CheckBox box;
		TextView name;
		ImageView view;
	}

	/**
	 * Rebuilds arrayList from tempList. Items named in the saved list come first, in saved order,
	 * and the rest follow in tempList order; box is true only for saved ids. Example: saved [b, a]
	 * and tempList [a, b, c] give [b, a, c] with b and a checked. Matched items are removed from
	 * tempList so the later addAll does not add them twice. If the saved-list request fails,
	 * nothing is added and the list is only redrawn.
	 */
	public void showList(ArrayList<BasicBSONObject> tempList) {
		BasicBSONObject searchResult = mainApp.getBNData(mainApp.GET_SEARCHLIST,
				null, null, new String[] { "type" }, new int[] { type });
		if (searchResult.getInt("ok") == 1) {
			ArrayList<String> box = (ArrayList<String>) searchResult.get("list");
			for (String str : box) {
				for (Iterator<BasicBSONObject> iterator = tempList.iterator(); iterator
						.hasNext();) {
					BasicBSONObject object = iterator.next();
					if (str.equals(object.getString("id"))) {
						arrayList.add(object);
						iterator.remove();
						break;
					}
				}
			}
			arrayList.addAll(tempList);
			for (BasicBSONObject object : arrayList) {
				String id = object.getString("id");
				for (String str : box) {
					// Each put overwrites the previous one, so box ends true only if some saved id
					// matched before the loop stopped.
					boolean b = id.equals(str);
					object.put("box", b);
					if (b)
						break;
				}
			}

		}
		adapter.notifyDataSetChanged();
	}

	public void getDictInfo() {
		BasicBSONObject basicBSONObject = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_LIST,
				new String[] { "groupid" }, new String[] { "all" }, null, null);
		if (basicBSONObject.getInt("ok") == 1) {
			ArrayList<BasicBSONObject> tempList = (ArrayList<BasicBSONObject>) basicBSONObject
					.get("dicts");
			showList(tempList);
		}
	}

	@Override
	protected void onStop() {
		// Only checked items are sent, so unchecked items fall back to the incoming order on the
		// next load.
		if (!arrayList.isEmpty()) {
			ArrayList<String> list = new ArrayList<String>();
			for (BasicBSONObject basicBSONObject : arrayList) {
				String id = basicBSONObject.getString("id");
				if (basicBSONObject.getBoolean("box")) {
					list.add(id);
				}
			}
			BasicBSONObject msgobj = new BasicBSONObject();
			msgobj.append("opt", mainApp.SET_SEARCHLIST);
			msgobj.append("list", list);
			msgobj.append("type", type);
			mainApp.sendMsg(BSON.encode(msgobj));
		}
		super.onStop();
	}
}
