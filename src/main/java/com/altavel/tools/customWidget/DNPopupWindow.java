/*
 * Shows a drop-down of the groups of one type under a tab. Each show empties the list, then
 * fetches the groups on a worker thread, puts an "all" entry first and checks the current group. A
 * tap closes the popup and reports the group id with the type.
 */
package com.altavel.tools.customWidget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Drop-down list of the dictionary (type 1) or notebook (type 2) groups under a tab; the chosen
 * group goes to GroupCallBack.
 */
public class DNPopupWindow extends PopupWindow {
	public interface GroupCallBack {
		void getGroupSubList(String groupid, int type);
	}

	private Activity activity;
	private RemwordApp mainApp;
	private GroupCallBack callBack;
	private int type = 1;
	private String currentGroupid;
	private ListView listView;
	private ArrayList<BasicBSONObject> groups = new ArrayList<BasicBSONObject>();
	private SimpleAdapter adapter;

	public DNPopupWindow(Activity activity, RemwordApp mainApp, GroupCallBack callBack) {
		super(activity);
		this.activity = activity;
		this.mainApp = mainApp;
		this.callBack = callBack;
		listView = new ListView(activity);
		// Single-choice mode lets setItemChecked mark the current group's row.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new SimpleAdapter(activity, groups, android.R.layout.simple_list_item_single_choice,
				new String[] { "name" }, new int[] { android.R.id.text1 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// This reports the type field as it is at tap time, not the type captured for the
				// fetch.
				DNPopupWindow.this.callBack.getGroupSubList(groups.get(position).getString("id"), type);
			}
		});
		setContentView(listView);
		// The popup gets a background colour that depends on the theme, and together with
		// setOutsideTouchable this lets a touch outside close it; being focusable lets it receive
		// key events.
		setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(Constants.isLight ? R.color.Light : R.color.Dark)));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCurrentGroupid(String groupid) {
		currentGroupid = groupid;
	}

	/** Shows under the tab text, then fills the list from the engine (GETGROUPLIST) off the UI thread. */
	public void show(TextView anchor, TabPageIndicator parent) {
		// The list is emptied first, so entries from a previous show are not visible while the new
		// ones load.
		groups.clear();
		adapter.notifyDataSetChanged();
		// The width is half the indicator's, so a 720 px bar gives a 360 px popup.
		setWidth(parent.getWidth() / 2);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		showAsDropDown(anchor);
		// The type is captured now, so the request matches the type set at show time.
		final int groupType = type;
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				final ArrayList<BasicBSONObject> list = new ArrayList<BasicBSONObject>();
				// The "all" entry always comes first, even when the reply carries no list.
				list.add(new BasicBSONObject("id", "all").append("name", mainApp.getString(R.string.allgroups)));
				Object reply = mainApp.getBNData(mainApp.GETGROUPLIST, null, null, new String[] { "type" },
						new int[] { groupType }).get("list");
				if (reply != null)
					list.addAll((List<BasicBSONObject>) reply);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						groups.clear();
						groups.addAll(list);
						adapter.notifyDataSetChanged();
						// Only the row whose id equals currentGroupid is checked, so a null or
						// unmatched id checks none.
						for (int i = 0; i < groups.size(); i++)
							listView.setItemChecked(i, groups.get(i).getString("id").equals(currentGroupid));
					}
				});
			}
		}.start();
	}
}
