/*
 * Notebook tab. load() and request() fetch on background threads and hand the replies to handler,
 * which refills books, the SimpleAdapter's data, or starts a sync. A sync runs in order: message
 * 13, a 321 request, then sync() picks the notebooks with a positive update count and starts
 * SynNotesThread. That thread's progress (17) and end (19) messages finish in syncEnd(), which
 * sends message 29 to MainInterface.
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
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.altavel.activity.MainInterface;
import com.altavel.activity.NotesBrowse;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.SynNotesThread;

import java.util.ArrayList;
import java.util.List;

import panso.remwordfour.R;

import org.bson.BasicBSONObject;

/**
 * Tab 1: the notebooks of the current group (GETBOOKLIST) with their entry and due counts; a row
 * opens NotesBrowse. Message 13 syncs the notebooks with pending changes (opt 321).
 */
public class NotesListFragment extends Fragment {
	/** False while a sync (message 13) runs. */
	public boolean updateComplete = true;
	/**
	 * Group whose notebooks are listed; request() sends all when the group is null.
	 */
	public String Groupid;
	private RemwordApp mainApp;
	private ArrayList<BasicBSONObject> books = new ArrayList<BasicBSONObject>();
	private SimpleAdapter adapter;
	private TextView progress;
	/**
	 * Set only when a sync starts, so a message 17 that arrives before then is ignored.
	 */
	private SynNotesThread thread;

	/**
	 * 1 reloads the group, 13 syncs; from SynNotesThread 17 is progress and 19 without obj the end;
	 * a GETBOOKLIST reply (what 2) fills the rows, a 321 reply (what 321) starts the sync.
	 */
	public Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				load();
			} else if (msg.what == 13) {
				updateComplete = false;
				request(321, null);
			} else if (msg.what == 17 && thread != null) {
				progress.setText(thread.proText);
				progress.setVisibility(View.VISIBLE);
			} else if (msg.what == 19 && msg.obj == null) {
				syncEnd();
				load();
			} else if (msg.what == 321) {
				sync((BasicBSONObject) msg.obj);
			} else if (msg.what == 2) {
				books.clear();
				// A reply without books leaves the list empty.
				Object list = ((BasicBSONObject) msg.obj).get("books");
				if (list != null)
					books.addAll((List<BasicBSONObject>) list);
				// info fills the adapter's second line: count 12 and review 3 fill notebook_counts
				// with 12 and 3, and missing counts show as 0.
				for (BasicBSONObject book : books)
					book.put("info", getString(R.string.notebook_counts, book.getInt("count", 0), book.getInt("review", 0)));
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp = (RemwordApp) getActivity().getApplication();
		Groupid = mainApp.DefaultSetting.getString("booklastid", "all");
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		progress = new TextView(getActivity());
		progress.setVisibility(View.GONE);
		view.addView(progress);
		ListView listView = new ListView(getActivity());
		view.addView(listView);
		// name and info go to text1 and text2; books is the adapter's data, so it is refilled in
		// place.
		adapter = new SimpleAdapter(getActivity(), books, android.R.layout.simple_list_item_2, new String[] { "name", "info" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BasicBSONObject book = books.get(position);
				// The chosen notebook reaches NotesBrowse through mainApp fields, not through the
				// Intent.
				mainApp.book_id = book.getString("id");
				mainApp.book_name = book.getString("name");
				mainApp.book_total_count = book.getInt("count", 0);
				startActivity(new Intent(getActivity(), NotesBrowse.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the tab resumes.
		load();
	}

	private void load() {
		request(mainApp.GETBOOKLIST, Groupid);
	}

	/** Sends GETBOOKLIST or 321 for the group off the UI thread; the reply comes back as message opt. */
	private void request(final int opt, final String group) {
		new Thread() {
			public void run() {
				// Only opt 321 comes back as message 321; any other opt, GETBOOKLIST here, comes
				// back as message 2.
				handler.obtainMessage(opt == 321 ? 321 : 2, mainApp.getBNData(opt, new String[] { "groupid" },
						new String[] { group == null ? "all" : group }, null, null)).sendToTarget();
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private void sync(BasicBSONObject pending) {
		ArrayList<String> ids = new ArrayList<String>();
		// Only notebooks whose update count is above 0 are synced; a missing count counts as 0.
		if (pending.get("books") != null)
			for (BasicBSONObject book : (List<BasicBSONObject>) pending.get("books"))
				if (book.getInt("update", 0) > 0)
					ids.add(book.getString("id"));
		// With nothing to sync, syncEnd still runs, so updateComplete is restored and message 29
		// still goes out.
		if (ids.isEmpty()) {
			mainApp.getToast(getString(R.string.notes_uptodate)).show();
			syncEnd();
			return;
		}
		thread = new SynNotesThread(mainApp, ids, (MainInterface) getActivity());
		// The handler is set before start, so the thread's first messages reach this fragment.
		thread.SetHandler(handler);
		thread.start();
	}

	private void syncEnd() {
		updateComplete = true;
		progress.setVisibility(View.GONE);
		((MainInterface) getActivity()).handler.sendEmptyMessage(29);
	}
}
