/*
 * Public view references of one cloud dictionary list row: the logo and mark images, the name,
 * description, publisher, entry count, size and price texts, the row layout and its rating bar.
 */
package com.altavel.bean.localdict;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CloudDictViewHolder {
	public ImageView sort_dict_logo, dict_public_marks;
	public TextView sort_dict_name, sort_dict_desc, dict_user_public, dict_entry_count, sort_dict_size, cloud_dict_price;
	public RelativeLayout dict_rl;
	public RatingBar dict_ratingbar;
}
