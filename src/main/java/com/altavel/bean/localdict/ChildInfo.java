package com.altavel.bean.localdict;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/** Row holder of a search hit, kept as the row's tag. addnote stays null on "more" rows. */
public class ChildInfo {
	public ImageView im;
	public TextView str, desc, source;
	public ImageButton play;
	public Button addnote;
	public String dict_id, item_id, id, url, name, mp3url;
	public int online, voice;
}
