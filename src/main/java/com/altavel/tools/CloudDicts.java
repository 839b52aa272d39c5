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
 * The cloud dictionary list, shown in the given container (mode 0 guest page, mode 2 Clouddict).
 * A row opens BookIntroduction with request code 5; the host then posts 2 (clear) and 1 (reload).
 */
public class CloudDicts {
	private RemwordApp mainApp;
	private Activity activity;
	private ArrayList<BasicBSONObject> dicts = new ArrayList<BasicBSONObject>();
	private CloudDictAdapter adapter;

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
		ListView listView = new ListView(activity);
		adapter = new CloudDictAdapter(dicts, activity, activity.getLayoutInflater(), listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BasicBSONObject dict = dicts.get(position);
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

	/** Back is never taken here: the list has no inner pages. */
	public boolean customBack() {
		return false;
	}

	/** Catalogue search with an empty key (NETQUERYDATA type 3), off the UI thread. */
	private void load() {
		new Thread() {
			public void run() {
				handler.obtainMessage(3, mainApp.getBNData(mainApp.NETQUERYDATA, new String[] { "key" }, new String[] { "" },
						new String[] { "skip", "limit", "type" }, new int[] { 0, 50, 3 })).sendToTarget();
			}
		}.start();
	}
}
