/*
 * Edits the open notebook's memory settings on a form built in code. onCreate moves the inherited
 * content field into the new form for the intervals, adds one numeric field for each KEYS entry,
 * then loads the current values off the UI thread. send(), called by the inherited confirm item
 * with the trimmed text, checks the input and saves it on a background thread while the screen
 * closes at once.
 */
package com.altavel.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Memory settings of the open notebook (mainApp.book_id): the review intervals (days, rising),
 * play count and play delay (ms), read with GET_NOTES_SETTING and saved with SET_NOTES_SETTING.
 */
public class LocalnoteMemSet extends CreateNewNotes {
	/**
	 * Integer setting names; labels and fields use the same index order.
	 */
	private static final String[] KEYS = { "play_count", "play_delay" };
	private final int[] labels = { R.string.playcount, R.string.playdelay };
	private EditText[] fields = new EditText[KEYS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.notememset);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(R.string.memintervals);
		form.addView(title);
		((ViewGroup) content.getParent()).removeView(content);
		content.setSingleLine(true);
		content.setHint(null);
		form.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < KEYS.length; i++) {
			TextView label = new TextView(this);
			label.setText(labels[i]);
			form.addView(label);
			fields[i] = new EditText(this);
			fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			form.addView(fields[i]);
		}
		setContentView(form);
		new Thread() {
			public void run() {
				final BasicBSONObject setting = mainApp.getBNData(mainApp.GET_NOTES_SETTING, new String[] { "book_id" },
						new String[] { mainApp.book_id }, null, null);
				runOnUiThread(new Runnable() {
					public void run() {
						content.setText(setting.getString("intervals", ""));
						for (int i = 0; i < KEYS.length; i++)
							if (setting.containsField(KEYS[i]))
								fields[i].setText("" + setting.getInt(KEYS[i]));
					}
				});
			}
		}.start();
	}

	@Override
	protected void send(String text) {
		final String days = text.replace(" ", "");
		int last = 0;
		for (String day : days.split(",")) {
			// Spaces are removed first, then each interval must be 1 to 4 digits and greater than
			// the one before: "1, 2, 4, 7" passes, "1,3,3" fails at the second 3, "1,,2" fails on
			// the empty part and "0" fails because last starts at 0.
			if (!day.matches("\\d{1,4}") || Integer.parseInt(day) <= last) {
				mainApp.getToast(mainApp.getString(R.string.memintervals)).show();
				return;
			}
			last = Integer.parseInt(day);
		}
		final int[] values = new int[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			String value = fields[i].getText().toString();
			// An empty field stops the save with a prompt; otherwise its digits are parsed as an
			// int.
			if (value.length() < 1) {
				mainApp.getToast(mainApp.getString(R.string.inputcontent)).show();
				return;
			}
			values[i] = Integer.parseInt(value);
		}
		new Thread() {
			public void run() {
				mainApp.getBNData(mainApp.SET_NOTES_SETTING, new String[] { "book_id", "intervals" },
						new String[] { mainApp.book_id, days }, KEYS, values);
			}
		}.start();
		// The screen closes without waiting for SET_NOTES_SETTING, so its reply is never shown.
		finish();
	}
}
