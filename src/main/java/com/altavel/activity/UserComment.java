/*
 * Shows the comments on one dictionary, loaded a page at a time, and lets the user rate the
 * dictionary or write a comment. Network requests run on short-lived worker threads
 * (getCommentList, sendComment) that report back through commentHandler by message code: 0 for an
 * error, 2 for a loaded page, 5 for a posted comment and 6 for a saved rating; codes 1 and 4 start
 * those threads. The screen switches between a list mode and a compose mode by toggling the
 * visibility of two layouts. The action-bar button, the home item and the back key read that
 * visibility to decide what to do. skip and isDynamic together control paging.
 */
package com.altavel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.adapter.CommentAdapter;
import com.altavel.dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class UserComment extends RemwordActionbarActivity implements
		RatingBar.OnRatingBarChangeListener {
	final String TAG = UserComment.class.getSimpleName();

	private UserComment context = this;
	private View dict_level_head = null;
	private View loadFooterLayout;
	private ListView commentListView;
	private RatingBar commentRatingBar;
	private View sendCommentView;
	private LayoutInflater inflate;
	private ProgressBarDialog commentDialog;
	private CommentAdapter commentAdapter;
	private EditText contentEditText;// 用户评论内容
	private LinearLayout showLinearLayout;
	private ImageButton userSendCommentView;
	private ProgressBar loadingProgressBar;
	private RelativeLayout newLinearLayout;

	private ArrayList<BasicBSONObject> commentList = null;
	/**
	 * Offset of the next page. It moves forward by limit only after a full page arrives, and it is
	 * reset to 0 after a comment is posted.
	 */
	private int skip = 0;
	/**
	 * Page size; a page with fewer items than this ends paging.
	 */
	private final int limit = 10;
	private String dict_id;
	private int comment_count;
	/**
	 * Last star value, truncated to int. It is sent as level with both ratings and comments, and
	 * stays 5 until the bar changes.
	 */
	private int ratings = 5;
	/**
	 * True only after a full page was received and while no load is pending. The scroll listener
	 * clears it before requesting, so reaching the end of the list triggers one request.
	 */
	private boolean isDynamic = false;

	private com.altavel.catchexception.UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed here and taken back in onDestroy.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new com.altavel.catchexception.UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_user_comment);

		// The intent must carry a dictInfo bundle; dict_id from it is sent with every request.
		dict_id = getIntent().getBundleExtra("dictInfo").getString("dict_id");
		// comment_count must be a decimal string, otherwise parseInt throws here.
		comment_count = Integer.parseInt(getIntent().getBundleExtra("dictInfo")
				.getString("comment_count"));
		initWidget();

	}

	@SuppressWarnings("deprecation")
	private void initWidget() {

		commentDialog = new ProgressBarDialog(context);
		commentDialog.setMessage(getResources().getString(R.string.dialogmsg1));
		commentDialog.setCancelable(true);
		commentDialog.show();
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setTitle("评论");
		getSupportActionBar().setSubtitle(
				context.getResources().getString(R.string.have) + " "
						+ comment_count + " "
						+ context.getResources().getString(R.string.peoplecomment));

		inflate = getLayoutInflater();
		sendCommentView = inflate.inflate(R.layout.rf_dict_comment_btn, null);
		userSendCommentView = (ImageButton) sendCommentView
				.findViewById(R.id.rf_user_send_commentview);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		// Replaces any horizontal gravity bits with RIGHT while keeping the vertical bits, so the
		// send button sits at the right end of the bar.
		lp.gravity = (lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)
				| Gravity.RIGHT;
		getSupportActionBar().setCustomView(sendCommentView, lp);

		dict_level_head = inflate.inflate(R.layout.rf_dict_level_head, null);
		commentRatingBar = (RatingBar) dict_level_head
				.findViewById(R.id.comment_ratingbar);
		commentRatingBar.setOnRatingBarChangeListener(this);
		loadFooterLayout = inflate.inflate(R.layout.rf_loading_footer_layout,
				null);
		loadingProgressBar = (ProgressBar) loadFooterLayout
				.findViewById(R.id.rf_loading_progress_bar);
		commentListView = (ListView) findViewById(R.id.rf_user_comment_view);
		
		commentListView.addHeaderView(dict_level_head);
		commentListView.addFooterView(loadFooterLayout);
		commentListView.clearChildFocus(loadingProgressBar);
		commentListView.clearChildFocus(loadFooterLayout);
		loadFooterLayout.setOnClickListener(onClickListener);
		loadingProgressBar.setOnClickListener(onClickListener);
		commentList = new ArrayList<BasicBSONObject>();
		commentAdapter = new CommentAdapter(commentList, context,
				commentListView, mainApp);
		commentListView.setAdapter(commentAdapter);
		commentListView.setOnScrollListener(onScrollListener);

		newLinearLayout = (RelativeLayout) findViewById(R.id.rf_new_comment);
		showLinearLayout = (LinearLayout) findViewById(R.id.rf_show_comment);
		contentEditText = (EditText) findViewById(R.id.rf_comment_content);
		contentEditText.setHint(getResources().getString(R.string.content));
		contentEditText.setSingleLine(false);
		contentEditText.setVerticalScrollBarEnabled(true);

		newLinearLayout.setClickable(true);
		newLinearLayout.setFocusable(true);

		if (showLinearLayout.getVisibility() == View.VISIBLE) {
			userSendCommentView
					.setImageResource(isLight ? R.drawable.rf_write_comment_view
							: R.drawable.rf_write_comment_view_dark);
		}
		userSendCommentView.setOnClickListener(onClickListener);
		// Starts loading the first page; the progress dialog shown above stays up until case 2 or
		// case 0 hides it.
		commentHandler.sendEmptyMessage(1);
	}

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isDynamic) {
				// The count includes the header and footer views, so this fires when the footer
				// row is the last visible row.
				if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
					isDynamic = false;
					mainApp.mainLog(Log.WARN, TAG,
							"-------------onscroll--------------");
					loadingProgressBar.setVisibility(View.VISIBLE);
					loadFooterLayout.setVisibility(View.VISIBLE);
					commentHandler.sendEmptyMessage(1);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// In list mode the button opens the composer; in compose mode it submits the text as a
			// comment (arg1 0).
			if (userSendCommentView.equals(v)) {
				if (showLinearLayout.getVisibility() == View.VISIBLE) {// 编写评论
					mainApp.mainLog(Log.WARN, TAG, "publish="
							+ getIntent().getBundleExtra("dictInfo")
									.getString("publish"));
					// A non-null publish value in the intent bundle blocks composing.
					if (getIntent().getBundleExtra("dictInfo").getString(
							"publish") == null) {// 只能评论不属于自己的

						showLinearLayout.setVisibility(View.GONE);
						newLinearLayout.setVisibility(View.VISIBLE);
						getSupportActionBar().setTitle("撰写评论");
						getSupportActionBar().setSubtitle(null);
						userSendCommentView
						.setImageResource(isLight?R.drawable.abs__ic_cab_done_holo_light:R.drawable.abs__ic_cab_done_holo_dark);
					} else {
						DisplayToast("不能评论自己发布的词典");
					}

				} else {// 评论状态
					Message msg = commentHandler.obtainMessage();
					msg.what = 4;
					msg.arg1 = 0;
					msg.sendToTarget();
				}
			}
		}
	};

	Handler commentHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A message is dropped if the thread handling it has its interrupt flag set.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					if (commentDialog.isShowing()) {
						commentDialog.hide();
					}
					// A null error shows as the text null, because msg.obj is concatenated with an
					// empty string.
					DisplayToast(msg.obj + "");
					loadFooterLayout.setVisibility(View.GONE);
					loadingProgressBar.setVisibility(View.GONE);
					// arg2 carries the server's ok code, and only -2 closes the screen.
					if (msg.arg2 == -2) {
						finish();
					}
					break;
				case 1:
					mainApp.mainLog(Log.WARN, TAG,
							"-------------case 1--------------");
					new Thread() {
						public void run() {
							getCommentList();
						};
					}.start();
					break;
				case 2:
					mainApp.mainLog(Log.WARN, TAG,
							"-------------case 2--------------");
					// UI updates are skipped once the activity is finishing, or destroyed (onDestroy
					// sets the list to null).
					if (!context.isFinishing() && commentList != null) {
						getSupportActionBar().setSubtitle(
								context.getResources()
										.getString(R.string.have)
										+ comment_count
										+ context.getResources().getString(
												R.string.peoplecomment));

						ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) msg.obj;
						if (list != null) {
							commentList.addAll(list);
						}
						commentAdapter.notifyDataSetChanged();
						// A short or missing page means there are no more comments. For example,
						// skip 20 with 7 returned leaves skip at 20 and stops paging; 10 returned
						// moves skip to 30 and re-arms scrolling.
						if (list == null || list.size() < limit) {
							isDynamic = false;
						} else {
							isDynamic = true;
							skip += limit;
						}
						loadingProgressBar.setVisibility(View.GONE);

						loadFooterLayout.setVisibility(View.GONE);
						if (commentDialog.isShowing())
							commentDialog.hide();
					}
					break;
				case 4: {
					mainApp.mainLog(Log.WARN, TAG,
							"-------------case 4--------------");
					// arg1 selects the request: 0 posts the composed comment and 1 submits only
					// the rating.
					final int type = msg.arg1;
					commentDialog.show();
					new Thread() {
						public void run() {
							sendComment(type);
						};
					}.start();

				}
					break;
				case 5: {
					mainApp.mainLog(Log.WARN, TAG,
							"-------------case 5--------------");
					// onDestroy sets the list to null; a reply after it changes nothing.
					if (commentList == null)
						break;
					newLinearLayout.setVisibility(View.GONE);
					showLinearLayout.setVisibility(View.VISIBLE);
					getSupportActionBar().setTitle("评论");
					userSendCommentView
							.setImageResource(isLight ? R.drawable.rf_write_comment_view
									: R.drawable.rf_write_comment_view_dark);
					showLinearLayout.requestFocus();
					// Clears the list and resets the offset so the reload that follows starts from
					// the first page and includes the new comment.
					commentList.removeAll(commentList);
					skip = 0;
					commentHandler.sendEmptyMessage(1);
				}
					break;
				case 6:
					commentDialog.hide();
					DisplayToast("词典评分成功");
					break;
				default:
					break;
				}
			}
		}

	};

	/**
	 * Runs on a worker thread and reads skip as it is at that moment.
	 */
	public void getCommentList() {
		// Request 1015 is paged by skip and limit. On success comment_count is updated from this
		// worker thread before case 2 reads it for the subtitle.
		BasicBSONObject object = mainApp.getBNData(1015,
				new String[] { "dict_id" }, new String[] { dict_id },
				new String[] { "skip", "limit" }, new int[] { skip, limit });
		mainApp.mainLog(Log.WARN, TAG, "opt=1015" + object.toMap());
		int ok = object.getInt("ok");
		Message msg = commentHandler.obtainMessage();
		switch (ok) {
		case 1:
			msg.what = 2;
			msg.obj = object.get("list");
			comment_count = object.getInt("count");
			msg.sendToTarget();
			break;
		default:
			msg.what = 0;
			msg.arg2 = ok;
			if (object.getString("error") != null)
				msg.obj = object.getString("error");
			msg.sendToTarget();
			break;
		}
	}

	/**
	 * A comment post sends a single-space title and the trimmed text, read from the EditText on
	 * this worker thread. A rating post sends level with type 1.
	 */
	public void sendComment(int type) {
		BasicBSONObject object;// 将服务器返回结果解析
		if (type == 1) {// type=0为评论，type=1为评分
			object = mainApp.getBNData(1014,
					new String[] { "dict_id" }, new String[] { dict_id },
					new String[] { "level", "type" }, new int[] { ratings, 1 });
		} else {
			object = mainApp.getBNData(1014, new String[] {
					"dict_id", "title", "content" }, new String[] { dict_id,
					" ", contentEditText.getText().toString().trim() },
					new String[] { "level" }, new int[] { ratings });
		}
		// Any ok value other than 1 goes to case 0 with the code in arg2, so -2 from the server
		// closes the screen.
		int ok = object.getInt("ok");
		mainApp.mainLog(Log.WARN, TAG, "opt=1014:object=" + object.toMap());
		switch (ok) {
		case 1:
			if (type == 1) {
				commentHandler.sendEmptyMessage(6);
			} else {
				// Only a posted comment updates the count; a rating leaves it unchanged.
				comment_count = object.getInt("count");
				commentHandler.sendEmptyMessage(5);
			}
			// The analytics event is recorded for ratings and comments alike, and only on success.
			MobclickAgent.onEvent(this, mainApp.umuserdictinarycomment);
			break;
		default:
			Message msg = commentHandler.obtainMessage();
			msg.what = 0;
			msg.arg2 = ok;
			if (object.getString("error") != null)
				msg.obj = object.getString("error");
			msg.sendToTarget();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home mirrors the back key: from list mode it closes the screen, and from compose
			// mode it returns to the list with the typed text kept in the EditText.
			if (showLinearLayout.getVisibility() == View.VISIBLE) {
				finish();
			} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
				showLinearLayout.setVisibility(View.VISIBLE);
				newLinearLayout.setVisibility(View.GONE);

				getSupportActionBar().setTitle("评论");
				getSupportActionBar().setSubtitle(
						context.getResources().getString(R.string.have)
								+ comment_count
								+ context.getResources().getString(
										R.string.peoplecomment));
				userSendCommentView.setImageResource(isLight ? R.drawable.rf_write_comment_view
						: R.drawable.rf_write_comment_view_dark);
			}
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		commentDialog.dismiss();
		commentAdapter = null;
		commentList = null;
		crashHandler.restore();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		mainApp.mainLog(Log.WARN, TAG, "start = " + rating);
		// Casting truncates, so 3.5 stars is sent as level 3.
		ratings = (int) rating;
		if (commentRatingBar.getRating() != rating) {
			commentRatingBar.setRating(rating);
		}
		// Every rating change is submitted immediately as a rating-only request through case 4.
		Message msg = commentHandler.obtainMessage();
		msg.what = 4;
		msg.arg1 = 1;
		msg.sendToTarget();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// In compose mode, back returns to the list instead of closing; the method returns false
		// for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showLinearLayout.getVisibility() == View.VISIBLE) {
				finish();
			} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
				showLinearLayout.setVisibility(View.VISIBLE);
				newLinearLayout.setVisibility(View.GONE);

				getSupportActionBar().setTitle("评论");
				getSupportActionBar().setSubtitle(
						context.getResources().getString(R.string.have)
								+ comment_count
								+ context.getResources().getString(
										R.string.peoplecomment));
				userSendCommentView
						.setImageResource(isLight ? R.drawable.rf_write_comment_view
								: R.drawable.rf_write_comment_view_dark);
			}

		}

		return false;
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

}
