package com.altavel.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.altavel.activity.MainInterface;
import com.altavel.adapter.LocalDictAdapter;
import com.altavel.bean.localdict.Dict;
import com.altavel.common.RemwordApp;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

/**
 * Tab 0: the local dictionaries of the current group (PACKET_TYPE_GET_DICT_LIST).
 */
public class LexiconFragment extends Fragment {
	public BaseAdapter mAdapter;
	/** False while a refresh (message 13) runs. */
	public boolean updateComplete = true;
	public String groupid;
	private RemwordApp mainApp;
	private ArrayList<Dict> dicts = new ArrayList<Dict>();

	/** 0 and 1 reload the group, 13 refreshes it with the spinner; a list reply (obj) fills the rows. */
	public Handler bookListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof BasicBSONObject) {
				show((BasicBSONObject) msg.obj);
			} else if (msg.what == 13) {
				updateComplete = false;
				load();
			} else if (msg.what == 0 || msg.what == 1) {
				load();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp = (RemwordApp) getActivity().getApplication();
		groupid = mainApp.DefaultSetting.getString("dictlastid", "all");
		ListView listView = new ListView(getActivity());
		mAdapter = new LocalDictAdapter(dicts, listView, getActivity());
		listView.setAdapter(mAdapter);
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		final String group = groupid;
		new Thread() {
			public void run() {
				bookListHandler.obtainMessage(2, mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_LIST,
						new String[] { "groupid" }, new String[] { group }, null, null)).sendToTarget();
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private void show(BasicBSONObject reply) {
		dicts.clear();
		List<BasicBSONObject> rows = (List<BasicBSONObject>) reply.get("dicts");
		for (int i = 0; rows != null && i < rows.size(); i++) {
			BasicBSONObject row = rows.get(i);
			Dict dict = new Dict();
			dict.id = row.getString("id");
			dict.name = row.getString("name");
			dict.user = row.getString("user", "");
			dict.expire = row.getString("expire", "");
			dict.logo = row.getString("logo");
			dict.logo_md5 = row.getString("logo_md5");
			dict.count = row.getInt("count", 0);
			dict.read_count = row.getInt("read_count", 0);
			dict.total_count = row.getInt("total_count", 0);
			dict.progress = row.getDouble("progress", 0);
			dicts.add(dict);
		}
		mAdapter.notifyDataSetChanged();
		if (!updateComplete) {
			updateComplete = true;
			((MainInterface) getActivity()).handler.sendEmptyMessage(29);
		}
	}
}
