package com.altavel.activity;

import android.os.Bundle;

import panso.remwordfour.R;

/**
 * Creates a notebook with the typed name (CREATEBOOK; -111 = name taken).
 */
public class LocalnoteCreate extends CreateNewNotes {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.newnotes);
		content.setSingleLine(true);
		content.setHint(R.string.inputnotename);
	}

	@Override
	protected void send(String text) {
		request(mainApp.CREATEBOOK, new String[] { "name" }, new String[] { text }, RESULT_OK);
	}
}
