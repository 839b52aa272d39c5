/*
 * A floating overlay panel that shows a word with its translation and source, placed on screen
 * through the WindowManager by setData and taken down by closeView. onFinishInflate builds the
 * window parameters and wires the buttons, so setData only works after inflation. The buttons
 * close the panel, open AddNotePlugin with the word, id and translation, switch between the
 * translation pane and a settings pane, or turn off clipboard lookups. When setData was called
 * with showMore, tapping the translation opens a search screen. The settings pane casts mContext
 * to QueryService, so the context in use must be that service.
 */
package com.altavel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.activity.AddNotePlugin;
import com.altavel.service.QueryService;
import com.altavel.util.Constants;

import panso.remwordfour.R;

public class ClipboardResult extends RelativeLayout implements
		View.OnTouchListener {
	/**
	 * Built once in onFinishInflate and reused on every addView call made by setData.
	 */
	private WindowManager.LayoutParams wmParams;
	private WindowManager windowManager;
	private Context mContext;
	private TextView query_dialog_title, query_content, query_from;
	private Button query_close,query_addnote;
	private ImageButton query_setting;
	private String mWord = "";
	private int lastX, lastY;
	private LinearLayout titleLayout;
	int[] locationTemp;
	private GestureDetector gestureDetector;
	private LinearLayout query_dialog_content, query_dialog_setting;
	/**
	 * True means the next settings click shows the settings pane; each click flips it.
	 */
	private boolean isShowSetting = true;
	private boolean isShowMore = false;// 是否显示释义部分还是下方搜索词汇部分
	private String desc = "";
	private String cdid="";
	public ClipboardResult(final Context context) {
		super(context);
		mContext = context;
		initData();
	}

	public ClipboardResult(final Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initData();
	}

	// 手势对象
	private GestureDetector.OnGestureListener gestureListener;

	/**
	 * The single-tap handler returns true, so the detector reports a tap-up as handled in onTouch.
	 */
	private void initData() {
		locationTemp = new int[] { 0, 0 };
		gestureListener = new GestureDetector.SimpleOnGestureListener() {
			// 单击抬起时视为已处理
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		};
		gestureDetector = new GestureDetector(gestureListener);
	}

	@Override
	protected void onFinishInflate() {
		// The type, format and flags given here are overwritten just below; for example the flags
		// end up as NOT_FOCUSABLE plus NOT_TOUCH_MODAL, which drops FLAG_ALT_FOCUSABLE_IM.
		wmParams = new WindowManager.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 0, 0,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				PixelFormat.OPAQUE);
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;// 不获取焦点，且不拦截窗口外的触摸
		wmParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		query_dialog_title = (TextView) findViewById(R.id.query_dialog_title);
		query_close = (Button) findViewById(R.id.query_close);
		query_addnote = (Button) findViewById(R.id.query_addnote);

		query_setting = (ImageButton) findViewById(R.id.query_setting);

		query_content = (TextView) findViewById(R.id.query_content);
		query_from = (TextView) findViewById(R.id.query_from);

		query_dialog_content = (LinearLayout) findViewById(R.id.query_dialog_content);
		query_dialog_setting = (LinearLayout) findViewById(R.id.query_dialog_setting);

		//取消剪切板检查
		query_dialog_setting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The preference is committed before the panel closes and the service stops
				// checking the clipboard, so the choice is saved first.
				Constants.editor.putInt("queryserv",0);
				Constants.editor.commit();
				closeView();
				((QueryService) mContext).stopCheckClip();
			}
		});
		
		
		titleLayout = (LinearLayout) findViewById(R.id.query_dialog_title_lin);
		// 绑定触摸事件
		this.setOnTouchListener(this);
		query_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
			}
		});
		query_addnote.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeView();
				// A null id launches nothing. An empty id still opens the note screen but sends an
				// empty description instead of the translation.
				if (cdid != null) {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("did", cdid);
					intent.putExtra("name", mWord);
					if(TextUtils.isEmpty(cdid)){
						intent.putExtra("desc", "");
					}
					else{
						intent.putExtra("desc", desc);
					}
					
					intent.setClass(mContext,
							AddNotePlugin.class);
					mContext.startActivity(intent);
				}			
			}
		});

		query_setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// INVISIBLE rather than GONE, so both panes keep their layout space while hidden.
				if (isShowSetting) {
					query_dialog_content.setVisibility(INVISIBLE);
					query_dialog_setting.setVisibility(VISIBLE);
				} else {
					query_dialog_content.setVisibility(VISIBLE);
					query_dialog_setting.setVisibility(INVISIBLE);
				}

				isShowSetting = !isShowSetting;
			}
		});
		query_content.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only when setData was given showMore. The action set just below replaces VIEW,
				// and the search screen is asked for half height at the bottom.
				if (isShowMore) {// 加悬浮框弹出搜索词汇结果
					isShowMore = false;
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction("com.altavel.search");
					intent.putExtra("EXTRA_QUERY", mWord);
					intent.putExtra("EXTRA_HEIGHT", 0.5f);
					intent.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
					mContext.startActivity(intent);
					closeView();
				}
			}
		});

	}

	/**
	 * Returns before changing any state if the word or translation is empty, so nothing is shown.
	 * It fetches the WindowManager from the given context only the first time. A failing addView
	 * is logged and swallowed, and the panel then stays hidden.
	 */
	public void setData(final Context context, String word,
			String fromstr, String trans, String did, boolean showMore) {
		if ((TextUtils.isEmpty(word)) || (TextUtils.isEmpty(trans)))
			return;
		mContext = context;
		isShowMore = showMore;
		if (windowManager == null)
			windowManager = (WindowManager) mContext
			.getSystemService(Context.WINDOW_SERVICE);
		mWord = word;
		desc = trans;
		cdid = did;

		query_dialog_title.setText(word);
		// The source label is only shown when the trimmed source has at least two characters.
		if (fromstr != null && fromstr.trim().length() > 1) {
			query_from.setText("来自：" + fromstr);
		} else
			query_from.setText("");
		query_content.setText(trans);

		try {
			windowManager.addView(ClipboardResult.this, wmParams);
		} catch (Exception e) {
			Log.e("localException1", e.toString());
		}
	}

	/**
	 * Stores the coordinates truncated to whole pixels.
	 */
	public void setXY(float movedX, float movedY) {
		this.lastX = (int) movedX;
		this.lastY = (int) movedY;
	}

	/**
	 * Any exception is logged and ignored, for example the NullPointerException when setData never
	 * ran and windowManager is still null.
	 */
	private void closeView() {
		try {
			windowManager.removeViewImmediate(this);
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}
	}

	/**
	 * Screen coordinates of the title bar, as x then y.
	 */
	public int[] getLocation() {
		int[] location = new int[2];
		titleLayout.getLocationOnScreen(location);
		return location;
	}

	//没有渲染到的地方不会监听点击事件
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns true, so every touch reaching the panel is consumed.
		if (v == query_close) {
			closeView();
			return true;
		} else {
			if (!gestureDetector.onTouchEvent(event)) {
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
			}

		}
		return true;
	}

}
