/*
 * Builds a no-title progress dialog in code from one LinearLayout holding five views in a fixed
 * order. The style picks the orientation and which views stay visible, and each setter changes
 * only the text or progress of a view made here.
 */
package com.altavel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altavel.util.Constants;

/**
 * Style 1: spinner and message. Style 2: title, sub-text, percentage bar and progress text.
 * Style 3: percentage bar only. isLight picks the light or dark dialog theme.
 */
public class ProgressBarDialog extends Dialog {
	private TextView title;
	private TextView down;
	private TextView message;
	private TextView update;
	private ProgressBar bar;

	public ProgressBarDialog(Context context) {
		this(context, 1, Constants.isLight);
	}

	public ProgressBarDialog(Context context, int style, boolean isLight) {
		super(context, isLight ? android.R.style.Theme_DeviceDefault_Light_Dialog
				: android.R.style.Theme_DeviceDefault_Dialog);
		// This must come before setContentView, because window features have to be requested
		// before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context c = getContext();
		// Converts 16 dp to pixels, so a density of 2.0 gives 32 px of padding.
		int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(c);
		// Style 1 puts the spinner and message side by side, while styles 2 and 3 stack their
		// views vertically.
		root.setOrientation(style == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		root.setGravity(Gravity.CENTER_VERTICAL);
		title = text(root, 20, style == 2);
		down = text(root, 16, style == 2);
		// Style 1 gets an indeterminate spinner, so setProgress shows nothing there; the other
		// styles get a horizontal bar.
		bar = style == 1 ? new ProgressBar(c)
				: new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
		// With a maximum of 100, setProgress takes a percentage, so 45 fills 45% of the bar.
		bar.setMax(100);
		root.addView(bar);
		message = text(root, 16, style == 1);
		// The left padding keeps the message apart from the spinner in style 1.
		message.setPadding(pad, 0, 0, 0);
		update = text(root, 14, style == 2);
		setContentView(root);
	}

	/**
	 * A GONE view takes no space, which is why style 3 shows only the bar; text set on a hidden
	 * view later still stays invisible.
	 */
	private TextView text(LinearLayout root, int size, boolean shown) {
		TextView t = new TextView(getContext());
		t.setTextSize(size);
		t.setVisibility(shown ? View.VISIBLE : View.GONE);
		root.addView(t);
		return t;
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setProgress(int percent) {
		bar.setProgress(percent);
	}

	public void SetUpDateText(String text) {
		update.setText(text);
	}

	public void SetDownText(String text) {
		down.setText(text);
	}

	public void SetTitleText(String text) {
		title.setText(text);
	}
}
