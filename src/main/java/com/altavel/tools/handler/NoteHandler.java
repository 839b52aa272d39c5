package com.altavel.tools.handler;

import android.os.Handler;
import android.os.Message;

import com.altavel.common.RemwordApp;
import com.altavel.inter.NoteInterface;

/**
 * 1 delete and 3 forget (obj: book_id, dict_id, item_id, do_what, longClick) start the request;
 * -1 is NoteThread's reply.
 */
public class NoteHandler extends Handler {
	private NoteInterface owner;

	public NoteHandler(NoteInterface owner, RemwordApp mainApp) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			owner.delete(msg);
			break;
		case 3:
			owner.forget(msg);
			break;
		case -1:
			owner.dealDelete(msg);
			break;
		default:
			break;
		}
	}
}
