/*
 * Drives an ActionBarSherlock contextual action mode for one list row. setData stores the row's
 * BSON object and highlights its "position" in the adapter. onCreateActionMode builds the buttons
 * for the chosen style. Each button click posts a Handler message that carries that same object
 * with a "do_what" code. The message codes and do_what values come from SetHandlerOpt and stay at
 * -10 until it is called. onDestroyActionMode clears the highlight and tells the optional
 * long-click callback that the mode has ended.
 */
package com.altavel.tools;

import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.adapter.MBaseAdapter;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**处理actionmode事件**/
public class CustomActionMode implements ActionMode.Callback {
	public interface longItemCallback{
		void setCliclLongFlag(boolean isclicklong);
	}
	
	private BasicBSONObject object;
	private Handler mHandler;
	private Message message;
	private longItemCallback longItemback=null;

	private MBaseAdapter mAdapter;
	private int style;
	private RemwordApp context;
	
	public CustomActionMode(int style, MBaseAdapter adapter,Handler mHandler,RemwordApp context) {
		this.mAdapter = adapter;
		this.mHandler=mHandler;
		this.style=style;
		this.context=context;
	}

	public CustomActionMode(int style, MBaseAdapter adapter,Handler mHandler,RemwordApp context,longItemCallback callback) {
		this(style,adapter,mHandler,context);
		longItemback=callback;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		// object must already be set through setData, and it must hold "position", or this line
		// throws.
		mAdapter.setPressedItem(object.getInt("position"));
		// Style 1 adds delete only, style 2 adds delete, move up and move down, and style 3 adds
		// delete, forget and share; any other style gives an empty menu. Item ids 1 to 3 select
		// the matching HandlerOpt and dowhatOpt pair in onActionItemClicked.
		if (style == 1) {
				menu.add(0, 1, 0,"删除").setIcon(Constants.isLight?R.drawable.content_discard_light:R.drawable.content_discard_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		else if(style == 2){
			menu.add(0, 1, 0,"删除").setIcon(Constants.isLight?R.drawable.content_discard_light:R.drawable.content_discard_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 2, 0,"上移").setIcon(Constants.isLight?R.drawable.rf_dict_pack_move_up:R.drawable.rf_dict_pack_move_up_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3, 0,"下移").setIcon(Constants.isLight?R.drawable.rf_dict_pack_move_down:R.drawable.rf_dict_pack_move_down_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		else if(style == 3){
				menu.add(0, 1, 0,"删除").setIcon(Constants.isLight?R.drawable.content_discard_light:R.drawable.content_discard_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 2, 0,"忘记").setIcon(Constants.isLight?R.drawable.abs_forget_light:R.drawable.abs_forget_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 3, 0,"分享").setIcon(Constants.isLight?R.drawable.abs_social_share_light:R.drawable.abs_social_share_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed.
		return false;
	}
	
	

	/**
	 * Message "what" codes for items 1 to 3; -10 until SetHandlerOpt replaces them.
	 */
	private int HandlerOpt1=-10;
	private int HandlerOpt2=-10;
	private int HandlerOpt3=-10;
	
	/**
	 * Values written as "do_what" into the object for items 1 to 3; same -10 default.
	 */
	private int dowhatOpt1=-10;
	private int dowhatOpt2=-10;
	private int dowhatOpt3=-10;

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		message = mHandler.obtainMessage();
		switch (item.getItemId()) {
		case 1:
			message.what = HandlerOpt1;
			// The same object is reused for every click, so append replaces the do_what left by an
			// earlier click.
			object.append("do_what",dowhatOpt1);
			break;
		case 2:
			message.what = HandlerOpt2;
			object.append("do_what",dowhatOpt2);
			break;
		case 3:
			message.what = HandlerOpt3;
			object.append("do_what",dowhatOpt3);
			break;
		// An unknown id still sends the message, with "what" left as obtained and the object
		// unchanged.
		default:
			break;
		}
		message.obj = object;
		message.sendToTarget();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// -1 means no row is pressed.
		mAdapter.setPressedItem(-1);
		mAdapter.notifyDataSetChanged();
		// The callback is set only by the five-argument constructor.
		if(longItemback!=null){
		  longItemback.setCliclLongFlag(false);
		}
	}

	public void SetHandlerOpt(int HandlerOpt1,int HandlerOpt2,int HandlerOpt3,int dowhatOpt1,int dowhatOpt2,int dowhatOpt3){
		this.HandlerOpt1=HandlerOpt1;
		this.HandlerOpt2=HandlerOpt2;
		this.HandlerOpt3=HandlerOpt3;
		this.dowhatOpt1=dowhatOpt1;
		this.dowhatOpt2=dowhatOpt2;
		this.dowhatOpt3=dowhatOpt3;
	}
	
	/**
	 * Call this before the action mode is created; the adapter redraws at once so the row shows as
	 * pressed.
	 */
	public void setData(BasicBSONObject object){
		this.object=object;
		mAdapter.setPressedItem(object.getInt("position"));
		mAdapter.notifyDataSetChanged();
	}
}
