package com.altavel.activity;

import android.os.Bundle;

/**
 * Replaces the text of one notebook entry (extras dict_id, book_id, item_id); returns result 4.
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
	}

	@Override
	protected void send(String text) {
		request(mainApp.ADDCUSTOMZINE, new String[] { "book_id", "dict_id", "title", "content" },
				new String[] { bookId, dictId == null ? "" : dictId, itemId, itemId + "<br/>" + text.replace("\n", "<br/>") }, 4);
	}
}
