/*
 * Plain data holder for a review-list entry, with getters and setters over its description,
 * dictionary id, audio URL, item id, logo bytes and voice flag.
 */
package com.altavel.bean.localnote;

/** One entry of the review list. voice 0 = no audio. */
public class Localnoteswdetail {
	private String desc, dict_id, mp3url, dictitemid;
	/**
	 * Logo image as raw bytes; setLogo stores the array it is given and getLogo returns that same
	 * array, not a copy.
	 */
	private byte[] logo;
	private int voice, isitemcheck;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public byte[] getLogo() {
		return logo;
	}

	public void setLogo(byte[] logo) {
		this.logo = logo;
	}

	public String getDict_id() {
		return dict_id;
	}

	public void setDict_id(String dict_id) {
		this.dict_id = dict_id;
	}

	public String getMp3url() {
		return mp3url;
	}

	public void setMp3url(String mp3url) {
		this.mp3url = mp3url;
	}

	public String getDictitemid() {
		return dictitemid;
	}

	public void setDictitemid(String dictitemid) {
		this.dictitemid = dictitemid;
	}

	public int getVoice() {
		return voice;
	}

	public void setVoice(int voice) {
		this.voice = voice;
	}

	public void setIsitemcheck(int isitemcheck) {
		this.isitemcheck = isitemcheck;
	}
}
