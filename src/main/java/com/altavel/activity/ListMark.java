/*
 * Lists the open notebook's bookmarks and returns the chosen one to the caller. Each BSON bookmark
 * is copied into a HashMap with its marks_name also stored under name for ListMarkAdapter, and a
 * click copies the KEYS fields of that map into the result intent as strings.
 */
package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.adapter.ListMarkAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Bookmarks of the open notebook (mainApp.Marklist). A choice returns result 3 with dict_id,
 * item_id, desc, skip, order and voice as String extras.
 */
public class ListMark extends RemwordActionbarActivity {
	/**
	 * The fields sent back; each present value goes through toString, so numbers such as skip or
	 * order arrive as strings, and a missing field is put as a null String.
	 */
	private static final String[] KEYS = { "dict_id", "item_id", "desc", "skip", "order", "voice" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.notemarkmanage);
		final ArrayList<HashMap<String, Object>> marks = new ArrayList<HashMap<String, Object>>();
		for (Object mark : mainApp.Marklist) {
			HashMap<String, Object> row = new HashMap<String, Object>((BasicBSONObject) mark);
			row.put("name", row.get("marks_name"));
			marks.add(row);
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ListMarkAdapter(mainApp, getLayoutInflater(), marks));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				for (String key : KEYS) {
					Object value = marks.get(position).get(key);
					data.putExtra(key, value == null ? null : value.toString());
				}
				setResult(3, data);
				finish();
			}
		});
		setContentView(listView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
