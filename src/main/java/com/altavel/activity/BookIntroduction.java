/*
 * Shows one cloud dictionary's catalogue entry and lets the user add it. onResume queries the
 * catalogue off the UI thread, and show() builds the detail text there, then hands the matching
 * row to the UI thread, where it becomes the row field and add is enabled; the add and cancel
 * listeners read row, so they rely on that order. Adding a free dictionary starts a download whose
 * progress reaches handler as message 11, while a priced one goes through buy(), whose reply
 * arrives as message 5. onCreate also reattaches handler to a download already running for this
 * dictionary, so reopening the screen keeps showing its progress.
 */
package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.bean.localdict.CData;
import com.altavel.tools.thread.DownDictRecord;
import com.altavel.tools.thread.DownDictThread;

import java.util.List;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Introduction of one cloud dictionary (Bundle dict_info: dict_id, name, publish): its catalogue row
 * (NETQUERYDATA type 3 by name), adding it (a free one is downloaded through DownDictRecord with
 * progress and can be cancelled; a priced one goes to the purchase check), its comments and publisher.
 */
public class BookIntroduction extends RemwordActionbarActivity {
	/**
	 * Operation code handed to getBNData for the purchase check in buy(); unlike the other
	 * requests it is a local constant rather than one of mainApp's codes.
	 */
	private static final int BUY_DICT = 2153;
	private Bundle info;
	private TextView detail, progress;
	private Button add, cancel;
	/**
	 * Assigned only inside show(), on the UI thread; the add, cancel, comments and publisher
	 * listeners all read its id, counts and price type.
	 */
	private BasicBSONObject row;

	/** 11 a download's progress (obj CData), -74 its error (obj reply), 5 a purchase reply (obj). */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 11) {
				CData data = (CData) msg.obj;
				// success 1 shows the added text, 0 the stopped text, and -1 (CData's starting
				// value, still running) the status text followed by the progress text.
				progress.setText(data.success == 1 ? getString(R.string.dict_added)
						: data.success == 0 ? getString(R.string.dict_stopped) : data.text_status + " " + data.down_progress_text);
				// Cancel stays visible only while the transfer is still running, that is while
				// success is -1.
				cancel.setVisibility(data.success == -1 ? View.VISIBLE : View.GONE);
			} else if (msg.what == -74 || msg.what == 5) {
				// Both an error and a purchase reply are BSON objects whose "error" field is shown
				// as is, and the cancel button is hidden for either.
				cancel.setVisibility(View.GONE);
				progress.setText(((BasicBSONObject) msg.obj).getString("error"));
			}
		}
	};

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
		add = button(page, R.string.dict_add, R.id.rf_intro_add);
		// Enabled only by show(), once the catalogue row has been stored.
		add.setEnabled(false);
		progress = new TextView(this);
		page.addView(progress);
		cancel = button(page, R.string.cancel, R.id.rf_intro_cancel);
		cancel.setVisibility(View.GONE);
		button(page, R.string.dictcomments, R.id.rf_intro_comments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("dict_id", info.getString("dict_id"));
				// The counts travel as strings, built from row's integer fields.
				bundle.putString("comment_count", "" + row.getInt("comment_count"));
				bundle.putString("publish", info.getString("publish"));
				startActivity(new Intent(BookIntroduction.this, UserComment.class).putExtra("dictInfo", bundle));
			}
		});
		button(page, R.string.dict_publisher, R.id.rf_intro_publisher).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("user", row.getString("cu"));
				bundle.putString("pubnum", "" + row.getInt("pubnum"));
				startActivity(new Intent(BookIntroduction.this, PublisherInfo.class).putExtra("user_publish", bundle));
			}
		});
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any nonzero pricetype counts as priced and goes to the purchase check instead of
				// a download.
				if (row.getInt("pricetype") != 0) {
					buy();
				} else if (!mainApp.isNetworkAvailable(BookIntroduction.this)) {
					mainApp.getToast(getString(R.string.intenetFalse)).show();
				} else if (mainApp.traversingDictThread(row.getString("id")) == null) {
					CData data = new CData();
					// isimport 2 marks a download in CData, where 1 marks an import.
					data.isimport = 2;
					data.id = row.getString("id");
					DownDictRecord.downdata(data, handler, mainApp, 2);
					progress.setText(R.string.waitfor_download);
					cancel.setVisibility(View.VISIBLE);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DownDictThread thread = mainApp.traversingDictThread(row.getString("id"));
				if (thread == null)
					return;
				// flag is cleared on the UI thread before closeSync is called on a separate
				// thread, so the click handler returns without waiting for closeSync.
				thread.flag = false;
				new Thread() {
					public void run() {
						thread.closeSync();
					}
				}.start();
			}
		});
		setContentView(page);
		// Looked up by dict_info's id, because row has not been loaded yet at this point.
		DownDictThread running = mainApp.traversingDictThread(info.getString("dict_id"));
		if (running != null)
			running.SetHandler(handler);
	}

	/** The catalogue row, again after the comments or publisher screen (its comment count may have changed). */
	@Override
	protected void onResume() {
		super.onResume();
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				// Searches by the dictionary's name with skip 0, limit 20 and type 3; the name may
				// match several dictionaries, so only the row whose id equals dict_id is shown. If
				// it is not among those 20 hits, show() is never called and add stays disabled.
				List<BasicBSONObject> rows = (List<BasicBSONObject>) mainApp.getBNData(mainApp.NETQUERYDATA,
						new String[] { "key" }, new String[] { info.getString("name") },
						new String[] { "skip", "limit", "type" }, new int[] { 0, 20, 3 }).get("list");
				for (int i = 0; rows != null && i < rows.size(); i++)
					if (rows.get(i).getString("id").equals(info.getString("dict_id")))
						show(rows.get(i));
			}
		}.start();
	}

	private Button button(LinearLayout page, int text, int id) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(text);
		page.addView(button);
		return button;
	}

	/** The purchase check of the billing service; nothing is unlocked unless it reports the dictionary paid. */
	private void buy() {
		new Thread() {
			public void run() {
				handler.obtainMessage(5, mainApp.getBNData(BUY_DICT, new String[] { "dict_id" },
						new String[] { row.getString("id") }, null, null)).sendToTarget();
			}
		}.start();
	}

	private void show(final BasicBSONObject found) {
		final StringBuilder text = new StringBuilder();
		if (found.getString("desc") != null)
			text.append(found.getString("desc")).append('\n');
		text.append(getString(R.string.notessnum)).append(found.getInt("item_count")).append('\n');
		text.append(getString(R.string.filesize)).append(found.getString("size")).append('\n');
		List<?> price = (List<?>) found.get("price");
		final boolean free = found.getInt("pricetype") == 0;
		// For a priced dictionary the first element of the price list supplies the amount, from
		// its field p; for a free one the list is not read.
		text.append(free ? getString(R.string.dict_free) : "¥" + ((BasicBSONObject) price.get(0)).get("p"));
		runOnUiThread(new Runnable() {
			public void run() {
				// row is assigned here, on the UI thread, at the same step that enables add.
				row = found;
				detail.setText(text);
				add.setText(free ? R.string.dict_add : R.string.dict_buy);
				add.setEnabled(true);
				// local 1 marks the dictionary as already present; while a download for it is
				// running, that note is not written over the progress text.
				if (found.getInt("local") == 1 && mainApp.traversingDictThread(found.getString("id")) == null)
					progress.setText(R.string.dict_local);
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
