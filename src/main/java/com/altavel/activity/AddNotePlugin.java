/*
 * Passes the launching intent's extras "did", "name", "desc", "online" and "voice" to an AddNote
 * helper. The activity then finishes when the helper reports over, cancel or back; a confirm
 * report leaves it open. Missing int extras default to 0.
 */
package com.altavel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.altavel.util.AddNote;

public class AddNotePlugin extends Activity{

	AddNote addNote;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addNote = new AddNote(this);
		addNote.setOnAddOverListener(new AddNote.onAddListener() {
			
			@Override
			public void Over() {
				finish();
			}
			
			@Override
			public void Confirm() {
				
			}
			
			@Override
			public void Cancel() {
				finish();
			}

			@Override
			public void Back() {
				finish();
			}
		});
		Intent intent = getIntent();
		String did = intent.getStringExtra("did");
		String name = intent.getStringExtra("name");
		String desc = intent.getStringExtra("desc");
		int online = intent.getIntExtra("online", 0);
		int voice = intent.getIntExtra("voice", 0);
		addNote.AddNote(did, name, desc, online, voice);
	}
}
