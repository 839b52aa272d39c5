package com.altavel.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Quick word look-up window (notifications; action com.altavel.search with EXTRA_QUERY,
 * EXTRA_HEIGHT as a fraction of the screen and EXTRA_GRAVITY): local dictionaries first
 * (CHECKLOCALDATA type 4), then the network (NETQUERYDATA type 5).
 */
public class PluginSearchActivity extends RemwordActionbarActivity {
	private EditText key;
	private TextView result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float height = getIntent().getFloatExtra("EXTRA_HEIGHT", 0);
		if (height > 0) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * height));
			getWindow().setGravity(getIntent().getIntExtra("EXTRA_GRAVITY", Gravity.BOTTOM));
		}
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		key = new EditText(this);
		key.setSingleLine(true);
		key.setHint(R.string.searchcontent);
		key.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				query(key.getText().toString().trim());
				return true;
			}
		});
		page.addView(key);
		result = new TextView(this);
		page.addView(result);
		setContentView(page);
		String word = getIntent().getStringExtra("EXTRA_QUERY");
		if (word != null) {
			key.setText(word);
			query(word);
		}
	}

	private void query(final String word) {
		if (word.length() < 1)
			return;
		new Thread() {
			public void run() {
				String found = find(mainApp.CHECKLOCALDATA, word, 4);
				final String text = found != null ? found : find(mainApp.NETQUERYDATA, word, 5);
				runOnUiThread(new Runnable() {
					public void run() {
						result.setText(text != null ? text : getString(R.string.noresult));
					}
				});
			}
		}.start();
	}

	/** "name\ndesc" of the first hit, or null. */
	@SuppressWarnings("unchecked")
	private String find(int opt, String word, int type) {
		List<BasicBSONObject> list = (List<BasicBSONObject>) mainApp.getBNData(opt, new String[] { "key" }, new String[] { word },
				new String[] { "skip", "limit", "type" }, new int[] { 0, 1, type }).get("list");
		if (list == null || list.isEmpty())
			return null;
		List<BasicBSONObject> items = (List<BasicBSONObject>) list.get(0).get("items");
		if (items == null || items.isEmpty() || items.get(0).getString("desc") == null)
			return null;
		return list.get(0).getString("name") + "\n" + items.get(0).getString("desc");
	}
}
