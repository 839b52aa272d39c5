/*
 * Shows one publisher's profile and a paged list of their dictionaries. onCreate reads the
 * publisher's user name and published count from the 'user_publish' bundle, builds the action bar
 * and a list whose header holds avatar and description, then posts message 1 to the handler.
 * Message 1 starts a DictThread for the next page. Message 2 takes a reply with 'user' and 'list',
 * fills the header, appends rows and advances skip. Message 3 sets a fetched avatar bitmap.
 * Scrolling to the last row posts message 1 again while more pages may remain, and tapping a row
 * opens BookIntroduction for that dictionary.
 */
package com.altavel.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.adapter.CloudDictAdapter;
import com.altavel.catchexception.UncaughtExceptionHandler;
import com.altavel.tools.thread.DictThread;

import java.util.ArrayList;
import java.util.Map;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class PublisherInfo extends RemwordActionbarActivity {
	private final String TAG = PublisherInfo.class.getSimpleName();
	private PublisherInfo context = this;
	private ListView listView = null;
	private ArrayList<BasicBSONObject> dictList = null;
	private CloudDictAdapter mAdapter = null;
	private DictThread mThread = null;
	private LayoutInflater inflater = null;
	private Intent intent = null;
	private Bundle bundle = null;
	private ActionBar actionBar = null;
	private BasicBSONObject object = null;
	private ImageView publisherAvatar;
	private RelativeLayout publish_layout;
	private TextView publisherDesc;
	/**
	 * skip is the offset of the next page and limit its size. skip grows by limit only after a
	 * full page: replies of 10, then 10, then 4 rows request offsets 0, 10 and 20, and then
	 * loading stops.
	 */
	private int skip = 0, limit = 10;
	/**
	 * True only while the last reply was a full page and no further load has been posted since;
	 * the scroll listener uses it to ask for at most one more page at a time.
	 */
	private boolean isDynamic = false;
	private ProgressBar loadingBar = null;
	private View actionBarView;
	private TextView dictCount;
	private String user;
	private String pubnum;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			context.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs a process-wide handler for uncaught exceptions; onDestroy calls restore() on
		// it, so the two calls must stay paired.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_publisher_info);
		actionBar = getSupportActionBar();
		intent = getIntent();
		// The launching intent must carry a 'user_publish' bundle holding 'user' and 'pubnum';
		// without it bundle is null and the next line throws.
		bundle = intent.getBundleExtra("user_publish");
		user = bundle.getString("user");
		pubnum = bundle.getString("pubnum");
		initWidget();
		// The first page goes through the same handler message as later pages, so showing the
		// progress bar and setting up the request happen in one place.
		handler.sendEmptyMessage(1);
	}

	private void initWidget() {
		actionBar.setLogo(R.drawable.rf_dict_title_bg);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);// 自定义成显示
		actionBar.setTitle(user);
		inflater = this.getLayoutInflater();
		dictList = new ArrayList<BasicBSONObject>();
		listView = (ListView) findViewById(R.id.rf_publisher_info_list);
		listView.setOnItemClickListener(itemClick);
		listView.setOnScrollListener(scroll);
		loadingBar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);
		actionBarView = getLayoutInflater().inflate(
				R.layout.rf_publisher_dict_count, null);
		dictCount = (TextView) actionBarView
				.findViewById(R.id.rf_publisher_count);
		// pubnum is shown exactly as given, in the action bar's custom view, which message 2 makes
		// visible once a page has arrived.
		dictCount.setText(pubnum);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Clears only the horizontal gravity bits and sets RIGHT, keeping any vertical bits, so
		// the count sits at the right edge of the bar.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;
		actionBar.setCustomView(actionBarView, lp);
		publish_layout = (RelativeLayout) inflater.inflate(
				R.layout.rf_publish_dict_header, null);
		publisherAvatar = (ImageView) publish_layout
				.findViewById(R.id.rf_publisher_avatar);
		publisherDesc = (TextView) publish_layout
				.findViewById(R.id.rf_publisher_desc);
		listView.addHeaderView(publish_layout);
		listView.clearChildFocus(publish_layout);
		listView.clearChildFocus(publisherAvatar);
		listView.clearChildFocus(publisherDesc);
		publish_layout.setOnClickListener(click);
		publisherAvatar.setOnClickListener(click);
		publisherDesc.setOnClickListener(click);
		mAdapter = new CloudDictAdapter(dictList, context, inflater, listView);
		mAdapter.setIsPublish(1);
		listView.setAdapter(mAdapter);
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Position 0 is the header view, so row positions are shifted by one: tapping position
			// 3 opens dictList.get(2).
			BasicBSONObject temp = dictList.get(arg2 - 1);
			// Reuses the intent and bundle that started this activity, so BookIntroduction also
			// receives 'user' and 'pubnum', and the values from an earlier tap are overwritten.
			bundle.putString("dict_id", temp.getString("id"));
			bundle.putString("name", temp.getString("name"));
			bundle.putString("useLimit", "part");
			intent.putExtra("dict_info", bundle);
			intent.setClass(context, BookIntroduction.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity here, and the event is reported as unhandled by returning
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return false;
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	AbsListView.OnScrollListener scroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only when the scroll state changes with the last row visible; getCount includes
			// the header. isDynamic is cleared before posting, so further state changes cannot
			// post a second request while this one runs. Message 2 sets it again after a full
			// page.
			if (isDynamic
					&& view.getLastVisiblePosition() == view.getCount() - 1) {
				isDynamic = false;
				handler.sendEmptyMessage(1);
				return;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages are dropped when the thread handling them has been interrupted.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 0:
				loadingBar.setVisibility(View.GONE);
				// An arg2 of -2 means loading cannot go on: the text in obj is shown and the
				// screen closes. Any other code only hides the bar.
				if (msg.arg2 == -2) {
					DisplayToast("" + msg.obj);
					finish();
				}
				break;
			case 1:
				loadingBar.setVisibility(View.VISIBLE);
				// Each load uses a new thread carrying action 18 and the user, skip and limit
				// fields, and the thread is given this handler.
				mThread = new DictThread(mainApp, handler);
				mThread.dictAction = 18;
				mThread.data.append("user", user);
				mThread.data.append("skip", skip);
				mThread.data.append("limit", limit);
				mThread.start();
				break;
			case 2:
				if (msg.obj == null) {
					break;
				}
				object = (BasicBSONObject) msg.obj;
				Map<String, Object> user = (Map<String, Object>) object
						.get("user");
				// The header is refilled from the reply's 'user' map each time a page arrives; a
				// missing 'des' shows a fixed placeholder text.
				if (user != null) {
					if (user.get("des") != null)
						publisherDesc.setText("" + user.get("des"));
					else
						publisherDesc.setText("该作者未留下任何描述...");
					// 设置图标
					publisherAvatar.setImageResource(R.drawable.rf_publisher_avatar);
					// 获取图标
					String avatar = "" + user.get("avatar");
					String avatar_md5 = "" + user.get("avatar_md5");
					// The default avatar set above stays unless this request, sent with the URL,
					// its md5 and case 3, leads to a bitmap handled under message 3. A null result
					// there keeps the default.
					DictThread thread = new DictThread(mainApp,
							handler);
					thread.data.append("url", avatar);
					thread.data.append("md5", avatar_md5);
					thread.data.append("case", 3);
					thread.dictAction = 10;
					thread.start();
				}
				ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) object
						.get("list");
				// A page shorter than limit means there are no more rows. A full page turns paging
				// back on and moves skip past it.
				if (list.size() < limit)
					isDynamic = false;
				else {
					isDynamic = true;
					skip += limit;
				}
				// Rows are appended, not replaced, so dictList holds every page loaded so far, in
				// order.
				dictList.addAll((ArrayList<BasicBSONObject>) object.get("list"));
				actionBarView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				loadingBar.setVisibility(View.GONE);
				break;
			case 3:// 网络图标
				if (msg.obj == null)// 没有查询到
					break;
				publisherAvatar.setImageBitmap((Bitmap) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the adapter from the list, then hands back the uncaught-exception handler that
		// onCreate replaced.
		listView.setAdapter(null);
		crashHandler.restore();
	}
}
