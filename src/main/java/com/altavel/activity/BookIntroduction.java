package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Introduction of one cloud dictionary (Bundle dict_info: dict_id, name, publish): its catalogue row
 * (NETQUERYDATA type 3 by name) and a button to its comments.
 */
public class BookIntroduction extends RemwordActionbarActivity {
	private Bundle info;
	private TextView detail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		info = getIntent().getBundleExtra("dict_info");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(info.getString("name"));
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		detail = new TextView(this);
		page.addView(detail);
		Button comments = new Button(this);
		comments.setText(R.string.dictcomments);
		comments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("dict_id", info.getString("dict_id"));
				bundle.putString("comment_count", "0");
				bundle.putString("publish", info.getString("publish"));
				startActivity(new Intent(BookIntroduction.this, UserComment.class).putExtra("dictInfo", bundle));
			}
		});
		page.addView(comments);
		setContentView(page);
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				List<BasicBSONObject> rows = (List<BasicBSONObject>) mainApp.getBNData(mainApp.NETQUERYDATA,
						new String[] { "key" }, new String[] { info.getString("name") },
						new String[] { "skip", "limit", "type" }, new int[] { 0, 20, 3 }).get("list");
				for (int i = 0; rows != null && i < rows.size(); i++)
					if (rows.get(i).getString("id").equals(info.getString("dict_id")))
						show(rows.get(i));
			}
		}.start();
	}

	private void show(BasicBSONObject row) {
		final StringBuilder text = new StringBuilder();
		if (row.getString("desc") != null)
			text.append(row.getString("desc")).append('\n');
		if (row.containsField("item_count"))
			text.append(getString(R.string.notessnum)).append(row.getInt("item_count")).append('\n');
		if (row.getString("size") != null)
			text.append(getString(R.string.filesize)).append(row.getString("size"));
		runOnUiThread(new Runnable() {
			public void run() {
				detail.setText(text);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
