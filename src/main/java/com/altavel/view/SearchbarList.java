/*
 * An expandable list view that, on construction, installs a pinned header row themed from
 * Constants.isLight and gives its children a fade-and-slide layout animation. InitText builds the
 * header, and the constructor then attaches the animation controller.
 */
package com.altavel.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import panso.remwordfour.R;

public class SearchbarList extends UITableExpandableView {

	View view;

	Context context;

	RemwordApp mainApp;

	TextView txtPinned;

	ImageView imageView;

	LayoutInflater inflater;

	public SearchbarList(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// The context must be an Activity so that the application object can be reached.
		mainApp = (RemwordApp) ((Activity) context).getApplication();
		inflater = LayoutInflater.from(context);
		InitText();

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		// Slides each child vertically from one of its own heights above into place, alongside a
		// 50 ms fade-in.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		// The 0.5 delay starts each successive child half of the animation's length after the one
		// before, giving a staggered cascade.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		this.setLayoutAnimation(controller);
	}

	@SuppressWarnings("deprecation")
	public void InitText() {
		// Inflated without a parent, so the layout params from the XML root are not applied; they
		// are set explicitly below.
		view = inflater.inflate(R.layout.search_list_item, null);

		RelativeLayout rf_search_item_rl = (RelativeLayout) view.findViewById(R.id.rf_search_item_rl);

		rf_search_item_rl.setBackgroundResource(Constants.isLight ? R.drawable.search_group_status
				: R.drawable.search_group_dark_status);
		view.setBackgroundColor(Constants.isLight ? context.getResources()
				.getColor(R.color.Light) : context.getResources()
				.getColor(R.color.Dark));
		imageView = (ImageView) view.findViewById(R.id.rf_search_item_im);
		txtPinned = (TextView) view.findViewById(R.id.rf_search_item_title);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(lp);
		// The indicator uses the opposite theme's drawable, so the dark icon appears on the light
		// theme and the reverse.
		imageView
				.setImageDrawable(context
						.getResources()
						.getDrawable(
								Constants.isLight ? R.drawable.groupindicator_bottom_dark
										: R.drawable.groupindicator_bottom_light));
		this.setPinnedHeaderView(view);
	}
}
