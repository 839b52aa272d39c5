/*
 * Public view references of one entry row: its voice layout, voice and add-to-notes buttons, name
 * and description texts and logo.
 */
package com.altavel.bean.localdict;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Entrybean {
	public LinearLayout add_voice_layout;
	public ImageButton word_voice, entry_addnotes;
	public TextView entry_name, entry_desc;
	public ImageView entry_logo;
}
