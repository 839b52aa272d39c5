/*
 * A drop-down selector: a text label with arrow images, plus a PopupWindow of buttons built by
 * setList from a string array. Touching the box shows or hides the popup. Clicking a button
 * dismisses it, shows and stores that text, and tells the ChoiceListener the position and text.
 * Colours follow Constants.isLight. Views, context and inflater are set up only in the attribute
 * constructor, and setList must run before touches open anything and before setSelectindex.
 */
package com.altavel.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import panso.remwordfour.R;

public class PSelectBox extends LinearLayout {
	private LayoutInflater mInflater;
	private TextView Text1 = null;
	private ImageView view = null;
	/**
	 * Popup width in pixels, read only when setList builds the popup, so later changes don't
	 * resize an existing popup.
	 */
	private int PopupW = 60;
	private int modifynum=5;
	private PopupWindow mPopupWindow;
	private String curstr = "";
	private Drawable win_bg;
	private Context context;
	private String[] list = null;
	private boolean isEnable = true;
	private ImageView bView = null;
	private RemwordApp mainApp = null;
    /**
     * Receives the clicked button, its position in the list and its text.
     */
    public interface ChoiceListener{   
		public void Choice(View v,int id,String str);
	}
	private ChoiceListener choiceListener; 
	/**
	 * Takes dp. It affects only popups built by a later setList.
	 */
	public void SetPopWidth(int width) {
		PopupW = dip2px(context, width);
	}
	/**
	 * Adds 0.5 before truncating so the result rounds to the nearest pixel; at density 1.5, 9dp
	 * gives 13.5 + 0.5 = 14.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	public String getText() {
		return Text1.getText().toString();
	}
	
	/**
	 * Each call builds a new popup and replaces the old one. A null array throws on List.length.
	 * Buttons are 40dp tall with 9dp text, given in pixel units.
	 */
	public void setList(String[] List) {
		int len = List.length;
		int tsize = dip2px(context, 9);
		int BHeight = dip2px(context, 40);
		final LinearLayout loutcontent = (LinearLayout) mInflater.inflate(
				R.layout.rf_pansoselect_list, null);
		if (Constants.isLight){
			loutcontent.setBackgroundResource(R.drawable.thesaurus_navigation_background);
		}
		else{
			loutcontent.setBackgroundColor(getResources().getColor(R.color.black));
		}
		list = List;
		for (int i = 0; i < len; i++) {
			// Final copy of the loop index so the click listener reports this button's position.
			final int x=i;
			final Button button = new Button(context);
			button.setText(List[i]);
			button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					BHeight));
			if (Constants.isLight){
				button.setBackgroundColor(0xff0000);
				button.setTextColor(Color.parseColor("#000000"));
			}
			else{
				button.setBackgroundColor(Color.parseColor("#222222"));
				button.setTextColor(Color.parseColor("#bfbfbf"));
			}					
			button.setTextSize (TypedValue.COMPLEX_UNIT_PX, tsize);				
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();	
					// The choice is read back from the button's own text.
					curstr= button.getText().toString();
					Text1.setText(curstr);
					if (choiceListener != null){
						choiceListener.Choice(v,x,curstr);
					}
				}
			});
			loutcontent.addView(button);
			// 最后一项之后不加分隔线
			if (i != len - 1) {
				ImageView item = new ImageView(context);
				item.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				if (Constants.isLight){
					item.setBackgroundResource(R.drawable.rf_noteslistline);
				}
				else{
					item.setBackgroundResource(R.drawable.rf_dialog_line_dark);
				}
				loutcontent.addView(item);
			}
		}
		
		// Uses PopupW as it stands at this moment.
		mPopupWindow = new PopupWindow(loutcontent, PopupW,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(win_bg);
		// Outside touches dismiss the popup and are consumed; false lets all other events reach
		// the popup as usual.
		mPopupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
					return true;
				} else
					return false;
			}
		});
	}
	public void setChoiceListener(ChoiceListener choiceListener) {
		this.choiceListener = choiceListener;
	}
	public PSelectBox(Context context) {
		super(context);
	}
	public PSelectBox(Context Context, AttributeSet attrs) {
		super(Context, attrs);
		context=Context;
		// The context must be an Activity whose application is a RemwordApp, or the casts throw.
		mainApp=(RemwordApp)((Activity)context).getApplication();
		mInflater = LayoutInflater.from(Context);
		mInflater.inflate(R.layout.rf_pansoselectbox, this);
		Text1 = (TextView) findViewById(R.id.rf_selectbox_text);
		view = (ImageView) findViewById(R.id.rf_selectbox_imageview);
		bView = (ImageView) findViewById(R.id.rf_selectbox_imageview1);			
		Text1.setTextColor(this.getResources().getColor(Constants.isLight? R.color.rf_reviewtime_selectcolor:R.color.TitleDark));
	
		view.setBackgroundColor(this.getResources().getColor(Constants.isLight? R.color.TitleLight:R.color.TitleDark));
		bView.setBackgroundResource(Constants.isLight? R.drawable.rf_momtime_selected:R.drawable.rf_momtime_selected_dark);
		// getWidth is still 0 before layout, so this goes negative and the 60dp fallback below
		// applies.
		PopupW = getWidth() - dip2px(Context, 22);
		modifynum = dip2px(Context, 5);
		if(PopupW<=0){
			PopupW=dip2px(Context, 60);
		}
		win_bg = Context.getResources().getDrawable(
				R.drawable.thesaurus_navigation_background);

		// Returns false so the touch goes on to the box's default handling. The popup opens under
		// the arrow image, 2 px higher.
		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mPopupWindow != null && isEnable) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						mPopupWindow.showAsDropDown(view,0,-2);	
						mPopupWindow.setFocusable(true);
						mPopupWindow.setTouchable(true);
					}
				}	
				return false;
			}
		});	
	}
	
	/**
	 * An out-of-range index falls back to 0; with three items, 5 becomes 0. curstr is not updated
	 * here, so getSelectStr keeps the last clicked text.
	 */
	public void setSelectindex(int index)
	{
		int len = list.length;
		
		if (index < 0 || index > len - 1){
			index = 0;
			this.index = index;
		}
		this.index = index;
		if (!Constants.isLight){
			Text1.setTextColor(Color.parseColor("#ffffff"));
		}
		Text1.setText(list[index]);
	}
	/**
	 * Also stops the touch listener from opening or closing the popup.
	 */
	public void SetEnable1(boolean Enable) {
		isEnable = Enable;
		Text1.setEnabled(Enable);
	}
	public TextView getTextView(){
		return Text1;
	}
	/**
	 * Set only by popup clicks, unlike getText, which reads the label that setSelectindex also
	 * changes.
	 */
	public String getSelectStr(){
		return curstr;
	}
	/**
	 * Last index passed to setSelectindex, after clamping.
	 */
	private int index = 0;


}
