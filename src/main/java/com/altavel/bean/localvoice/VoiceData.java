package com.altavel.bean.localvoice;

/**
 * State of one voice-pack (or offline resource) download or import. importVoice 1 import, 2
 * download; step 0 queued, 1 downloading, 2 importing.
 */
public class VoiceData {
	public String voiceid, path, progress_text, progress_status;
	public int importVoice, step, total, progress, state, succes;
	public boolean actionFlag = true, had_save = true, delete;
}
