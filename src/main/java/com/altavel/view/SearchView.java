/*
 * A search box widget with a text field, a clear button and a voice-input button, which also looks
 * up suggestions as the user types. Each text change goes to the TextWatcher, which, while pop-ups
 * are enabled, runs a background lookup through the application object, removes duplicate words,
 * sorts them by length and passes them to the listener's onDropdown. Every change also refreshes
 * the button visibility and notifies the listener. The voice button starts an external voice-input
 * activity, and the host activity must pass its result on to BackActivityResult. Whenever a
 * background is swapped or window focus changes, a runnable is posted to reapply the focused
 * drawable state.
 */
package com.altavel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechRecognizer;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class SearchView extends LinearLayout {
	public static final String TAG = "SearchView";
	public static final String TITLE_DONE = "title_done";
	public static final String TITLE_CANCEL = "title_cancel";
	/**
	 * The single registered listener, which may be null; every call to it is guarded by a null
	 * check.
	 */
	private SearchView.onTextChangedListener changed;
	private Activity activity;
	RemwordApp mainApp;
	/**
	 * When false, the voice button stays hidden whatever the text is, and the plate always uses
	 * the left-edge background.
	 */
	private boolean displayVoice = true;
	private EditText mQueryTextView;

	private ImageButton mCloseButton;

	private ImageButton mVoiceButton;

	private LinearLayout mSearchPlate;

	private FrameLayout mSubmitArea;

	private SpeechRecognizer mIat;

	/**
	 * Set to false by setText for a non-empty value, so the watcher skips that one programmatic
	 * change and then re-arms.
	 */
	private boolean isShowPop = true;

	/**
	 * Master switch for suggestion lookups; visibility updates and listener callbacks still happen
	 * when it is false.
	 */
	private boolean displayPop = true;

	/**
	 * True while no lookup is running; a change that arrives during a lookup is dropped, not
	 * queued.
	 */
	private boolean searchOver = true;

	private static final String ACTION_INPUT = "com.iflytek.speech.action.voiceinput";

	private static final int REQUEST_CODE_SEARCH = 1099;

	/**
	 * Clearing the text first makes the watcher see empty text, so it starts no lookup and shows
	 * the voice button again; the recognised text is later appended to this empty field.
	 */
	private View.OnClickListener searchOnclick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (null == mIat) {
				mIat = new SpeechRecognizer(activity, mInitListener);

			}
			mQueryTextView.setText("");
			if (isActionSupport(activity)) {
				Intent intent = new Intent();
				intent.setAction(ACTION_INPUT);
				// 请求类型
				intent.putExtra("params", "asr_ptt=1");
				// 设置录音静音时间, 单位:ms
				intent.putExtra("vad_eos", "1000");
				// 设置确认窗口按钮文字
				intent.putExtra(TITLE_DONE, "确定");
				// 设置取消窗口按钮文字
				intent.putExtra(TITLE_CANCEL, "取消");

				// The result goes to the activity's onActivityResult, not to this view, so the
				// activity has to forward it to BackActivityResult.
				activity.startActivityForResult(intent, REQUEST_CODE_SEARCH);
			} else {
				Toast.makeText(activity, "请先安装讯飞语音+(1.0.1011以上版本)", Toast.LENGTH_LONG).show();
			}
		}
	};
	private Runnable mUpdateDrawableStateRunnable = new Runnable() {
		public void run() {
			updateFocusedState();
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count) {
			if (displayPop) {
				final String str = s.toString();
				if (str != null && !"".equals(str)) {
					// After setText of a non-empty text this is false, so one non-empty change is
					// skipped and the flag is re-armed instead of querying.
					if (isShowPop) {
						if (searchOver) {
							searchOver = false;
							new Thread() {
								@Override
								public void run() {
									// Runs off the UI thread and sends the current text under
									// "key" and 20 under "limit"; str is captured as final, so
									// later edits don't change this request.
									BasicBSONObject reply = mainApp.getBNData(
											79, new String[] { "key" },
											new String[] { str }, new String[] { "limit" },
											new int[] { 20 });
									mainApp.mainLog(Log.WARN, "onTextChanged", reply.toString());
									// Anything other than ok == 1, or a null or empty list, ends
									// the lookup without calling onDropdown.
									if (reply.getInt("ok") == 1) {
										ArrayList list = (ArrayList) reply.get("list");
										if (list != null) {
											if (!list.isEmpty()) {
												// 去重后按长度从短到长排序
												Set set = new HashSet();
												List newList = new ArrayList();
												for (Iterator iter = list.iterator(); iter.hasNext();) {
													Object element = iter.next();
													// HashSet.add returns false for a value already
													// seen, so the first occurrence of each word is kept
													// in its original order, e.g. [ab, a, ab] becomes
													// [ab, a].
													if (set.add(element))
														newList.add(element);
												}
												list.clear();
												list.addAll(newList);
												// For each i, walks j from the end down to i+1 and
												// swaps whenever slot i is longer, so the shortest
												// remaining word ends up at i; e.g. [abc, a, ab]
												// gives [ab, a, abc] after j=2, then [a, ab, abc]
												// after j=1.
												for (int i = 0; i < list.size(); i++)
													for (int j = list.size() - 1; j > i; j--) {
														if (((String) list.get(i)).length() > ((String) list
																.get(j)).length()) {
															String oldStr = (String) list.get(i);
															list.set(i, list.get(j));
															list.set(j, oldStr);
														}
													}
												if (changed != null) {
													changed.onDropdown(list);
												}
											}
										}
									}
									// Reset only at the end of the run, so the next text change
									// can start a new lookup.
									searchOver = true;
								}
							}.start();
						}
					} else
						isShowPop = true;
				}
			}
			// Runs for every change, including empty text and changes that started no lookup, so
			// the buttons always match the current text.
			SearchView.this.onTextChanged(s);
			if (SearchView.this.changed != null)
				changed.onTextChanged(s, TextUtils.isEmpty(s));
		}
	};

	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.showSoftInput(mQueryTextView, 0);
			}
		}
	};

	private InitListener mInitListener = new InitListener() {
		@Override
		public void onInit(ISpeechModule module, int code) {
		}
	};

	public void setOnTextChanged(SearchView.onTextChangedListener changed) {
		this.changed = changed;
	}

	public void setDisplayPop(boolean show) {
		displayPop = show;
	}

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an Activity, because the cast would fail otherwise; it is used to
		// launch voice input and to reach the application object.
		activity = (Activity) context;
		mainApp = (RemwordApp) ((Activity) context).getApplication();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching to this view makes the layout's children direct children of this LinearLayout,
		// so the findViewById calls below find them.
		inflater.inflate(R.layout.search_view, this, true);
		mQueryTextView = (EditText) findViewById(R.id.search_src_text);
		mQueryTextView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (changed != null)
						changed.OnClickListener();
					break;
				}
				// Returning false lets the EditText go on handling the touch (focus, cursor) after
				// the listener has been told about it.
				return false;
			}
		});
		mSearchPlate = (LinearLayout) findViewById(R.id.search_plate);
		mSearchPlate.setBackgroundResource(Constants.isLight ? R.drawable.textfield_searchview_holo_light
				: R.drawable.textfield_searchview_holo_dark);

		mSubmitArea = (FrameLayout) findViewById(R.id.submit_area);
		mSubmitArea
				.setBackgroundResource(Constants.isLight ? R.drawable.textfield_searchview_right_holo_light
						: R.drawable.textfield_searchview_right_holo_dark);

		mCloseButton = (ImageButton) findViewById(R.id.search_close_btn);
		mCloseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if (SearchView.this.changed != null)
					changed.OnClickListener();
				onCloseClicked();
			}
		});
		mCloseButton.setImageResource(Constants.isLight ? R.drawable.rf_cancel
				: R.drawable.rf_cancel_dark);

		mVoiceButton = (ImageButton) findViewById(R.id.search_voice_btn);
		mVoiceButton
				.setImageResource(Constants.isLight ? R.drawable.device_access_mic_light
						: R.drawable.device_access_mic_dark);
		mVoiceButton.setOnClickListener(searchOnclick);

		mQueryTextView.addTextChangedListener(mTextWatcher);
		// The text starts empty, so the buttons are set for the collapsed state: the close button
		// hidden, and the voice button shown if enabled.
		updateViewsVisibility(true);
	}

	public void DisplayVoiceButton(boolean display) {
		this.displayVoice = display;
		// Recomputes the layout at once from the current text, so toggling works both before and
		// after the user has typed.
		updateViewsVisibility(TextUtils.isEmpty(mQueryTextView.getText()));
	}

	public void setImeOptions(int imeOptions) {
		mQueryTextView.setImeOptions(imeOptions);
	}

	public void setText(String text) {
		// Keeps this programmatic change from starting a suggestion lookup. An empty text starts
		// none and would not re-arm the flag, so it is left armed.
		isShowPop = TextUtils.isEmpty(text);
		if (null == text)
			mQueryTextView.setText("");
		else {
			mQueryTextView.setText(text);
			mQueryTextView.setSelection(text.length());
		}
	}

	public String getText() {
		// Concatenating with an empty string turns the Editable into a plain String.
		return mQueryTextView.getText() + "";
	}

	@Override
	public void setOnKeyListener(OnKeyListener l) {
		mQueryTextView.setOnKeyListener(l);
	}

	/**
	 * Replaces the built-in voice-input handler, so searchOnclick no longer runs from this button.
	 */
	public void setVoiceListener(OnClickListener l) {
		mVoiceButton.setOnClickListener(l);
	}

	public void setSelection(int l) {
		mQueryTextView.setSelection(l);
	}

	public void setDecoratedHint(CharSequence hintText) {
		// The icon span covers only the middle of the three leading spaces, leaving a space on
		// each side of it before the hint text.
		SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
		ssb.append(hintText);

		Drawable searchIcon = getContext().getResources().getDrawable(
				Constants.isLight ? R.drawable.rf_action_search
						: R.drawable.rf_action_search_dark);
		// The icon is scaled to 1.25 times the text size; e.g. a 32 px text size gives a 40 px
		// square icon.
		int textSize = (int) (mQueryTextView.getTextSize() * 1.25);
		searchIcon.setBounds(0, 0, textSize, textSize);
		ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mQueryTextView.setHint(ssb);
	}

	private void postUpdateFocusedState() {
		post(mUpdateDrawableStateRunnable);
	}

	/**
	 * Appends the first recognition result to whatever is already typed, then strips full-width
	 * period, exclamation and question marks, e.g. "hello" plus "world。" becomes "helloworld".
	 * Because the EditText is set directly rather than through setText, isShowPop is not cleared,
	 * and the new text does trigger a lookup.
	 */
	public void BackActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SEARCH && resultCode == Activity.RESULT_OK) {
			ArrayList<String> result = data
					.getStringArrayListExtra("android.speech.extra.RESULTS");
			String text = result.get(0);
			String str = mQueryTextView.getText().toString() + text;
			str = str.replace("。", "");
			str = str.replace("！", "");
			str = str.replace("？", "");
			mQueryTextView.setText(str);
		}
	}

	/**
	 * Releases the recognizer and nulls it, so a later voice click creates a fresh one.
	 */
	public synchronized void Destroy() {
		if (null != mIat) {
			mIat.destory();
			mIat = null;
		}
	}

	/**
	 * Copies the EditText's focus into both background drawables' state, so their focused look
	 * follows the field; it must run again after any background is replaced.
	 */
	private void updateFocusedState() {
		boolean focused = mQueryTextView.hasFocus();
		mSearchPlate.getBackground().setState(
				focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
		mSubmitArea.getBackground().setState(
				focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops a pending focus update so it can't run against a detached view.
		removeCallbacks(mUpdateDrawableStateRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		postUpdateFocusedState();
	}

	void onTextFocusChanged() {
		postUpdateFocusedState();
	}

	private void onTextChanged(CharSequence newText) {
		CharSequence text = mQueryTextView.getText();
		// update UI
		boolean isEmpty = TextUtils.isEmpty(text);
		updateViewsVisibility(isEmpty);
	}

	/**
	 * Clicking with empty text does nothing here, though the listener has already been notified;
	 * otherwise it clears the text, focuses the field and shows the keyboard.
	 */
	private void onCloseClicked() {
		CharSequence text = mQueryTextView.getText();
		if (TextUtils.isEmpty(text)) {

			return;
		} else {
			mQueryTextView.setText("");
			mQueryTextView.requestFocus();
			setImeVisibility(true);
		}
	}

	private void setImeVisibility(boolean visible) {
		if (visible) {
			// Posting defers showing the keyboard until after the current UI work, such as the
			// focus request just made.
			post(mShowImeRunnable);
		} else {
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	private void updateCloseButton(boolean isEmpty) {
		mCloseButton.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * With voice enabled and the text empty, the voice button shows beside the full plate
	 * background; otherwise the plate switches to the left-edge background that ends where the
	 * hidden voice area was. Each branch replaces the background, so the focus state is posted
	 * again afterwards.
	 */
	private void updateVoiceButton(boolean isEmpty) {
		if (displayVoice) {
			mVoiceButton.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
			if (isEmpty) {
				mSearchPlate.setBackgroundResource(Constants.isLight ? R.drawable.textfield_searchview_holo_light
						: R.drawable.textfield_searchview_holo_dark);
				postUpdateFocusedState();
			} else {
				mSearchPlate
						.setBackgroundResource(Constants.isLight ? R.drawable.textfield_searchview_left_light
								: R.drawable.textfield_searchview_left_dark);
				postUpdateFocusedState();
			}
		} else {
			mSearchPlate
					.setBackgroundResource(Constants.isLight ? R.drawable.textfield_searchview_left_light
							: R.drawable.textfield_searchview_left_dark);
			postUpdateFocusedState();
			mVoiceButton.setVisibility(View.INVISIBLE);
		}
	}

	private void updateViewsVisibility(boolean collapsed) {
		updateCloseButton(collapsed);
		updateVoiceButton(collapsed);
	}

	/**
	 * 判断是否安装了语音识别
	 */
	public boolean isActionSupport(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(ACTION_INPUT);
		List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfoList.size() > 0;
	}

	/**
	 * searchView中文本改变事件接口
	 */
	public static interface onTextChangedListener {

		public void onDropdown(ArrayList<String> list);

		public void OnClickListener();

		public void onTextChanged(CharSequence s, boolean isEmpty);
	}
}
