package com.altavel.activity;

import android.os.Bundle;

import panso.remwordfour.R;

/**
 * Creates a notebook with the typed name in the notes tab's group (CREATEBOOK; -111 = name taken).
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
		request(mainApp.CREATEBOOK, new String[] { "name", "groupid" },
				new String[] { text, mainApp.DefaultSetting.getString("booklastid", "all") }, RESULT_OK);
	}
}
