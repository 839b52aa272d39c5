package com.altavel.activity;

import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.util.AddNote;

import panso.remwordfour.R;

/**
 * Writes a free-text note (ADDCUSTOMZINE): its first line is the title. From the main screen
 * (extra IsFromMain) AddNote picks the notebook; otherwise it goes to the open notebook and
 * returns result 1. Also the text form behind NotesEditor, LocalnoteCreate and LocalnoteMemSet
 * (send()).
 */
public class CreateNewNotes extends RemwordActionbarActivity {
	protected EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rf_user_correction);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.writenote);
		content = (EditText) findViewById(R.id.rf_correction_content);
		content.setSingleLine(false);
		content.setHint(R.string.content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.confirm)
				.setIcon(isLight ? R.drawable.rf_send_comment_view : R.drawable.rf_send_comment_view_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == 1) {
			String text = content.getText().toString().trim();
			if (text.length() < 1)
				mainApp.getToast(mainApp.getString(R.string.inputcontent)).show();
			else
				send(text);
		}
		return super.onOptionsItemSelected(item);
	}

	protected void send(String text) {
		int line = text.indexOf('\n');
		String title = line < 0 ? text : text.substring(0, line);
		String desc = line < 0 ? "" : text.substring(line + 1).replace("\n", "<br/>");
		if (getIntent().getBooleanExtra("IsFromMain", false)) {
			AddNote addNote = new AddNote(this);
			addNote.isNotes = true;
			addNote.setOnAddOverListener(new AddNote.onAddListener() {
				public void Over() {
					finish();
				}
				public void Back() {
				}
				public void Confirm() {
				}
				public void Cancel() {
				}
			});
			addNote.AddNote(null, title, desc);
		} else {
			request(mainApp.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" },
					new String[] { mainApp.book_id, title, title + "<br/>" + desc }, 1);
		}
	}

	/** Sends off the UI thread; ok > 0 sets the result and closes, otherwise a toast (-111: name taken). */
	protected void request(final int opt, final String[] keys, final String[] values, final int result) {
		new Thread() {
			public void run() {
				final int ok = mainApp.getBNData(opt, keys, values, null, null).getInt("ok");
				if (ok > 0) {
					setResult(result);
					finish();
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						mainApp.getToast(mainApp.getString(ok == -111 ? R.string.createrepeat : R.string.operateFalse)).show();
					}
				});
			}
		}.start();
	}
}
