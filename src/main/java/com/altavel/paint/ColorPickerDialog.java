/*
 * Lets the user pick an opaque colour with three sliders, each editing one byte of a shared int
 * that the preview shows live. Confirm passes that int to the listener, and cancel drops it.
 */
package com.altavel.paint;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.altavel.dialog.ButtonDialog;

import panso.remwordfour.R;

/** Red, green and blue sliders over a preview; confirm reports the colour. */
public class ColorPickerDialog extends ButtonDialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private int color;

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		// Forces the alpha byte to 0xFF, so the chosen colour is always opaque.
		color = initialColor | 0xFF000000;
		Context c = getContext();
		LinearLayout body = new LinearLayout(c);
		body.setOrientation(LinearLayout.VERTICAL);
		final View preview = new View(c);
		preview.setBackgroundColor(color);
		body.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (48 * c.getResources().getDisplayMetrics().density));
		// Shifts of 16, 8 and 0 create the red, green and blue bars in that order.
		for (int shift = 16; shift >= 0; shift -= 8) {
			final int s = shift;
			SeekBar bar = new SeekBar(c);
			bar.setMax(255);
			// Each bar starts at its own channel of the colour: 0xFF336699 at shift 8 starts at
			// 0x66, which is 102.
			bar.setProgress(color >> s & 0xFF);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Clears this channel's byte and puts in the new value, so progress 200 at
					// shift 16 turns 0xFF336699 into 0xFFC86699.
					color = color & ~(0xFF << s) | progress << s;
					preview.setBackgroundColor(color);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			body.addView(bar);
		}
		setTitle(c.getString(R.string.color_title));
		setView(body);
		setConfirm(c.getString(R.string.confirm), v -> {
			dismiss();
			listener.colorChanged(color);
		});
		setCancel(c.getString(R.string.cancel), v -> dismiss());
	}
}
