/*
 * Runs a drawing screen that wraps a PaintView canvas, eight color radio buttons and a popup with
 * a stroke-width seek bar, and sends action-bar commands to the canvas. Button 0 opens a color
 * picker, whose colorChanged callback passes any chosen color to the canvas; the other seven
 * buttons pass their index. Saving goes through the handler: message 1 calls SaveBitMap with the
 * handler and the launch intent, and cases 2 and 3 either finish with RESULT_OK or show a success
 * toast.
 */
package com.altavel.paint;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.activity.RemwordActionbarActivity;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import panso.remwordfour.R;

public class Palette extends RemwordActionbarActivity implements
		ColorPickerDialog.OnColorChangedListener {

	private PaintView paletteView = null;
	private RemwordApp mainApp;
	private Palette context = this;
	private PopupWindow mPopupWindow;
	private RadioButton Cbutton1, Cbutton2, Cbutton3, Cbutton4, Cbutton5,
			Cbutton6, Cbutton7, Cbutton8;
	private LinearLayout colorbar;
	private SeekBar seekbar;
	private Intent intent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) this.getApplication();
		// The theme and window background must be set before super.onCreate and setContentView, or
		// the inflated views will not use them.
		this.setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				Constants.isLight == true ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		intent = getIntent();
		mainApp.PAINTRETURN = "ooppp";
		// 状态栏高度
		Rect frame = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int BarHeight = frame.top;
		this.setContentView(R.layout.rf_localnotes_paint2);
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		paletteView = (PaintView) this.findViewById(R.id.rf_paint_view);
		paletteView.setApplication(mainApp);

		Cbutton1 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint5);
		Cbutton2 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint6);
		Cbutton3 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint7);
		Cbutton4 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint8);
		Cbutton5 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint9);
		Cbutton6 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint10);
		Cbutton7 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint11);
		Cbutton8 = (RadioButton) this
				.findViewById(R.id.rf_localnotes_paint12);
		colorbar = (LinearLayout) this
				.findViewById(R.id.rf_localnotes_paint_colorbar);
		paletteView.BarHeight = BarHeight;

		// Each listener keeps its button's index: 0 opens the picker and 1 to 7 go to
		// SetPaintColor.
		Cbutton1.setOnClickListener(new ColorOnClickListener(0));
		Cbutton2.setOnClickListener(new ColorOnClickListener(1));
		Cbutton3.setOnClickListener(new ColorOnClickListener(2));
		Cbutton4.setOnClickListener(new ColorOnClickListener(3));
		Cbutton5.setOnClickListener(new ColorOnClickListener(4));
		Cbutton6.setOnClickListener(new ColorOnClickListener(5));
		Cbutton7.setOnClickListener(new ColorOnClickListener(6));
		Cbutton8.setOnClickListener(new ColorOnClickListener(7));

		View view = getLayoutInflater().inflate(
				R.layout.rf_localnotes_pait_popwindow, null);
		view.setBackgroundResource(Constants.isLight == false ? R.color.Dark
				: R.color.Light);
		// The popup is created once and reused: full width, content height, with a background
		// picked from the same light/dark flag.
		mPopupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		seekbar = (SeekBar) view.findViewById(android.R.id.progress);
		seekbar.setMax(100);
		// setProgress runs before the listener is attached, so it does not call setFontSize at
		// startup.
		seekbar.setProgress(40);
		// PaintView starts at the same width of 40.
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Progress is passed through unchanged, so at the far left end the value is 0.
				paletteView.setFontSize(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item IDs 1 to 4 are the keys that onOptionsItemSelected switches on.
		menu.add(0, 1, 0, "清空").setIcon(Constants.isLight == true ?  R.drawable.content_discard_light : R.drawable.content_discard_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 0, "画笔").setIcon(Constants.isLight == true ? R.drawable.rf_graffiti : R.drawable.rf_graffiti_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 3, 0, "撤销").setIcon(Constants.isLight == true ? R.drawable.rf_repeal : R.drawable.rf_repeal_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 4, 0, "保存").setIcon(Constants.isLight == true ?  R.drawable.abs__ic_cab_done_holo_light : R.drawable.abs__ic_cab_done_holo_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			paletteView.CleanALLAction();
			break;
		case 2:
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			} else {
				// Toggles the popup so it sits below the color bar, moved up by 67 dp converted to
				// pixels.
				mPopupWindow.showAsDropDown(colorbar, 0, mainApp.dip2px(this,  -67));
			}
			break;
		case 3:
			paletteView.BackAcionOne();
			break;
		case 4:
			// The field handler is built on the main thread, so the save runs in a later main-loop
			// pass after this method returns.
			handler.sendEmptyMessage(1);
			break;
		case android.R.id.home:
			context.finish();
			break;
		default:
			break;
		}
		// Every item, including the handled ones, still goes to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Closing the popup here keeps it from staying attached to a window that is going away.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		// Any touch the activity receives first closes the popup, and the canvas's return value
		// decides whether the event is consumed.
		return paletteView.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Finishing without setResult leaves the caller with the default RESULT_CANCELED
			// unless a result was set earlier.
			context.finish();
			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Maps one color button to its slot index, which is fixed when the listener is created.
	 */
	class ColorOnClickListener implements View.OnClickListener {

		private int index;

		public ColorOnClickListener(int index) {
			this.index = index;
		}

		public void onClick(View v) {
			if (index == 0) {

				(new ColorPickerDialog(context, context, Color.RED)).show();

			} else {

				paletteView.SetPaintColor(index);
			}

		}

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:

					// The canvas gets the handler so that it can post the follow-up messages 2 or
					// 3.
					paletteView.SaveBitMap(handler, intent);
					break;
				case 2:
					// An empty intent signals success with no extra data.
					Palette.this.setResult(android.app.Activity.RESULT_OK,
							new Intent());
					Palette.this.finish();
					break;
				case 3:

					mainApp.getToast(
							getResources().getString(R.string.saveSucces))
							.show();
					break;

				default:
					break;
				}
			}
		}
	};

	@Override
	public void colorChanged(int color) {
		paletteView.setColor(color);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
