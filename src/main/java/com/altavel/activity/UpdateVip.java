package com.altavel.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Storage plan: used and base capacity and the paid-plan expiry from the global settings.
 */
public class UpdateVip extends RemwordActionbarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.taobaopay);
		final TextView info = new TextView(this);
		setContentView(info);
		new Thread() {
			public void run() {
				mainApp.GetSystemSetting();
				BasicBSONObject setting = mainApp.DefaultSetting;
				String vip = setting.getString("vip_expire");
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
		}.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
