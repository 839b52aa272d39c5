package com.altavel.tools.handler;

import android.os.Handler;
import android.os.Message;

import com.altavel.common.RemwordApp;
import com.altavel.inter.VoiceInterface;

/** Action-mode messages of the voice list: 2 delete, 1 move (obj do_what -1 up, 1 down). */
public class VoiceHandler extends Handler {
	private VoiceInterface owner;

	public VoiceHandler(VoiceInterface owner, RemwordApp mainApp) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2:
			owner.deleteVoicePack(msg);
			break;
		case 1:
			owner.movePackPosition(msg);
			break;
		default:
			break;
		}
	}
}
