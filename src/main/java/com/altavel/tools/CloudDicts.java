package com.altavel.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.altavel.activity.BookIntroduction;
import com.altavel.adapter.CloudDictAdapter;
import com.altavel.common.RemwordApp;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

/**
 * The cloud dictionary list, shown in the given container (mode 0 guest page: every dictionary;
 * mode 2 Clouddict: the categories, a category opening its dictionaries, Back returning to them).
 * A dictionary row opens BookIntroduction with request code 5; the host then posts 2 (clear) and 1 (reload).
 */
public class CloudDicts {
	private static final int CATEGORIES = 2152;
	private RemwordApp mainApp;
	private Activity activity;
	private ArrayList<BasicBSONObject> dicts = new ArrayList<BasicBSONObject>();
	private CloudDictAdapter adapter;
	private int mode;
	/** The open category of mode 2; null on the category page. */
	private String category;

	/** 1 reloads, 2 clears, 3 carries the catalogue reply (obj). */
	public Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				load();
				break;
			case 2:
				dicts.clear();
				adapter.notifyDataSetChanged();
				break;
			case 3:
				dicts.clear();
				Object list = ((BasicBSONObject) msg.obj).get("list");
				if (list != null)
					dicts.addAll((List<BasicBSONObject>) list);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	public CloudDicts(RemwordApp mainApp, Activity activity, View container, int mode) {
		this.mainApp = mainApp;
		this.activity = activity;
		this.mode = mode;
		ListView listView = new ListView(activity);
		adapter = new CloudDictAdapter(dicts, activity, activity.getLayoutInflater(), listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BasicBSONObject dict = dicts.get(position);
				if (dict.getString("size") == null) {
					category = dict.getString("id");
					load();
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("dict_id", dict.getString("id"));
				bundle.putString("name", dict.getString("name"));
				bundle.putString("useLimit", "part");
				bundle.putString("publish", dict.getString("publish"));
				mainApp.isIntoBookIntroduction = true;
				Intent intent = new Intent(activity, BookIntroduction.class);
				intent.putExtra("dict_info", bundle);
				activity.startActivityForResult(intent, 5);
			}
		});
		((ViewGroup) container).addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		load();
	}

	/** Back from a category's dictionaries returns to the categories. */
	public boolean customBack() {
		if (category == null)
			return false;
		category = null;
		load();
		return true;
	}

	/** The categories (mode 2), or the catalogue (NETQUERYDATA type 3 with an empty key, of the open category), off the UI thread. */
	private void load() {
		final String open = category;
		new Thread() {
			public void run() {
				handler.obtainMessage(3, mode == 2 && open == null ? mainApp.getBNData(CATEGORIES, null, null, null, null)
						: mainApp.getBNData(mainApp.NETQUERYDATA, new String[] { "key", "category" }, new String[] { "", open },
								new String[] { "skip", "limit", "type" }, new int[] { 0, 50, 3 })).sendToTarget();
			}
		}.start();
	}
}
