/*
 * Caches a progress row's widgets and its voiceid string for view reuse.
 */
package com.altavel.adapter;

import android.widget.ProgressBar;
import android.widget.TextView;

class ViewHolder{
		
		public ProgressBar progressbar;
		public TextView voice_name;
		public TextView current_progress_text;
		public TextView current_state;
		public String voiceid;
	}
