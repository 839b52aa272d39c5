package com.altavel.bean.localdict;

/** A local dictionary row. count > 0 marks an update; progress in (0,1) is a paused download. */
public class Dict {
	public int count, read_count, total_count;
	public String name, user, expire, id, logo, logo_md5;
	public double progress;
}
