/*
 * Fragment with two stacked lists in one FrameLayout: the dictionaries of groupid and, after a
 * tap, that dictionary's words with a bookmark footer. Visibility decides which list shows. Server
 * requests run on plain threads that post their replies to bookListHandler, which updates the
 * lists on the UI thread. While the fragment is resumed, watch repeats every 500 ms to follow
 * DownDictRecord's transfers. A refresh started by message 13 ends in show(), which sends message
 * 29 to MainInterface once no transfer remains.
 */
package com.altavel.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.activity.MainInterface;
import com.altavel.adapter.LocalDictAdapter;
import com.altavel.adapter.LocalEntryAdapter;
import com.altavel.bean.localdict.CData;
import com.altavel.bean.localdict.Dict;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.DictThread;
import com.altavel.tools.thread.DownDictRecord;
import com.altavel.tools.thread.SaveEntryMarks;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Tab 0: the local dictionaries of the current group (PACKET_TYPE_GET_DICT_LIST). A row opens its
 * word list (LocalEntryAdapter) in the tab; the header row of that list returns to the dictionaries.
 * A long press on a word bookmarks it (SaveEntryMarks); the bookmarks are listed under the words.
 */
public class LexiconFragment extends Fragment {
	/**
	 * Request types passed to getBNData, for the update check and for one dictionary's word list.
	 */
	private static final int CHECK_UPDATE = 2150, ENTRIES = 2151;
	public BaseAdapter mAdapter;
	/** False while a refresh (message 13) runs. */
	public boolean updateComplete = true;
	public String groupid;
	private RemwordApp mainApp;
	/**
	 * LocalDictAdapter was given this instance, so the list is cleared and refilled in place,
	 * never replaced.
	 */
	private ArrayList<Dict> dicts = new ArrayList<Dict>();
	/**
	 * Backs wordAdapter in place; because of the header row, list position p shows words index p -
	 * 1.
	 */
	private ArrayList<BasicBSONObject> words = new ArrayList<BasicBSONObject>();
	private ListView listView, wordView;
	private TextView wordHead;
	/** The open dictionary's bookmarks, under its words. */
	private LinearLayout marks;
	private LocalEntryAdapter wordAdapter;
	/** DownDictRecord.ended at the last look. */
	private int ended;

