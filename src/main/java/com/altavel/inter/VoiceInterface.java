package com.altavel.inter;

import android.os.Message;

/** Voice-pack actions dispatched by VoiceHandler. */
public interface VoiceInterface {
	void movePackPosition(Message message);

	void deleteVoicePack(Message message);
}
