package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.Arrays;

import panso.remwordfour.R;

/**
 * Picks a file or directory on the storage volume and returns it as extra "path". Extra "type": 2
 * voice-pack file, 3 data directory (SystemSetting, which reads no result: mainApp.ShiftFile moves
 * the data folder into it), absent = dictionary file.
 */
public class SelectFile extends RemwordActionbarActivity {
	private int type;
	private File dir;
	private File[] files;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(type == 3 ? R.string.selectdir : R.string.selectfile);
		ListView listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 goes up; it does nothing at the file-system root.
				File file = position == 0 ? dir.getParentFile() : files[position - 1];
				if (file == null)
					return;
				if (file.isDirectory())
					show(file);
				else if (type != 3)
					done(file);
			}
		});
		setContentView(listView);
		// The storage volume that holds the app's data.
		show(new File(mainApp.path).getParentFile());
	}

	private void show(File directory) {
		dir = directory;
		files = directory.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		adapter.clear();
		adapter.add("..");
		for (File file : files)
			adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		getSupportActionBar().setSubtitle(directory.getPath());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (type == 3)
			menu.add(0, 1, 0, R.string.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		else if (item.getItemId() == 1)
			done(dir);
		return super.onOptionsItemSelected(item);
	}

	private void done(File file) {
		String path = file.getPath();
		if (type == 3)
			mainApp.ShiftFile(path);
		setResult(RESULT_OK, new Intent().putExtra("path", path));
		finish();
	}
}