	/**
	 * 0 and 1 reload the group, 2 carries a list reply (obj), 3 a word list (obj), 13 checks for
	 * updates and downloads them, 11 is a transfer's progress, -74 its error.
	 */
	public Handler bookListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
			case 1:
				load();
				break;
			case 2:
				show((BasicBSONObject) msg.obj);
				break;
			case 3:
				showWords((BasicBSONObject) msg.obj);
				break;
			case 13:
				updateComplete = false;
				checkUpdate();
				break;
			case 11:
			case -74:
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/** While transfers run the rows are redrawn with their progress; the list reloads when the last one ends. */
	private Runnable watch = new Runnable() {
		public void run() {
			// While any download thread exists, the rows keep redrawing. Once none remain, a
			// change in DownDictRecord.ended since the last pass means a transfer finished, so the
			// list is fetched again.
			boolean running = DownDictRecord.threads.size() > 0;
			if (running)
				mAdapter.notifyDataSetChanged();
			else if (ended != DownDictRecord.ended)
				load();
			// Recorded on every pass, so a finished transfer triggers one reload rather than one
			// per tick.
			ended = DownDictRecord.ended;
			// Reposts itself; onPause removes it, so it stops while the tab is hidden.
			bookListHandler.postDelayed(this, 500);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApp = (RemwordApp) getActivity().getApplication();
		// Falls back to all when no group has been chosen before.
		groupid = mainApp.DefaultSetting.getString("dictlastid", "all");
		listView = new ListView(getActivity());
		mAdapter = new LocalDictAdapter(dicts, listView, getActivity());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This list has no header, so position indexes dicts directly.
				openWords(dicts.get(position));
			}
		});
		wordView = new ListView(getActivity());
		wordHead = new TextView(getActivity());
		wordHead.setPadding(20, 20, 20, 20);
		// The header sits at position 0, so the word at index i appears at list position i + 1.
		wordView.addHeaderView(wordHead);
		wordAdapter = new LocalEntryAdapter(words, getActivity(), wordView, mainApp, null);
		wordAdapter.setDisplay(true);
		wordAdapter.setVoice(1);
		wordView.setAdapter(wordAdapter);
		wordView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header naming the dictionary; tapping it goes back to the
				// dictionary list.
				if (position == 0) {
					wordView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}
		});
		wordView.setVisibility(View.GONE);
		marks = new LinearLayout(getActivity());
		marks.setOrientation(LinearLayout.VERTICAL);
		wordView.addFooterView(marks);
		wordView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Rejects the header (0) and the footer (words.size() + 1), since neither is a
				// word.
				if (position < 1 || position > words.size())
					return false;
				BasicBSONObject word = words.get(position - 1);
				// stack stores the word's index in words; showMarks turns it back into list
				// position stack + 1.
				mainApp.marksObject = new BasicBSONObject("dict_id", wordAdapter.getDict_id())
						.append("item_id", word.getString("item_id")).append("marks_name", word.getString("name"))
						.append("stack", position - 1).append("addmarks", 1).append("time", mainApp.getNowTime());
				// The callback receives the saved bookmark list and repaints the footer with it.
				new SaveEntryMarks(wordAdapter.getDict_id(), mainApp, getActivity(), 1, new SaveEntryMarks.marksCallback() {
					public void reSetMarksBack(ArrayList<BasicBSONObject> stackList) {
						showMarks(stackList);
					}
				});
				// Consuming the long press keeps it from also counting as a tap.
				return true;
			}
		});
		// Both lists fill the same frame, and only one is visible at a time.
		android.widget.FrameLayout page = new android.widget.FrameLayout(getActivity());
		page.addView(listView);
		page.addView(wordView);
		return page;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, then starts watch at once.
		load();
		bookListHandler.post(watch);
	}

	@Override
	public void onPause() {
		bookListHandler.removeCallbacks(watch);
		super.onPause();
	}

	private void load() {
		// Copied into a final local, so the thread asks for the group current at the call even if
		// groupid changes later.
		final String group = groupid;
		new Thread() {
			public void run() {
				// getBNData runs off the UI thread; the reply returns as message 2 for show().
				bookListHandler.obtainMessage(2, mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_LIST,
						new String[] { "groupid" }, new String[] { group }, null, null)).sendToTarget();
			}
		}.start();
	}

	/** Asks which local dictionaries have a newer version (or an unfinished download) and downloads them. */
	private void checkUpdate() {
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				// A reply without list leaves the loop with nothing to do.
				List<BasicBSONObject> rows = (List<BasicBSONObject>) mainApp.getBNData(CHECK_UPDATE, null, null, null, null).get("list");
				for (int i = 0; rows != null && i < rows.size(); i++) {
					CData data = new CData();
					data.isimport = 2;
					data.id = rows.get(i).getString("id");
					// Dictionaries that already have a transfer thread are skipped, so a repeated
					// check queues no duplicates.
					if (mainApp.traversingDictThread(data.id) == null)
						DownDictRecord.downdata(data, bookListHandler, mainApp, 2);
				}
				// Message 1 reloads the list right after queuing, without waiting for the
				// downloads.
				bookListHandler.sendEmptyMessage(1);
			}
		}.start();
	}

	private void openWords(final Dict dict) {
		wordHead.setText("‹ " + dict.name);
		wordAdapter.setDict_id(dict.id);
		mainApp.fileDictid = dict.id;
		// Old words are cleared at once, so the previous dictionary's rows don't show while the
		// new list loads.
		words.clear();
		wordAdapter.notifyDataSetChanged();
		listView.setVisibility(View.GONE);
		wordView.setVisibility(View.VISIBLE);
		marks.removeAllViews();
		// Two requests run side by side. DictThread action 22 fetches the settings that hold the
		// bookmarks for marksHandler, and the thread below fetches the words as message 3.
		DictThread read = new DictThread(mainApp, marksHandler);
		read.dictAction = 22;
		read.data.append("dict_id", dict.id);
		read.start();
		new Thread() {
			public void run() {
				bookListHandler.obtainMessage(3, mainApp.getBNData(ENTRIES, new String[] { "dict_id" },
						new String[] { dict.id }, null, null)).sendToTarget();
			}
		}.start();
	}

	/** 22 carries the open dictionary's settings (obj), with its bookmarks in readpos. */
	private Handler marksHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The readpos list replaces the footer's rows.
			showMarks((List<BasicBSONObject>) ((BasicBSONObject) msg.obj).get("readpos"));
		}
	};

	/** One row per bookmark; a tap scrolls the word list to its word. */
	private void showMarks(List<BasicBSONObject> list) {
		marks.removeAllViews();
		for (final BasicBSONObject mark : list) {
			TextView row = new TextView(getActivity());
			row.setPadding(20, 20, 20, 20);
			row.setText(getString(R.string.dictmark) + mark.getString("marks_name"));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Adding 1 skips the header row, matching how stack was stored.
					wordView.setSelection(1 + mark.getInt("stack"));
				}
			});
			marks.addView(row);
		}
	}

	@SuppressWarnings("unchecked")
	private void showWords(BasicBSONObject reply) {
		words.clear();
		// A reply without list leaves the word list empty.
		if (reply.get("list") != null)
			words.addAll((List<BasicBSONObject>) reply.get("list"));
		wordAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void show(BasicBSONObject reply) {
		dicts.clear();
		List<BasicBSONObject> rows = (List<BasicBSONObject>) reply.get("dicts");
		// A reply without dicts yields an empty list.
		for (int i = 0; rows != null && i < rows.size(); i++) {
			BasicBSONObject row = rows.get(i);
			Dict dict = new Dict();
			dict.id = row.getString("id");
			dict.name = row.getString("name");
			// Missing user and expire become empty strings and missing counts 0; the other string
			// fields have no default.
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
		// Only a refresh started by message 13 reports here, and only once no download thread
		// remains; otherwise a later reload from watch repeats this check.
		if (!updateComplete && DownDictRecord.threads.size() == 0) {
			updateComplete = true;
			((MainInterface) getActivity()).handler.sendEmptyMessage(29);
		}
	}
}
