package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * The search screen for a word given by another app (action com.altavel.search with EXTRA_QUERY),
 * in a window EXTRA_HEIGHT of the screen high at EXTRA_GRAVITY; the review notification opens it
 * empty.
 */
public class PluginSearchActivity extends SearchActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		intent.putExtra("key", intent.getStringExtra("EXTRA_QUERY")).putExtra("isQuery", true);
		super.onCreate(savedInstanceState);
		float height = intent.getFloatExtra("EXTRA_HEIGHT", 0);
		if (height > 0) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * height));
			getWindow().setGravity(intent.getIntExtra("EXTRA_GRAVITY", Gravity.BOTTOM));
		}
	}
}
