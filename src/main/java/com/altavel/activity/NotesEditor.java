package com.altavel.activity;

import android.os.Bundle;

/**
 * Writes a note for one notebook entry (extras dict_id, book_id, item_id) into that notebook with
 * the entry as title; returns result 4.
 */
public class NotesEditor extends CreateNewNotes {
	private String bookId, itemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookId = getIntent().getStringExtra("book_id");
		itemId = getIntent().getStringExtra("item_id");
		getSupportActionBar().setTitle(itemId);
	}

	@Override
	protected void send(String text) {
		request(mainApp.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" },
				new String[] { bookId, itemId, itemId + "<br/>" + text.replace("\n", "<br/>") }, 4);
	}
}
