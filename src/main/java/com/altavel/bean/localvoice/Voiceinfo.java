package com.altavel.bean.localvoice;

/** A voice-pack or offline-resource row; progress in (0,1) is a paused download. */
public class Voiceinfo {
	public String voiceid, title, capatity, voice_size, needupdate;
	public double progress;
	public int offlinetype;
	public boolean needupdateFlag;
}
