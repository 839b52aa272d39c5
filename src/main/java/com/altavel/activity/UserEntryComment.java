/*
 * Shows a paged list of comments for one dictionary entry and lets the user write and send a new
 * comment with a star rating. initWidget builds the action bar button, the list header with the
 * rating bar and the loading footer, then asks commenthandler to load the first page. Loading and
 * sending run on short-lived threads (what 1 and 3) and report back to commenthandler with what 2
 * (page arrived), 4 (comment sent) or 0 (error). Two panels, showLinearLayout for the list and
 * newLinearLayout for the editor, are swapped by the action bar button, the home item and back.
 * skip, limit and isDynamic hold the paging state shared by the handler and the scroll listener.
 */
package com.altavel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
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
import com.altavel.catchexception.UncaughtExceptionHandler;
import com.altavel.dialog.ProgressBarDialog;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class UserEntryComment extends RemwordActionbarActivity implements RatingBar.OnRatingBarChangeListener {

	final String TAG = UserEntryComment.class.getSimpleName();

	private UserEntryComment context = this;

	// 字典ID，条目ID
	private String dict_id, item_id;

	Intent intent = new Intent();

	// 评论总数
	private int count = 0;
	// 获取评论条数
	private int skip = 0;
	/**
	 * Page size sent as limit; a returned page shorter than this means there is nothing more to
	 * load.
	 */
	private int limit = 5;
	/**
	 * Sent as level with a new comment; onRatingChanged replaces it with the rating cut to an int,
	 * so 3.5 stars gives 3.
	 */
	private int ratings = 5;
	/**
	 * True only after a full page arrived, which lets onScroll request the next page.
	 */
	private boolean isDynamic = false;

	// 自定义按钮标题
	private View sendEntryView;
	// 发送评论
	private ImageButton userSendCommentView;
	// 评论显示布局
	private LinearLayout showLinearLayout;
	// 评论新布局
	private RelativeLayout newLinearLayout;
	// 内容编辑
	private EditText contentEditText;
	// 显示评论列表
	private ListView commentListView;
	// 底部加载视图
	private View loadFooterLayout;
	// 加载进度条
	private ProgressBar loadingProgressBar;
	// 评论列表数据集合
	private ArrayList<BasicBSONObject> commentList;

	private CommentAdapter commentAdapter;
	private LayoutInflater inflate;
	private ProgressBarDialog commentDialog;
	// 评价星级
	private RatingBar commentRatingBar;

	private UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed for this screen and taken back again in onDestroy.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_user_comment);
		// The launching intent must carry an EntryInfo bundle; if getBundleExtra returns null this
		// line throws before any view is built.
		dict_id = getIntent().getBundleExtra("EntryInfo").getString("dict_id");
		item_id = getIntent().getBundleExtra("EntryInfo").getString("item_id");
		initWidget();
	}

	@SuppressLint("InflateParams")
	private void initWidget() {
		commentDialog = new ProgressBarDialog(context);
		commentDialog.setMessage(this.getResources().getString(R.string.dialogmsg1));
		commentDialog.setCancelable(true);
		// Stays up until the first page arrives (what 2) or an error comes back (what 0).
		commentDialog.show();
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

		inflate = getLayoutInflater();
		sendEntryView = inflate.inflate(R.layout.rf_dict_comment_btn, null);
		userSendCommentView = (ImageButton) sendEntryView.findViewById(R.id.rf_user_send_commentview);
		getSupportActionBar().setTitle("评论");
		// count is still 0 here; the subtitle is rewritten once a page or a send result sets
		// count.
		getSupportActionBar().setSubtitle(context.getResources().getString(R.string.have) + count + context.getResources().getString(R.string.peoplecomment));
		userSendCommentView.setOnClickListener(onClickListener);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		// Clears only the horizontal gravity bits and sets RIGHT, keeping any vertical bits, so
		// the send button sits at the right end of the bar.
		lp.gravity = (lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT);
		getSupportActionBar().setCustomView(sendEntryView, lp);
		View dict_level_head = inflate.inflate(R.layout.rf_dict_level_head, null);
		commentRatingBar = (RatingBar) dict_level_head.findViewById(R.id.comment_ratingbar);
		commentRatingBar.setOnRatingBarChangeListener(this);
		commentListView = (ListView) findViewById(R.id.rf_user_comment_view);
		loadFooterLayout = inflate.inflate(R.layout.rf_loading_footer_layout, null);
		loadingProgressBar = (ProgressBar) loadFooterLayout.findViewById(R.id.rf_loading_progress_bar);

		// Header and footer are list items too, so getCount in onScroll includes them.
		commentListView.addHeaderView(dict_level_head);
		commentListView.addFooterView(loadFooterLayout);

		commentListView.clearChildFocus(loadingProgressBar);
		commentListView.clearChildFocus(loadFooterLayout);

		loadFooterLayout.setOnClickListener(onClickListener);
		loadingProgressBar.setOnClickListener(onClickListener);
		commentList = new ArrayList<BasicBSONObject>();
		// The adapter is given commentList itself, so later addAll or removeAll calls on that list
		// plus notifyDataSetChanged are what refresh the screen.
		commentAdapter = new CommentAdapter(commentList, context, commentListView, mainApp);
		commentListView.setAdapter(commentAdapter);
		commentListView.setOnScrollListener(onScrollListener);
		newLinearLayout = (RelativeLayout) findViewById(R.id.rf_new_comment);
		showLinearLayout = (LinearLayout) findViewById(R.id.rf_show_comment);
		contentEditText = (EditText) findViewById(R.id.rf_comment_content);
		contentEditText.setHint(this.getResources().getString(R.string.content));
		contentEditText.setSingleLine(false);
		contentEditText.setVerticalScrollBarEnabled(true);
		newLinearLayout.setClickable(true);
		newLinearLayout.setFocusable(true);
		if (showLinearLayout.getVisibility() == View.VISIBLE) {
			userSendCommentView.setImageResource(isLight ? R.drawable.rf_write_comment_view : R.drawable.rf_write_comment_view_dark);
		}
		// The first page is loaded through the handler, on a worker thread, like every later page.
		commenthandler.sendEmptyMessage(1);
	}

	Handler commenthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					if (commentDialog.isShowing()) {
						commentDialog.hide();
					}
					DisplayToast(msg.obj + "");
					loadingProgressBar.setVisibility(View.GONE);
					loadFooterLayout.setVisibility(View.GONE);
					// An ok value of -2 from the server closes the screen after its message is
					// shown.
					if (msg.arg2 == -2) {
						finish();
					}
					break;
				case 1:
					// getEntryCommentList waits for getBNData, so it runs on its own thread and
					// posts the outcome back to this handler.
					new Thread(){
						@Override
						public void run() {
							getEntryCommentList();
						}
					}.start();
					break;
				case 2:
					if (!context.isFinishing()) {
						getSupportActionBar().setSubtitle(context.getResources().getString(R.string.have) + count + context.getResources().getString(R.string.peoplecomment));
						@SuppressWarnings ("unchecked")
						ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) msg.obj;
						if (list != null && commentList != null) {
							commentList.addAll(list);
							commentAdapter.notifyDataSetChanged();
							// Example with limit 5: a page of 5 sets isDynamic and moves skip from
							// 0 to 5; a following page of 3 clears isDynamic and leaves skip at 5,
							// so no further loads start.
							if (list.size() < limit) {
								isDynamic = false;
							} else {
								isDynamic = true;
								skip += limit;
							}
							loadingProgressBar.setVisibility(View.GONE);
							loadFooterLayout.setVisibility(View.GONE);
							if (commentDialog.isShowing()) {
								commentDialog.hide();
							}
						}
					}
					break;
				case 3:
					commentDialog.show();
					new Thread() {
						public void run() {
							sendEntryComment();
						};
					}.start();
					break;
				case 4:
					commentDialog.hide();
					// Empties the list before reloading from skip 0, so the new comment appears in
					// a fresh first page instead of after the old items.
					commentList.removeAll(commentList);
					newLinearLayout.setVisibility(View.GONE);
					showLinearLayout.setVisibility(View.VISIBLE);
					getSupportActionBar().setTitle("评论");
					getSupportActionBar().setSubtitle(context.getResources().getString(R.string.have) + count + context.getResources().getString(R.string.peoplecomment));
					userSendCommentView.setImageResource(isLight ? R.drawable.rf_write_comment_view : R.drawable.rf_write_comment_view_dark);
					showLinearLayout.requestFocus();
					limit = 5;
					skip = 0;
					commenthandler.sendEmptyMessage(1);
					break;
				}
			}
		}
	};

	public void getEntryCommentList() {
		// Request 1026 carries the entry ids as strings and the paging values as ints; skip and
		// limit are read at the moment the worker thread runs.
		BasicBSONObject object = mainApp.getBNData(1026, new String[] { "dict_id", "key" }, new String[] { dict_id, item_id }, new String[] { "skip", "limit" }, new int[] { skip, limit });
		mainApp.mainLog(Log.WARN, TAG, object.toString());
		// Only ok 1 counts as success; any other value goes to what 0 with the value in arg2 and
		// the server's error text, if any, in obj.
		int ok = object.getInt("ok");
		Message msg = commenthandler.obtainMessage();
		switch (ok) {
		case 1:
			count = object.getInt("count");
			msg.what = 2;
			// The handler casts this to ArrayList<BasicBSONObject> and adds it to commentList.
			msg.obj = object.get("list");
			msg.sendToTarget();
			break;
		default:
			msg.what = 0;
			msg.arg2 = ok;
			if (object.getString("error") != null) {
				msg.obj = object.getString("error");
			}
			msg.sendToTarget();
			break;
		}
	}

	public void sendEntryComment() {
		// Request 1025 sends the trimmed editor text and the current star rating as level.
		BasicBSONObject object = mainApp.getBNData(1025, new String[] { "dict_id", "key", "content" }, new String[] { dict_id, item_id, contentEditText.getText().toString().trim() }, new String[] { "level" }, new int[] { ratings });
		mainApp.mainLog(Log.WARN, TAG, "1025:" + object);
		int ok = object.getInt("ok");
		switch (ok) {
		case 1:
			count = object.getInt("count");
			// what 4 switches back to the list panel and reloads it from the start.
			commenthandler.sendEmptyMessage(4);
			MobclickAgent.onEvent(context, mainApp.umuserdictcomment);
			break;
		default:
			Message msg = commenthandler.obtainMessage();
			msg.what = 0;
			msg.arg2 = ok;
			if (object.getString("error") != null) {
				msg.obj = object.getString("error");
			}
			msg.sendToTarget();
			break;
		}
	}

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (isDynamic) {
				// The last position equals getCount() - 1 only when the footer is visible; for
				// example a header, 5 comments and the footer make 7 items, so this fires when
				// position 6 shows.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					// Cleared before posting so the many onScroll calls during one fling start
					// only one load; case 2 sets it again if that page is full.
					isDynamic = false;
					loadingProgressBar.setVisibility(View.VISIBLE);
					loadFooterLayout.setVisibility(View.VISIBLE);
					commenthandler.sendEmptyMessage(1);
				}
			}
		}
	};

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (userSendCommentView.equals(v)) {
				// The first press opens the editor and turns the button into a done icon; a press
				// while the editor is open sends the comment through what 3.
				if (showLinearLayout.getVisibility() == View.VISIBLE) {
					showLinearLayout.setVisibility(View.GONE);
					newLinearLayout.setVisibility(View.VISIBLE);
					getSupportActionBar().setTitle("撰写评论");
					getSupportActionBar().setSubtitle(null);
					userSendCommentView.setImageResource(isLight ? R.drawable.abs__ic_cab_done_holo_light : R.drawable.abs__ic_cab_done_holo_dark);
				} else {
					commenthandler.sendEmptyMessage(3);
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog's window does not outlive the activity.
		commentDialog.dismiss();
		commentAdapter = null;
		// Puts back the default exception handler that onCreate replaced.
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
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Stores the rating, then copies star count and rating onto commentRatingBar only where
		// they differ; since this listener sits on that same bar, the checks avoid setting values
		// it already holds.
		int numStars = ratingBar.getNumStars();
		ratings = (int) rating;
		if (commentRatingBar.getNumStars() != numStars) {
			commentRatingBar.setNumStars(numStars);
		}
		if (commentRatingBar.getRating() != rating) {
			commentRatingBar.setRating(rating);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home acts like back: from the list it closes the screen, from the editor it returns
			// to the list.
			if (showLinearLayout.getVisibility() == View.VISIBLE) {
				finish();
			} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
				newLinearLayout.setVisibility(View.GONE);
				showLinearLayout.setVisibility(View.VISIBLE);
				getSupportActionBar().setTitle("评论");
				getSupportActionBar().setSubtitle(context.getResources().getString(R.string.have) + count + context.getResources().getString(R.string.peoplecomment));
				userSendCommentView.setImageResource(isLight ? R.drawable.rf_write_comment_view : R.drawable.rf_write_comment_view_dark);
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back only closes the screen from the list panel or leaves the
		// editor.
		if (showLinearLayout.getVisibility() == View.VISIBLE) {
			finish();
		} else if (newLinearLayout.getVisibility() == View.VISIBLE) {
			newLinearLayout.setVisibility(View.GONE);
			showLinearLayout.setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle("评论");
			getSupportActionBar().setSubtitle(context.getResources().getString(R.string.have) + count + context.getResources().getString(R.string.peoplecomment));
			userSendCommentView.setImageResource(isLight ? R.drawable.rf_write_comment_view : R.drawable.rf_write_comment_view_dark);
		}
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}
}
