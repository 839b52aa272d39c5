/*
 * Shows the account's storage use and the space offers, and orders an offer the user confirms.
 * onCreate fetches the offers off the UI thread, adds them to offers on the UI thread and
 * refreshes the adapter, then showSpace() reads the global settings and posts the capacity text.
 * buy() asks for confirmation in a ButtonDialog, sends the order, toasts the reply and calls
 * showSpace() again so the shown capacity follows any change.
 */
package com.altavel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.dialog.ButtonDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Storage plan: used and base capacity and the paid-plan expiry from the global settings, and the
 * space offers (VIPPAY type 0). An offer is ordered (type 1); the space changes only when paid.
 */
public class UpdateVip extends RemwordActionbarActivity {
	private TextView info;
	/**
	 * Backing list of the SimpleAdapter; filled only on the UI thread and followed by
	 * notifyDataSetChanged.
	 */
	private final List<HashMap<String, Object>> offers = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.taobaopay);
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		info = new TextView(this);
		page.addView(info);
		ListView list = new ListView(this);
		adapter = new SimpleAdapter(this, offers, android.R.layout.simple_list_item_2, new String[] { "name", "price" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				buy(offers.get(position));
			}
		});
		page.addView(list);
		setContentView(page);
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				// type 0 asks for the offer list; the same operation with type 1 places an order
				// in buy().
				final Object list = mainApp.getBNData(mainApp.VIPPAY, null, null, new String[] { "type" }, new int[] { 0 }).get("list");
				runOnUiThread(new Runnable() {
					public void run() {
						if (list != null)
							for (BasicBSONObject o : (List<BasicBSONObject>) list) {
								HashMap<String, Object> row = new HashMap<String, Object>(o.toMap());
								// price arrives in hundredths and is shown with two decimals, so
								// 1990 becomes 19.90.
								row.put("price", String.format("%.2f", o.getInt("price") / 100.0));
								offers.add(row);
							}
						adapter.notifyDataSetChanged();
					}
				});
				showSpace();
			}
		}.start();
	}

	private void showSpace() {
		// Called only from background threads; the settings are read there and only the finished
		// text is posted to the UI thread.
		mainApp.GetSystemSetting();
		BasicBSONObject setting = mainApp.DefaultSetting;
		String vip = setting.getString("vip_expire");
		// Capacities are bytes divided by 1048576 into whole megabytes, so 5242880 shows as 5; the
		// template's [0] receives the used capacity and [1] the base capacity.
		final String text = getString(R.string.vipspace)
				.replace("[0]", "" + setting.getLong("current_capacity", 0) / 1048576)
				.replace("[1]", "" + setting.getLong("base_capacity", 0) / 1048576) + "\n"
				+ (vip == null || vip.length() <= 1 ? getString(R.string.novip) : getString(R.string.vipexpire) + vip);
		runOnUiThread(new Runnable() {
			public void run() {
				info.setText(text);
			}
		});
	}

	/** Confirms, orders the offer and shows the billing answer; the space is read again. */
	private void buy(final HashMap<String, Object> offer) {
		final ButtonDialog dialog = new ButtonDialog(this);
		dialog.setTitle(getString(R.string.taobaopay));
		dialog.setContent(getString(R.string.vipbuy).replace("[0]", "" + offer.get("name")).replace("[1]", "" + offer.get("price")));
		dialog.setConfirm(getString(R.string.confirm), new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				new Thread() {
					public void run() {
						final BasicBSONObject reply = mainApp.getBNData(mainApp.VIPPAY, new String[] { "id" },
								new String[] { "" + offer.get("id") }, new String[] { "type" }, new int[] { 1 });
						runOnUiThread(new Runnable() {
							public void run() {
								// Any ok above zero is reported as success; everything else as
								// unpaid.
								mainApp.getToast(reply.getInt("ok") > 0 ? getString(R.string.correction2) : getString(R.string.vipunpaid)).show();
							}
						});
						showSpace();
					}
				}.start();
			}
		});
		dialog.setCancel(getString(R.string.cancel), new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
