/*
 * View references of a dictionary group row: icon, name text and layout.
 */
package com.altavel.bean.localdict;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GroupInfo {
	public ImageView im;
	public TextView dict_name;
	public RelativeLayout layout;
}
