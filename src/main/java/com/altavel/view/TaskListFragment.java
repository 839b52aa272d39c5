package com.altavel.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.altavel.adapter.TaskandPlanAdapter;
import com.altavel.common.RemwordApp;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

/**
 * Tab 2: the learning tasks (LISTTASKDATA), cached in mainApp.TaskObject for GETNEXTTIME.
 */
public class TaskListFragment extends Fragment {
	private RemwordApp mainApp;
	private ArrayList<BasicBSONObject> tasks = new ArrayList<BasicBSONObject>();
	private TaskandPlanAdapter adapter;

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			tasks.clear();
			Object list = ((BasicBSONObject) msg.obj).get("list");
			if (list != null)
				tasks.addAll((List<BasicBSONObject>) list);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp = (RemwordApp) getActivity().getApplication();
		ListView listView = new ListView(getActivity());
		adapter = new TaskandPlanAdapter(getActivity(), inflater, mainApp, tasks);
		listView.setAdapter(adapter);
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mainApp.TaskObject != null && System.currentTimeMillis() - mainApp.CACHTIMESTART < mainApp.GETNEXTTIME) {
			handler.obtainMessage(0, mainApp.TaskObject).sendToTarget();
			return;
		}
		new Thread() {
			public void run() {
				BasicBSONObject reply = mainApp.getBNData(mainApp.LISTTASKDATA, null, null, null, null);
				if (reply.getInt("ok") > 0) {
					mainApp.CACHTIMESTART = System.currentTimeMillis();
					mainApp.TaskObject = reply;
				}
				handler.obtainMessage(0, reply).sendToTarget();
			}
		}.start();
	}
}
