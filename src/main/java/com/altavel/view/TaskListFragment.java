/*
 * Task tab. onResume shows the reply cached in mainApp.TaskObject while it is younger than
 * GETNEXTTIME milliseconds, and otherwise fetches LISTTASKDATA on a background thread. Both paths
 * end in handler, which refills tasks, the adapter's data. Only a reply with ok above 0 is cached,
 * and caching it restarts the cache clock.
 */
package com.altavel.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.altavel.activity.AddLearnPlan;
import com.altavel.activity.Localnotesreview;
import com.altavel.adapter.TaskandPlanAdapter;
import com.altavel.common.RemwordApp;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

/**
 * Tab 2: the learning tasks (LISTTASKDATA), cached in mainApp.TaskObject for GETNEXTTIME. A notebook's
 * task opens its review, a dictionary's task its plan.
 */
public class TaskListFragment extends Fragment {
	private RemwordApp mainApp;
	private ArrayList<BasicBSONObject> tasks = new ArrayList<BasicBSONObject>();
	private TaskandPlanAdapter adapter;

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every message carries a reply in obj; a reply without list clears the rows.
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
		// The adapter's rows are disabled; here a tap opens what the task names.
		adapter = new TaskandPlanAdapter(getActivity(), inflater, mainApp, tasks) {
			public boolean isEnabled(int position) {
				return true;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BasicBSONObject task = tasks.get(position);
				// Any type other than book opens the plan screen, and the Intent carries no task
				// data.
				if ("book".equals(task.getString("type"))) {
					// The notebook reaches Localnotesreview through mainApp fields; only the count
					// rides on the Intent.
					mainApp.book_id = task.getString("id");
					mainApp.book_name = task.getString("name");
					startActivity(new Intent(getActivity(), Localnotesreview.class).putExtra("reviewcount", task.getInt("count")));
				} else
					getActivity().startActivityForResult(new Intent(getActivity(), AddLearnPlan.class), 2);
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With GETNEXTTIME at 60000, a reply cached 30 s ago is reused, while one cached 90 s ago
		// is fetched again.
		if (mainApp.TaskObject != null && System.currentTimeMillis() - mainApp.CACHTIMESTART < mainApp.GETNEXTTIME) {
			handler.obtainMessage(0, mainApp.TaskObject).sendToTarget();
			// Returning here skips the request, so the cached reply shows without asking the
			// server.
			return;
		}
		new Thread() {
			public void run() {
				BasicBSONObject reply = mainApp.getBNData(mainApp.LISTTASKDATA, null, null, null, null);
				// A reply with ok at 0 or below is still shown but leaves the cache untouched, so
				// the next resume asks again.
				if (reply.getInt("ok") > 0) {
					mainApp.CACHTIMESTART = System.currentTimeMillis();
					mainApp.TaskObject = reply;
				}
				handler.obtainMessage(0, reply).sendToTarget();
			}
		}.start();
	}
}
