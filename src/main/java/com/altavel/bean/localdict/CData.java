package com.altavel.bean.localdict;

/**
 * State of one dictionary import (isimport 1) or download (isimport 2). step 2 = running import;
 * success stays -1 until the transfer ends (1 ok, 0 failed).
 */
public class CData {
	public String path, groupid, id, text_status, down_progress_text;
	public int isimport, step, total, current;
	public int success = -1;
	public boolean hava_save;
}
