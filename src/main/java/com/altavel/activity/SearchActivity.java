/*
 * Hosts a word search screen: the action-bar search box feeds typed text to a suggestion dropdown,
 * and submitting runs a search whose results appear as two swipeable result pages. Tapping a
 * result loads the dictionary entry into an embedded web view, fills the shared current-entry
 * fields and switches the options menu to entry actions. Those fields (childInfo, dict_id, desc,
 * mp3url and the like) are the single source read by the menu actions, the web view's callbacks
 * and previous/next navigation. Navigation walks either the fuzzy list (listData via adapter) or
 * the expanded group of the current pager page, chosen by the fuzzy flag. Pronunciation and query
 * setup run on worker threads that hand view work back to the UI thread.
 */
package com.altavel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;
import com.altavel.adapter.ExpandableAdapter;
import com.altavel.bean.localdict.ChildInfo;
import com.altavel.inter.OnLoadingCompletedListener;
import com.altavel.inter.OnWebListener;
import com.altavel.util.AddNote;
import com.altavel.util.Constants;
import com.altavel.util.IflytekVoiceHelper;
import com.altavel.view.HTML5WebView;
import com.altavel.view.SearchFragment;
import com.altavel.view.SearchView;
import com.altavel.view.SearchbarList;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

@SuppressLint("NewApi")
public class SearchActivity extends RemwordFragmentActivity implements
		OnWebListener, HTML5WebView.OnBrowseInterface {
	public String TAG = getClass().getCanonicalName();
	/**
	 * Alias of the activity, used by anonymous listeners and worker threads that cannot use a bare
	 * this.
	 */
	SearchActivity activity = this;

	/**
	 * Three children are used: 0 is shown for a new search, 1 shows the loaded entry, and 2 is
	 * where back returns to after an entry opened from the fuzzy list.
	 */
	public ViewFlipper mFlipper;
	public ListView listView;
	LinearLayout mLayout;

	// 滑屏相关
	TabPageIndicator mPageIndicator;
	ViewPager mPager;

	ProgressBar bar;
	TextView searchInfo;

	public SearchView searchView;// 搜索输入框

	HTML5WebView mWebView;

	public AddNote addNote;

	/**
	 * Written by the settings thread started in onCreate; 1 makes each finished page load play the
	 * word when there is no mp3url.
	 */
	int autoPlay;

	/**
	 * When non-empty, play goes through the web view; when empty, play goes through
	 * mainApp.PlayWord on the worker pool.
	 */
	public String mp3url;

	SearchAdapter mAdapter;
	/**
	 * Pages of the pager, rebuilt by LocalQuery on every new search: index 0 holds a type 1
	 * fragment, index 1 a type 2 fragment.
	 */
	ArrayList<SearchFragment> mList = new ArrayList<SearchFragment>();

	public String SearchKey = "";
	/**
	 * Compared with SearchKey so that submitting the same text twice does not search again.
	 */
	public String LastSearchKey = "";

	public int voice = 0;
	boolean firstQuery;
	/**
	 * Read by onCreateOptionsMenu; true only while an entry is displayed, and every change is
	 * followed by invalidateOptionsMenu.
	 */
	public boolean isShowMenuItem = false;

	int Skip = 0;
	int Limit = 0;

	int goon = 0;
	String time = "";
	/**
	 * Set by LocalQuery; while true, StartSearch starts no new query.
	 */
	public boolean isRunQuery = false;
	public int group;// 记录当前展开的分组
	public int num;// 记录当前选中的子
	public int querybox;
	ListView dropdown;
	ArrayList<String> dropdownArray = new ArrayList<String>();

	/**
	 * In fuzzy mode its size bounds previous/next navigation.
	 */
	public ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
	public int type;
	/**
	 * True after an entry was opened from listView; it selects fuzzy navigation, changes the menu
	 * and sends back to flipper child 2.
	 */
	boolean fuzzy, isQueryData;
	/**
	 * The entry shown now; its ids feed forget, share, correction, email and comment actions.
	 */
	public ChildInfo childInfo;
	public String dict_id, dict_name, desc;
	public int online;

	/**
	 * Adapter of the fuzzy list; a getTpye() of 1 changes which menu items and share parameters
	 * are used.
	 */
	public com.altavel.adapter.SearchAdapter adapter;
	/**
	 * Counts searches that passed the repeat check in StartSearch.
	 */
	int SearchNum = 0;

	/**
	 * The item ids handled here must match those assigned in onCreateOptionsMenu (1–5 and 7–10).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:// 添加至笔记本

			addNote.AddNote(dict_id, dict_name, desc, online, voice);
			break;
		case 2:// 上一条
			GetNextPrevNote(-1);
			break;
		case 3:// 播放
			// With no direct audio URL, playback is queued only while the shared pool list is
			// under mainApp.limitpoolsize; otherwise the tap does nothing.
			if (TextUtils.isEmpty(mp3url)) {
				if (mainApp.poollist.size() < mainApp.limitpoolsize) {
					// The Thread is used only as a Runnable for exepool; run removes the same
					// object from poollist so its slot frees once PlayWord returns, whatever it
					// returns.
					Thread t = new Thread() {

						@Override
						public void run() {
							if (!mainApp.PlayWord(activity,
									SearchActivity.this.dict_name,
									SearchActivity.this.dict_id)) {
							}
							mainApp.poollist.remove(this);
						}

					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);
				}

			} else {
				mWebView.play(mp3url);
			}

			break;
		case 4:// 下一条
			GetNextPrevNote(1);
			break;
		case 5:// 忘记该词

			// Sends the current book, dictionary and item ids with the fixed do_what value 2.
			mainApp.getBNData(mainApp.DICTITEMOPT, new String[] { "book_id",
					"dict_id", "item_id" }, new String[] { childInfo.id,
					childInfo.dict_id, childInfo.item_id },
					new String[] { "do_what" }, new int[] { 2 });
			break;

		case 7:
			// 分享
			BasicBSONObject objcet = null;
			// book_id is sent only when an entry came from the fuzzy list and the adapter type is
			// not 1; every other case sends just dict_id and item_id.
			if (adapter != null && adapter.getTpye() != 1) {
				if (fuzzy) {
					objcet = mainApp.getBNData(mainApp.CREATESHARE,
							new String[] { "book_id", "dict_id", "item_id" },
							new String[] { childInfo.id, childInfo.dict_id,
									childInfo.item_id }, null, null);
				} else {
					objcet = mainApp.getBNData(mainApp.CREATESHARE,
							new String[] { "dict_id", "item_id" }, new String[] {
									childInfo.dict_id, childInfo.item_id },
							null, null);
				}
			} else {
				objcet = mainApp.getBNData(mainApp.CREATESHARE, new String[] {
						"dict_id", "item_id" }, new String[] {
						childInfo.dict_id, childInfo.item_id }, null, null);
			}

			// Shares only when the reply's ok field is positive; any other reply ends the case
			// silently.
			if (objcet.getInt("ok") > 0) {
				String desc = objcet.getString("desc") == null ? ""
						: objcet.getString("desc");
				String name = objcet.getString("name") == null ? ""
						: objcet.getString("name");
				// A literal "null" text in desc is treated like a missing description.
				if (desc.equals("null")) {
					desc = "";
				}
				String message = name + "\n内容摘要:" + desc;
				String summary = message;
				// Example: a 130-character message becomes its first 100 characters plus "...",
				// 103 characters in all.
				if (message.length() > 100)
					summary = message.substring(0, 100) + "...";
				UMSnsService.share(this, summary, null);
				MobclickAgent.onEvent(this, mainApp.umusernoteshare);
			}

			break;
		case 8:
			// 校正
			if (mainApp.username.length() <= 0) {
				mainApp.getToast(
						mainApp.getString(R.string.correction3)).show();
			} else if (dict_id.length() > 0 && childInfo.item_id.length() > 0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("dict_id", dict_id);
				bundle.putString("item_id", childInfo.item_id);
				intent.setClass(this, CorrectionActivty.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			break;

		case 9:
			// Subject is the item id and body the description text, or empty when childInfo.desc
			// is null.
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			// 收件人
			email.putExtra(android.content.Intent.EXTRA_EMAIL, "");
			// 邮件标题
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, childInfo.item_id);
			// 邮件内容
			email.putExtra(android.content.Intent.EXTRA_TEXT,
					childInfo.desc != null ? childInfo.desc.getText() : "");
			// 设置类型
			email.setType("plain/text");
			// 设置对话框标题
			startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
			break;
		case 10:
			// Ids travel nested in a Bundle under the "EntryInfo" extra, not as top-level extras.
			Bundle entry = new Bundle();
			entry.putString("dict_id", childInfo.dict_id);
			entry.putString("item_id", childInfo.item_id);
			startActivity(new Intent(this, UserEntryComment.class).putExtra("EntryInfo", entry));
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;

		}
		// Every id, handled or not, ends in the super call, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Nothing is added until an entry is shown, so the bar shows only what super adds.
		if (isShowMenuItem) {

			menu.add(0, 1, 0, "添加笔记").setIcon(
					isLight ? R.drawable.rf_entry_addnotes
							: R.drawable.rf_entry_addnotes_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menu.add(0, 2, 0, "上一条").setIcon(
					isLight ? R.drawable.rf_navigation_previous_tem
							: R.drawable.rf_navigation_previous_tem_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menu.add(0, 3, 0, "播放").setIcon(
					isLight ? R.drawable.rf_presenter_pronsound_status1
							: R.drawable.rf_presenter_pronsound_status1_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menu.add(0, 4, 0, "下一条").setIcon(
					isLight ? R.drawable.rf_navigation_next_item
							: R.drawable.rf_navigation_next_item_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			SubMenu sub = menu.addSubMenu("更多").setIcon(
					isLight ? R.drawable.rf_menu_light
							: R.drawable.rf_menu_dark);
			if (adapter != null && adapter.getTpye() != 1) {
				if (fuzzy) {
					// getItem(0) is the add-note item (id 1), added first, so adding notes is
					// disabled in this case and forget is offered.
					menu.getItem(0).setEnabled(false);
					sub.add(0, 5, 0, "忘记");
				}
			}
			sub.add(0, 7, 0, "分享");

			// Correction is offered only to a logged-in user outside fuzzy mode; case 8 checks the
			// login again.
			if (mainApp.username.length() > 0 && !fuzzy)
				sub.add(0, 8, 0, R.string.searchbarcorrection);

			sub.add(0, 9, 0, "发邮件");
			sub.add(0, 10, 0, R.string.entrycomment);
			// The "more" submenu is always shown in the bar, while the items above appear only if
			// room allows.
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to 1 when the setting is absent.
		querybox = Constants.SystemSetting.getInt("querybox", 1);
		setContentView(R.layout.rf_search_activity);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing logo extra counts as 1 and gives the dictionary logo.
			int logo = intent.getIntExtra("logo", 1);
			if (logo == 1) {
				getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
			} else {
				getSupportActionBar().setLogo(R.drawable.rf_notes_list_logo);
			}
			type = intent.getIntExtra("type", 0);
		}

		// Must run before the key extra is applied, since it creates searchView and the views
		// StartSearch uses.
		InitView();

		String temp = intent.getStringExtra("key");// 传入的搜索词
		if (temp != null && !"".equals(temp)) {
			searchView.setText(temp.trim());
			// Only with isQuery does the passed key search at once, with the soft keyboard kept
			// hidden.
			if (intent.getBooleanExtra("isQuery", false)) {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				StartSearch();// 开始搜索
			}
		}

		// Settings are loaded off the UI thread; until this finishes autoPlay stays 0, so early
		// page loads do not auto-play.
		new Thread() {

			@Override
			public void run() {
				mainApp.GetSystemSetting();
				if (!mainApp.DefaultSetting.containsField("auto_play")) {
					autoPlay = 0;
				} else {
					autoPlay = mainApp.DefaultSetting.getInt("auto_play");
				}
			}
		}.start();
	}

	/**
	 * true hides the suggestions and shows the results; false shows the suggestions over the
	 * results, touching views only if they are hidden now.
	 */
	public void DropdownShow(boolean isEmpty) {
		if (isEmpty) {
			dropdown.setVisibility(View.GONE);
			mFlipper.setVisibility(View.VISIBLE);
		} else {
			if (dropdown.getVisibility() == View.GONE) {
				dropdown.setVisibility(View.VISIBLE);
				mFlipper.setVisibility(View.GONE);
			}

		}

	}

	private void InitView() {
		// 搜索提示栏目
		searchInfo = (TextView) findViewById(R.id.rf_search_info);
		searchInfo.setTextColor(getResources().getColor(
				isLight ? R.color.TitleLight : R.color.TitleDark));

		bar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);
		bar.setVisibility(View.GONE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		// The search box lives in the action bar as its custom view, in place of the title.
		searchView = new SearchView(this);
		searchView.setDecoratedHint(getResources().getString(
				R.string.searchcontent));
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		searchView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 回车键抬起时开始搜索
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					StartSearch();
				}
				return false;
			}
		});

		searchView.setOnTextChanged(new SearchView.onTextChangedListener() {

			@Override
			public void onTextChanged(CharSequence text, final boolean isEmpty) {
				// Posted to the UI thread because DropdownShow changes view visibility.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DropdownShow(isEmpty);

					}
				});

			}

			@Override
			public void onDropdown(final ArrayList<String> arrayList) {
				// Suggestions for a finishing activity are dropped; otherwise dropdownArray is
				// refilled and a new adapter set, so positions in the click handler match this
				// list.
				if (activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dropdownArray.clear();
							dropdownArray.addAll(arrayList);
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(
									activity,
									android.R.layout.simple_dropdown_item_1line,
									dropdownArray);
							dropdown.setAdapter(adapter);
						}
					});
				}
			}

			@Override
			public void OnClickListener() {
				// A click in the search box closes the web view's popup.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mWebView.closePop();
					}
				});
			}
		});
		getSupportActionBar().setCustomView(searchView);

		mFlipper = (ViewFlipper) findViewById(R.id.rf_search_fillper);
		mLayout = (LinearLayout) findViewById(R.id.rf_search_title_lin);

		mPageIndicator = (TabPageIndicator) findViewById(R.id.rf_search_indicator);
		mPager = (ViewPager) findViewById(R.id.rf_search_pager);

		mWebView = (HTML5WebView) findViewById(R.id.rf_search_webview);
		mWebView.setOnBrowseInterface(this);
		mWebView.setOnWebListener(this);
		mWebView.setOnLoadingCompletedListener(new OnLoadingCompletedListener() {

			@Override
			public void OnStart() {

			}

			@Override
			public void OnEnd() {
				// Auto-play follows the same pool limit and self-removal as the play menu item.
				if (autoPlay == 1 && TextUtils.isEmpty(mp3url)) {
					if (mainApp.poollist.size() < mainApp.limitpoolsize) {
						Thread t = new Thread() {

							@Override
							public void run() {
								if (!mainApp.PlayWord(activity,
										SearchActivity.this.dict_name,
										SearchActivity.this.dict_id)) {
								}
								mainApp.poollist.remove(this);
							}

						};
						mainApp.poollist.add(t);
						mainApp.exepool.execute(t);
					}
				}

			}
		});

		// Created after mWebView is found, since AddNote takes the web view.
		addNote = new AddNote(this, mWebView);

		dropdown = (ListView) findViewById(R.id.rf_searh_dropdown);
		dropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a suggestion copies it into the box and searches as if Enter was
				// pressed.
				String word = dropdownArray.get(position);
				searchView.setText(word);
				StartSearch();
			}
		});

		listView = (ListView) findViewById(R.id.rf_search_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows without a ChildInfo tag are ignored.
				if (view.getTag() != null) {

					num = position;
					fuzzy = true;
					childInfo = (ChildInfo) view.getTag();
					mFlipper.setInAnimation(activity, R.anim.slide_right_in);
					mFlipper.setOutAnimation(activity, R.anim.slide_left_out);
					mFlipper.setDisplayedChild(1);
					dict_id = childInfo.dict_id;
					dict_name = childInfo.name;
					online = childInfo.online;
					// Concatenating "" turns the CharSequence text into a String.
					desc = childInfo.desc.getText() + "";
					voice = childInfo.voice;
					mp3url = childInfo.mp3url;
					LoadUrl(childInfo.url, childInfo.mp3url, childInfo.dict_id,
							childInfo.id, childInfo.name);
					isShowMenuItem = true;
					invalidateOptionsMenu();
				}
			}
		});

		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// A page builds its list only when selected; page 0 is built by the thread in
				// LocalQuery.
				mList.get(position).CreateList();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * -1 steps back, any other value forward; the step is undone with a toast when it leaves the
	 * list, e.g. num 0 going back becomes -1, fails the check and returns to 0.
	 */
	public void GetNextPrevNote(int Next) {
		final int index = mPager.getCurrentItem();
		if (Next == -1) {

			num--;
			if (fuzzy) {
				if (num >= 0 && num < listData.size()) {
					loadFuzzyList(num);
				} else {
					num++;
					Toast(getResources().getString(R.string.NumberOne));
				}

			} else {
				// Outside fuzzy mode the bounds come from the children of the expanded group in
				// the current pager page.
				ArrayList<HashMap<String, Object>> list = mList.get(index).mList
						.get(group);

				if (num >= 0 && num < list.size()) {
					loadAccurateList(index);
				} else {
					num++;
					Toast(getResources().getString(R.string.NumberOne));
				}
			}
		} else {

			num++;
			if (fuzzy) {
				// num > 0 also rejects a forward step landing on 0; e.g. with 5 items, num 4
				// becomes 5, fails and returns to 4.
				if (num < listData.size() && num > 0) {
					loadFuzzyList(num);
				} else {
					num--;
					Toast(getResources().getString(R.string.NumberLast));
				}
			} else {
				ArrayList<HashMap<String, Object>> list = mList.get(index).mList
						.get(group);

				if (num < list.size() && num > 0) {
					loadAccurateList(index);
				} else {
					num--;
					Toast(getResources().getString(R.string.NumberLast));
				}
			}
		}
	}

	/**
	 * Selects child num of group in the page's list, then reads the entry from a child view built
	 * by the adapter and loads it as a tap would.
	 */
	private void loadAccurateList(int index) {

		SearchbarList mListView = mList.get(index).mListView;

		ExpandableAdapter mAdapter = mList.get(index).mAdapter;
		mListView.setSelectedChild(group, num, true);

		// A fresh view is built with no convertView and no parent, only to read its ChildInfo tag.
		View view = mAdapter.getChildView(group, num, true, null, null);
		if (view.getTag() != null) {
			childInfo = (ChildInfo) view.getTag();
			dict_id = childInfo.dict_id;
			dict_name = childInfo.name;
			online = childInfo.online;
			desc = childInfo.desc.getText() + "";
			voice = childInfo.voice;
			mp3url = childInfo.mp3url;
			LoadUrl(childInfo.url, childInfo.mp3url, childInfo.dict_id,
					childInfo.id, childInfo.name);
			isShowMenuItem = true;
			invalidateOptionsMenu();
		}

	}

	/**
	 * Same as loadAccurateList but over the fuzzy list and its adapter.
	 */
	private void loadFuzzyList(int num) {
		listView.setSelection(num);
		View view = adapter.getView(num, null, null);
		if (view.getTag() != null) {
			childInfo = (ChildInfo) view.getTag();
			dict_id = childInfo.dict_id;
			dict_name = childInfo.name;
			online = childInfo.online;
			desc = childInfo.desc.getText() + "";
			voice = childInfo.voice;
			mp3url = childInfo.mp3url;
			LoadUrl(childInfo.url, childInfo.mp3url, childInfo.dict_id,
					childInfo.id, childInfo.name);
			isShowMenuItem = true;
			invalidateOptionsMenu();
		}
	}

	private void Toast(String text) {
		mainApp.getToast(text).show();
	}

	public void LoadUrl(String url, String mp3url, String dict_id,
			String item_id, String dictname) {
		mWebView.loadUrl(url, mp3url, dict_id, item_id, dictname, 2);
	}

	/**
	 * Always hides the dropdown first, then searches only when the converted text is non-empty,
	 * differs from LastSearchKey and no query is running.
	 */
	public void StartSearch() {

		dropdown.setVisibility(View.GONE);
		mFlipper.setVisibility(View.VISIBLE);
		SearchKey = mainApp.ConverStr(searchView.getText().toString().trim());
		if (SearchKey.length() == 0 || "".equals(SearchKey)) {
			return;
		}

		if (!SearchKey.equals(LastSearchKey) && !isRunQuery) {
			SearchNum++;
			mFlipper.setInAnimation(null);
			mFlipper.setOutAnimation(null);
			// Animations are cleared so the jump to child 0 is instant.
			mFlipper.setDisplayedChild(0);

			LocalQuery();
			isShowMenuItem = false;
			invalidateOptionsMenu();
			LastSearchKey = SearchKey;
			firstQuery = true;
		}

		// getCurrentFocus may return null; the resulting exception is swallowed and the keyboard
		// stays as it is.
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized on the activity so two calls cannot rebuild mList and the pager at the same
	 * time.
	 */
	public synchronized void LocalQuery() {
		mainApp.mainLog(Log.WARN, TAG, "进入本地搜索");
		isRunQuery = true;
		mList.clear();
		SearchFragment fragment = new SearchFragment();
		fragment.setType(1);
		mList.add(fragment);

		SearchFragment fragment1 = new SearchFragment();
		fragment1.setType(2);
		mList.add(fragment1);

		// 根据创建的界面加载滑屏

		mAdapter = new SearchAdapter();
		// A new adapter makes the pager drop its old pages and ask for the two new fragments.
		mPager.setAdapter(mAdapter);
		mPageIndicator.setViewPager(mPager);

		// 等第二页的界面创建完成后再加载第一页的列表
		new Thread() {
			@Override
			public void run() {
				// Polls every 200 ms on this worker thread's own monitor until page 1 reports its
				// view created. Only then is page 0 selected and its list built on the UI thread.
				// A finishing activity ends the wait.
				synchronized (this) {
					while (mList.size() == 0 || !mList.get(1).isCreateView) {
						if (isFinishing())
							return;
						try {
							wait(200);
						} catch (Exception e) {
						}
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mPageIndicator.setCurrentItem(0);
							mPager.setCurrentItem(0);
							mList.get(0).CreateList();
						}
					});

				}
			}

		}.start();

	}

	/**
	 * getItem and getCount read mList directly, so pages follow whatever list LocalQuery built.
	 */
	class SearchAdapter extends FragmentPagerAdapter implements TitleProvider {
		/**
		 * Indexed by page position, so the array needs at least as many titles as mList has pages.
		 */
		String[] Title = getResources().getStringArray(R.array.search);

		public SearchAdapter() {
			super(SearchActivity.this.getSupportFragmentManager());
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Fragments are removed only when mList no longer holds them at their position, that
			// is, after mList shrank or a new search replaced them. Others stay attached when
			// swiped away.
			if (position >= getCount() || getItem(position) != object) {
				FragmentManager manager = ((Fragment) object)
						.getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Each call commits a fresh add of the mList fragment into the pager container, and
			// the fragment itself is returned as the page key that destroyItem compares.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment f = getItem(position);
			fragmentTransaction.add(container.getId(), f);
			fragmentTransaction.commit();
			return f;

		}

		@Override
		public String getTitle(int position) {
			return Title[position];
		}

		@Override
		public Fragment getItem(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

	}

	@Override
	public void onBackPressed() {
		// While the web view reports playing, back does nothing.
		if (!mWebView.isPlay) {
			// Restores the action bar that OpenFS may have hidden.
			if (!getSupportActionBar().isShowing()) {
				getSupportActionBar().show();
			}
			// Child 2 returns to the results at child 0 and hides the entry menu.
			if (mFlipper.getDisplayedChild() == 2) {
				mFlipper.setInAnimation(this, R.anim.slide_left_in);
				mFlipper.setOutAnimation(this, R.anim.slide_right_out);
				mFlipper.setDisplayedChild(0);
				isShowMenuItem = false;
				invalidateOptionsMenu();

			} else if (mFlipper.getDisplayedChild() == 1) {
				// Web history is used up first; only then does back leave the entry, to child 2 in
				// fuzzy mode or to child 0 otherwise.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					if (fuzzy) {
						mFlipper.setInAnimation(this, R.anim.slide_left_in);
						mFlipper.setOutAnimation(this, R.anim.slide_right_out);
						mFlipper.setDisplayedChild(2);
						isShowMenuItem = false;
						invalidateOptionsMenu();
						fuzzy = false;
					} else {
						mFlipper.setInAnimation(this, R.anim.slide_left_in);
						mFlipper.setOutAnimation(this, R.anim.slide_right_out);
						mFlipper.setDisplayedChild(0);
						isShowMenuItem = false;
						invalidateOptionsMenu();
					}

				}
			} else {
				// On child 0 back closes the activity.
				finish();
			}
		}
	}

	/**
	 * No action is taken for this web callback, nor for the next two.
	 */
	@Override
	public void OnWordListener(String dict_id, String key, boolean isNet) {

	}

	@Override
	public void OnGoBackListener(String key) {

	}

	@Override
	public void OnRestoreTitle() {

	}

	/**
	 * super is not called, so nothing is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onDestroy() {
		// The web view is destroyed before the TTS engine and the search box, and super runs last.
		if (mWebView != null) {
			mWebView.destroy();
		}
		IflytekVoiceHelper.onDestroyIflytekTts();
		if (searchView != null) {
			searchView.Destroy();
		}
		super.onDestroy();
	}

	@Override
	public void Prev() {
		// Web view callbacks that touch views or activity state are posted to the UI thread, as
		// here and in the four methods that follow.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GetNextPrevNote(-1);

			}
		});
	}

	@Override
	public void Next() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				GetNextPrevNote(1);

			}
		});
	}

	@Override
	public void OpenFS() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getSupportActionBar().hide();
			}
		});
	}

	@Override
	public void CloseFs() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getSupportActionBar().show();
			}
		});

	}

	@Override
	public void AddNotes() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				addNote.AddNote(dict_id, dict_name, desc, online, voice);
			}
		});

	}

	/**
	 * Adds one fragment of the given type under mList's lock and wakes every thread waiting on
	 * mList.
	 */
	class CreateType implements Runnable {

		int type;

		public CreateType(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			synchronized (mList) {
				SearchFragment fragment = new SearchFragment();
				fragment.setType(type);
				mList.add(fragment);
				mList.notifyAll();
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results are passed on to the search box.
		if (searchView != null) {
			searchView.BackActivityResult(requestCode, resultCode, intent);
		}
	}

}
