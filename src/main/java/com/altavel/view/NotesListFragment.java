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
import android.widget.SimpleAdapter;

import com.altavel.activity.MainInterface;
import com.altavel.activity.NotesBrowse;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.SynNotesThread;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

/**
 * Tab 1: the notebooks of the current group (GETBOOKLIST); a row opens NotesBrowse.
 */
public class NotesListFragment extends Fragment {
	/** False while a sync (message 13) runs. */
	public boolean updateComplete = true;
	public String Groupid;
	private RemwordApp mainApp;
	private ArrayList<BasicBSONObject> books = new ArrayList<BasicBSONObject>();
	private SimpleAdapter adapter;

	/**
	 * 1 reloads the group, 13 syncs its notebooks; 19 without obj ends the sync (SynNotesThread);
	 * a list reply (obj) fills the rows.
	 */
	public Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				load();
			} else if (msg.what == 13) {
				sync();
			} else if (msg.what == 19 && msg.obj == null) {
				syncEnd();
				load();
			} else if (msg.obj instanceof BasicBSONObject) {
				books.clear();
				Object list = ((BasicBSONObject) msg.obj).get("books");
				if (list != null)
					books.addAll((List<BasicBSONObject>) list);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp = (RemwordApp) getActivity().getApplication();
		Groupid = mainApp.DefaultSetting.getString("booklastid", "all");
		ListView listView = new ListView(getActivity());
		adapter = new SimpleAdapter(getActivity(), books, android.R.layout.simple_list_item_1, new String[] { "name" },
				new int[] { android.R.id.text1 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BasicBSONObject book = books.get(position);
				mainApp.book_id = book.getString("id");
				mainApp.book_name = book.getString("name");
				mainApp.book_total_count = book.getInt("count", 0);
				startActivity(new Intent(getActivity(), NotesBrowse.class));
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		load();
	}

	private void load() {
		final String group = Groupid;
		new Thread() {
			public void run() {
				handler.obtainMessage(2, mainApp.getBNData(mainApp.GETBOOKLIST, new String[] { "groupid" },
						new String[] { group }, null, null)).sendToTarget();
			}
		}.start();
	}

	private void sync() {
		ArrayList<String> ids = new ArrayList<String>();
		for (BasicBSONObject book : books)
			ids.add(book.getString("id"));
		if (ids.isEmpty()) {
			syncEnd();
			return;
		}
		updateComplete = false;
		SynNotesThread thread = new SynNotesThread(mainApp, ids, (MainInterface) getActivity());
		thread.SetHandler(handler);
		thread.start();
	}

	private void syncEnd() {
		updateComplete = true;
		((MainInterface) getActivity()).handler.sendEmptyMessage(29);
	}
}
