/*
 * Shows one notebook's notes as a paged list, opens an entry's content in an embedded web view,
 * and handles search, sorting, playback, sync, bookmarks and per-notebook settings. List pages
 * come from mainApp.getBNData with skip, limit and order; changedList caches each row's logo, and
 * the rows go into browseList, which NotesBrowseAdapter draws. A row click calls setLink, which
 * asks for a content URL, loads it into HTML5WebView and flips the ViewFlipper to child 1. Num,
 * skip, savekip, startskip and endskip track where the open entry sits in the loaded window, and
 * isQuery switches navigation, delete and move over to queryArrayList and queryNun. The Handler
 * `handler` runs loading, progress and interrupt steps by message code, while delete and forget
 * requests go through dHandler and NoteThread and come back through the NoteInterface callbacks.
 */
package com.altavel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;
import com.altavel.adapter.EntryStateAdapter;
import com.altavel.adapter.MBaseAdapter;
import com.altavel.adapter.RadioButtonAdapter;
import com.altavel.adapter.SettingAdapter;
import com.altavel.adapter.SettingAdapter.SettingViews;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.NoteMoveToOthers;
import com.altavel.dialog.NoteMoveToOthers.onChangeStorageListener;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.dialog.ShowMessageDialog;
import com.altavel.inter.NoteInterface;
import com.altavel.inter.OnLoadingCompletedListener;
import com.altavel.inter.OnPlayCompletedListener;
import com.altavel.inter.OnWebListener;
import com.altavel.socket.SocketClient;
import com.altavel.tools.CustomActionMode;
import com.altavel.tools.LoadImageAysnc;
import com.altavel.tools.LoadImageAysnc.ImageCallBack;
import com.altavel.tools.handler.NoteHandler;
import com.altavel.tools.thread.NoteThread;
import com.altavel.util.Constants;
import com.altavel.util.IflytekVoiceHelper;
import com.altavel.view.HTML5WebView;
import com.altavel.view.HTML5WebView.OnBrowseInterface;
import com.altavel.view.SearchView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import panso.remwordfour.R;

/**
 * 笔记列表和条目内容浏览类<br>
 * 
 * <li>列表中条目获取和点击浏览等</li>
 * <li>可进行条目内容的发音</li>
 * <li>笔记列表支持自动播放</li>
 * <li>分享、修改等操作</li>
 */
