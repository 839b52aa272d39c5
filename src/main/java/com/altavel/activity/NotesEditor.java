package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.paint.Palette;

import org.bson.BSONObject;

import panso.remwordfour.R;

/**
 * Replaces the text of one notebook entry (extras dict_id, book_id, item_id), shown to begin with; returns result 4.
 * Menu 2 opens the drawing pad, whose drawing (mainApp.PAINTRETURN) is added to the text.
 */
public class NotesEditor extends CreateNewNotes {
	private String bookId, itemId, dictId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getIntent().getStringExtra("book_id");
		itemId = getIntent().getStringExtra("item_id");
		dictId = getIntent().getStringExtra("dict_id");
		getSupportActionBar().setTitle(itemId);
		new Thread() {
			public void run() {
				// The form starts with the entry's present text, read from its row in the notebook.
				final BSONObject row = mainApp.GetNoteRow(bookId, dictId, itemId);
				if (row != null && row.get("desc") != null)
					runOnUiThread(() -> content.setText(("" + row.get("desc")).replace("<br/>", "\n")));
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 2, 0, R.string.drawing).setIcon(isLight ? R.drawable.rf_graffiti : R.drawable.rf_graffiti_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 2)
			startActivityForResult(new Intent(this, Palette.class), 2);
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2 && resultCode == RESULT_OK)
			content.append(mainApp.PAINTRETURN);
	}

	@Override
	protected void send(String text) {
		request(mainApp.ADDCUSTOMZINE, new String[] { "book_id", "dict_id", "title", "content" },
				new String[] { bookId, dictId == null ? "" : dictId, itemId, itemId + "<br/>" + text.replace("\n", "<br/>") }, 4);
	}
}
