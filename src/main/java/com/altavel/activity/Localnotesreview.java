/*
 * Runs a review session over the notes of one book, or of every book with a nonzero review count
 * and a booktype other than 1, shown either as single cards in a web view or as a checklist the
 * user grades in bulk. Note pages, grades, settings and content URLs all come from
 * mainApp.getBNData or mainApp.sendMsg, some on worker threads that report back through the
 * handler's numbered messages (1 reloads, 2 installs a page, 7 shows the current card, 8 opens the
 * finish dialog). The current and previous dictionary and item ids are shared fields that grading,
 * list taps, downloads and the back item all rewrite. onCreate starts getNoteSetting, and only its
 * result runs init, which builds the controls and starts the first load from the settings it read.
 * When a book has no more notes, all-books mode moves to the next queued book id; otherwise a
 * finish dialog offers a sync followed by a share.
 */
package com.altavel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.exp.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.altavel.adapter.EntryStateAdapter;
import com.altavel.bean.localnote.Localnoteswdetail;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.NoteMoveToOthers;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.dialog.ShowMessageDialog;
import com.altavel.socket.SocketClient;
import com.altavel.view.HTML5WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.json.JSONObject;

import panso.remwordfour.R;

@SuppressLint("NewApi")
public class Localnotesreview extends RemwordActionbarActivity implements
		NoteMoveToOthers.onChangeStorageListener {
	private String TAG = this.getClass().getSimpleName();
	private Activity activity = this;

	/**
	 * Confirmation dialog for submitting the checklist grades; a new one is built each time menu
	 * item 6 is chosen.
	 */
	private ButtonDialog Assessdialog;

	/**
	 * Text shown after a sync stops with ok -100; replaced by the viplimit string when the
	 * server's error is null or shorter than 4 characters.
	 */
	private String Limitstr;
	/**
	 * Position of the expanded list row, or -1 when no row is expanded; a row touch toggles it and
	 * the row's more button reads it.
	 */
	private int selectIndex = -1;

	// 列表
	private ListView listview;
	private ReImageTextAdapter imagetadapter = null;// 重复练习列表适配器
	private HTML5WebView listWebView = null;
	private TextView item_web_lin_text = null;
	private RelativeLayout item_web_lin = null;
	/**
	 * Item name of the note on screen; it serves as the card title, the search key and the item_id
	 * sent with every grade.
	 */
	private String curitemid = "";
	/**
	 * Item name of the note shown before the current one; menu item 8 steps back to it, and
	 * ShowTitle mode 1 displays it.
	 */
	private String Pcuritemid = "无";

	private String tag = this.getClass().getSimpleName();

	private ActionBar actionbar = null;

	private IcsListPopupWindow pWindow = null;
	EntryStateAdapter stateAdapter = null;
	/**
	 * Entries of the switch popup; the switch button replaces them with four entries on the card
	 * view or two on the list view, and the click listener reads the length to decide what
	 * position 1 means.
	 */
	private String[] entryStateList = { "卡片式复习", "删除笔记" };

	private IcsListPopupWindow pWindow1 = null;
	EntryStateAdapter stateAdapter1 = null;
	/**
	 * Title modes; the chosen index becomes ShowTitleFlag and is passed to ShowTitle, so entry
	 * order must match ShowTitle's cases 0, 1 and 2.
	 */
	private String[] entryStateList1 = { "显示当前标题", "显示上一个标题", "不显示" };
	private int ShowTitleFlag = 0;

	/**
	 * Last remaining-review count from the server; written by setLeftCount's worker and copied
	 * into mainApp.taskCount when the activity is destroyed.
	 */
	private int count = 0;
	private ArrayList<Localnoteswdetail> list = new ArrayList<Localnoteswdetail>();

	private TextView time_text;
	private TextView nums_text;
	private ButtonDialog deldialog;
	private ButtonDialog deldialog1;
	private SocketClient upnotesocket;
	private ProgressBarDialog dialog = null;
	/**
	 * Paging for GETLIST_REVIEW_NOTE: skip is the offset sent, limit the page size (overwritten by
	 * the listreviewcount setting), startsize the first index of a returned page that is kept, so
	 * 0 keeps the whole page.
	 */
	private int skip = 0;
	private int limit = 20;
	private int startsize = 0;
	/**
	 * Checked state of each list row by position; message 2 sets every position of the new page to
	 * false, and submitting grades reads it row by row.
	 */
	private Map<Integer, Boolean> isSelected;

	private ImageButton timeadd;
	private ImageButton timelow;
	private ImageButton numslow;
	private ImageButton numsadd;
	private ImageButton queryButton;
	private ImageButton switchButton;

	/**
	 * autoPlay comes from the reviewplay setting; isMayFNK is false while a grade or delete
	 * request is in flight; play_count and play_delay (seconds) are the committed voice settings,
	 * and the _temp copies hold the values being edited in the voice dialog.
	 */
	private boolean autoPlay = false;
	private boolean isMayFNK = true;
	private int play_count = 1;
	private int play_delay = 1;
	private int play_count_temp = 0;
	private int play_delay_temp = 0;

	private ButtonDialog webDialog;
	String url;
	/**
	 * isupdating stops a second sync from starting; isbreak is set when the user cancels the
	 * progress dialog; starttime and endtime throttle progress updates; IsLimit records a sync
	 * stopped with ok -100.
	 */
	private boolean isupdating = false;
	private boolean isbreak = false;
	private long starttime;
	private long endtime;
	private boolean IsLimit = false;
	private int selected = -1;

	private TextView title = null;

	/**
	 * reviewAll selects all-books mode, allBookId is the queue of books still to review,
	 * reviewcount is the total shown in the finish dialog, and defaultview picks card (1) or list
	 * (0) review at start.
	 */
	boolean reviewAll = false;
	ArrayList<String> allBookId = new ArrayList<String>();
	private int reviewcount = 0;
	private int defaultview = 1;
	private ViewFlipper reMainFlipper;
	/**
	 * Token data read after a successful share, sent on to the WEIBOBIND request.
	 */
	JSONObject CallBackObject = null;
	/**
	 * True while the checklist is the active mode; message 3 and automaticPlay check it to decide
	 * where content goes and whether to speak.
	 */
	private boolean isListReview = true;

	// 处理列表刷新、下载结果与词条切换等消息
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reloads the page on a worker; skipped once the activity is finishing so no progress
			// dialog is shown on a closing screen.
			case 1:
				if (activity != null && !activity.isFinishing())
					SynNoteList();
				break;
			// Installs a page fetched by SynNoteList: the shared list is cleared and refilled,
			// every row unchecked, and a fresh adapter set; with card review as the default view
			// the first note is opened at once.
			case 2:
				if (activity != null && !activity.isFinishing()) {
					if (dialog != null)
						dialog.hide();
					ArrayList<Localnoteswdetail> listdata = (ArrayList<Localnoteswdetail>) msg.obj;
					list.clear();
					list.addAll(listdata);
					for (int i = 0; i < list.size(); i++) {
						isSelected.put(i, false);
					}
					imagetadapter = new ReImageTextAdapter(activity, R.layout.rf_localnotes_review_worddetail, list);
					listview.setAdapter(imagetadapter);
					if (!list.isEmpty() && defaultview == 1)
						ShowCardReview();
				}
				break;
			// Arrives after a successful download has set url: the checklist shows it in a dialog,
			// while card mode formats the title, may speak, and loads it into the main web view.
			case 3:
				if (isListReview) {
					ShowWebDialog(url);
				} else {
					isReviewFW(1);
					automaticPlay();
					loadUrl(url);
				}
				break;
			case 4:
				if (activity != null && !activity.isFinishing())
					dialog.show();
				break;
			case 5:
				if (activity != null && !activity.isFinishing())
					dialog.hide();
				break;
			case 6:
				Toast(mainApp.getString(R.string.downdictfailed));
				break;
			// Shows the card for the current ids with review=1: ok above 0 loads the content URL,
			// and ok -102 means the item is not stored locally, so a download is offered instead.
			case 7:
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BasicBSONObject item = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
								new String[] { "book_id", "dict_id", "item_id" }, new String[] { mainApp.book_id,
										curdictid, curitemid }, new String[] { "review" }, new int[] { 1 });
						if (item.getInt("ok") > 0) {
							loadUrl(item.getString("content_url"));
							isReviewFW(1);
							automaticPlay();
						}
						if (item.getInt("ok") == -102) {
							DownloadDictItem();
						}
						RePaintMenu(false);
						isPlay();
					}
				});
				break;
			// Review of this book is finished; opens the summary and share dialog.
			case 8:
				ShareWeibo();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Makes the next queued book current. Returns false when a book was taken and true when the
	 * queue was empty; for example a queue of a, b sets book_id to a, leaves b, and returns false.
	 */
	public boolean UpNotesId() {
		boolean result = true;
		if (!allBookId.isEmpty()) {
			mainApp.book_id = allBookId.get(0);
			allBookId.remove(0);
			result = false;
		}
		return result;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (reMainFlipper.getDisplayedChild() == 1) {
			menu.add(0, 6, 0, "评估完成").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0, 7, 1, "发音").setIcon(isLight ? R.drawable.rf_fayin : R.drawable.rf_fayin_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (ai == 0) {
				menu.add(0, 5, 2, "记得").setIcon(isLight ? R.drawable.rf_jide : R.drawable.rf_jide_dark)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 4, 3, "忘记").setIcon(isLight ? R.drawable.rf_wangji : R.drawable.rf_wangji_dark)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 8, 4, "上一个").setIcon(isLight ? R.drawable.rf_shangyige : R.drawable.rf_shangyige_dark)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				optionMenu = menu;
			} else {
				menu.add(0, 2, 5, "记得").setIcon(isLight ? R.drawable.rf_jide : R.drawable.rf_jide_dark)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 3, 6, "模糊").setIcon(isLight ? R.drawable.rf_mohu : R.drawable.rf_mohu_dark)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 4, 7, "忘记").setIcon(isLight ? R.drawable.rf_wangji : R.drawable.rf_wangji_dark)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				menu.add(0, 8, 8, "上一个").setIcon(isLight ? R.drawable.rf_shangyige : R.drawable.rf_shangyige_dark)
						.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				optionMenu = menu;
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	Menu optionMenu;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Close();
			break;
		case 1:
			FNKFcomopt(3);
			break;
		case 2:
			FNKFcomopt(4);
			break;
		case 3:
			FNKFcomopt(5);
			break;
		case 4:
			FNKFcomopt(2);
			break;
		case 5:
			FNKFcomopt(3);
			break;
		case 6:
			// On confirm, the grade list is built and sent on a worker because EvaluateNoteList
			// blocks on sendMsg; afterwards selectIndex is reset so no row stays expanded after
			// the reload.
			Assessdialog = new ButtonDialog(activity);
			Assessdialog.setTitle(mainApp.getString(R.string.dialogtitle));
			Assessdialog.setContent(mainApp.getString(R.string.assessmessage));
			Assessdialog.setConfirm(mainApp.getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.show();
					Assessdialog.dismiss();
					new Thread() {
						public void run() {
							final List<Map<String, Object>> ass = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < list.size(); i++) {

								// 集合需要key、value的键值对型数据
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								// 字典的id、item_id，do_what为2表示选中，3表示未选
								hashMap.put("did", list.get(i).getDict_id());
								hashMap.put("name", list.get(i).getDictitemid());
								if (isSelected.get(i)) {
									hashMap.put("do_what", 2);
								} else {
									hashMap.put("do_what", 3);
								}
								ass.add(hashMap);
							}
							EvaluateNoteList(ass);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.hide();
									selectIndex = -1;
									imagetadapter.notifyDataSetChanged();
								}
							});
						}
					}.start();
				}
			});
			Assessdialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Assessdialog.dismiss();

				}
			});
			Assessdialog.show();
			break;
		case 7:
			// Without an mp3 URL the word is voiced through mainApp.PlayWord on the shared
			// executor, but only while fewer than limitpoolsize threads are tracked, so taps past
			// that limit do nothing; each thread removes itself from poollist when it ends.
			if (TextUtils.isEmpty(mp3url)) {
				if (mainApp.poollist.size() < mainApp.limitpoolsize) {
					Thread t = new Thread() {
						public void run() {
							if (!mainApp.PlayWord(activity, curitemid, curdictid, 0, play_delay * 1000, play_count, 0,
									null)) {

							}
							mainApp.poollist.remove(this);
						}
					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);
				}
			} else {
				webview.play(mp3url);
			}
			break;
		case 8:
			// Steps back one card by swapping in the previous ids and posting message 7. Only one
			// step exists: after going back both names are equal, so a second press shows the
			// toast.
			if (Precurdictid == null || Pcuritemid==null||Pcuritemid.equals(curitemid)) {
				Toast.makeText(this, "没有了", Toast.LENGTH_LONG).show();
				break;
			}
			curdictid = Precurdictid;
			curitemid = Pcuritemid;
			handler.sendEmptyMessage(7);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 切换到所有笔记
	public void allReviewNotes() {
		// Blocking calls that fill allBookId: one GET_BOOK_REVIEW_COUNT request per book whose
		// booktype is not 1, keeping only books whose reply has a nonzero count field. A failed
		// book list leaves the queue as it was.
		BasicBSONObject basicBSONObject = mainApp.getBNData(mainApp.GETBOOKLIST, new String[] { "groupid" },
				new String[] { "all" }, null, null);
		if (basicBSONObject.getInt("ok") == 1) {
			allBookId.clear();
			ArrayList<BasicBSONObject> arrayList = (ArrayList<BasicBSONObject>) basicBSONObject.get("books");
			for (BasicBSONObject bo : arrayList) {
				String id = bo.getString("id");
				if (bo.getInt("booktype") != 1) {
					BasicBSONObject num = mainApp.getBNData(mainApp.GET_BOOK_REVIEW_COUNT, new String[] { "book_id" },
							new String[] { id }, null, null);
					if (!num.containsField("count") || num.getInt("count") == 0) {
						continue;
					} else {
						allBookId.add(id);
					}
				}
			}
			mainApp.mainLog(Log.WARN, TAG, allBookId.toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("bookid", mainApp.book_id);
		outState.putBoolean("all", reviewAll);
		outState.putStringArrayList("alllist", allBookId);
		outState.putInt("reviewcount", reviewcount);
	}

	private com.altavel.catchexception.UncaughtExceptionHandler crashHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new com.altavel.catchexception.UncaughtExceptionHandler(this));
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mainApp.book_id = savedInstanceState.getString("bookid");
			reviewcount = savedInstanceState.getInt("reviewcount", 0);
			reviewAll = savedInstanceState.getBoolean("all");
			allBookId.clear();
			ArrayList<String> temp = savedInstanceState.getStringArrayList("alllist");
			if (temp != null && !temp.isEmpty()) {
				allBookId.addAll(temp);
			}

		} else {
			reviewAll = getIntent().getBooleanExtra("all", false);
			if (reviewAll) {
				allReviewNotes();
				UpNotesId();
			} else
				reviewcount = getIntent().getIntExtra("reviewcount", 0);
		}
		actionbar = getSupportActionBar();
		setContentView(R.layout.rf_localnotes_review);
		actionbar.setLogo(R.drawable.rf_notes_list_logo);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		ShowContentView();
		dialog = mainApp.showProgress(this, true);
		dialog.show();
		isSelected = new HashMap<Integer, Boolean>();
		getNoteSetting();
	}

	/**
	 * Builds the voice dialog and custom action bar, then starts the first load, so it must run
	 * only after getNoteSetting has filled defaultview, play_count, play_delay and ShowTitleFlag.
	 */
	private void init() {
		// 配置设置面板
		View view = getLayoutInflater().inflate(R.layout.rf_notesreview_setting, null);
		numsadd = (ImageButton) view.findViewById(R.id.rf_reviewnotesnum_add);
		numslow = (ImageButton) view.findViewById(R.id.rf_reviewnotesnum_low);
		timeadd = (ImageButton) view.findViewById(R.id.rf_reviewnotestime_add);
		timelow = (ImageButton) view.findViewById(R.id.rf_reviewnotestime_low);
		numsadd.setImageResource(isLight ? R.drawable.rf_add_notes : R.drawable.rf_add_notes_dark);
		timeadd.setImageResource(!isLight ? R.drawable.rf_add_notes_dark : R.drawable.rf_add_notes);
		numslow.setImageResource(isLight ? R.drawable.rf_low_notes : R.drawable.rf_low_notes_dark);
		timelow.setImageResource(!isLight ? R.drawable.rf_low_notes_dark : R.drawable.rf_low_notes);

		nums_text = (TextView) view.findViewById(R.id.rf_reviewnotes_text1);
		time_text = (TextView) view.findViewById(R.id.rf_reviewnotes_text2);
		nums_text.setText(play_count + "");
		time_text.setText(play_delay + "");
		// The plus and minus buttons change only the _temp copies; the minus side stops at 0 and
		// the plus side has no upper bound.
		numsadd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play_count_temp++;
				nums_text.setText(play_count_temp + "");
			}
		});
		numslow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play_count_temp--;
				if (play_count_temp < 0) {
					play_count_temp = 0;
				}
				nums_text.setText(play_count_temp + "");
			}
		});
		timeadd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play_delay_temp++;
				time_text.setText(play_delay_temp + "");
			}
		});
		timelow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				play_delay_temp--;
				if (play_delay_temp < 0) {
					play_delay_temp = 0;
				}
				time_text.setText(play_delay_temp + "");
			}
		});
		voicedialog = new ButtonDialog(this);
		voicedialog.setView(view);
		voicedialog.setTitle(mainApp.getString(R.string.reviewvoices));
		// Cancel throws the edits away by copying the committed values back into the _temp fields
		// and their labels.
		voicedialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				play_count_temp = play_count;
				play_delay_temp = play_delay;
				nums_text.setText(play_count_temp + "");
				time_text.setText(play_delay_temp + "");
				voicedialog.dismiss();

			}
		});
		// Confirm commits the edits and stores them, the delay in milliseconds: 3 seconds is saved
		// as 3000, and getNoteSetting divides by 1000 when reading it back.
		voicedialog.setConfirm(mainApp.getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				voicedialog.dismiss();
				play_count = play_count_temp;
				play_delay = play_delay_temp;
				Notesetting(new String[] { "play_count", "play_delay" },
						new int[] { play_count, play_delay * 1000 });

			}
		});

		actionBarView = getLayoutInflater().inflate(R.layout.rf_review_actionbar_tilte, null);
		title = (TextView) actionBarView.findViewById(R.id.rf_actionbar_title);
		queryButton = (ImageButton) actionBarView.findViewById(R.id.rf_review_query);
		switchButton = (ImageButton) actionBarView.findViewById(R.id.rf_review_switch);
		queryButton.setImageResource(isLight ? R.drawable.rf_action_search : R.drawable.rf_action_search_dark);
		switchButton.setImageResource(isLight ? R.drawable.rf_menu_light : R.drawable.rf_menu_dark);
		title.setTextColor(getResources().getColor(isLight ? R.color.TitleLight : R.color.TitleDark));
		ImageView entryStateSubscript = (ImageView) actionBarView.findViewById(R.id.rf_entry_state_subscript);
		entryStateSubscript
				.setBackgroundDrawable(getResources().getDrawable(isLight ? R.drawable.rf_entry_state_subscript
						: R.drawable.rf_entry_state_subscript_dark));
		View view1 = actionBarView.findViewById(R.id.rf_entry_state_layout);
		view1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				pWindow1.setAnchorView(v);
				pWindow1.show();
			}
		});
		queryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if (!TextUtils.isEmpty(curitemid) ){
					intent.putExtra("logo", 2);
					intent.putExtra("key", curitemid);
				}
				intent.setClass(activity, SearchActivity.class);
				startActivity(intent);
			}
		});
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Clears the horizontal gravity bits and sets RIGHT, keeping any vertical gravity, so the
		// custom view sits at the right end of the bar.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;
		actionbar.setCustomView(actionBarView, lp);

		mainApp = (RemwordApp) getApplication();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		skip = 0;
		// The popup's entries depend on the view showing: the card view (child 0) offers list
		// review, delete, voice settings and move; the list view offers card review and voice
		// settings.
		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (reMainFlipper.getDisplayedChild() == 0) {
					String[] str = { "列表式复习", "删除笔记", "语音设置", "转移到..." };
					entryStateList = str;
					stateAdapter.setList(entryStateList);
				} else {
					String[] str = { "卡片式复习", "语音设置" };
					entryStateList = str;
					stateAdapter.setList(entryStateList);
				}
				pWindow.setAnchorView(switchButton);
				pWindow.show();
			}
		});
		// A defaultview of 0 opens the checklist, which posts message 1 itself; any other value
		// posts message 1, and message 2 then opens the first card.
		if (defaultview == 0)
			ShowListReview();
		if (defaultview != 0)
			handler.sendEmptyMessage(1);
		todaoLearnLayout = (RelativeLayout) findViewById(R.id.rf_status_bar_layout);
		todaoLearnLayout.setBackgroundDrawable(isLight ? getResources().getDrawable(R.color.descfontcolor) : getResources()
				.getDrawable(R.color.todaylearn_color));

		// 剩余复习数量
		leftCount = (TextView) findViewById(R.id.rf_left_review_count);
		leftCount.setTextColor(isLight ? getResources().getColor(R.color.titlecolor) : getResources().getColor(
				R.color.noinfo_textcolor));
		setLeftCount();

		// Session start time; ShareWeibo measures the review duration from here.
		reviewtime = System.currentTimeMillis();
		initPopuWindow();
		MobclickAgent.onEvent(this, mainApp.umuserreviewnotes);
	}

	/**
	 * Builds the two action-bar popups, 170 and 200 dip wide; the title popup starts with the
	 * stored title mode marked.
	 */
	private void initPopuWindow() {
		stateAdapter = new EntryStateAdapter(activity, entryStateList, mainApp);
		pWindow = new IcsListPopupWindow(activity);
		pWindow.setContentWidth(mainApp.dip2px(activity, 170));
		pWindow.setModal(true);
		pWindow.setAdapter(stateAdapter);
		pWindow.setOnItemClickListener(popItemClickListener);

		stateAdapter1 = new EntryStateAdapter(activity, entryStateList1, mainApp);
		stateAdapter1.setSelected(ShowTitleFlag);
		pWindow1 = new IcsListPopupWindow(activity);
		pWindow1.setContentWidth(mainApp.dip2px(activity, 200));
		pWindow1.setModal(true);
		pWindow1.setAdapter(stateAdapter1);
		pWindow1.setOnItemClickListener(popItemClickListener1);
	}

	// 复习单词剩余数量
	private TextView leftCount;

	/**
	 * True when no count request is running; setLeftCount does nothing while it is false.
	 */
	private boolean setcountover = true;

	private RelativeLayout todaoLearnLayout;

	/**
	 * In all-books mode the count is requested for the whole group, otherwise for the current
	 * book. The first successful count fills reviewcount only when it is still 0, so the finish
	 * dialog reports the size at the start: counts of 30 then 29 leave reviewcount at 30.
	 */
	private void setLeftCount() {
		if (setcountover) {
			new Thread() {
				@Override
				public void run() {
					setcountover = false;
					mainApp.mainLog(Log.WARN, "setLeftCount", "开始");
					BasicBSONObject temp;
					if (reviewAll)
						temp = mainApp.getBNData(mainApp.GET_BOOK_REVIEW_COUNT, new String[] { "groupid" },
								new String[] { "all" }, null, null);
					else
						temp = mainApp.getBNData(mainApp.GET_BOOK_REVIEW_COUNT, new String[] { "book_id" },
								new String[] { mainApp.book_id }, null, null);
					if (temp.getInt("ok") == 1) {
						count = temp.getInt("count");
						if (reviewcount == 0)
							reviewcount = count;
						runOnUiThread(new Runnable() {
							public void run() {
								if (leftCount != null)
									leftCount.setText(getString(R.string.leftreviewcount) + count);
							}
						});
					}
					mainApp.mainLog(Log.WARN, "setLeftCount", "结束");
					setcountover = true;
				}
			}.start();
		}
	}

	// 菜单：切换复习方式、删除笔记、语音设置、转移笔记
	AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0: {
				if (reMainFlipper.getDisplayedChild() == 0) {
					defaultview = 0;
					ShowListReview();
				}

				else {
					defaultview = 1;
					ShowCardReview();
				}
				invalidateOptionsMenu();
			}
				break;
			case 1: {
				if (entryStateList.length == 4)
					if (deldialog == null) {
						deldialog = new ButtonDialog(activity);
						deldialog.setTitle(mainApp.getString(R.string.dialogtitle));
						deldialog.setContent(mainApp.getString(R.string.confirmdeldict));
						deldialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								deldialog.dismiss();
							}
						});
						deldialog.setConfirm(mainApp.getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								deldialog.dismiss();
								FNKFcomopt(1);
							}
						});
						deldialog.show();
					} else
						deldialog.show();
				else if (entryStateList.length == 2)
					voicedialog.show();
			}
				break;
			case 2: {
				voicedialog.show();
			}
				break;
			case 3:
				NoteMoveToOthers change_storage = new NoteMoveToOthers(activity, curdictid, curitemid,
						Localnotesreview.this);
				change_storage.notesChangeStorage();
				break;
			default:
				break;
			}

			pWindow.dismiss();
		}
	};

	// 标题显示
	AdapterView.OnItemClickListener popItemClickListener1 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ShowTitleFlag = position;
			ShowTitle(position);
			stateAdapter1.setSelected(position);
			stateAdapter1.notifyDataSetChanged();
			Notesetting(new String[] { "select_menu" }, new int[] { position });
			pWindow1.dismiss();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Finds the card views and adds the HTML5WebView so it fills the content layout. Tapping the
	 * cover hides it and reveals the content underneath. The adapter is first built over the
	 * still-empty shared list.
	 */
	public void ShowContentView() {
		item_web_lin_text = (TextView) findViewById(R.id.rf_localnotes_item_web_lin_text);
		item_web_lin_text.setTextColor(getResources().getColor(isLight ? R.color.TitleLight : R.color.TitleDark));
		TextView tex = (TextView) findViewById(R.id.rf_localnotes_item_web_lin_text2);
		tex.setTextColor(getResources().getColorStateList(
				isLight ? R.drawable.rf_no_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
		item_web_lin = (RelativeLayout) findViewById(R.id.rf_localnotes_item_web_lin);
		item_web_lin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				RePaintMenu(true);
				layout.setVisibility(View.VISIBLE);
				item_web_lin.setVisibility(View.INVISIBLE);
			}
		});
		reMainFlipper = (ViewFlipper) findViewById(R.id.rf_localnotes_vfillper);
		layout = (LinearLayout) findViewById(R.id.rf_localnotes_item_web);
		webview = new HTML5WebView(activity);
		webview.webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.e("setOnTouchListener", ">>>>>>setOnTouchListener");
				RePaintMenu(true);
				return false;
			}
		});
		layout.addView(webview,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listview = (ListView) findViewById(R.id.pull_lisview);
		imagetadapter = new ReImageTextAdapter(activity, R.layout.rf_localnotes_review_worddetail, list);
		listview.setAdapter(imagetadapter);
	}

	// 初始化同步获取单词列表接口
	private synchronized void SynNoteList() {
		if (dialog != null && !dialog.isShowing())
			dialog.show();
		new Thread() {
			@Override
			public void run() {
				ArrayList<Localnoteswdetail> listdata = getLocalnotes();
				Message msg = new Message();
				msg.what = 2;
				msg.obj = listdata;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Sends do_what flag for the current item; flag comes from the callers (1 delete, 2 to 5
	 * grades, 6 after a declined download). isMayFNK drops further calls until the reply. When
	 * info is returned, the ids shift to previous and message 7 shows the next card. No info means
	 * the book is done: all-books mode reloads with the next book, otherwise message 8 finishes. A
	 * reply with ok 0 or below leaves the card as it is, and the count is refreshed in every case.
	 */
	private synchronized void FNKFcomopt(final int flag) {
		if (isMayFNK) {
			isMayFNK = false;
			new Thread() {
				@Override
				public void run() {
					BasicBSONObject object = mainApp.getBNData(mainApp.DICTITEMOPT, new String[] { "book_id",
							"dict_id", "item_id" }, new String[] { mainApp.book_id, curdictid, curitemid },
							new String[] { "do_what" }, new int[] { flag });
					if (object.getInt("ok") > 0) {
						BasicBSONObject info = (BasicBSONObject) object.get("info");
						if (info != null) {
							Precurdictid = curdictid;
							curdictid = info.getString("did"); // 获取字典ID
							Pcuritemid = curitemid;
							curitemid = info.getString("name"); // 获取单词
							voice = info.getInt("voice");
							mp3url = info.getString("mp3url");
							handler.sendEmptyMessage(7);

						} else {
							if (!UpNotesId())
								handler.sendEmptyMessage(1);
							else {
								handler.sendEmptyMessage(8);
							}
						}
					}
					setLeftCount();
					isMayFNK = true;
				}
			}.start();
		}
	}

	private String mp3url;
	private int voice;
	private String curdictid;
	private String Precurdictid;
	private ButtonDialog voicedialog;
	private LinearLayout layout;
	private HTML5WebView webview;

	private boolean notStopped = true;

	@Override
	protected void onStop() {
		notStopped = false;
		super.onStop();
	}

	// 提交删除等操作
	private void DelFromList(final int flag) {
		if (isMayFNK) {
			isMayFNK = false;
			new Thread() {
				@Override
				public void run() {
					mainApp.getBNData(mainApp.DICTITEMOPT, new String[] { "book_id",
							"dict_id", "item_id" }, new String[] { mainApp.book_id, curdictid, curitemid },
							new String[] { "do_what" }, new int[] { flag });
					handler.sendEmptyMessage(1);
					setLeftCount();
					isMayFNK = true;
				}
			}.start();
		}
	}

	/**
	 * Blocking, so it is run on a worker. On success paging restarts at skip 0 and the list is
	 * reloaded; on failure a toast is shown; the count is refreshed either way.
	 */
	private void EvaluateNoteList(List<Map<String, Object>> list) {
		mainApp.mainLog(Log.WARN, "EvaluateNoteList", "开始");
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.EVALUATE_NOTE_LIST);// 评估复习笔记的操作码
		msgobj.append("book_id", mainApp.book_id);
		msgobj.append("list", list);
		BasicBSONObject object = mainApp.sendMsg(BSON.encode(msgobj));
		if (object.getInt("ok") > 0) {
			skip = 0;
			handler.sendEmptyMessage(1);
		} else
			Toast(mainApp.getString(R.string.submitfailed));
		setLeftCount();
		mainApp.mainLog(Log.WARN, "EvaluateNoteList", "结束");
	}

	private void isPlay() {
	}

	/**
	 * Opens row 0 as a card: the ids shift to previous, and isListReview is set first so
	 * automaticPlay's thread will speak. With ok above 0 the card is shown on child 0; ok -102
	 * offers a download.
	 */
	public void ShowCardReview() {
		isListReview = false;
		if (!list.isEmpty()) {
			Localnoteswdetail selItem;
			selItem = list.get(0);
			Precurdictid = curdictid;
			curdictid = selItem.getDict_id();
			Pcuritemid = curitemid;
			curitemid = selItem.getDictitemid();
			voice = selItem.getVoice();
			mp3url = selItem.getMp3url();
			BasicBSONObject item = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL, new String[] {
					"book_id", "dict_id", "item_id" }, new String[] { mainApp.book_id, curdictid, curitemid },
					new String[] { "review" }, new int[] { 1 });
			if (item.getInt("ok") > 0) {
				isReviewFW(1);
				automaticPlay();
				loadUrl(item.getString("content_url"));
				reMainFlipper.setDisplayedChild(0);
			}
			if (item.getInt("ok") == -102) {
				DownloadDictItem();
			}
			isPlay();
		}
	}

	/**
	 * Sizes the title by its length: under 20 characters 25 dip, 20 to 39 22, 40 to 59 20, 60 to
	 * 79 18, 80 to 119 16, longer 12; a 45-character title gets 20 dip. When the dictionary is
	 * marked for direct review the content shows at once; otherwise type 1 shows the cover first
	 * and any other type shows the content.
	 */
	public void isReviewFW(int type) {
		// 按标题长度调整字号
		if (curitemid.length() < 20) {
			item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 25));
		} else if (19 < curitemid.length() && curitemid.length() < 40) {
			item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 22));
		} else if (39 < curitemid.length() && curitemid.length() < 60) {
			item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 20));
		} else if (59 < curitemid.length() && curitemid.length() < 80) {
			item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 18));
		} else if (79 < curitemid.length() && curitemid.length() < 120) {
			item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 16));
		} else {
			item_web_lin_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(activity, 12));
		}
		item_web_lin_text.setText(curitemid);
		ShowTitle(ShowTitleFlag);

		if (isReviewFW() == 1) {
			layout.setVisibility(View.VISIBLE);
			item_web_lin.setVisibility(View.INVISIBLE);
		} else {
			RePaintMenu(false);
			if (type == 1) {
				layout.setVisibility(View.INVISIBLE);
				item_web_lin.setVisibility(View.VISIBLE);
			} else {
				layout.setVisibility(View.VISIBLE);
				item_web_lin.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Asks the server about curdictid on the calling thread; returns 1 only when ok is exactly 1,
	 * and 0 for any other reply.
	 */
	private int isReviewFW() {
		int flag = 0;
		BasicBSONObject item = mainApp.getBNData(mainApp.IS_REVIEW_FW, new String[] { "dict_id" },
				new String[] { curdictid }, new String[] { "type" }, new int[] { 1 });
		if (item.getInt("ok") == 1) {
			flag = 1;
		} else {
			flag = 0;
		}
		return flag;
	}

	/**
	 * The runnable reads mp3url and the ids when it runs, not when loadUrl is called, so it loads
	 * whatever note is current at that moment.
	 */
	public void loadUrl(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.loadUrl(url, mp3url, curdictid, mainApp.book_id, curitemid, 1);
			}
		});
	}

	/**
	 * Requests a fresh page, switches to the checklist with a fixed title, and rebuilds the menu
	 * so only the submit item shows.
	 */
	public void ShowListReview() {
		handler.sendEmptyMessage(1);
		isListReview = true;
		reMainFlipper.setDisplayedChild(1);
		title.setText("复习");
		invalidateOptionsMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent();
			if (!TextUtils.isEmpty(curitemid)) {
				intent.putExtra("logo", 2);
				intent.putExtra("key", curitemid);
			}
			intent.setClass(activity, SearchActivity.class);
			startActivity(intent);
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Back();
		}
		return false;
	}

	public void Back() {
		Close();
	}

	private void Close() {
		setResult(2);
		finish();
	}

	// 初始化同步单词列表接口
	public ArrayList<Localnoteswdetail> getLocalnotes() {
		// Fetches one page at skip and limit. An empty page in all-books mode moves to the next
		// queued book and returns that book's page by recursion; in single-book mode it schedules
		// the finish dialog on the UI thread. When the queue is empty the empty list is returned
		// with no dialog.
		ArrayList<Localnoteswdetail> local = new ArrayList<Localnoteswdetail>();
		byte[] nopic = null;
		BasicBSONObject object = mainApp.getBNData(mainApp.GETLIST_REVIEW_NOTE, new String[] { "book_id" },
				new String[] { mainApp.book_id }, new String[] { "skip", "limit" }, new int[] { skip, limit });

		if (object.getInt("ok") > 0) {
			BasicBSONList booklist = (BasicBSONList) object.get("list");
			int size = booklist.size();
			if (size == 0)
				if (reviewAll) {
					if (!UpNotesId()) {
						local = getLocalnotes();
						return local;
					}
				} else
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							ShareWeibo();
						}
					});
			// Rows before startsize are dropped; rows without a logo keep a null image, and a
			// voice value that cannot be read as an int counts as 0, hiding the play button.
			for (int i = startsize; i < size; i++) {
				BasicBSONObject item = (BasicBSONObject) booklist.get(i);
				Localnoteswdetail worditem = new Localnoteswdetail();
				worditem.setDesc(item.getString("desc")); // 获取解释
				if (item.containsField("logo"))// 判断是否是空值，如果是空进入下一条语句，防止空异常
					worditem.setLogo((byte[]) item.get("logo")); // 获取图片
				else
					worditem.setLogo(nopic); // 获取图片
				worditem.setDict_id(item.getString("did")); // 获取字典ID
				worditem.setMp3url(item.getString("mp3url"));
				worditem.setIsitemcheck(0);
				worditem.setDictitemid(item.getString("name")); // 获取单词
				try {
					worditem.setVoice(item.getInt("voice")); // 判断词是否可以发音
				} catch (Exception e) {
					worditem.setVoice(0);
				}

				local.add(worditem);
			}
		}

		return local;
	}

	public int getBookType() {
		int result = -1;
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.GET_BOOK_INFO);
		msgobj.append("book_id", mainApp.book_id);
		BasicBSONObject object = mainApp.sendMsg(BSON.encode(msgobj));
		Map<String, Object> map = (Map<String, java.lang.Object>) object.get("info");
		if (map != null && map.get("booktype") != null) {
			result = Integer.parseInt("" + map.get("booktype"));
		}
		return result;
	}

	public void DownloadDictItem() {
		// Confirm downloads the item on a worker, with messages 4 and 5 showing and hiding
		// progress. Success sets the ids and url from the reply and posts 3; failure posts 6 for a
		// toast. Cancel skips the note by sending do_what 6.
		final ButtonDialog buttondialog = new ButtonDialog(this);
		buttondialog.setTitle(getResources().getString(R.string.dialogtitle));
		buttondialog.setContent(mainApp.getString(R.string.nofounddictitem));
		buttondialog.setConfirm(this.getResources().getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(4);
				new Thread() {
					public void run() {
						BasicBSONObject basicBSONObject = new BasicBSONObject();
						basicBSONObject.append("opt", mainApp.DOWNLOAD_DICT_ITEM);
						basicBSONObject.append("dict_id", curdictid);
						basicBSONObject.append("item_id", curitemid);
						BasicBSONObject object3 = mainApp.sendMsg(BSON.encode(basicBSONObject));
						handler.sendEmptyMessage(5);
						if (Integer.parseInt("" + object3.get("ok")) > 0) {
							Precurdictid = curdictid;
							curdictid = object3.get("did") + "";
							Pcuritemid = curitemid;
							curitemid = object3.get("name") + "";
							url = object3.get("content_url") + "";
							handler.sendEmptyMessage(3);
						} else
							handler.sendEmptyMessage(6);
					}
				}.start();
				buttondialog.dismiss();
			}
		});
		buttondialog.setCancel(this.getResources().getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FNKFcomopt(6);
				buttondialog.dismiss();
			}
		});
		buttondialog.show();
	}

	private ProgressBarDialog updatadialog;
	private int ai;

	/**
	 * Posts the toast to the UI thread so workers such as EvaluateNoteList can call it.
	 */
	private void Toast(final String str) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainApp.getToast(str).show();
			}
		});
	}

	@Override
	public void onDestroy() {
		if ((mainApp.TaskObject != null) && (System.currentTimeMillis() - mainApp.CACHTIMESTART < mainApp.GETNEXTTIME)) {
			ArrayList<BasicBSONObject> templist = (ArrayList<BasicBSONObject>) mainApp.TaskObject.get("list");
			mainApp.TaskID = mainApp.book_id;
			mainApp.taskCount = count;
			if (templist == null) {
				mainApp.TaskObject = null;
			} else
				mainApp.TaskObject.append("list", mainApp.travelList(templist));
		}
		if (dialog != null)
			dialog.dismiss();
		if (webDialog != null)
			webDialog.dismiss();
		if (updatadialog != null)
			updatadialog.dismiss();
		if (listWebView != null)
			listWebView.destroy();
		if (fdialog != null)
			fdialog.dismiss();
		webview.destroy();
		crashHandler.restore();
		super.onDestroy();

	}

	public void ShowWebDialog(final String url) {
		// Builds a new web view and dialog on every call, 60 percent of the display tall, for
		// example 768 px on a 1280 px screen. The dialog offers close, delete through
		// DelFromList(1) after a confirmation built once and reused, and move to another store.
		// Content loads after show, using the current mp3url and ids.
		listWebView = new HTML5WebView(activity);
		webDialog = new ButtonDialog(activity);
		webDialog.setCanceledOnTouchOutside(true);
		webDialog.setTitle(getString(R.string.dictinfo));
		webDialog.setView(listWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (getWindowManager().getDefaultDisplay().getHeight() * 0.6)));
		webDialog.setConfirm(getString(R.string.close), new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				webDialog.dismiss();
				listWebView.destroy();
			}
		});
		webDialog.setCancel(getString(R.string.delete), new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (deldialog1 == null) {
					deldialog1 = new ButtonDialog(activity);
					deldialog1.setTitle(mainApp.getString(R.string.dialogtitle));
					deldialog1.setContent(mainApp.getString(R.string.confirmdeldict));
					deldialog1.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deldialog1.dismiss();
						}
					});
					deldialog1.setConfirm(mainApp.getString(R.string.confirm), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deldialog1.dismiss();
							DelFromList(1);
							webDialog.dismiss();
							listWebView.destroy();
						}
					});
					deldialog1.show();
				} else
					deldialog1.show();
			}
		});
		webDialog.setOther(getString(R.string.shiftto), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NoteMoveToOthers change_storage = new NoteMoveToOthers(activity, curdictid, curitemid,
						Localnotesreview.this);
				change_storage.notesChangeStorage();
			}
		});
		webDialog.show();
		listWebView.loadUrl(url, mp3url, curdictid, mainApp.book_id, curitemid, 1);
	}

	class TagButtonOnClickListener implements CompoundButton.OnCheckedChangeListener {
		int item;

		public TagButtonOnClickListener(int index) {
			item = index;
		}

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean b) {
			if (!b) {
				list.get(item).setIsitemcheck(0);
			}
		}
	}

	/**
	 * Reads the stored settings on a worker and falls back to defaults for missing fields: no
	 * autoplay, card view, page size 20, one play, 1 second delay and title mode 0. The delay
	 * arrives in milliseconds and is divided by 1000, so 2500 becomes 2. remember_type is used
	 * only when ok is 1, otherwise 0. init then runs on the UI thread.
	 */
	private void getNoteSetting() {
		new Thread() {
			@Override
			public void run() {
				BasicBSONObject listitem = mainApp.getBNData(mainApp.GET_NOTES_SETTING, new String[] { "book_id" },
						new String[] { mainApp.book_id }, null, null);
				autoPlay = (listitem.getInt("reviewplay", 0) == 1 ? true : false);
				defaultview = listitem.getInt("defaultview", 1);
				limit = (listitem.containsField("listreviewcount") ? listitem.getInt("listreviewcount") : 20);
				play_count_temp = play_count = (listitem.containsField("play_count") ? listitem.getInt("play_count")
						: 1);
				play_delay_temp = play_delay = (listitem.containsField("play_delay") ? listitem.getInt("play_delay")
						/ 1000 : 1);
				ShowTitleFlag = (listitem.containsField("select_menu") ? listitem.getInt("select_menu") : 0);
				if (listitem.getInt("ok") == 1)
					ai = listitem.getInt("remember_type");
				else
					ai = 0;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						init();
						// The menu may have been built before ai arrived.
						invalidateOptionsMenu();
						dialog.dismiss();
					}
				});
			}
		}.start();
	}

	/**
	 * Stores the named integer settings for the current book; the reply is ignored.
	 */
	private void Notesetting(String[] name, int[] i) {
		mainApp.getBNData(mainApp.SET_NOTES_SETTING, new String[] { "book_id" }, new String[] { mainApp.book_id },
				name, i);
	}

	/**
	 * Only acts when autoPlay is on. The shared pool list is emptied first, so this play is
	 * tracked alone. The thread checks isListReview when it runs, so switching to the checklist
	 * before it starts skips the playback.
	 */
	private void automaticPlay() {
		if (autoPlay) {
			mainApp.poollist.removeAll(mainApp.poollist);
			if (mainApp.poollist.size() < mainApp.limitpoolsize) {
				Thread t = new Thread() {
					@Override
					public void run() {
						if (!isListReview)
							if (!mainApp.PlayWord(activity, curitemid.trim(), curdictid, 0, play_delay * 1000,
									play_count, 0, null)) {

							}
						mainApp.poollist.remove(this);
					}
				};
				mainApp.poollist.add(t);
				mainApp.exepool.execute(t);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 笔记同步
	private void UpDataNote() {
		// isupdating prevents a second sync. When mainApp.IsSDAvailale reports false for LimitSd,
		// ShiftFile is called and the progress dialog is closed without syncing. Otherwise a
		// SocketClient sends the start request and reads replies until one of three stops: ok 1
		// with state 0 (done), ok 0 or below (error, -100 meaning a limit), or a cancel the server
		// confirms. A limit shows a message dialog; any other ending asks for share text built
		// from reviewcount.
		if (!isupdating) {
			isupdating = true;
			IsLimit = false;
			if (!mainApp.IsSDAvailale(mainApp.LimitSd)) {
				mainApp.ShiftFile(activity, false);
				updatadialog.dismiss();
				isupdating = false;
			} else {
				new Thread() {
					@Override
					public void run() {
						isbreak = false;
						boolean state = true;
						upnotesocket = new SocketClient(mainApp);
						BasicBSONObject basicBSONObject = new BasicBSONObject();
						basicBSONObject.append("opt", mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);// 笔记同步操作码
						basicBSONObject.append("book_id", mainApp.book_id);
						upnotesocket.OutputMessage(BSON.encode(basicBSONObject));
						while (state) {
							if (isbreak) {
								BasicBSONObject basicBSONObject1 = mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC,
										new String[] { "book_id" }, new String[] { mainApp.book_id }, null, null);
								if (basicBSONObject1.getInt("ok") > 0)
									break;
							}
							// endtime is stamped before each read; the UI update runs only when
							// more than 200 ms have passed since the last shown update, and
							// starttime starts at 0, so the first update always shows.
							endtime = System.currentTimeMillis();
							if (upnotesocket == null)
								break;
							final BasicBSONObject object3 = upnotesocket.ReadMessage();
							if (object3.getInt("ok") <= 0) {
								if (object3.getInt("ok") == -100) {
									IsLimit = true;
									Limitstr = object3.getString("error");
									if (Limitstr == null || Limitstr.length() < 4)
										Limitstr = getString(R.string.viplimit);
								}
								break;
							} else {
								if (object3.getInt("ok") == 1 && object3.getInt("state") == 0) {
									state = false;
									break;
								} else
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int total = object3.getInt("total");
											int curent = object3.getInt("current");
											// current is clamped to total before the percentage is
											// taken: 30 of 120 gives 25, and 130 of 120 gives 100.
											// A total of 0 or less skips the update.
											if (total > 0) {
												if (curent > total)
													curent = total;
												if (endtime - starttime > 200) {
													String str = "";
													if (object3.getInt("step") == 1) {
														str = mainApp.getString(R.string.upnotelocallog)
																.replace("[0]", curent + "").replace("[1]", total + "");
													} else if (object3.getInt("step") == 2) {
														str = mainApp.getString(R.string.downnotelog)
																.replace("[0]", curent + "").replace("[1]", total + "");
													} else if (object3.getInt("step") == 3) {
														str = mainApp.getString(R.string.downnotedata)
																.replace("[0]", curent + "").replace("[1]", total + "");
													}
													int progeress = curent * 100 / total;
													if (!isbreak) {
														updatadialog.setProgress(progeress);
														updatadialog.SetUpDateText(str);
														starttime = endtime;
													}
												}
											}
										}
									});
							}
						}
						isupdating = false;
						if (upnotesocket != null) {
							upnotesocket.closeSocket();
							upnotesocket = null;
						}
						if (IsLimit) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updatadialog.dismiss();
									ShowMessageDialog infodialog = new ShowMessageDialog(activity, Limitstr, mainApp.getString(R.string.taobaopay), mainApp);
									infodialog.show();
								}
							});
						} else {
							final BasicBSONObject sharestr = mainApp.getBNData(mainApp.SHAREMEASSAGE, new String[] { "para" },
									new String[] { reviewcount + "" }, new String[] { "type" }, new int[] { 1 });
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updatadialog.dismiss();
								}

							});
							// A nonempty tip opens the share screen; a failed share-text request
							// closes the activity instead.
							if (sharestr.getInt("ok") > 0) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String tip = sharestr.getString("tip");
										if (tip != null && tip.length() > 0 && !activity.isFinishing()) {
											UMSnsService.share(activity, tip, new UMSnsService.DataSendCallbackListener() {
												@Override
												public void onDataSendFailedWithException(UMSNSException arg0,
														UMSnsService.SHARE_TO arg1) {

												}

												@Override
												public void onDataSendFinished(UMSnsService.RETURN_STATUS arg0,
														UMSnsService.SHARE_TO arg1) {
													// After a share to SHARE_TO.SINA, its uid and secret
													// are sent to WEIBOBIND with follow 0 on a worker.
													if (arg1 == UMSnsService.SHARE_TO.SINA) {
														CallBackObject = UMSnsService.getAccessToken(activity,
																UMSnsService.SHARE_TO.SINA);
														if (CallBackObject != null) {
															new Thread() {
																public void run() {
																	try {
																		BasicBSONObject weiboobjcet = mainApp.getBNData(
																				mainApp.WEIBOBIND, new String[] { "uid",
																						"access_token", "type" },
																				new String[] {
																						CallBackObject
																								.getString("uid"),
																						CallBackObject
																								.getString("secret"),
																						"sina" }, new String[] { "follow" },
																				new int[] { 0 });
																		Log.e("weiboobjcet", weiboobjcet.toString());
																	} catch (Exception e) {
																	}
																};
															}.start();
														}
													}
												}
											});
										}

									}
								});
							} else {
								Close();
							}
						}
					}
				}.start();

			}

		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> containerview, View view, int position, long id) {
			if (view.getTag() != null) {
				Localnoteswdetail selItem;
				selItem = list.get(position);
				Precurdictid = curdictid;
				curdictid = selItem.getDict_id();
				Pcuritemid = curitemid;
				curitemid = selItem.getDictitemid();
				voice = selItem.getVoice();
				mp3url = selItem.getMp3url();
				BasicBSONObject item = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL, new String[] {
						"book_id", "dict_id", "item_id" }, new String[] { mainApp.book_id, curdictid, curitemid },
						new String[] { "review" }, new int[] { 2 });
				if (item.getInt("ok") > 0) {
					ShowWebDialog(item.getString("content_url"));
				}
				if (item.getInt("ok") == -102)
					DownloadDictItem();
			}
		}

	}

	/**
	 * Mode 0 shows the current item, mode 1 the previous one with a placeholder stored when it is
	 * empty, mode 2 a fixed hidden-title label; any other value leaves the title unchanged.
	 */
	private void ShowTitle(int model) {
		switch (model) {
		case 0:
			title.setText(curitemid);
			break;
		case 1:
			if (Pcuritemid == null || Pcuritemid.length() < 1)
				Pcuritemid = "尚无上个标题";
			title.setText(Pcuritemid);
			break;
		case 2:
			title.setText("隐藏标题");
			break;
		default:
			break;
		}
	}

	private ButtonDialog fdialog;
	private long reviewtime;

	@Override
	public void changStorageSuccess() {
		if (reMainFlipper.getDisplayedChild() == 1) {
			webDialog.dismiss();
			handler.sendEmptyMessage(1);
			setLeftCount();
		} else {
			FNKFcomopt(1);
		}
	}

	private View actionBarView;

	private void ShareWeibo() {
		// The dialog is built once per activity; its text is set at each show. Minutes are whole
		// minutes plus one: 150 s gives 3, and under a minute gives 1.
		if (fdialog == null) {
			fdialog = new ButtonDialog(activity);
			fdialog.setCancel(mainApp.getString(R.string.finish), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					fdialog.dismiss();
					Close();
				}
			});
			fdialog.setTitle(mainApp.getString(R.string.reviewfinish));
			// Sharing first syncs the notes: the progress dialog is built once, and cancelling it
			// sets isbreak so the sync loop asks the server to interrupt.
			fdialog.setConfirm(mainApp.getString(R.string.shareweibo), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					fdialog.dismiss();
					if (updatadialog == null) {
						updatadialog = new ProgressBarDialog(activity, 2, isLight);
						updatadialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								isbreak = true;
								updatadialog.dismiss();
							}
						});
						updatadialog.SetDownText(mainApp.getString(R.string.synnotedata));
						updatadialog.SetTitleText(mainApp.getString(R.string.dialogtitle));
					}
					updatadialog.show();
					UpDataNote();
				}
			});
		}
		String str = mainApp.getString(R.string.reviewSuccess);
		// [0] becomes the session total, reviewcount, rather than the count still remaining.
		str = str.replace("[0]", reviewcount + "");
		long endreviewtime = System.currentTimeMillis();
		long time = (endreviewtime - reviewtime) / 1000 / 60 + 1;
		str = str.replace("[1]", time + "");
		fdialog.setContent(str);
		if (!isFinishing())

			fdialog.show();
	}

    private void RePaintMenu(boolean Isshow) {
           IsShowMenu = Isshow;
    }
   private boolean IsShowMenu = false;

	/**
	 * Views of one recycled row, kept in the row's tag; index is the position the row currently
	 * shows, so the touch listener can find its data.
	 */
	class ViewHolder {
		RelativeLayout layout;
		ImageView im;
		TextView viewTitle;
		int index;
		CheckBox checkbox;
		TextView descText;
		Button more;
		ImageButton play;
	}

	/**
	 * Adapter over the activity's shared note list; it reads the activity's isSelected and
	 * selectIndex to draw the check state and the expanded row.
	 */
	public class ReImageTextAdapter extends BaseAdapter {
		private Context mContext;
		ArrayList<Localnoteswdetail> itemInfos;
		private LayoutInflater minflater;
		private int resource;

		public ReImageTextAdapter(Context context, int resource, ArrayList<Localnoteswdetail> itemInfos) {
			mContext = context;
			this.resource = resource;
			this.itemInfos = itemInfos;
			minflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return itemInfos.size();
		}

		public Object getItem(int position) {
			return itemInfos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		// 生成每个单词项
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Views are looked up only when a row is first inflated; recycled rows reuse the
			// holder from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = minflater.inflate(resource, null);
				holder.viewTitle = (TextView) convertView.findViewById(R.id.rf_localnotes_review_word);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.rf_localnotes_rvforgetbutton);

				holder.play = (ImageButton) convertView.findViewById(R.id.rf_localnotes_play_button);
				holder.im = (ImageView) convertView.findViewById(R.id.rf_localnotes_im);
				holder.descText = (TextView) convertView.findViewById(R.id.rf_localnotes_desc);
				holder.layout = (RelativeLayout) convertView.findViewById(R.id.rf_localnotes_rl);
				holder.descText
						.setTextColor(getResources().getColorStateList(
								isLight ? R.drawable.rf_no_listview_item_text_info_status
										: R.drawable.rf_listview_item_text_info_status_dark));
				holder.play
						.setImageResource(isLight ? R.drawable.rf_presenter_pronsound_status
								: R.drawable.rf_presenter_pronsound_status_dark);
				holder.checkbox
						.setButtonDrawable(isLight ? R.drawable.rf_localnotes_rvforgetb_status
								: R.drawable.rf_localnotes_rvforgetb_status_dark);
				holder.more = (Button) convertView.findViewById(R.id.rf_localnotes_more);
				// The more button is visible only on the expanded row, so it reads selectIndex
				// rather than a captured position, then opens the item's content with review=2 or
				// offers a download on -102.
				holder.more.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Localnoteswdetail selItem;
						selItem = list.get(selectIndex);
						Precurdictid = curdictid;
						curdictid = selItem.getDict_id();
						Pcuritemid = curitemid;
						curitemid = selItem.getDictitemid();
						voice = selItem.getVoice();
						mp3url = selItem.getMp3url();
						BasicBSONObject item = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
								new String[] { "book_id", "dict_id", "item_id" }, new String[] { mainApp.book_id,
										curdictid, curitemid }, new String[] { "review" }, new int[] { 2 });
						if (item.getInt("ok") > 0) {
							ShowWebDialog(item.getString("content_url"));
						}
						if (item.getInt("ok") == -102)
							DownloadDictItem();
					}
				});

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.index = position;
			Spanned text;
			Localnoteswdetail item;
			item = itemInfos.get(position);
			// The check state comes from isSelected, and a new click listener bound to this
			// position replaces the one from the row's previous use; each toggle redraws the list.
			holder.checkbox.setChecked(isSelected.get(position));
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelected.get(position)) {
						isSelected.put(position, false);
					} else {
						isSelected.put(position, true);

					}
					notifyDataSetChanged();
				}
			});

			if (holder.checkbox == null) {
				mainApp.mainLog(Log.WARN, "holder.checkbox", "isnull");
				mainApp.mainLog(Log.WARN, "holder.viewTitle", "" + holder.viewTitle);
			}
			// A checked row draws its title in red.
			if (holder.checkbox.isChecked()) {
				text = Html.fromHtml("<font color='#ff0000'>" + item.getDictitemid() + "</font>");
			} else {
				text = Html.fromHtml("<font color='" + getResources().getColor(isLight ? R.color.TitleLight : R.color.TitleDark)
						+ "'>" + item.getDictitemid() + "</font>");
			}
			if (item.getVoice() == 0) {
				holder.play.setVisibility(View.GONE);
			} else {
				holder.play.setVisibility(View.VISIBLE);

			}
			// Only the expanded row gets the highlight color and shows its extra layout; other
			// rows lose both.
			if (position == selectIndex) {
				convertView.setBackgroundColor(getResources().getColor(
						isLight ? R.color.reviewItemLight : R.color.reviewItemDark));
				holder.layout.setVisibility(View.VISIBLE);
			} else {
				convertView.setBackgroundDrawable(null);
				holder.layout.setVisibility(View.GONE);
			}
			holder.viewTitle.setText(text);
			holder.checkbox.setEnabled(true);
			if (item.getLogo() != null) {
				holder.im.setImageBitmap(mainApp.Bytes2Bimap(item.getLogo()));
				holder.im.setVisibility(View.VISIBLE);
			} else
				holder.im.setVisibility(View.GONE);
			holder.descText.setText(item.getDesc());
			// Plays this row's word with the committed count and delay, subject to the same pool
			// limit as the pronounce menu item.
			holder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mainApp.poollist.size() < mainApp.limitpoolsize) {
						Thread t = new Thread() {
							public void run() {
								if (!mainApp.PlayWord(activity, item.getDictitemid().trim(), item.getDict_id(), 0,
										play_delay * 1000, play_count, 0, null)) {

								}
								mainApp.poollist.remove(this);
							}
						};
						mainApp.poollist.add(t);
						mainApp.exepool.execute(t);
					}

				}
			});

			// On ACTION_UP, touching the expanded row collapses it. A row with a nonempty
			// description expands and, with autoPlay, speaks; a row without one opens its content
			// dialog instead. Every touch event is consumed by returning true.
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (v.getTag() != null) {
							ViewHolder holder = (ViewHolder) v.getTag();
							int p = holder.index;
							if (selectIndex == p) {
								selectIndex = -1;
							} else {
								final Localnoteswdetail selItem;
								selItem = list.get(p);
								Precurdictid = curdictid;
								curdictid = selItem.getDict_id();
								Pcuritemid = curitemid;
								curitemid = item.getDictitemid().trim();
								if (holder.descText.getText() != null
										&& !"".equals(holder.descText.getText().toString().trim())) {
									selectIndex = p;
									if (autoPlay)
										if (mainApp.poollist.size() < mainApp.limitpoolsize) {
											Thread t = new Thread() {
												public void run() {
													if (!mainApp.PlayWord(activity, selItem.getDictitemid().trim(),
															selItem.getDict_id(), 0, play_delay * 1000, play_count, 0,
															null)) {

													}
													mainApp.poollist.remove(this);
												}
											};
											mainApp.poollist.add(t);
											mainApp.exepool.execute(t);
										}
								} else {
									Precurdictid = curdictid;
									curdictid = selItem.getDict_id();
									Pcuritemid = curitemid;
									curitemid = selItem.getDictitemid();
									voice = selItem.getVoice();
									mp3url = selItem.getMp3url();
									BasicBSONObject item1 = mainApp.getBNData(
											mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL, new String[] {
													"book_id", "dict_id", "item_id" }, new String[] { mainApp.book_id,
													curdictid, curitemid }, new String[] { "review" }, new int[] { 2 });
									if (item1.getInt("ok") > 0) {
										ShowWebDialog(item1.getString("content_url"));
									}
									if (item1.getInt("ok") == -102)
										DownloadDictItem();
								}
							}
							imagetadapter.notifyDataSetChanged();
						}

					}
					return true;
				}
			});
			return convertView;
		}
	}

	class ReTestOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			reMainFlipper.showNext();
		}
	}

}