@SuppressLint("NewApi")
public class NotesBrowse extends RemwordActionbarActivity implements OnPlayCompletedListener,
		OnLoadingCompletedListener, NoteInterface, OnWebListener,
		OnBrowseInterface,onChangeStorageListener {
	/**  当前上下文对象 */
	private Activity activity = this;
	
	/**  是否自动播放 */
	private boolean isPlay = false;
	
	/** 定义布局画面 */
	private LinearLayout weblin ;
	
	/**
	 * Obtained in onCreate before Init, InitSetting and the adapters run; every inflate here,
	 * including list rows and dialogs, needs it non-null.
	 */
	private LayoutInflater inflater = null;
	/** 笔记浏览界面webview对象 */
	private HTML5WebView webview;
	/** 定义顶部布局的文本框 */
	private TextView tilteText;
	/** 搜索EditView */
	private SearchView text;
	/** 查询按钮 */
	private ImageButton queryButton;
	
	/**
	 * A delete makes dealNoteOption step Num or queryNun back by one, so the next "next" lands on
	 * index 0. This flag lets GetNextPrevNote accept index 0 in that case, and GetNextPrevNote
	 * sets it back to false when it finishes.
	 */
	private boolean isDelect = false;
	/** 定义设置菜单 */
	private SubMenu sub =null;
	
	private String TAG = getClass().getName();
	// 定义布局
	private ActionBar actionbar = null;
	/**
	 * Custom action bar content. In list mode the search layout is visible and the title hidden;
	 * in detail or settings mode the title shows and the search layout is hidden. Several handlers
	 * switch the two this way.
	 */
	private View ActionBarView;
	private RelativeLayout layout;
	// 生成动态数组，加入数据
	private ArrayList<HashMap<String, Object>> settinglist;
	// 生成第一个字典HashMap
	private HashMap<String, Object> defaultNotebMap;
	// 生成第二个字典HashMap
	private HashMap<String, Object> reviewMap;
	// 生成第三个字典HashMap
	private HashMap<String, Object> ResetNoteMap;
	// 修复笔记数据
	private HashMap<String,Object>RepairNoteMap;
	// 生成第四个字典HashMap
	private HashMap<String, Object> modifyMap;
	// 生成第五个字典HashMap
	private HashMap<String, Object> aiMap;
	
	private HashMap<String, Object> voicemodeMap;
	// 生成第六个字典HashMap
	private HashMap<String, Object> reviewlistMap;

	/**
	 * Settings row id 6. Its isChecked mirrors the "reviewplay" note setting, and settings case 3
	 * treats a missing field as 1.
	 */
	private HashMap<String, Object> reviewplay;

	/**
	 * Settings row id 7. Its info is the review list count followed by the unit string, showing 20
	 * when notesetting lacks "listreviewcount".
	 */
	private HashMap<String, Object> listReviewCountMap;

	/**
	 * Settings row id 8. Its info is the name of the chosen default view from R.array.defaultview.
	 */
	private HashMap<String, Object> defaultviewMap;

	// listview 内容
	private ListView settingListView;
	/**
	 * Backs settingListView over settinglist. Any change to one of the row maps above shows only
	 * after notifyDataSetChanged.
	 */
	private SettingAdapter adapter;
	private RelativeLayout relativeLayout;
	/**
	 * Book type from GET_BOOK_INFO, -1 when the server gives none; a value of 2 turns the review
	 * row's checkbox on.
	 */
	private int book_type = -1;
	/**
	 * Default book id from the system settings. The "default notebook" row is checked only when it
	 * equals mainApp.book_id.
	 */
	private String defaultBookId = "";
	/**
	 * dict_id and curitemid identify the entry that is open or selected. setLink, GetNextPrevNote,
	 * the long-click handler and bookmark results set them; delete and sync set dict_id back to
	 * null.
	 */
	private String dict_id = "";
	private String curitemid;
	private String itemdesc;
	/**
	 * When this is non-empty, playback goes through webview.play; otherwise it goes through
	 * mainApp.PlayWord on the shared pool.
	 */
	private String mp3Url;
	/**
	 * Content URL of the last requested entry. Handler message 0 loads whatever is stored here, so
	 * it must be set before that message is sent.
	 */
	private String url;
	private int voice;
	/**
	 * play_switch, play_delay and play_count are filled on a background thread by GetAutoPlay and
	 * passed to PlayWord during auto-play. Until that thread finishes they stay 0.
	 */
	private int play_switch;
	private int play_delay;
	private int play_count;
	/**
	 * When true, every row shows the familiarity bar. When false, only the review-time sorts
	 * (order ±3 or ±4) show it.
	 */
	private boolean isReview = true;
	/**
	 * Polled by the UpDataNote loop at the start of each pass. Setting it true, as a row click or
	 * long click does, makes the loop send INTERRUPT_NOTES_SYNC and stop.
	 */
	private boolean isbreak = false;
	/**
	 * Set by the back key before finish, so a sync thread that ends later does not post refresh
	 * message 100 to a closing screen.
	 */
	private boolean isback = false;
	private TextView notesCurrentIndex = null;
	private TextView notesTotalCount = null;

	private String queryStr = "";
	/**
	 * Search results, added to page by page in QueryData. It is cleared only when a new search
	 * starts, not when scrolling loads more.
	 */
	private ArrayList<HashMap<String, Object>> queryArrayList = new ArrayList<HashMap<String, Object>>();
	private NotesBrowseAdapter queryAdapter;
	/**
	 * Chooses which list and index (queryArrayList with queryNun, or browseList with Num)
	 * navigation, delete and move act on. A row click sets it from the adapter that was clicked.
	 */
	private boolean isQuery = false;
	private ListView queryListview;
	/**
	 * Index into queryArrayList of the open search result, or -1 before any was opened.
	 */
	private int queryNun = -1;

	/**
	 * Holds a window of the notebook's notes. Element i stands for absolute position startskip +
	 * i, which is how ItemClickListener turns a row into skip.
	 */
	private ArrayList<HashMap<String, Object>> browseList = new ArrayList<HashMap<String, Object>>();
	public LoadImageAysnc aysnc;
	private NotesBrowseAdapter browseAdapter;
	// 浏览条目
	private ListView listview;
	/**
	 * Index into browseList of the open or long-pressed note. It can go to -1 briefly after a
	 * delete of index 0.
	 */
	private int Num = -1;
	private RelativeLayout noteshow;
	private ViewFlipper viewFlipper;
	/**
	 * Absolute position of the open note in the sorted notebook. It is stored in bookmarks and
	 * restored from them; the starting value is replaced on the first row click.
	 */
	private int skip = 10;
	/**
	 * Page size for forward list loads and for search pages. It is also the step QueryData adds to
	 * queryskip.
	 */
	private int limit = 50;
	private int queryskip = 0;
	/**
	 * Absolute position of browseList's first element. It is above 0 only after a bookmark jump
	 * deeper than 49 entries, and backward paging lowers it toward 0.
	 */
	private int startskip = 0;
	/**
	 * Size of the next backward page, at most 50. For example, startskip 30 gives plimit 30 with
	 * startskip 0, and startskip 120 gives plimit 50 with startskip 70.
	 */
	private int plimit = 50;
	/**
	 * Absolute position shown to the user as "当前位置" savekip + 1, kept in step with skip.
	 */
	private int savekip = 0;
	/**
	 * Server skip for the next forward page; each loaded page adds its size. For example, after
	 * pages of 50 and 12 it is 62.
	 */
	private int endskip = 0;
	/**
	 * Server sort code, one of ±1 to ±4, starting from the "note_sort" setting. getORderValue maps
	 * it to a row of entryStateList.
	 */
	private int order = -1;
	private int reviewcount = 0;
	/**
	 * Chooses which of the two menu sets onCreateOptionsMenu builds: list actions when false,
	 * entry actions when true.
	 */
	private boolean isWebVisible = false;
	/**
	 * Spinning icon used as the refresh item's action view while a sync runs. Tapping it
	 * interrupts the sync.
	 */
	private ImageView ProgressView = null;
	private ProgressBarDialog barDialog1 = null;
	/**
	 * True while a sync started from the refresh item runs. It keeps the refresh item from
	 * starting a second sync and makes the sort popup refuse changes.
	 */
	private boolean flag = false;
	private LinearLayout ainmlinear = null;
	private Animation anim = null;
	/**
	 * The "note_autoplay" system setting. When it is 1, automaticPlay pronounces the entry once
	 * after it loads, even with isPlay false.
	 */
	private int autoPlay = 0;
	/**
	 * Set false when a page comes back empty, so scrolling to the list's edges stops asking for
	 * more. Loading a non-empty page or adding a note sets it true again.
	 */
	private boolean ismayscorll = true;
	/**
	 * lin1 is for rows whose play button is hidden. lin2 has weight 8 so the name shares the row
	 * with the visible play button.
	 */
	public static final LinearLayout.LayoutParams lin1 = new LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	public static final LinearLayout.LayoutParams lin2 = new LinearLayout.LayoutParams(
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
			android.view.ViewGroup.LayoutParams.WRAP_CONTENT,8);
	private NoteThread nThread = null;
	private RelativeLayout linearshowprogress = null;
	private TextView progresstext = null;
	private ProgressBar progeressbar;
	private Button progressbutton;
	/**
	 * starttime and endtime limit the sync progress text to about one update per 200 ms. endtime
	 * is stamped before each read, and starttime moves up when the UI is updated.
	 */
	private long starttime = 0;
	private long endtime = 0;
	/**
	 * Delete and forget requests are posted to it as messages, with what 1 for delete and 3 for
	 * forget, carrying a BSON object with book, dict and item ids, do_what and longClick.
	 */
	private NoteHandler dHandler = null;
	/**
	 * Set when the sync reply has ok -100. After the loop ends, a message dialog shows Limitstr,
	 * and a missing message or one shorter than 4 characters is replaced by the viplimit string.
	 */
	private boolean IsLimit = false;
	private String Limitstr = "";
	/**
	 * Index into R.array.defaultview; settings case 8 marks the row with this same index as
	 * checked.
	 */
	private int defaultview = 1;
	/**
	 * Cached per-book note settings. It is read in onCreate and read again after changes whose
	 * values the screen shows, such as the review count and remember_type.
	 */
	BasicBSONObject notesetting = null;
	/**
	 * Bookmark limit. A user bookmark is refused once Marklist holds MarkNum - 1 = 19 entries, and
	 * the toast text shows that 19.
	 */
	private int MarkNum = 20;
	
	/**
	 * Keeps UpDataNote from running twice at once. It is cleared when the storage check fails and
	 * when the sync thread ends.
	 */
	private boolean isupdating = false;
	/**
	 * 定义菜单事件
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Builds one of two menu sets. Ids are dispatched in onOptionsItemSelected, and
		// invalidateOptionsMenu is called whenever isWebVisible or isPlay changes so the set and
		// the play icon are rebuilt.
		if (isWebVisible==false) {
			menu.add(0, 2, 0, "添加笔记").setIcon(isLight?R.drawable.rf_newnotes:R.drawable.rf_newnotes_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			
			// The sort entry uses its own ImageView as the action view, so the click lands here
			// and the sort popup can be anchored to that view.
			final ImageView view = new ImageView(this);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					OrderList(v,order);
				}
			});
			view.setImageResource(isLight?R.drawable.rf_notes_entrysort:R.drawable.rf_notes_entrysort_dark);
			menu.add(0, 11, 0, "排序").setActionView(view).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			menu.add(0, 9, 0, "更新笔记")
					.setIcon(isLight?R.drawable.rf_navigation_refresh:R.drawable.rf_navigation_refresh_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 19, 0, "书签").setIcon(isLight?R.drawable.rf_dict_bookmarks_logo:R.drawable.rf_dict_bookmarks_logo_dark).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// Both menu sets end in an overflow submenu whose items always stay in the overflow.
			sub = menu.addSubMenu("更多").setIcon(isLight?R.drawable.rf_menu_light:R.drawable.rf_menu_dark);
			sub.add(0, 3, 0, "设置");
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			// One id (15) serves both labels; the icon and text follow isPlay, and the handler
			// flips it.
			if (isPlay){
				menu.add(0, 15, 0, "停止播放")
						.setIcon(isLight?R.drawable.rf_pause:R.drawable.rf_pause_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else{
				menu.add(0, 15, 0, "自动播放")
						.setIcon(isLight?R.drawable.rf_play:R.drawable.rf_play_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			
			menu.add(0, 4, 0, "上一条").setIcon(isLight?R.drawable.rf_navigation_previous_tem:R.drawable.rf_navigation_previous_tem_dark).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 10, 0, "播放").setIcon(isLight?R.drawable.rf_presenter_pronsound_status1:R.drawable.rf_presenter_pronsound_status1_dark).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 5, 0, "下一条").setIcon(isLight?R.drawable.rf_navigation_next_item:R.drawable.rf_navigation_next_item_dark).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

			sub = menu.addSubMenu("更多").setIcon(isLight?R.drawable.rf_menu_light:R.drawable.rf_menu_dark);
			sub.add(0, 6, 0, "忘记");
			sub.add(0, 7, 0, "删除");
			sub.add(0, 8, 0, "分享");
			sub.add(0, 328, 0, "编辑");
			sub.add(0, 21, 0, "转移到...");
			sub.add(0, 20, 0, "发邮件");
			sub.add(0, 17, 0, "加入书签");
			// Shares id 19 with the list-mode bookmarks item, so both open the bookmark list.
			sub.add(0, 19, 0, getString(R.string.notemarkmanage));
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A single Intent is filled by whichever case needs one; the edit case also uses it inside
		// the dialog callback.
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case 1:
			intent.putExtra("logo",2);
			intent.putExtra("type", 0);
			intent.putExtra("key", curitemid);
			intent.setClass(this, SearchActivity.class);
			startActivity(intent);
			break;
		case 2:
			intent.setClass(this, CreateNewNotes.class);
			startActivityForResult(intent, 1);
			break;
		// Unless the user turned it off through the "IsShowEditor" preference, a caution dialog
		// comes before the editor. Confirming with the checkbox ticked stores false, so later
		// edits open the editor directly with request code 4.
		case 328:
			if(Constants.SystemSetting.getBoolean("IsShowEditor", true)){
				
				final LinearLayout cautionlinear = (LinearLayout) inflater.inflate(
						R.layout.rf_systemcaution, null);
				final ButtonDialog cautiondialog = new ButtonDialog(this);
				cautiondialog.setTitle(mainApp.getString(R.string.dialogtitle));
				cautiondialog.setView(cautionlinear);
				cautiondialog.setCancelable(false);
				TextView cautionText = (TextView) cautionlinear.findViewById(R.id.rf_nocution_text);
				cautionText.setText(R.string.noteseditorinfo);
				cautionText.setTextColor(getResources().getColor(isLight?R.color.TitleLight:R.color.TitleDark));
				final CheckBox nocheckbox = (CheckBox) cautionlinear.findViewById(R.id.rf_nocaution_check);
				nocheckbox.setTextColor(getResources().getColor(isLight?R.color.TitleLight:R.color.TitleDark));
				nocheckbox.setButtonDrawable(isLight?R.drawable.rf_sechbar_box_status:R.drawable.rf_sechbar_box_status_dark);
				nocheckbox.setText(R.string.notcaution);
				cautiondialog.setConfirm(mainApp.getString(R.string.confirm), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cautiondialog.dismiss();
						if(nocheckbox.isChecked()){
							Constants.editor.putBoolean("IsShowEditor", false);
							
							Constants.editor.commit();
						}
						intent.putExtra("dict_id", dict_id);
						intent.putExtra("book_id",mainApp.book_id);
						intent.putExtra("item_id", curitemid);
						intent.setClass(NotesBrowse.this, NotesEditor.class);
						startActivityForResult(intent, 4);
						// The bookmark list is emptied in memory when going to the editor.
						if (mainApp.Marklist != null)
							mainApp.Marklist.removeAll(mainApp.Marklist);
					}
				});
				cautiondialog.setCancel(mainApp.getString(R.string.cancel), new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cautiondialog.dismiss();
					}
				});
				cautiondialog.show();
			}else{
				intent.putExtra("dict_id", dict_id);
				intent.putExtra("book_id",mainApp.book_id);
				intent.putExtra("item_id", curitemid);
				intent.setClass(NotesBrowse.this, NotesEditor.class);
				startActivityForResult(intent, 4);
			}
			break;
		// The settings menu works as a toggle. If the notes panel is hidden, it goes back to the
		// list; otherwise it reloads notesetting and book info, syncs every row's check or info
		// value, and then shows the settings list.
		case 3:
			if(relativeLayout.getVisibility()==View.GONE){
				relativeLayout.setVisibility(View.VISIBLE);
				settingListView.setVisibility(View.GONE);
				tilteText.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			}else{
				
				
			notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
					new String[] { "book_id" },
					new String[] {  mainApp.book_id },
					null, null);
			
				
			mainApp.mainLog(Log.WARN, TAG, notesetting.toString());

			tilteText.setVisibility(View.VISIBLE);
			layout.setVisibility(View.GONE);
			setActionbarTilte(getResources().getString(
					R.string.notes_setting_title));
		
			
			
			book_type = getBookType();
			defaultBookId = getDefaultBook();
			if (book_type == 2) {
				reviewMap.put("isChecked", 1);
			} else {
				reviewMap.put("isChecked", 0);
			}
			if (defaultBookId.equals(mainApp.book_id)) {
				defaultNotebMap.put("isChecked", 1);
			} else {
				defaultNotebMap.put("isChecked", 0);
			}
			// remember_type 0 checks the row and any other value unchecks it; settings case 4
			// writes the opposite way.
			if (notesetting.getInt("remember_type") == 0)
				aiMap.put("isChecked", 1);
			else
				aiMap.put("isChecked", 0);
			
			if(notesetting.containsField("listreviewcount")){
				listReviewCountMap.put("info", 
						notesetting.getInt("listreviewcount")+getString(R.string.individual));
			}else{
				listReviewCountMap.put("info", "20"+getString(R.string.individual));
			}
			
			defaultview = notesetting.getInt("defaultview");
			defaultviewMap.put("info", getResources().getString(
					defaultview==1?R.string.defaultview1:R.string.defaultview2));
			
			reviewplay.put("isChecked", notesetting.containsField("reviewplay")?notesetting.getInt("reviewplay"):1);
			
			adapter.notifyDataSetChanged();
			settingListView.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.GONE);
			}
			break;
		// Manual previous and next set isPlay false first, so an auto-play run stops on user
		// navigation.
		case 4:
			isPlay = false;
			GetNextPrevNote(-1);
			break;
		case 5:
			isPlay = false;
			GetNextPrevNote(1);
			break;
		// Forget asks for do_what 2 through dHandler message 3. The message carries longClick
		// false, since it acts on the open entry rather than a long-pressed row.
		case 6:// 忘记
			mainApp.TaskObject = null;
			BasicBSONObject forget = new BasicBSONObject();
			forget.append("book_id", mainApp.book_id);
			forget.append("dict_id", dict_id);
			forget.append("item_id", curitemid);
			forget.append("do_what", 2);
			forget.append("longClick", false);
			Message message = dHandler.obtainMessage();
			message.what = 3;
			message.obj = forget;
			message.sendToTarget();
			break;
		case 7:// 删除
			// The delete dialog is built once and reused. Its confirm posts do_what 1 through
			// dHandler message 1, then sets isDelect and clears dict_id so later navigation and
			// bookmarks treat the entry as gone.
			if (deldialog1 == null) {
				deldialog1 = new ButtonDialog(this);
				deldialog1.setTitle(mainApp.getString(R.string.dialogtitle));
				deldialog1.setContent(mainApp.getString(R.string.confirmdeldict));
				deldialog1.setCancel(mainApp.getString(R.string.cancel),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deldialog1.dismiss();
							}
						});
				deldialog1.setConfirm(mainApp.getString(R.string.confirm),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deldialog1.dismiss();
								BasicBSONObject delete = new BasicBSONObject();
								delete.append("book_id", mainApp.book_id);
								delete.append("dict_id", dict_id);
								delete.append("item_id", curitemid);
								delete.append("do_what", 1);
								delete.append("longClick", false);
								Message message = dHandler.obtainMessage();
								message.what = 1;
								message.obj = delete;
								message.sendToTarget();
								isDelect = true;
								dict_id = null;
							}
						});
			}
			deldialog1.show();
			break;
		case 8:// 分享
			shareNote();
			break;
		case 9:// 更新
			// flag stops a second sync while one runs. The refresh item's view is replaced by the
			// spinning icon, and UpDataNote(0) starts a normal sync without reset.
			if (flag == false) {
				flag = true;
				ProgressView.startAnimation(anim);
				ProgressView.setVisibility(View.VISIBLE);
				item.setActionView(ProgressView);
				UpDataNote(0);
			}
			break;
		case 10:// 播放
			// Without an mp3 URL the word is pronounced on a pool thread. The request is dropped
			// when poollist already holds limitpoolsize threads. Each thread removes itself from
			// poollist when done, so its size counts pending playbacks.
			if(TextUtils.isEmpty(mp3Url)){
		
				if (mainApp.poollist.size() < mainApp.limitpoolsize) {
					Thread t = new Thread() {
						public void run() {
							if(!mainApp.PlayWord(activity, curitemid.trim(), dict_id))
									;
							mainApp.poollist.remove(this);
						};
					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);
				}
			}else{
				webview.play(mp3Url);
			}
			
			break;
		case 15:// 播放设置
			// Starting auto-play calls automaticPlay at once; stopping only clears isPlay, which
			// OnCompleted and OnInterrupt read.
			if(isPlay){
				isPlay = false;
			}else{
				isPlay = true;
				automaticPlay();
			}
			invalidateOptionsMenu(); 
			break;
		case 17:
			// The bookmark name box is prefilled with the current item id; confirming goes through
			// onClickListener and addbookmarks with flag 1.
			bookmarkEdit.setText("" + curitemid);
			bookmarkEdit.clearFocus();
			bookmarkEdit.setSelectAllOnFocus(true);
			bookmarkEditDialog.show();
			break;
		case 19:
			// An empty or missing Marklist shows a toast instead of opening ListMark. The result
			// comes back with request code 3, and a chosen bookmark arrives as resultCode 3.
			if (mainApp.Marklist == null || mainApp.Marklist.size() <= 0) {
				mainApp.getToast(mainApp.getString(R.string.curnomark)).show();
				break;
			} else {
				Intent nintent = new Intent();
				nintent.setClass(this, ListMark.class);
				startActivityForResult(nintent, 3);
			}

			break;
		case 20:// 邮件分享
			// Sends the item id as subject and its description as body through a chooser of mail
			// apps.
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.putExtra(android.content.Intent.EXTRA_EMAIL, "");
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, curitemid.trim());
			email.putExtra(android.content.Intent.EXTRA_TEXT, itemdesc);
			email.setType("plain/text");
			startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
			break;
		case 21:
			mainApp.mainLog(Log.WARN, TAG, "dict_id: "+dict_id+ ",  currentid : "+ curitemid);
			// Moving an entry to another notebook reports success through changStorageSuccess,
			// which removes it from the active list.
			NoteMoveToOthers changeStorage = new NoteMoveToOthers(NotesBrowse.this, dict_id,curitemid, this);
			changeStorage.notesChangeStorage();
			break;
		
		}
		return super.onOptionsItemSelected(item);

	}

	private void shareNote() {// 笔记分享
		// Asks the server for share data on the open entry. When ok is positive, it takes the name
		// (empty if missing), turns a "null" description into an empty string, opens the share
		// service with the name, and records an analytics event.
		BasicBSONObject objcet = mainApp.getBNData(mainApp.CREATESHARE,
				new String[] { "item_id", "dict_id", "book_id" },
				new String[] { curitemid, dict_id,
						 mainApp.book_id }, null, null);
		if (objcet.getInt("ok") > 0) {

			String desc = objcet.getString("desc") == null ? "" : objcet
					.getString("desc");
			String s = objcet.getString("name") == null ? "" : objcet
					.getString("name");

			desc = desc.equals("null") ? "" : desc;
			String message = s + "\n内容摘要:" + desc;
			if (message.length() > 100) {
				message = message.substring(0, 100) + "...";
			}
			UMSnsService.share(NotesBrowse.this, s, null);
			MobclickAgent.onEvent(this,
					mainApp.umusernoteshare);
		}
	}

	private ButtonDialog modifydialog;
	private EditText nametext;
	private IcsListPopupWindow pWindow  = null;
	/**
	 * Row order here matches popItemClickListener cases 0–7 and the values getORderValue returns:
	 * row 0 is order 1, row 1 is -1, rows 2–5 are ±3 and ±4, and rows 6–7 are ±2.
	 */
	private String[] entryStateList = { "添加时间升序", "添加时间降序", "熟悉程度升序", "熟悉程度降序","复习时间升序","复习时间降序","文字标题升序", "文字标题降序" };
	private EntryStateAdapter stateAdapter;

	/**
	 * 设置
	 */
	private void InitSetting() {
		// Each row map carries name, type, id and isChecked, and some carry info. The click
		// handler switches on the id value, not on list position: the repair row has id 10, and no
		// row uses 9.
		settinglist = new ArrayList<HashMap<String, Object>>();// 数据
		defaultNotebMap = new HashMap<String, Object>();
		defaultNotebMap.put("name", getString(R.string.defaultnotess2));
		defaultNotebMap.put("type", 0);
		defaultNotebMap.put("id", 0);
		defaultNotebMap.put("isChecked", 0);
		settinglist.add(defaultNotebMap);

		reviewMap = new HashMap<String, Object>();
		reviewMap.put("name", getString(R.string.openreview));
		reviewMap.put("type", 0);
		reviewMap.put("id", 1);
		reviewMap.put("isChecked", 0);
		settinglist.add(reviewMap);

		// 重置笔记数据
		ResetNoteMap = new HashMap<String, Object>();
		ResetNoteMap.put("name", getString(R.string.resetnotedata1));
		ResetNoteMap.put("type", 1);
		ResetNoteMap.put("isChecked", 0);
		ResetNoteMap.put("id", 2);
		ResetNoteMap.put("info","");
		settinglist.add(ResetNoteMap);

		// 修复笔记数据
		RepairNoteMap = new HashMap<String, Object>();
		RepairNoteMap.put("name", getString(R.string.modingtitle));
		RepairNoteMap.put("type", 1);
		RepairNoteMap.put("isChecked", 0);
		RepairNoteMap.put("id", 10);
		RepairNoteMap.put("info", "");
		settinglist.add(RepairNoteMap);

		
		
		modifyMap = new HashMap<String, Object>();
		modifyMap.put("name", getString(R.string.modifynote));
		modifyMap.put("type", 1);
		modifyMap.put("isChecked", 0);
		modifyMap.put("id", 3);
		modifyMap.put("info","");
		settinglist.add(modifyMap);

	

		aiMap = new HashMap<String, Object>();
		aiMap.put("name", getString(R.string.ai));
		aiMap.put("type", 0);
		aiMap.put("id", 4);
		aiMap.put("isChecked", 0);
		settinglist.add(aiMap);

		reviewlistMap = new HashMap<String, Object>();
		reviewlistMap.put("name", getString(R.string.notememset));
		reviewlistMap.put("type", 1);
		reviewlistMap.put("id", 5);
		reviewlistMap.put("isChecked", 0);
		reviewlistMap.put("info", "");
		settinglist.add(reviewlistMap);

		reviewplay = new HashMap<String, Object>();
		reviewplay.put("name", getString(R.string.review));
		reviewplay.put("type", 0);
		reviewplay.put("id", 6);
		reviewplay.put("isChecked", 0);
		settinglist.add(reviewplay);
		
		listReviewCountMap = new HashMap<String, Object>();
		listReviewCountMap.put("name",getString(R.string.reviewcount1));
		listReviewCountMap.put("type",1);
		listReviewCountMap.put("isChecked",0);
		listReviewCountMap.put("id",7);
		settinglist.add(listReviewCountMap);
		
		defaultviewMap = new HashMap<String, Object>();
		defaultviewMap.put("name",getString(R.string.defaultview));
		defaultviewMap.put("type",1);
		defaultviewMap.put("isChecked",0);
		defaultviewMap.put("id",8);
		settinglist.add(defaultviewMap);
		

		settingListView = (ListView) findViewById(R.id.rf_notes_browse_setting_list);
		settingListView.setCacheColorHint(getResources().getColor(
				R.color.transparent_background1));
		adapter = new SettingAdapter(this, settinglist);
		settingListView.setAdapter(adapter);
		// Checkbox rows read the box state before it changes. A checked box means the user is
		// turning the option off, so the opposite value is sent to the server and stored in the
		// map.
		settingListView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (parent != null) {
					SettingViews views = (SettingViews) view.getTag();
					switch (views.id) {
					case 0:// 推荐笔记设为默认
						if (views.box.isChecked()) {
							// An empty id clears the default book; any other value makes the
							// current book the default.
							SetDefaultBookId("");
							defaultNotebMap.put("isChecked", 0);
						} else {
							SetDefaultBookId( mainApp.book_id);
							defaultNotebMap.put("isChecked", 1);
						}
						break;
					case 1:// 在推荐的笔记中开启复习
						if(views.box.isChecked()){
							OpenOfClosedReview(0);
							reviewMap.put("isChecked", 0);
						}else{
							OpenOfClosedReview(1);
							reviewMap.put("isChecked", 1);
						}
						break;
					// Resetting needs the network. UpDataNote(1) runs the sync with the reset flag
					// and shows the progress panel.
					case 2:// 重置推荐笔记数据
						final ButtonDialog ndialog = new ButtonDialog(NotesBrowse.this);
						ndialog.setTitle(getString(R.string.dialogtitle));
						ndialog.setContent(getString(R.string.resetnoteexplain));
						ndialog.setCancel(getString(R.string.cancel), new OnClickListener(){
	
							@Override
							public void onClick(View v) {
								ndialog.dismiss();
							}});
						ndialog.setConfirm(getString(R.string.confirm), new OnClickListener(){
							
							@Override
							public void onClick(View v) {
								ndialog.dismiss();
								if(mainApp.isNetworkAvailable(NotesBrowse.this)){
									UpDataNote(1);
									linearshowprogress.setVisibility(View.VISIBLE);
								}else{
									mainApp.getToast(getString(R.string.systemerror2)).show();
								}
							}});
						ndialog.show();
						break;
					// The rename dialog refuses a blank trimmed name. Otherwise it sends
					// MODIFYNOTENAME on a worker thread and shows one of three toasts by ok:
					// positive for success, -111 for the createrepeat message, any other value for
					// an error. It then hides the progress dialog on the UI thread.
					case 3:// 修改推荐笔记名称
						LinearLayout linearview = (LinearLayout) inflater.inflate(
								R.layout.rf_notename_modify, null);
						modifydialog = new ButtonDialog(NotesBrowse.this);
						modifydialog.setTitle(mainApp.getString(R.string.modifynotename));
						modifydialog.setView(linearview);
						nametext = (EditText) linearview
								.findViewById(R.id.rf_modify_notename);
						nametext.setHint(mainApp.getString(R.string.inputnotename));
						modifydialog.setConfirm(
								mainApp.getString(R.string.confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (nametext.getText().toString().trim()
												.length() <= 0)
											mainApp.getToast(getResources().getString(R.string.inputnotename))
													.show();
										else {
											modifydialog.dismiss();
											showDialog();
											new Thread() {
												public void run() {
													
													String notename = nametext
															.getText()
															.toString().trim();
													BasicBSONObject object = mainApp.getBNData(
															mainApp.MODIFYNOTENAME,
															new String[] {
																	"book_id", "name" },
															new String[] {
																	mainApp.book_id,
																	notename}, null,
															null);
													if (object.getInt("ok") > 0) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																mainApp.getToast(getResources().getString(R.string.success)).show();
															}
														});
													} else if (object.getInt("ok") == -111) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																mainApp.getToast(getResources().getString(R.string.createrepeat)).show();
															}
														});
													} else {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																mainApp.getToast(getResources().getString(R.string.payerror)).show();
															}
														});
													}
													runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															dismissDialog();
														}
													});
													
												}
											}.start();
										}
									}
								});
						modifydialog.setCancel(mainApp.getString(R.string.cancel),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										modifydialog.dismiss();
									}
								});
						modifydialog.show();
						break;
						
					case 4:// AI识别
						if (views.box.isChecked()) {
							aiMap.put("isChecked", 0);
							Notesetting("remember_type", 1);
						} else {
							aiMap.put("isChecked", 1);
							Notesetting("remember_type", 0);
						}
						// notesetting is read again so later rows and dialogs see the new
						// remember_type.
						notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
								new String[] { "book_id"},
								new String[] {  mainApp.book_id }, null,
								null);
						break;
					case 5:// 本地背单词配置
						Intent intent = new Intent();
						intent.setClass(NotesBrowse.this, LocalnoteMemSet.class);
						startActivity(intent);
						break;
					case 6:// 复习时连续播放
						if(views.box.isChecked()){
							Notesetting("reviewplay", 0);
							reviewplay.put("isChecked", 0);
						}else{
							Notesetting("reviewplay", 1);
							reviewplay.put("isChecked", 1);
						}
						break;
					// Edits the review list count as at most three digits. Empty input counts as
					// 20, and a request is sent only when the value differs from the stored one,
					// which is also 20 when absent. For example, entering 20 with no stored value
					// sends nothing.
					case 7:
						final ButtonDialog reviewListCount = new ButtonDialog(NotesBrowse.this);
						View reviewListCountView = getLayoutInflater().inflate(
								R.layout.rf_edittext, null);
						EditText editText  = (EditText) reviewListCountView.findViewById(R.id.rf_setting_edittext);
						TextView textView  = (TextView) reviewListCountView.findViewById(R.id.rf_setting_text);
						textView.setText("个");
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
						editText.setGravity(Gravity.CENTER);
						editText.setSingleLine(true);
						editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });

						editText.setText(notesetting.containsField(
										"listreviewcount") ? ""
										+ notesetting.getInt("listreviewcount") : "20");
						editText.setSelection(editText.getText().length());
						reviewListCount.setView(reviewListCountView);
						reviewListCount.setTitle(getString(R.string.reviewcount1));
						reviewListCount.setCancel(getString(R.string.cancel),
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										reviewListCount.dismiss();
									}
								});
						reviewListCount.setConfirm(getString(R.string.confirm),
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										int temp = Integer.parseInt(""
												.equals(""
														+ editText.getText()) ? "20"
												: "" + editText.getText());
										if((notesetting
												.containsField("listreviewcount") ? 
														notesetting.getInt("listreviewcount") : 20) != temp){
											Notesetting("listreviewcount", temp);
											notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
												new String[] { "book_id"},
												new String[] {  mainApp.book_id }, null,
												null);
											listReviewCountMap.put("info", 
													notesetting.getInt("listreviewcount")+getString(R.string.individual));
											adapter.notifyDataSetChanged();
										}
										reviewListCount.dismiss();
									}
								});
						reviewListCount.show();
						break;
					// Builds a radio list from R.array.defaultview with the current defaultview
					// checked. Picking a row saves its position as "defaultview", updates the
					// settings row's info and closes the dialog.
					case 8:
						final ArrayList<HashMap<String, Object>>reviewList = new ArrayList<HashMap<String,Object>>();
						final String[] str = getResources().getStringArray(R.array.defaultview);
						for (int i = 0; i < str.length; i++) {
							HashMap<String, Object>hashMap = new HashMap<String, Object>();
							hashMap.put("name", str[i]);
							if(i==defaultview){
								hashMap.put("isChecked", 1);
							}else{
								hashMap.put("isChecked", 0);
							}
							reviewList.add(hashMap);
						}
						ListView defaultviewListView = new ListView(
								NotesBrowse.this);
						defaultviewListView.setDivider(mainApp
								.getDrawable(NotesBrowse.this,
										R.drawable.rf_noteslistline));
						defaultviewListView.setCacheColorHint(getResources()
								.getColor(R.color.transparent_background1));
						final RadioButtonAdapter defaultVIewAapter = new RadioButtonAdapter(
								NotesBrowse.this, reviewList);
						defaultviewListView.setAdapter(defaultVIewAapter);
						defaultviewListView
								.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {

										for (int i = 0; i < reviewList
												.size(); i++) {
											if (i == position) {
												reviewList.get(i).put(
														"isChecked", 1);
											} else {
												reviewList.get(i).put(
														"isChecked", 0);
											}
										}
										Notesetting("defaultview", position);
										defaultviewMap.put("info", str[position]);
										defaultview = position;
										defaultVIewAapter
												.notifyDataSetChanged();
										adapter.notifyDataSetChanged();
										reviewDialog.dismiss();
										
									}
								});
						reviewDialog = new ButtonDialog(NotesBrowse.this);
						reviewDialog.setTitle(getResources().getString(R.string.defaultview));
						reviewDialog.setView(defaultviewListView);
						reviewDialog.setConfirm(getResources().getString(R.string.close), new OnClickListener(){

							@Override
							public void onClick(View v) {
								reviewDialog.dismiss();
							}});
						reviewDialog.show();
						break;
					// Repair streams progress over its own socket. The first reply must have ok >
					// 0 and opt other than 325. After that, every message with opt 326 sets
					// progress to current*100/total, for example 3 of 12 gives 25, and any other
					// opt ends the loop. The socket is closed and the dialog dismissed on every
					// path.
					case 10:
						ButtonDialog modifyButton = new ButtonDialog(NotesBrowse.this);
						modifyButton.setTitle(getResources().getString(R.string.dialogtitle));
						modifyButton.setContent(getResources().getString(R.string.modiftyindex));
						modifyButton.setConfirm(getResources().getString(R.string.confirm), new OnClickListener(){

							@Override
							public void onClick(View v) {
								modifyButton.dismiss();
								if (barDialog1 == null) {
									barDialog1 = new ProgressBarDialog(
											NotesBrowse.this,
											3,isLight);
									barDialog1.setCancelable(false);
								}
								barDialog1.show();
								new Thread(){
									public void run() {
										SocketClient socket = new SocketClient(
												mainApp);
										BasicBSONObject basicBSONObject = new BasicBSONObject();
										basicBSONObject.append("opt",
												mainApp.ModitfyNoteData);
										basicBSONObject.append("book_id",
												mainApp.book_id);
										socket.OutputMessage(BSON
												.encode(basicBSONObject));
										BasicBSONObject obj = socket
												.ReadMessage();
										if (obj.getInt("ok") > 0
												&& obj.getInt("opt") != 325) {
											while (true) {
												obj = socket.ReadMessage();
												if (obj.getInt("opt") == 326) {

													int cursize = obj
															.getInt("current");
													int totalsize = obj
															.getInt("total");

													if (totalsize > 0) {
														int progerss = cursize * 100
																/ totalsize;
														if (activity != null
																&& !activity
																		.isFinishing()) {
															activity.runOnUiThread(new Runnable() {

																@Override
																public void run() {
																	barDialog1.setProgress(progerss);
																}
															});
														}
													}

												} else {
													break;
												}
											}
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mainApp.getToast(getString(R.string.modingfinish)).show();
												}
											});
										}
										socket.closeSocket();
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												barDialog1.dismiss();
											}
										});
									};
								}.start();
							}
						});
						modifyButton.setCancel(getResources().getString(R.string.cancel), new OnClickListener(){

							@Override
							public void onClick(View v) {
								modifyButton.dismiss();
							}});
						modifyButton.show();
						break;
						
					}
					// Runs after any row is handled, so checkboxes redraw from the updated maps.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Sends GET_BOOK_INFO and returns the info map's "last_time" as text, or an empty string when
	 * it is absent or reading it throws.
	 */
	public String getLastTime(){
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.GET_BOOK_INFO);
		msgobj.append("book_id", mainApp.book_id);
		BasicBSONObject object = mainApp.sendMsg(BSON.encode(msgobj));
		HashMap<String, Object> map = (HashMap<String, Object>) object.get("info");
		try {
			if(map.get("last_time")!=null){
				return ""+map.get("last_time");
			}
		} catch (Exception e) {
		}
		return "";
	}
	@SuppressLint("NewApi")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the book id and name, so onCreate can put them back into mainApp when the activity
		// is recreated.
		outState.putString("bookid", mainApp.book_id);
		outState.putString("bookname", mainApp.book_name);
	}
	
	private com.altavel.catchexception.UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. A crash handler is installed first. A saved book id is restored
		// before notesetting is fetched for it. Marklist is loaded from the "readpos" setting.
		// setContentView must come before Init looks up views. The adapter, popup and action mode
		// need the list and notesetting to exist. Handler message 1 then loads the first page on a
		// worker thread.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new com.altavel.catchexception.UncaughtExceptionHandler(activity));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mainApp.book_id = savedInstanceState.getString("bookid");
			mainApp.book_name = savedInstanceState.getString("bookname");
		}
		// fileDictid is set to the book for this screen's lifetime and cleared in onDestroy.
		mainApp.fileDictid = mainApp.book_id;
		aysnc = new LoadImageAysnc(mainApp, mainApp.imgCache);
		dHandler = new NoteHandler(this, mainApp);
		notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
				new String[] { "book_id" },
				new String[] {  mainApp.book_id },
				null, null);
		mainApp.Marklist = (BasicBSONList) notesetting.get("readpos");
		setContentView(R.layout.rf_notes_browse);
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		actionbar = this.getSupportActionBar();
		ActionBarView = inflater.inflate(R.layout.rf_notes_browse_action, null);
		tilteText = (TextView) ActionBarView.findViewById(R.id.rf_notes_browse_tilte);
		tilteText.setTextColor(getResources().getColorStateList(isLight?R.color.TitleLight:R.color.TitleDark));
		layout = (RelativeLayout) ActionBarView.findViewById(R.id.rf_notes_browse_action_rl1);
		text = (SearchView) ActionBarView.findViewById(R.id.rf_notes_browse_edittext);
		text.setDecoratedHint(getResources().getString(R.string.notesmisplaced));
		text.setDisplayPop(false);
		text.DisplayVoiceButton(false);
		text.setOnTextChanged(new SearchView.onTextChangedListener() {
			@Override
			public void onTextChanged(CharSequence s, boolean isEmpty) {
				// When the listener reports isEmpty (an empty field), search results are hidden and the notes panel
				// returns. Otherwise the trimmed text becomes queryStr, the settings list is
				// closed if open, and a fresh first page of search results is loaded.
				if(isEmpty){
					queryListview.setVisibility(View.GONE);
					noteshow.setVisibility(View.VISIBLE);
				}else{
					if (queryStr == null && queryStr.equals("")) {
						queryListview.setVisibility(View.GONE);
						noteshow.setVisibility(View.VISIBLE);
					} else {
						if(settingListView.getVisibility()==View.VISIBLE){
							settingListView.setVisibility(View.GONE);
							relativeLayout.setVisibility(View.VISIBLE);
						}
						queryStr = s.toString().trim();
						QueryData(false);
					}
				
				}
			}
			
			@Override
			public void onDropdown(ArrayList<String> arrayList) {
			}

			@Override
			public void OnClickListener() {
			}
		});
		queryButton = (ImageButton) ActionBarView.findViewById(R.id.rf_notes_browse_edittext_query);
		queryButton.setVisibility(View.VISIBLE);
		queryButton.setImageResource(isLight?R.drawable.rf_action_search:R.drawable.rf_action_search_dark);
		queryButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("logo", 2);
				intent.putExtra("type",0);
				intent.putExtra("key",  curitemid);
				intent.setClass(NotesBrowse.this, SearchActivity.class);
				startActivity(intent);
			}
		});
		// The home button works as up and finishes the screen; the system title is hidden because
		// the custom view draws its own.
		actionbar.setLogo(R.drawable.rf_notes_list_logo);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(ActionBarView);
		Init();
		browseAdapter = new NotesBrowseAdapter(browseList, listview);
		listview.setAdapter(browseAdapter);
		// The spinning sync icon comes from its own inflated layout. Tapping it resets flag, stops
		// the animation, rebuilds the menu and sends message 101, which posts
		// INTERRUPT_NOTES_SYNC.
		ainmlinear = (LinearLayout) inflater.inflate(R.layout.synchronization, null);
		ProgressView = (ImageView) ainmlinear.findViewById(R.id.progressbar_default);
		ProgressView.setImageResource(isLight?R.drawable.rf_update_progress_light:R.drawable.rf_update_progress_dark);
		ProgressView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flag = false;
				ProgressView.setVisibility(View.GONE);
				ProgressView.clearAnimation();
				invalidateOptionsMenu();
				handler.sendEmptyMessage(101);
			}
		});
		// A linear interpolator keeps the rotation at constant speed.
		anim = AnimationUtils.loadAnimation(this, R.anim.synchronization);
		anim.setInterpolator(new LinearInterpolator());
		// Starts a worker thread, so the playback fields may still be 0 just after onCreate.
		GetAutoPlay();
		// The web view reports loading, prev/next/fullscreen, title changes and playback
		// completion back to this activity through the interfaces it implements.
		webview.setOnLoadingCompletedListener(this);
		webview.setOnBrowseInterface(this);
		webview.setOnWebListener(this);
		webview.setPlayOnPlayCompletedListener(this);
		InitSetting();
		initInputDialog();
		custommode = new CustomActionMode(1,browseAdapter,handler,mainApp);
		custommode.SetHandlerOpt(6, -10, -10, -10, -10, -10);
		// order must be read before initPopuWindows, which marks it selected in the sort adapter.
		order = notesetting.getInt("note_sort");
		initPopuWindows();
		handler.sendEmptyMessage(1);
	};

	private EditText bookmarkEdit = null;// 书签输入框
	private ButtonDialog bookmarkEditDialog = null;
	/**
	 * Builds the bookmark name dialog once; the menu shows it again each time. Both buttons share
	 * onClickListener, which tells confirm from cancel by view id.
	 */
	private void initInputDialog(){
		View learn_plan_view = inflater.inflate(
				R.layout.rf_dict_learn_plan, null);
		((TextView)learn_plan_view.findViewById(R.id.rf_dict_setting_learn_plan_text)).setVisibility(View.GONE);
		bookmarkEdit = (EditText) learn_plan_view
				.findViewById(R.id.rf_dict_setting_learn_plan_edittext);
		bookmarkEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		bookmarkEditDialog = new ButtonDialog(this);
		bookmarkEditDialog.setView(learn_plan_view);
		bookmarkEditDialog.setTitle("添加书签");
		bookmarkEditDialog.setConfirm("确定",onClickListener);
		bookmarkEditDialog.setCancel("取消",onClickListener);
	}

	public void setActionbarTilte(String title) {
		tilteText.setText(title);
	}
	
	private void Init() {
		relativeLayout = (RelativeLayout) findViewById(R.id.rf_notes_browse_rl);
		// Tapping the notes panel background opens the local review screen with reviewcount.
		relativeLayout.setOnClickListener(new ButtonOnClickListener());
		// The web view is built in code and added to the weblin container at full size before
		// anything loads into it.
		webview = new HTML5WebView(this);
		RelativeLayout notesStateBarLayout = (RelativeLayout) findViewById(R.id.rf_notes_state_bar_layout);
		notesStateBarLayout.setBackgroundDrawable(isLight?mainApp.getResources().getDrawable(R.color.descfontcolor):
			mainApp.getResources().getDrawable(R.color.todaylearn_color));
		notesCurrentIndex = (TextView) findViewById(R.id.rf_notes_current_index);
		notesTotalCount = (TextView) findViewById(R.id.rf_notes_total_count);
		notesCurrentIndex.setTextColor(isLight?getResources().getColor(R.color.titlecolor):getResources().getColor(R.color.noinfo_textcolor));
		notesTotalCount.setTextColor(isLight?getResources().getColor(R.color.titlecolor):getResources().getColor(R.color.noinfo_textcolor));
		
		notesTotalCount.setText("笔记总数：" + mainApp.book_total_count);
		weblin = (LinearLayout)this.findViewById(R.id.rf_notes_browse_web);
		weblin.addView(webview, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		viewFlipper = (ViewFlipper) findViewById(R.id.rf_notes_browse_vf);
		queryListview = (ListView) findViewById(R.id.rf_notes_browse_querylist);
		// When scrolling stops with the last row visible, the next search page is added.
		queryListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					QueryData(true);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		queryListview.setOnItemClickListener(new ItemClickListener());
		// Fast scroll is enabled where the platform has it; a NoSuchMethodError is ignored.
		try {
			queryListview.setFastScrollEnabled(true);
		} catch (java.lang.NoSuchMethodError e) {
		}
		noteshow = (RelativeLayout) findViewById(R.id.rf_notes_browse_show);
		listview = (ListView) findViewById(R.id.rf_notes_browse_list);
		linearshowprogress = (RelativeLayout) findViewById(R.id.rf_notesshowprogress);
		progresstext = (TextView) findViewById(R.id.rf_noteprogress_text);
		progeressbar = (ProgressBar) findViewById(R.id.rf_update_progress);
		progeressbar.setMax(100);
		progressbutton = (Button) findViewById(R.id.rf_noteprogress_button);
		// The cancel button on the sync panel disables itself and sends INTERRUPT_NOTES_SYNC on a
		// worker thread. Only an ok > 0 reply enables it again and hides the panel.
		progressbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				progresstext.setText("正在断开...");
				progressbutton.setEnabled(false);
				new Thread(){
					public void run() {
						BasicBSONObject basicBSONObject = mainApp.getBNData(
								mainApp.INTERRUPT_NOTES_SYNC,
								new String[] { "book_id" },
								new String[] { mainApp.book_id },
								null, null);
						if (basicBSONObject.getInt("ok") > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressbutton.setEnabled(true);
									linearshowprogress.setVisibility(View.GONE);
								}
							});
						}
					};
				}.start();
				
			}
		});
		try {
			listview.setFastScrollEnabled(true);
		} catch (java.lang.NoSuchMethodError e) {
		}
		listview.setOnItemClickListener(new ItemClickListener());
		listview.setOnItemLongClickListener(longClick);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Reaching the bottom appends the next forward page from endskip. Reaching the top
				// with startskip > 0 prepends up to 50 earlier entries. For example, startskip 120
				// loads 70–119 with plimit 50, and startskip 30 loads 0–29 with plimit 30.
				if (view.getLastVisiblePosition() == view.getCount() - 1
						&& ismayscorll) {
					mainApp.mainLog(Log.WARN, "onScrollStateChanged", "getLastVisiblePosition");
					getNotesList(false,false);
				} else if (view.getFirstVisiblePosition() == 0 && ismayscorll) {
					if (startskip > 0) {
						if (startskip > 50) {
							startskip = startskip - 50;
							plimit = 50;
						} else {
							plimit = startskip;
							startskip = 0;
						}
						// The backward load runs on the shared executor and is tracked in poollist
						// like playback threads.
						Thread t = new Thread() {
							public void run() {
								mainApp.mainLog(Log.WARN, "onScrollStateChanged", "Thread");
								getNotesList(true);
								mainApp.poollist.remove(this);
							};
						};
						mainApp.poollist.add(t);
						mainApp.exepool.execute(t);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	@Override
	protected void onStop() {
		mainApp.mainLog(Log.WARN, TAG, "onStop");
		// Leaving the screen stops auto-play and posts message 101, which interrupts any running
		// sync on the server side.
		isPlay = false;
		if(handler!=null){
			handler.sendEmptyMessage(101);
		}
		super.onStop();
	}

	private void setPlayEnabled() {
	}

	/**
	 * One listener serves both the browse list and the search list; comparing the clicked adapter
	 * with queryAdapter tells them apart.
	 */
	class ItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Rows without a holder tag are ignored.
			if(arg1.getTag()==null){
				return ;
			}
			if (arg0.getAdapter() == queryAdapter) {
				isQuery = true;
				queryNun = arg2;
				notesCurrentIndex.setText("当前位置:" + (queryNun + 1));
			} else {
				isQuery = false;
				Num = arg2;
				// Turns the row into an absolute position: for example startskip 100 and row 3
				// give skip 103, shown as "当前位置:104".
				savekip = skip = startskip + arg2;
				notesCurrentIndex.setText("当前位置:" + (savekip + 1));
			}
			// Setting isbreak makes any running sync loop interrupt itself on its next pass.
			isbreak = true;
			isDelect = false;
			isWebVisible = true;
			ProgressView.setVisibility(View.GONE);
			ProgressView.clearAnimation();
			if(mMode != null){
				mMode.finish();
			}
			// Clears the pressed-row highlight before leaving the list.
			browseAdapter.setPressedItem(-1);
			browseAdapter.notifyDataSetInvalidated();
			HashMap<String, Object> map = (HashMap<String, Object>) arg0.getAdapter().getItem(arg2);
			if (map != null) {
				// A row may have no "mp3url", in which case playback uses PlayWord; a missing
				// "desc" becomes an empty string, and a missing "voice" 1, as getView keeps the
				// play button for it.
				mp3Url = map.containsKey("mp3url")?""+map.get("mp3url"):"";
				itemdesc = map.get("desc")==null?"":""+map.get("desc");
				// setLink does the content request, the title update, the load and the flip to the
				// detail view.
				setLink("" + map.get("did"), "" + map.get("name"), map.get("voice")==null?1:Integer.parseInt("" + map.get("voice")));
				invalidateOptionsMenu();
			}
		}
	}
	
	public void LoadUrl(String url) {
			// Passes the open entry's mp3 URL and ids along with the content URL, so the page can
			// play and report the entry.
			webview.loadUrl(url, mp3Url, dict_id, mainApp.book_id,
					curitemid,2);
	}

	/** 显示条目内容 */
	public void ShowDetails() {
		// Child 1 is the detail page. The flip runs only when another child is showing, so a
		// repeated call does not move past it.
		if (viewFlipper.getDisplayedChild() != 1) {
			viewFlipper.setInAnimation(this, R.anim.slide_right_in);
			viewFlipper.setOutAnimation(this, R.anim.slide_left_out);
			viewFlipper.showNext();
		}
	}

	/** 显示列表 */
	public void ShowList() {
		// Child 0 is the list. An empty list is reloaded through message 1, and the menu goes back
		// to list actions.
		if (viewFlipper.getDisplayedChild() != 0) {
			if (browseList.size() < 1)
				handler.sendEmptyMessage(1);
			isWebVisible = false;
			invalidateOptionsMenu();
				viewFlipper.setInAnimation(this, R.anim.slide_left_in);
				viewFlipper.setOutAnimation(this, R.anim.slide_right_out);
				viewFlipper.showPrevious();

		}
	}

	/** 删除 */
	private ButtonDialog deldialog1;

	/**
	 * Offered when content comes back with ok -7. Confirm shows the progress dialog (message 2),
	 * sends DOWNLOAD_DICT_ITEM on a worker thread and hides the dialog (message 3). On ok > 0 it
	 * stores content_url and sends message 0 to load and flip; otherwise message 4 shows a failure
	 * toast.
	 */
	public void DownloadDictItem(final int arg) {
		ButtonDialog buttondialog = new ButtonDialog(this);
		buttondialog.setTitle(getResources().getString(R.string.dialogtitle));
		buttondialog.setContent(mainApp
				.getString(R.string.nofounddictitem));
		buttondialog.setConfirm(getResources()
				.getString(R.string.confirm),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.sendEmptyMessage(2);
						new Thread() {
							public void run() {
								BasicBSONObject basicBSONObject = new BasicBSONObject();
								basicBSONObject
										.append("opt",
												mainApp.DOWNLOAD_DICT_ITEM);
								basicBSONObject.append("dict_id", dict_id);
								basicBSONObject.append("item_id", curitemid);
								mainApp.mainLog(Log.WARN,"download", ""+basicBSONObject) ;
								BasicBSONObject object = mainApp
										.sendMsg(BSON.encode(basicBSONObject));
								handler.sendEmptyMessage(3);
								if (Integer.parseInt("" + object.get("ok")) > 0) {
									url = "" + object.get("content_url");
									handler.sendEmptyMessage(0);
								} else {
									handler.sendEmptyMessage(4);
								}
							};
						}.start();
						buttondialog.dismiss();
					};
				});
		buttondialog.setCancel(getResources().getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel passes over the missing entry by moving again in the same
						// direction. setLink passes 404, which means no navigation.
						if(arg!=404){
							GetNextPrevNote(arg);
						}
						buttondialog.dismiss();
					}
				});
		buttondialog.show();
	}

	/**
	 * Applies a delete or forget result. When arg2 is 1, the entry is removed from the active list
	 * and its index stepped back, so the next "next" shows the entry that moved into its place;
	 * arg1 of 1 also returns to the list. When arg2 is not 1, arg1 of 1 just advances to the next
	 * entry.
	 */
	private synchronized void dealNoteOption(Message message) {
		if (message.arg2 == 1) {
			try {
				if (isQuery) {
					queryArrayList.remove(queryNun);
					queryNun--;
					queryAdapter.notifyDataSetChanged();
				} else {
					browseList.remove(Num);
					Num--;
					browseAdapter.notifyDataSetChanged();
				}
				if (message.arg1 == 1) {
					isDelect = true;
					ShowList();
				}
				// Bookmarks are emptied in memory after a removal.
				if (mainApp.Marklist != null)
					mainApp.Marklist.removeAll(mainApp.Marklist);
				tilteText.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		} else if (message.arg1 == 1) {
			GetNextPrevNote(1);
		}
		setReviewCount();
	}

	/** 更新 */
	private SocketClient upnotesocket = null;

	/**
	 * Syncs the notebook with the server over a socket. uptype 1 adds the reset flag. When storage
	 * is short, mainApp.ShiftFile is offered instead and no sync starts.
	 */
	private void UpDataNote(final int uptype) {

		if(isupdating == false){
			isupdating = true;
			if(!mainApp.IsSDAvailale(mainApp.LimitSd)){
				mainApp.ShiftFile(NotesBrowse.this,false);
				isupdating = false;
				flag = false;
				ProgressView.setVisibility(View.GONE);
				ProgressView.clearAnimation();
				invalidateOptionsMenu();
				return ;
			}
		 new Thread() {
		 public void run() {
			 // Clears any leftover interrupt request and quota refusal before the loop starts.
			 isbreak = false;
			 IsLimit = false;
		 	boolean state = true;
		 	upnotesocket = new SocketClient(mainApp);
		 	BasicBSONObject basicBSONObject = new BasicBSONObject();
		 	basicBSONObject.append("opt",mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
		 	if(uptype==1){
		 		basicBSONObject.append("reset",1);
		 	}
		 	basicBSONObject.append("book_id",mainApp.book_id);
		 	upnotesocket.OutputMessage(BSON.encode(basicBSONObject));
		 	runOnUiThread(new Runnable() {
		 		public void run() {
		 			linearshowprogress.setVisibility(View.VISIBLE);
		 			progresstext.setText("连接服务器中...");
		 		}
		 	});
		 	
		 	// Each pass first checks isbreak and, if it is set, sends INTERRUPT_NOTES_SYNC and
		 	// leaves. Otherwise it reads one message. ok 1 with state 0 ends normally, other
		 	// positive replies update progress, and ok ≤ 0 ends, with -100 marking a limit.
		 	while (state) {
		 		if(isbreak){
		 			BasicBSONObject basicBSONObject1 = mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC,
			 				new String[] { "book_id" },new String[] { mainApp.book_id },null, null);
		 			if (basicBSONObject1.getInt("ok") > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								flag = false;
								ProgressView.setVisibility(View.GONE);
								ProgressView.clearAnimation();
								progresstext.setText("正在断开...");
								linearshowprogress.setVisibility(View.GONE);
							}
						});
					}
		 			break;
		 		}
		 		endtime = System.currentTimeMillis();
		 		if(upnotesocket==null){
		 			break;
		 		}
		 		final BasicBSONObject object = upnotesocket.ReadMessage();
		 		if (object.getInt("ok") > 0) {
		 			if (object.getInt("ok") == 1 && object.getInt("state") == 0) {
		 				break;
		 			}
		 			runOnUiThread(new Runnable() {
		 				public void run() {
		 					int total = object.getInt("total");
		 					int curent = object.getInt("current");
		 					if (total > 0) {
		 						// current is capped at total so the bar never passes 100.
		 						if (curent > total) {
		 							curent = total;
		 						}
		 						// Text and bar change at most once per 200 ms. Step 1, 2 and 3
		 						// choose between the upload, download and download-text message
		 						// templates, with [0] and [1] replaced by current and total.
		 						if (endtime - starttime > 200) {
		 							if (object.getInt("step") == 1) {
		 								progresstext
		 								.setText(mainApp
		 										.getString(R.string.upnotelog)
		 										.replace("[0]", "" + curent)
		 										.replace("[1]", "" + total));
		 							} else if (object.getInt("step") == 2) {
		 								progresstext
		 								.setText(mainApp
		 										.getString(R.string.downnotelog)
		 										.replace("[0]", "" + curent)
		 										.replace("[1]", "" + total));
		 							} else if (object.getInt("step") == 3) {
		 								progresstext
		 								.setText(mainApp
		 										.getString(R.string.downnotetext)
		 										.replace("[0]", "" + curent)
		 										.replace("[1]", "" + total));
		 							}
		 							// Integer percentage, for example 45 of 180 gives 25.
		 							int progeress = curent * 100 / total;
		 							progeressbar.setProgress(progeress);
		 							starttime = endtime;
		 						}
		 					}

		 				}
		 			});
		 		} else {
		 			if (object.getInt("ok") == -100) {
		 				IsLimit = true;
		 				Limitstr = object.getString("error");
		 				if(Limitstr==null||Limitstr.length()<4){
		 					Limitstr = getString(R.string.viplimit);
		 				}
		 			}
		 			break;
		 		}
		 	}
		 	// Cleanup runs on every exit from the loop: the guard is released and the socket
		 	// closed and dropped.
		 	isupdating = false;
		 	if(upnotesocket != null){
		 		upnotesocket.closeSocket();
		 		upnotesocket = null;
		 	}
		 	mainApp.getBNData(321, null, null, null, null);
		 	if (IsLimit) {
		 		runOnUiThread(new Runnable() {
		 			@Override
		 			public void run() {
		 				ShowMessageDialog dialog = new ShowMessageDialog(NotesBrowse.this, Limitstr, mainApp.getString(R.string.taobaopay),mainApp);
		 				dialog.show();
		 				flag = false ;
		 				ProgressView.setVisibility(View.GONE);
		 				ProgressView.clearAnimation();
		 				progresstext.setText("正在断开...");
		 				linearshowprogress.setVisibility(View.GONE);
		 			}
		 		});
		 	}
		 	// After a sync the window and open entry are reset and in-memory bookmarks emptied,
		 	// because the list is reloaded from position 0.
		 	savekip = skip = 0;
		 	Num = 0;
		 	startskip = 0;
		 	endskip = 0;
		 	dict_id = null;
		 	if(mainApp.Marklist!=null){
		 		mainApp.Marklist.removeAll(mainApp.Marklist);
		 	}
		 	// Message 100 resets the sync UI and reloads the first page, unless the user already
		 	// pressed back.
		 	if(!isback){
		 		handler.sendEmptyMessage(100);// 刷新
		 	}
		 };
		 }.start();
		}
		
	}

	/**
	 * 获取上一条和下一条数据
	 * 
	 * @param arg
	 */
	public void GetNextPrevNote(int arg) {
		// Emptying poollist resets the count the playback guard checks, so a new pronunciation can
		// start on the new entry.
		mainApp.poollist.removeAll(mainApp.poollist);
		if(isPlay==false){
			invalidateOptionsMenu();
		}
		if (isQuery) {
			if (arg == -1) {
				queryNun--;
				// Moving before index 0, or being past the end after a shrink, restores the index
				// and shows the "first entry" toast.
				if (queryNun<0||queryNun>=queryArrayList.size()) {
					queryNun++;
					Toast(getResources().getString(R.string.NumberOne));
				} else {
					HashMap<String, Object>tempMap = queryArrayList.get(queryNun);
					mp3Url = tempMap.containsKey("mp3url")?""+tempMap.get("mp3url"):"";
					dict_id = ""+ tempMap.get("did");
					curitemid = ""+ tempMap.get("name");
					itemdesc = tempMap.get("desc")==null?"":""+tempMap.get("desc");
					voice = tempMap.get("voice")==null?1:Integer.parseInt(""+tempMap.get("voice"));
					// Every entry switch asks for the content URL with review 2. ok > 0 loads it,
					// -7 offers a download, and anything else shows the BrowseSuccess toast.
					BasicBSONObject item = mainApp.getBNData(
							mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
							new String[] { "book_id", "dict_id", "item_id" },
							new String[] { mainApp.book_id,
									dict_id, curitemid },
							new String[] { "review" }, new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);
					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						}else{
							Toast(getResources().getString(R.string.BrowseSuccess));
						}
					}
				}
			} else {
				queryNun++;
				// Moving forward needs an index inside the list and above 0, unless a delete just
				// shifted it. At the end, auto-play stops with a completion toast, or the "last
				// entry" toast shows.
				if (queryNun < queryArrayList.size()&&(queryNun>0||isDelect)) {
					HashMap<String, Object>tempMap = queryArrayList.get(queryNun);
					mp3Url = tempMap.containsKey("mp3url")?""+tempMap.get("mp3url"):"";
					dict_id = ""+ tempMap.get("did");
					curitemid = ""+ tempMap.get("name");
					itemdesc = tempMap.get("desc")==null?"":""+tempMap.get("desc");
					voice = tempMap.get("voice")==null?1:Integer.parseInt(""+tempMap.get("voice"));
					BasicBSONObject item = mainApp.getBNData(
							mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
							new String[] { "book_id", "dict_id", "item_id" },
							new String[] {mainApp.book_id,
									dict_id, curitemid },
							new String[] { "review" }, new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);
					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						}else{
							Toast(getResources().getString(R.string.BrowseSuccess));
						}
					}
				} else {
					queryNun--;
					if (isPlay) {
						isPlay = false;
						invalidateOptionsMenu();
						Toast(getResources().getString(R.string.playcomplete));
					} else {
						Toast(getResources().getString(R.string.NumberLast));
					}
				}
			}
			// In search mode the position is the index in the results, so skip and savekip follow
			// queryNun.
			savekip = skip = queryNun;
			notesCurrentIndex.setText("当前位置:" + (queryNun + 1));
		} else {
			if (arg == -1) {
				Num--;
				if (Num<0||Num>=browseList.size()) {
					// Going back past the first loaded note loads up to 50 earlier notes on the
					// pool, in the same steps the top-scroll handler uses. No entry is opened by
					// this step.
					if (startskip > 0) {
						if (startskip > 50) {
							startskip = startskip - 50;
							plimit = 50;
						} else {
							plimit = startskip;
							startskip = 0;
						}
						Thread t = new Thread() {
							public void run() {
								getNotesList(true);
								Num++;
								mainApp.poollist.remove(this);
							};
						};
						mainApp.poollist.add(t);
						mainApp.exepool.execute(t);
					} else {
						Num++;
						Toast(getResources()
								.getString(R.string.NumberOne));
					}
				} else {
					// skip goes down with Num but never below 0.
					skip--;
					if (skip < 0) {
						skip = 0;
					}
					savekip = skip;
					HashMap<String, Object>tempMap = browseList.get(Num);
					mp3Url = tempMap.containsKey("mp3url")?""+tempMap.get("mp3url"):"";
					dict_id = ""+ tempMap.get("did");
					curitemid = "" + tempMap.get("name");
					itemdesc = tempMap.get("desc")==null?"":""+tempMap.get("desc");
					voice = tempMap.get("voice")==null?1:Integer.parseInt(""+tempMap.get("voice"));
					BasicBSONObject item = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
									new String[] { "book_id","dict_id", "item_id" },
									new String[] {mainApp.book_id,
											dict_id, curitemid },
									new String[] { "review" },
									new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);
					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						}else{
							Toast(getResources().getString(R.string.BrowseSuccess));
						}
					}
				}
			} else {
				Num++;
				// A forward step inside the loaded window opens the next note directly. Past the
				// end, getNextList fetches the next page synchronously with the progress dialog
				// shown around it.
				if (Num < browseList.size()&&(Num>0||isDelect)) {
					skip++;
					savekip = skip;
					HashMap<String, Object>tempMap = browseList.get(Num);
					mp3Url = tempMap.containsKey("mp3url")?""+tempMap.get("mp3url"):"";
					dict_id = ""+tempMap.get("did");
					curitemid = "" + tempMap.get("name");
					itemdesc = tempMap.get("desc")==null?"":""+tempMap.get("desc");
					voice = tempMap.get("voice")==null?1:Integer.parseInt(""+tempMap.get("voice"));
					BasicBSONObject item = mainApp
							.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
									new String[] { "book_id","dict_id", "item_id" },
									new String[] { mainApp.book_id,dict_id, curitemid },
									new String[] { "review" },
									new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);
					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						}else{
							Toast(getResources().getString(R.string.BrowseSuccess));
						}
					}
				} else {
					showDialog();
					getNextList(arg);
					dismissDialog();
				}
			}
			notesCurrentIndex.setText("当前位置:" + (savekip + 1));
		}
		isDelect=false;
		setActionbarTilte(curitemid);
		setPlayEnabled();
	}

	/**
	 * Fetches the page at endskip and appends it. Num has already been moved one past the old end,
	 * so browseList.get(Num) is the first new note. skip advances only when its content URL loads.
	 * An empty page moves Num back and ends auto-play or shows the "last entry" toast.
	 */
	public void getNextList(final int arg) {
		BasicBSONObject listitem = mainApp.getBNData(
				mainApp.PACKET_TYPE_LIST_NOTE_LIST,
				new String[] { "book_id" },
				new String[] {  mainApp.book_id },
				new String[] { "skip", "limit", "order" },
				new int[] { endskip, limit, order });
		if (listitem != null && listitem.get("list") != null) {
			ArrayList<HashMap<String, Object>> tempList = changedList((ArrayList<HashMap<String, Object>>) listitem.get("list"));
			if (tempList != null && tempList.size() > 0) {
				endskip += tempList.size();
				browseList.addAll(tempList);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						browseAdapter.notifyDataSetChanged();
					}
				});
				HashMap<String, Object> tempMap = browseList.get(Num);
				mp3Url = tempMap.containsKey("mp3url")?""+tempMap.get("mp3url"):"";
				voice = tempMap.get("voice")==null?1:Integer.parseInt(""+tempMap.get("voice"));
				dict_id = "" + tempMap.get("did");
				curitemid = "" + tempMap.get("name");
				itemdesc = tempMap.get("desc")==null?"":""+tempMap.get("desc");
				BasicBSONObject item = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
						new String[] { "book_id","dict_id", "item_id" }, new String[] {  mainApp.book_id,
								dict_id, curitemid }, new String[] { "review" },
						new int[] { 2 });
				if (item.getInt("ok") > 0) {
					url = item.getString("content_url");
					LoadUrl(url);
					skip++;
					savekip = skip;
				} else {
					if (item.getInt("ok") == -7) {
						DownloadDictItem(arg);
					}else{
						Toast(getResources().getString(R.string.BrowseSuccess));
					}
				}
			} else {
				Num--;
				if (isPlay) {
					isPlay = false;
					invalidateOptionsMenu();
					Toast(getResources().getString(R.string.playcomplete));
				} else {
					Toast(getResources().getString(R.string.NumberLast));
				}
			}
		}
	}

	/** Toast信息 显示 */
	private void Toast(String str) {
		mainApp.getToast(str).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mainApp.mainLog(Log.WARN,"requestCode","resultCode =  "+resultCode);
			// Result codes from child screens: 1 means a note was added (count up, reload), 2
			// reload, 3 a bookmark was chosen, 4 the editor returned (reload and go back to the
			// list).
			if (resultCode == 1) {// 新建笔记成功
				ismayscorll = true;
				mainApp.book_total_count++;
				notesTotalCount.setText("笔记总数：" + mainApp.book_total_count);
				getNotesList(true,false);
			}else if(resultCode==2){
				getNotesList(true,false);
			} else if (resultCode == 3) {// 点击书签成功
				isQuery = false;
				browseList.removeAll(browseList);
				Log.e("browseList",""+browseList.size());
				browseAdapter.notifyDataSetChanged();
				Bundle bundle = data.getExtras();
				dict_id = bundle.getString("dict_id");
				curitemid = bundle.getString("item_id");
				itemdesc = bundle.getString("desc");
				// A bookmark result without both ids changes nothing more after the list has been
				// emptied.
				if(dict_id==null||curitemid==null||curitemid.length()<1||dict_id.length()<1){
					return ;
				}
				isWebVisible = true;
				savekip = skip = Integer.parseInt(bundle.getString("skip"));
				order = Integer.parseInt(bundle.getString("order"));
				// The window starts up to 49 entries before the bookmark: skip 120 gives startskip
				// 71, and skip 30 gives 0.
				startskip = skip - 49;
				if (startskip < 0) {
					startskip = 0;
				}
				ReviewSetting();
				plimit = 50;
				
				// Near the start, Num is the bookmark's own index. Deeper in, the backward loader
				// with ismodityNum sets Num to the page's last row: with plimit 50, skip 120 loads
				// 71–120, and Num 49 is position 120. endskip then points just past the bookmark.
				if (skip < 50) {
					Num = skip;
					getNotesList(false);
					endskip = browseList.size();
				} else {
					getNotesList(true);
					endskip = skip + 1;
				}
				voice = Integer.parseInt(bundle.getString("voice"));
				mp3Url = "";
				setLink(dict_id, curitemid,voice);
				notesCurrentIndex.setText("当前位置:" + (skip + 1));
				invalidateOptionsMenu();
			} else if (resultCode == 4) {
				handler.sendEmptyMessage(1);
				isPlay = false;
				tilteText.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
				ShowList();
				isbreak = false;
				webview.playePause();
			}
			// The search view also gets every result, since its own requests come back through
			// this activity.
			if (text != null) {
				text.BackActivityResult(requestCode,resultCode,data);
			}
	}

	/** 处理搜索键和返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key opens the search screen keyed on the current item. Back goes up one
		// level: it restores a hidden action bar, closes settings, walks web history, returns from
		// the detail view to the list with playback stopped, or finishes.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent();
			intent.putExtra("logo", 2);
			intent.putExtra("type", 0);
			intent.putExtra("key",curitemid);
			intent.setClass(this, SearchActivity.class);
			startActivity(intent);
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!getSupportActionBar().isShowing()) {
				getSupportActionBar().show();
			}
			if (settingListView.getVisibility() == View.VISIBLE) {
				relativeLayout.setVisibility(View.VISIBLE);
				settingListView.setVisibility(View.GONE);
				tilteText.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			} else if (viewFlipper.getDisplayedChild() == 1) {
				if(webview.canGoBack()){
					webview.goBack();
				}else{
					mainApp.poollist.removeAll(mainApp.poollist);
					isPlay = false;
					tilteText.setVisibility(View.GONE);
					layout.setVisibility(View.VISIBLE);
					ShowList();
					isbreak = false;
					webview.playePause();
				}
			} else {
				isback = true;
				isbreak = false;
				finish();
			}
		}
		return false;
	}

	// 定义本地条目hashmap的一个自定义Adapter
	class NotesBrowseAdapter extends MBaseAdapter {
		ArrayList<HashMap<String, Object>> arrayList;
		ListView listView;

		public NotesBrowseAdapter(
				ArrayList<HashMap<String, Object>> arrayList, ListView listView) {
			super(arrayList);
			this.arrayList = arrayList;
			this.listView = listView;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an out-of-range position instead of throwing; getView and the click
			// handlers skip null items.
			Object o = null;
			try {
				o = arrayList.get(position);
			} catch (Exception e) {
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Finds the row by the image path tag. A recycled row has a new tag, so a late image for
		 * its old entry matches nothing and is dropped.
		 */
		private ImageCallBack callBack = new ImageCallBack() {
			@Override
			public void imageLoaded(String name, SoftReference<Bitmap> drawable) {
				ImageView imageViewTag = (ImageView) listView.findViewWithTag(name);
				if (imageViewTag != null) {
					if (drawable == null || drawable.get() == null) {
						imageViewTag.setVisibility(View.GONE);
					} else {
						imageViewTag.setVisibility(View.VISIBLE);
						imageViewTag.setImageBitmap(drawable.get());
					}
				}
			}
		};
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and colored for the light or dark theme; reused rows keep
			// their holder in the view tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rf_notes_browse_list, null);
				holder.name = (TextView) convertView.findViewById(R.id.rf_notes_browse_list_wordstr);
				holder.exp = (TextView) convertView.findViewById(R.id.rf_notes_browse_list_wordexp);
				holder.time = (TextView) convertView.findViewById(R.id.rf_notes_browse_list_wordtime);
				holder.bar = (RatingBar) convertView.findViewById(R.id.rf_notes_browse_list_ratingbar);
				holder.play = (ImageButton) convertView.findViewById(R.id.rf_notes_browse_list_play_button);
				holder.im = (ImageView) convertView.findViewById(R.id.rf_notes_browse_list_image);
				holder.lin = (LinearLayout) convertView.findViewById(R.id.rf_notes_browse_list_ratingbar_lin);
				
				//夜间模式
				holder.name.setTextColor(getResources()
						.getColorStateList(isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));
				holder.exp.setTextColor(getResources()
						.getColorStateList(isLight?R.drawable.rf_no_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
				holder.time.setTextColor(getResources()
						.getColorStateList(isLight?R.drawable.rf_no_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
				holder.exp.setTextColor(getResources()
						.getColorStateList(isLight?R.drawable.rf_no_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
				TextView textview = (TextView) convertView.findViewById(R.id.rf_notes_browse_list_ratingbar_text);
				textview.setTextColor(getResources()
						.getColorStateList(isLight?R.drawable.rf_no_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
				
				holder.play.setImageResource(isLight?R.drawable.rf_presenter_pronsound_status:R.drawable.rf_presenter_pronsound_status_dark);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, Object> temp = (HashMap<String, Object>) getItem(position);
			if (temp != null) {
				holder.name.setText((""+temp.get("name")).trim());
				// The path must match the one changedList writes logos to: cachePath + "/" + did +
				// name + ".png".
				StringBuffer sb = new StringBuffer();
				sb.append(mainApp.cachePath);
				sb.append("/");
				sb.append(""+temp.get("did"));
				sb.append(""+temp.get("name"));
				sb.append(".png");
				holder.im.setTag(sb.toString());
				// A cached bitmap is shown at once; otherwise the image stays hidden until the
				// callback supplies one.
				SoftReference<Bitmap> softReference = aysnc.loadImage(sb.toString(), callBack);
				if(softReference != null && softReference.get() != null ){
					holder.im.setVisibility(View.VISIBLE);
					holder.im.setImageBitmap(softReference.get());
				}else{
					holder.im.setVisibility(View.GONE);
				}
					// The row's play button pronounces that row's entry on the shared pool, under
					// the same poollist limit as the menu's play item.
					holder.play.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mainApp.poollist.size() < mainApp.limitpoolsize) {
								Thread t = new Thread() {

									@Override
									public void run() {
										if(!mainApp.PlayWord(activity,(""+temp.get("name")).trim(),temp.get("did")+""))
											;
										mainApp.poollist.remove(this);
									}

								};
								mainApp.poollist.add(t);
								mainApp.exepool.execute(t);
							}
						}
					});
					if(temp.containsKey("desc")&& !"".equals((""+temp.get("desc")).trim())){
						holder.exp.setText((""+temp.get("desc")).trim());
						holder.exp.setVisibility(View.VISIBLE);
					}else{
						holder.exp.setVisibility(View.GONE);
					}
					// voice 0 hides the play button and lets the name take its natural width; a
					// missing or "null" voice keeps the button.
					if(temp.get("voice") != null && !"null".equals(""+temp.get("voice")) 
							&& Integer.parseInt(""+temp.get("voice"))==0){
						holder.play.setVisibility(View.INVISIBLE);
						holder.name.setLayoutParams(lin1);
					}else{
						holder.play.setVisibility(View.VISIBLE);
						holder.name.setLayoutParams(lin2);
					}
					// level is halved for the rating bar, for example level 7 gives 3 stars; a
					// missing level gives 0.
					float tempint = 0;
					if(temp.get("level")!=null&&!"null".equals(""+temp.get("level"))){
						tempint = Integer.parseInt(""+temp.get("level"));
					}
					holder.bar.setRating((int) tempint/2);// 熟悉程度
					// Sorting by familiarity or review time (order ±3, ±4) shows the best review
					// time "et"; other sorts show the add time "ct".
					if(isReview){
						holder.lin.setVisibility(View.VISIBLE);
						if(order==-3||order==3||order==-4||order==4){
							holder.time.setText(getString(R.string.reviewBestTime)+(""+temp.get("et")).trim());
						}else{
							holder.time.setText(getString(R.string.addtiem)+(""+temp.get("ct")).trim());
						}
					}else{
						if(order==-3||order==3||order==-4||order==4){
							holder.lin.setVisibility(View.VISIBLE);
							holder.time.setText(getString(R.string.reviewBestTime)+(""+temp.get("et")).trim());
						}else{
							holder.lin.setVisibility(View.GONE);
							holder.time.setText(getString(R.string.addtiem)+(""+temp.get("ct")).trim());// 添加时间
						}
					}
				super.getView(position, convertView, parent);
			}
			return convertView;
		}

	}

	class ViewHolder {
		TextView name;// 名字
		TextView exp;// 说明
		TextView time;// 时间
		RatingBar bar;// 熟悉程度
		ImageButton play;// 播放按钮
		ImageView im;
		LinearLayout lin;
	}
	/**
	 * Opens the local review screen with reviewcount under request code 1.
	 */
	class ButtonOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("reviewcount", reviewcount);
			intent.setClass(NotesBrowse.this, Localnotesreview.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * 初始化排序弹出窗口
	 */
	private void initPopuWindows() {
		// The sort popup is 170 dip wide and modal, so touches outside close it.
		stateAdapter = new EntryStateAdapter(this, entryStateList,mainApp);
		pWindow = new IcsListPopupWindow(this);
		stateAdapter.setSelected(order);
		pWindow.setContentWidth(mainApp.dip2px(this, 170));
		pWindow.setModal(true);
		pWindow.setAdapter(stateAdapter);
		pWindow.setOnItemClickListener(popItemClickListener);
	}
	
	private void OrderList(View submenu ,int arg) {
		// The stored order code is turned into a row index each time before showing, so the tick
		// follows the current sort.
		stateAdapter.setSelected(getORderValue(order));
		pWindow.setAnchorView(submenu);
		pWindow.setVerticalOffset(1);
		pWindow.show();
	}

	/**
	 * Maps an order code to its popup row: 1→0, -1→1, 3→2, -3→3, 4→4, -4→5, 2→6, -2→7. Any other
	 * code gives row 0.
	 */
	private int getORderValue(int order){
		int v = 0;
		switch (order) {
		case 1:
			v = 0;
			break;
		case 2:
			v = 6;
			break;
		case 3:
			v = 2;
			break;
		case 4:
			v = 4;
			break;
		case -1:
			v = 1;
			break;
		case -2:
			v = 7;
			break;
		case -3:
			v = 3;
			break;
		case -4:
			v = 5;
			break;
		default:
			v = 0;
			break;
		}
		return v;
	}
	// 窗口弹出点击时触发的时间
	OnItemClickListener popItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			pWindow.dismiss();
			// While a sync from the refresh item runs, sorting is refused with a toast.
			if(flag){
				mainApp.getToast("正在同步，请稍后再试..").show();
				return ;
			}
			showDialog();
			switch (arg2) {
			case 0:// 添加时间升序
				// Only a changed sort is saved as "note_sort".
				if (order != 1) {
					order = 1;
					Notesetting("note_sort", order);
				}
				break;
			case 1:// 添加时间降序
				if (order != -1) {
					order = -1;
					Notesetting("note_sort", order);
				}
				break;
			case 2:// 熟悉程度升序
				if (order != 3) {
					order = 3;
					Notesetting("note_sort", order);
				}
				break;
			case 3:// 熟悉程度降序
				if (order != -3) {
					order = -3;
					Notesetting("note_sort", order);
				}
				break;
			case 4:// 复习时间升序
				if (order != 4) {
					order = 4;
					Notesetting("note_sort", order);
				}
				break;
			case 5:// 复习时间降序
				if (order != -4) {
					order = -4;
					Notesetting("note_sort", order);
				}
				break;
			case 6:// 文字标题升序
				if (order != 2) {
					order = 2;
					Notesetting("note_sort", order);
				}
				break;
			case 7:// 文字标题降序
				if (order != -2) {
					order = -2;
					Notesetting("note_sort", order);
				}
				break;
			}
			// The list is reloaded from the start on a worker thread and the menu rebuilt. The
			// progress dialog shown at the start is hidden afterwards.
			new Thread(){
				@Override
				public void run() {
					getNotesList(true,true);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissDialog();
						}
					});
				}
			}.start();
		}
	};

	private void QueryData(final boolean onsc) {
		mainApp.mainLog(Log.WARN, "QueryData", "start -"+onsc);
		// Scrolling moves queryskip on by one page, for example the third page starts at 100. A
		// new search clears the results and starts at 0.
		if(onsc){
			queryskip+=limit;
		}else{
			queryArrayList.clear();
			queryskip = 0;
		}
		queryListview.setVisibility(View.VISIBLE);
		noteshow.setVisibility(View.GONE);
		
		ArrayList<HashMap<String, Object>> tempList = (ArrayList<HashMap<String, Object>>) mainApp.getBNData(mainApp.NOTES_FILTER,
						new String[] { "key", "book_id" },
						new String[] { queryStr, mainApp.book_id}, 
						new String[]{"skip","limit"}, 
						new int[]{queryskip,limit}).get("list");
		if(tempList!=null&& tempList.size()>0){
			queryArrayList.addAll(tempList);
		}
		
		// A new search gets a new adapter, so the list goes back to its first row; more pages only
		// refresh the existing adapter.
		if (onsc==false) {
			queryAdapter = new NotesBrowseAdapter(queryArrayList, queryListview);
			queryListview.setAdapter(queryAdapter);
		}
		queryAdapter.notifyDataSetChanged();
		mainApp.mainLog(Log.WARN, "QueryData", "end");
	}

	/**
	 * 开启或关闭推荐笔记的复习
	 */
	public void OpenOfClosedReview(int i) {
		// Sends OPENLOCALNOTE with open 1 or 0 for this book, then refreshes both lists.
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.OPENLOCALNOTE);
		msgobj.append("book_id", mainApp.book_id);
		msgobj.append("open", i);
		mainApp.sendMsg(BSON.encode(msgobj));
		ReviewSetting();
	}

	/**
	 * Refreshes whichever of the two adapters exist.
	 */
	private void ReviewSetting() {
		setReviewCount();
		if (queryAdapter != null) {
			queryAdapter.notifyDataSetChanged();
		}
		if (browseAdapter != null) {
			browseAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 设置推荐笔记设为默认
	 * 
	 */
	public void SetDefaultBookId(String id) {
		// Only emptiness of id matters: any non-empty id sets the current book as default, and
		// empty sets "".
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.SET_SYSTEM_SETTING);
		if (id != null && !"".equals(id)) {
			msgobj.append("default_book", mainApp.book_id);
		} else {
			msgobj.append("default_book", "");
		}
		mainApp.sendMsg(BSON.encode(msgobj));
	}

	/** 获取书籍类型 */
	public int getBookType() {
		// Returns -1 when the reply has no info map or no "booktype".
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.GET_BOOK_INFO);
		msgobj.append("book_id", mainApp.book_id);
		BasicBSONObject object = mainApp.sendMsg(BSON.encode(msgobj));
		Map<String, Object> map = (Map<String, Object>) object.get("info");
		return map != null && map.get("booktype") != null ?
				Integer.parseInt("" + map.get("booktype")) : -1;
	}

	private void setReviewCount() {

	}

	/**
	 * 获取默认生词本
	 */
	public String getDefaultBook() {
		// Reloads the system settings first, so the value reflects the latest server state; a
		// missing value gives "".
		mainApp.GetSystemSetting();
		return mainApp.DefaultSetting.getString("default_book") != null
				&& !"".equals(mainApp.DefaultSetting.getString("default_book")) ?
						mainApp.DefaultSetting.getString("default_book") : "";
	}

	/**
	 * 获取本地笔记
	 * 
	 * @param iscleanlist
	 */
	private void getNotesList(boolean iscleanlist,final boolean isrefreshmenu) {
		// Forward page loader, called from worker threads and from the UI thread. UI updates go
		// through runOnUiThread; message 2 shows and message 3 hides the progress dialog.
		// iscleanlist starts over at position 0, and isrefreshmenu rebuilds the menu afterwards.
		mainApp.mainLog(Log.WARN, "getNotesList", "start");
		if(iscleanlist){
			endskip = 0;
			browseList.clear();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				browseAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(2);
				ReviewSetting();
			}
		});
		Log.e("" + mainApp.book_id, endskip + "---------" + limit
				+ "---------" + order);
		BasicBSONObject listitem = mainApp.getBNData(mainApp.PACKET_TYPE_LIST_NOTE_LIST,
				new String[] { "book_id" }, new String[] {  mainApp.book_id },
				new String[] { "skip", "limit", "order" }, new int[] { endskip, limit, order });
		if (listitem != null && listitem.get("list") != null) {
			ArrayList<HashMap<String, Object>> list = changedList((ArrayList<HashMap<String, Object>>) listitem.get("list"));
			int size = list.size();
			// endskip moves past what was just loaded. An empty page sets ismayscorll false, which
			// stops further scroll loads.
			endskip += size;
			if(size>0){
				ismayscorll = true;
			}else{
				ismayscorll = false;
			}
			if(list != null){
				browseList.addAll(list);
			}
			
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainApp.mainLog(Log.WARN, "getNotesList", "end - runOnUiThread");
				browseAdapter.notifyDataSetChanged();
				if(isrefreshmenu){
					invalidateOptionsMenu();
				}
				handler.sendEmptyMessage(3);
			}
		});
		mainApp.mainLog(Log.WARN, "getNotesList", "end");
		
	}

	/**
	 * 获取本地笔记
	 * 
	 * @param ismodityNum
	 */
	private synchronized void getNotesList(boolean ismodityNum) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
			}
		});
		BasicBSONObject listitem = mainApp.getBNData(mainApp.PACKET_TYPE_LIST_NOTE_LIST,
				new String[] { "book_id" }, new String[] {mainApp.book_id },
				new String[] { "skip", "limit", "order" }, new int[] { startskip, plimit, order });
		if (listitem != null && listitem.get("list") != null) {
			final ArrayList<HashMap<String, Object>> list = changedList((ArrayList<HashMap<String, Object>>) listitem.get("list"));
			int size = list.size();
			if (ismodityNum) {
				Num = size - 1;
			}
			if(size>0){
				ismayscorll = true;
			}else{
				ismayscorll = false;
			}
			if (browseList.size() == 0 || skip > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						browseList.addAll(0, list);
						browseAdapter.notifyDataSetChanged();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						browseList.addAll(list);
						browseAdapter.notifyDataSetChanged();
					}
				});
			}
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialog();
			}
		});
	}

	/**
	 * Shared progress dialog, created on first use.
	 */
	private ProgressBarDialog dialog1 ;
	/** 获取数据动画显示 */
	private void showDialog() {
		// Nothing is shown or hidden once the activity is finishing. hide keeps the dialog for
		// reuse; onDestroy dismisses it.
		if(activity != null && !activity.isFinishing()){
		if (dialog1 == null) {
			dialog1 = new ProgressBarDialog(this);
		}
			dialog1.show();
		}
	}

	/** 获取数据动画消失 */
	private void dismissDialog() {
		if(activity != null && !activity.isFinishing()){
			if (dialog1 != null) {
				if (dialog1.isShowing()) {
					dialog1.hide();
				}
			}
		}
	}

	/**
	 * Writes one integer note setting for this book through SET_NOTES_SETTING; the reply is only
	 * logged.
	 */
	private void Notesetting(final String name, final int i) {
		BasicBSONObject listitem = mainApp.getBNData(
				mainApp.SET_NOTES_SETTING, new String[] { "book_id" },
				new String[] { mainApp.book_id },
				new String[] { name }, new int[] { i });
		mainApp.mainLog(Log.WARN, "setAi", listitem.toString());
	}

	/** 添加书签信息 */
	private void addbookmarks(String bookmarkName, int flag) {
		if (mainApp.Marklist != null && mainApp.Marklist.size() > 0) {
			BasicBSONObject obj = (BasicBSONObject) mainApp.Marklist.get(0);
			if (flag == 1) {
				if (mainApp.Marklist.size() >= MarkNum - 1) {
					String str = getResources().getString(R.string.MarkNumlimit);
					str = str.replace("[0]", "" + (MarkNum - 1));
					mainApp.getToast(str).show();
				} else {
					if(dict_id == null || curitemid == null ){
						return ;
					}
					BasicBSONObject object = new BasicBSONObject();
					structOneMarks(object, bookmarkName, flag);
					if (obj.getInt("flag") == 1) {
						mainApp.Marklist.add(0, object);
					} else if (obj.getInt("flag") == 0) {
						mainApp.Marklist.add(1, object);
					}
					SaveReadPath(mainApp.Marklist);
					mainApp.getToast(mainApp.getString(R.string.success)).show();
				}
			} else if (flag == 0) {
				if(dict_id == null || curitemid == null ){
					return ;
				}
				BasicBSONObject object = new BasicBSONObject();
				structOneMarks(object, bookmarkName, flag);
				if (obj.getInt("flag") == 0) {
					mainApp.Marklist.remove(0);
				}
				mainApp.Marklist.add(0, object);
				SaveReadPath(mainApp.Marklist);
			}
		} else {
			if(dict_id == null || curitemid == null ){
				return ;
			}
			// With no list yet, a new one is created holding just this entry; only a user bookmark
			// shows the success toast.
			mainApp.Marklist = new BasicBSONList();
			BasicBSONObject object = new BasicBSONObject();
			structOneMarks(object, bookmarkName, flag);
			mainApp.Marklist.add(0, object);
			SaveReadPath(mainApp.Marklist);
			if (flag == 1) {
				mainApp.getToast(mainApp.getString(R.string.success)).show();
			}

		}
	}

	/**
	 * Records the ids, name, description, skip, order and voice of the open entry with the current
	 * time. onActivityResult reads skip, order and voice back when a bookmark is chosen.
	 */
	private void structOneMarks(BasicBSONObject object, String bookmarkName,
			int flag) {
		object.append("dict_id", dict_id);
		object.append("item_id", curitemid);
		object.append("marks_name", bookmarkName);
		object.append("desc", itemdesc);
		object.append("skip", skip);
		object.append("order", order);
		object.append("voice", voice);
		String time = mainApp.getNowTime();
		object.append("time", time);
		object.append("flag", flag);
	}
	
	OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Confirm adds a user bookmark named from the box, or from curitemid when the box is
			// empty; both buttons close the dialog.
			if (v.getId() == bookmarkEditDialog.confirm.getId()) {
				String bookmarksName = curitemid;
				if (!TextUtils.isEmpty(bookmarkEdit.getText()))
					bookmarksName = "" + bookmarkEdit.getText();
				addbookmarks(bookmarksName, 1);
			}
			bookmarkEditDialog.dismiss();
		}
	};

	// 界面消息处理
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(NotesBrowse.this != null && !NotesBrowse.this.isFinishing()){
					new Thread(){
						public void run() {
							getNotesList(true,false);
						};
					}.start();
				}
				break;
			case 2:
				mainApp.mainLog(Log.WARN, "Handler", "show1");
				if(NotesBrowse.this != null && !NotesBrowse.this.isFinishing()){
					mainApp.mainLog(Log.WARN, "Handler", "show2");
					showDialog();
				}
				break;
			case 3:
				mainApp.mainLog(Log.WARN, "Handler", "dismiss1");
				if(NotesBrowse.this != null && !NotesBrowse.this.isFinishing()){
					dismissDialog();
				}
				break;
			case 0:
				LoadUrl(url);
				ShowDetails();
				break;
			case 4:
				Toast("下载词条失败");
				break;
			case 100:// 刷新
				flag = false;
				ProgressView.setVisibility(View.GONE);
				ProgressView.clearAnimation();
				progresstext.setText("正在断开...");
				linearshowprogress.setVisibility(View.GONE);
				getNotesList(true,true);
				break;
			case 5:
				InitSetting();
				break;
			case 6:
				// Deletes the entry the long-press selected, through dHandler like the menu
				// delete. It then clears the ids and closes the action mode.
				BasicBSONObject delect = new BasicBSONObject();
				delect.append("book_id", mainApp.book_id);
				delect.append("dict_id", dict_id);
				delect.append("item_id", curitemid);
				delect.append("do_what", 1);
				delect.append("longClick", false);
				Message message = dHandler.obtainMessage();
				message.what = 1;
				message.obj = delect;
				message.sendToTarget();
				isDelect = true;
				dict_id = null;
				curitemid = null;
				if(mMode != null){
					mMode.finish();
				}
				break;
			case 101:
				mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC,
						new String[] { "book_id" },
						new String[] { mainApp.book_id }, null, null);
				break;
			}
		}
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// WebView onResume and onPause are called by reflection on the inner webView. Any
		// reflection failure is ignored, so the lifecycle calls are simply skipped where
		// unavailable.
		callHiddenWebViewMethod("onResume");
		MobclickAgent.onResume(this);
	}

	
	@Override
	protected void onDestroy() {
		// The reading position is saved with addbookmarks(curitemid, 0) before the web view is
		// destroyed. The crash handler installed in onCreate is cleared last.
		if(dialog1 != null){
			dialog1.dismiss();
		}
		super.onDestroy();
		mainApp.fileDictid = null;
		addbookmarks(curitemid, 0);
		dismissDialog();
		if(webview != null){
			webview.destroy();
		}
		if (pWindow != null) {
			pWindow.dismiss();
		}
		if (bookmarkEditDialog != null) {
			bookmarkEditDialog.dismiss();
		}
		IflytekVoiceHelper.onDestroyIflytekTts();
		if(text != null){
			text.Destroy();
		}
		crashHandler.restore();
	}

	@Override
	protected void onPause() {
		super.onPause();
		callHiddenWebViewMethod("onPause");
		MobclickAgent.onPause(this);
	}

	private void callHiddenWebViewMethod(String name){
        if( webview != null ){
        	try {
                 Method method = WebView.class.getMethod(name);
                 method.invoke( webview.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
	/**
	 * Without an mp3 URL, a pool thread pronounces the word. With isPlay it passes delay, count
	 * and switch and registers this activity, so OnCompleted can advance; otherwise autoPlay 1
	 * plays it once. With an mp3 URL, the web view plays it only during auto-play.
	 */
	private void automaticPlay() {
		if(TextUtils.isEmpty(mp3Url)){
			if (mainApp.poollist.size() < mainApp.limitpoolsize) {
				Thread t = new Thread(){
					public void run() {
						if(isPlay){
							mainApp.PlayWord(activity, curitemid.trim(), dict_id,0,play_delay,play_count,play_switch,NotesBrowse.this);
						}else if(autoPlay==1){
							mainApp.PlayWord(activity, curitemid.trim(), dict_id);
						}
						mainApp.poollist.remove(this);
					};
				};
				mainApp.poollist.add(t);
				mainApp.exepool.execute(t);
			}
		}else{
			if(isPlay){
				webview.play(mp3Url,true);
			}
		}
	}

	
	/**
	 * Called when playback finishes, possibly off the UI thread, so it posts to the UI thread.
	 * While isPlay holds, it opens the next entry, whose load leads back to automaticPlay and
	 * keeps the run going.
	 */
	@Override
	public void OnCompleted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isPlay) {
					GetNextPrevNote(1);
				}
			}
		});
	}
	@Override
	public boolean OnInterrupt() {
		return isPlay;
	}
	
	/**
	 * Reads the playback and note_autoplay settings off the UI thread; a missing "note_autoplay"
	 * means 0.
	 */
	public void GetAutoPlay() {
		new Thread() {
			public void run() {
				mainApp.GetSystemSetting();
				play_count = mainApp.DefaultSetting.getInt("play_count");
				play_delay = mainApp.DefaultSetting.getInt("play_delay");
				play_switch = mainApp.DefaultSetting.getInt("play_switch");
				if(mainApp.DefaultSetting.containsField("note_autoplay"))
					autoPlay = mainApp.DefaultSetting.getInt("note_autoplay");
				else
					autoPlay = 0;
			}
		}.start();
	}

	@Override
	public void OnEnd() {
		automaticPlay();
	}

	@Override
	public void OnStart() {
	}
	
	private CustomActionMode custommode;
	private ActionMode mMode = null;
	private ButtonDialog reviewDialog;
	/**
	 * A long press selects the row without opening it. It sets the current ids and Num, asks any
	 * running sync to stop, and starts the action mode with the row's data.
	 */
	private AdapterView.OnItemLongClickListener longClick =new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(
				AdapterView<?> arg0, View arg1,int arg2, long arg3) {
			isbreak = true;
			isQuery = false;
			Num = arg2;
			isWebVisible = false;
			ProgressView.setVisibility(View.GONE);
			ProgressView.clearAnimation();
			invalidateOptionsMenu();
			HashMap<String, Object> map = (HashMap<String, Object>) arg0.getAdapter().getItem(arg2);
			if (map != null) {
				BasicBSONObject basicBSONObject = new BasicBSONObject();
				dict_id = ""+map.get("did");
				curitemid = ""+map.get("name");
				basicBSONObject.append("book_id", mainApp.book_id);
				basicBSONObject.append("dict_id", dict_id);
				basicBSONObject.append("item_id", curitemid);
				basicBSONObject.append("position", arg2);
				basicBSONObject.append("longClick", true);
				listview.setSelection(arg2);
				custommode.setData(basicBSONObject);
				mMode = startActionMode(custommode) ;
				return true;
			}else {
				return false;
			}
		}
	};
	
	/**
	 * Opens one entry. It makes the ids current and sets the title, then asks for the content URL
	 * with review 2. ok -7 offers a download with 404, so cancelling does not navigate. A real
	 * URL, anything but the text "null", is loaded and the view flipped; only browse-mode opens
	 * count for analytics.
	 */
	private void setLink(String dict_id, String item_id ,int voice) {
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL);
		basicBSONObject.append("dict_id", dict_id);
		basicBSONObject.append("item_id", item_id);
		basicBSONObject.append("book_id", mainApp.book_id);
		basicBSONObject.append("review", 2);
		this.dict_id = dict_id;
		curitemid = item_id;
		this.voice = voice;
		tilteText.setVisibility(View.VISIBLE);
		layout.setVisibility(View.GONE);
		setActionbarTilte(curitemid);
		setPlayEnabled();
		final BasicBSONObject object = mainApp.sendMsg(BSON.encode(basicBSONObject));
		if (Integer.parseInt("" + object.get("ok")) == -7) {
			DownloadDictItem(404);
		}else{
			url = "" + object.get("content_url");
			if(url!=null&&!"null".equals(url)){
				LoadUrl(url);
				ShowDetails();
				if(!isQuery){
					MobclickAgent.onEvent(this, mainApp.umuserbrowsenotes);
				}
			}
		}
	}

	@Override
	public void notifyListView(Message message) {
		
	}

	/**
	 * The action mode is closed before the delete request goes to a NoteThread.
	 */
	@Override
	public void delete(Message message) {
		if(mMode != null){
			mMode.finish();
		}
		BasicBSONObject obj = (BasicBSONObject) message.obj;
		startThread(obj);
	}

	/**
	 * Confirms with a toast, then removes the entry through dealNoteOption.
	 */
	@Override
	public void dealDelete(Message message) {
		Toast(getResources().getString(R.string.success));
		dealNoteOption(message);
	}

	@Override
	public void share(Message message) {
		shareNote();
		if(mMode != null){
			mMode.finish();
		}
	}

	@Override
	public void forget(Message message) {
		BasicBSONObject obj = (BasicBSONObject) message.obj;
		startThread(obj);
		if(mMode != null){
			mMode.finish();
		}
	}
	
	/**
	 * Runs the request on a NoteThread with noteAction 308, copying the five fields from obj. The
	 * thread reports back through dHandler.
	 */
	private void startThread(BasicBSONObject obj) {
		nThread =  new NoteThread(mainApp, dHandler);
		nThread.noteAction = mainApp.DICTITEMOPT;
		nThread.data.append("book_id", obj.getString("book_id"));
		nThread.data.append("dict_id", obj.getString("dict_id"));
		nThread.data.append("item_id", obj.getString("item_id"));
		nThread.data.append("do_what", obj.getInt("do_what"));
		nThread.data.append("longClick", obj.getBoolean("longClick"));
		nThread.start();
	}
	
	/**
	 * Saves the whole bookmark list as the book's "readpos" setting, which onCreate reads back
	 * into Marklist.
	 */
	private void SaveReadPath(BasicBSONList list) {
		BasicBSONObject sendob = new BasicBSONObject();
		sendob.append("readpos", list);
		sendob.append("book_id",  mainApp.book_id);
		sendob.append("opt", mainApp.SET_NOTES_SETTING);
		BasicBSONObject object = mainApp.sendMsg(BSON.encode(sendob));
		Log.e("object",""+object);
	}
	@Override
	public void getList(Message message) {
		
	}

	/**
	 * The title follows links opened inside the web view; OnRestoreTitle puts the current item id
	 * back.
	 */
	@Override
	public void OnWordListener(String dict_id, String k, boolean isNet) {
		setActionbarTilte(k);
	}
	@Override
	public void OnGoBackListener(String k) {
		setActionbarTilte(k);
	}
	@Override
	public void OnRestoreTitle() {
		setActionbarTilte(curitemid);
	}

	/**
	 * Each row's "logo" bytes are written once as a PNG to the cache path getView reads. The
	 * bitmap is then recycled and the bytes removed, so list maps do not keep them. Rows whose
	 * logo cannot be decoded keep their bytes and get no file.
	 */
	public ArrayList<HashMap<String, Object>> changedList(ArrayList<HashMap<String, Object>> list){
		if(list != null){
			int length = list.size();
			for (int i = 0; i < length; i++) {
				HashMap<String, Object> temp = list.get(i);
				byte[]  by = (byte[]) temp.get("logo");
				Bitmap bitmap = mainApp.getBitmapFromByte(by);
				if(bitmap != null){
					StringBuffer sb = new StringBuffer();
					sb.append(mainApp.cachePath);
					sb.append("/");
					sb.append(""+temp.get("did"));
					sb.append(""+temp.get("name"));
					sb.append(".png");
					File file = new File(sb.toString());
					if(!file.exists()){
						try {
							file.createNewFile();
							FileOutputStream fOut = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							fOut.flush();
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					bitmap.recycle();
					temp.remove("logo");
				}
			}
		}
		return list;
	}
	@Override
	public void move(Message message) {
		
	}

	@Override
	public void Prev() {
		// Web view prev and next arrive off the UI thread, so they are posted; both stop auto-play
		// like the menu items.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isPlay = false;
				GetNextPrevNote(-1);
			}
		});
	}
	@Override
	public void Next() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isPlay = false;
				GetNextPrevNote(1);
			}
		});
	}
	@Override
	public void OpenFS() {
		// Full screen hides the action bar; the back key also shows it again.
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
		
	}
	@Override
	public void changStorageSuccess() {
		// After a move to another notebook, the entry is removed from the active list as after a
		// delete, and the screen returns to list mode.
		if (isQuery) {
			queryArrayList.remove(queryNun);
			queryNun--;
			queryAdapter.notifyDataSetChanged();
		} else {
			browseList.remove(Num);
			Num--;
			browseAdapter.notifyDataSetChanged();
		}
		ShowList();
		tilteText.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
		setReviewCount();
	}
}
