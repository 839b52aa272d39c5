/*
 * Searches the cloud dictionary list by a typed key and shows the matches five at a time. Pressing
 * enter in the action bar's SearchView runs StartSearch. It normalizes the key and, when the key
 * differs from the last one, empties the list, resets paging and calls QueryDict. QueryDict
 * fetches one page on a background thread and applies it on the UI thread. There a footer button
 * offers further pages while the reply's 'goon' value is nonzero. Tapping a row opens
 * BookIntroduction for that dictionary.
 */
package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.adapter.CloudDictAdapter;
import com.altavel.catchexception.UncaughtExceptionHandler;
import com.altavel.view.SearchView;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class SearchDict extends RemwordActionbarActivity {
	SearchView searchView;
	String SearchKey = "", LastSearchKey = "";
	ListView mListView; // 显示对应词典
	CloudDictAdapter mAdapter;
	ArrayList<BasicBSONObject> mList = new ArrayList<BasicBSONObject>();
	// 进度提示
	ProgressBar bar;
	Button NetQueryButton;
	ProgressBar netQueryBar;
	String TAG = "SearchDict";
	TextView textView;
	View NetQueryView;
	/**
	 * Skip is the offset of the latest request and Limit its page size; goon keeps the 'goon'
	 * value of the last reply whose 'ok' was 1.
	 */
	int Skip = 0, Limit = 0, goon = 0;
	LayoutInflater inflater;
	SearchDict activity = this;

	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_search_dict);
		inflater = getLayoutInflater();
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		mListView = (ListView) findViewById(R.id.rf_search_dict_list);
		textView = (TextView) findViewById(R.id.rf_search_dict_info);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has no header, so the position indexes mList directly.
				BasicBSONObject temp = mList.get(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				mainApp.isIntoBookIntroduction = true;
				bundle.putString("dict_id", temp.getString("id"));
				bundle.putString("name", temp.getString("name"));
				bundle.putString("useLimit", "part");
				bundle.putString("publish", temp.getString("publish"));
				intent.putExtra("dict_info", bundle);
				intent.setClass(activity, BookIntroduction.class);
				startActivity(intent);
			}
		});

		NetQueryView = inflater.inflate(R.layout.rf_search_dictionary, null);
		NetQueryView.setOnClickListener(null);
		NetQueryButton = (Button) NetQueryView
				.findViewById(R.id.search_initnet_select_button);
		netQueryBar = (ProgressBar) NetQueryView
				.findViewById(R.id.search_initnet_select_Sp);
		NetQueryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no network only a toast is shown. Otherwise the button gives way to its
				// progress bar, which the reply swaps back, and the next page is requested.
				if (!mainApp.isNetworkAvailable(activity))
					mainApp
							.getToast(
									mainApp
											.getString(R.string.netinfo))
							.show();
				else {
					NetQueryButton.setVisibility(View.INVISIBLE);
					netQueryBar.setVisibility(View.VISIBLE);
					QueryDict();
				}
			}
		});
		mAdapter = new CloudDictAdapter(mList, this, getLayoutInflater(),
				mListView);
		bar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);
		bar.setVisibility(View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 设置左上角返回箭头向左
		getSupportActionBar().setDisplayShowTitleEnabled(false);// 不显示标题
		getSupportActionBar().setDisplayShowCustomEnabled(true);// 自定义成显示
		searchView = new SearchView(this);
		searchView.setDecoratedHint("搜索词典");
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					StartSearch();
					result = true;
				}
				return result;
			};
		});
		getSupportActionBar().setCustomView(searchView);
	}

	public void StartSearch() {
		// 获取搜索文本
		SearchKey = mainApp.ConverStr(searchView.getText().toString().trim());
		// An empty key returns at once, before the keyboard is hidden.
		if (SearchKey.length() == 0 || "".equals(SearchKey))
			return;
		// 搜索文本改变时重新查询词典列表
		if (!SearchKey.equals(LastSearchKey)) {
			// The first search hides the list behind the full-screen progress bar. Later ones keep
			// the list shown and just empty it.
			if (mList.size() == 0) {
				mListView.setVisibility(View.GONE); // 隐藏
				bar.setVisibility(View.VISIBLE); // 显示
				textView.setVisibility(View.GONE);
			} else {
				mList.clear();
				mAdapter.notifyDataSetChanged();
			}
			// Resetting both to 0 makes the next QueryDict start at offset 0.
			Skip = 0;
			Limit = 0;
			LastSearchKey = SearchKey;
			QueryDict();
		}
		// 以下是为了当点击搜索后自动隐藏虚拟键盘
		try{
		// getCurrentFocus() can return null when no view has focus. Any exception here is ignored,
		// since the search has already been started.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){}
	}

	public void QueryDict() {
		// 网络查询，即取词典列表
		Skip += Limit;
		Limit = 5;
		// The key and paging values are copied into finals, so the background request uses this
		// call's values even if the fields change meanwhile.
		final String key = SearchKey;
		final int skip = Skip, limit = Limit;
		new Thread() {
			public void run() {
				final BasicBSONObject OutObject = mainApp.getBNData(
						mainApp.NETQUERYDATA, new String[] { "key" },
						new String[] { key }, new String[] { "skip",
								"limit", "type" }, new int[] { skip, limit, 3 });
				final ArrayList<BasicBSONObject> temp = (ArrayList<BasicBSONObject>) OutObject
						.get("list");
				runOnUiThread(new Runnable() {
					public void run() {
						// A reply to a search that a newer key replaced is dropped.
						if (!key.equals(LastSearchKey))
							return;
						// A reply without a 'list' appends nothing. goon changes only when 'ok' is
						// 1; otherwise the earlier value decides the footer.
						if (temp != null) {
							mList.addAll(temp);
							if (OutObject.getInt("ok") == 1)
								goon = OutObject.getInt("goon");
						}
						NetQueryButton.setVisibility(View.VISIBLE);
						netQueryBar.setVisibility(View.INVISIBLE);
						// The adapter is set on the first reply, with the footer added before it,
						// since older ListView versions accept footers only before an adapter is
						// set.
						if (mListView.getAdapter() == null) {
							mListView.addFooterView(NetQueryView);
							mListView.setAdapter(mAdapter);
						}
						// goon 0 drops the 'more' footer; any other value puts it back if an
						// earlier reply removed it.
						if (goon == 0)
							removeFooterView();
						else {
							if (mListView.getFooterViewsCount() == 0)
								mListView.addFooterView(NetQueryView);
						}
						// These two checks run in this order, so an empty result ends with the
						// list hidden and the info text shown, even if the first check had just
						// shown the list.
						if (mListView.getVisibility() == View.GONE) {
							mListView.setVisibility(View.VISIBLE);// 显示
							bar.setVisibility(View.GONE); // 隐藏
							textView.setVisibility(View.GONE);
						}
						if(mList.size()==0){
							mListView.setVisibility(View.GONE);// 隐藏
							bar.setVisibility(View.GONE);
							textView.setVisibility(View.VISIBLE);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	public void removeFooterView() {
		if (mListView.getFooterViewsCount() > 0)
			mListView.removeFooterView(NetQueryView);
	}

	@Override
	protected void onDestroy() {
		if (searchView != null) {
			searchView.Destroy();
		}
		// Takes back the global handler that was installed in onCreate.
		crashHandler.restore();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (searchView != null) {
			searchView.BackActivityResult(requestCode, resultCode, data);
		}
	}

}
