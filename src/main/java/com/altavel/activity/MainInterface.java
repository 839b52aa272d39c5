package com.altavel.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.mobclick.android.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TabView;
import com.viewpagerindicator.TitleProvider;
import com.altavel.bean.localdict.CData;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ImportZdataDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.tools.customWidget.DNPopupWindow;
import com.altavel.tools.thread.DictThread;
import com.altavel.tools.thread.DownDictRecord;
import com.altavel.tools.thread.DownDictThread;
import com.altavel.tools.thread.DownPackRecord;
import com.altavel.tools.thread.SynNotesThread;
import com.altavel.util.AutoUpdate;
import com.altavel.util.Constants;
import com.altavel.view.LexiconFragment;
import com.altavel.view.NotesListFragment;
import com.altavel.view.TaskListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import panso.remwordfour.R;

/**
 * Main screen with three tabs in fixed order: dictionaries (0), notes (1) and plans (2). It also
 * receives tab-centre taps from the indicator and group choices from the group popup.
 */
@SuppressLint("NewApi")
public class MainInterface extends RemwordFragmentActivity implements TabPageIndicator.OnTabCenterClickListener,DNPopupWindow.GroupCallBack {
	
	private MainInterface activity = this;
	private ActionBar actionBar=null;
	
	/**
	 * Tab index 0..2. It picks which menu is built and which extras the search screen gets.
	 */
	public int current=0;//当前显示的界面
	private TabPageIndicator mIndicator;
	private ViewPager mPager;
	private LexiconFragment lexicon;
	private NotesListFragment notes;
	private TaskListFragment tasks;
	public ImageView animView = null;
	private LayoutInflater inflater=null;
	
	private LinearLayout animLinear=null;
	private Animation anim = null;
	/**
	 * Theme flag as it was when this activity was built. onResume compares it with
	 * Constants.isLight to find out whether the theme changed elsewhere.
	 */
	private boolean isLocalLight = false;
	public boolean darkflag = false;
	private Menu mainMenu = null;
	private MenuItem mItem = null;
	private ProgressBarDialog barDialog=null;
	private ImageButton MainNoteButton=null;
	
	private MainPagerAdapter mAdapter;
	private String[] CONTENT;
	private final int FLINGCOUNT=3;
	/**
	 * Starts at -1, so the first page change does not refresh the dictionary list.
	 */
	private int flingCount=-1;
	/**
	 * 1 means the next back press only shows the "press again" toast. 2 means the next back press
	 * exits.
	 */
	private int flag=1;//确定按几次返回键退出
	
	private boolean ismayexit=true;
	private TextView cautionText=null;
	private CheckBox nocheckbox;
	private ButtonDialog cautiondialog;
	private LinearLayout cautionlinear;//退出提示弹出框视图
	private String cutStr="";
	/**
	 * Holds android.content.ClipboardManager on API 11 and up, and android.text.ClipboardManager
	 * below that. The declared type is Object so one field can hold either.
	 */
	private Object cb=null;
	
	private String softupdateurl = "";
	private DNPopupWindow pWindow;
	private static final String TAG="MainInterface";
	
	@Override
	protected void onResume() {
		super.onResume();
		// The theme was switched while this screen was in the background, so it is rebuilt to pick
		// up the other drawables.
		if(isLocalLight != Constants.isLight){
			mainApp.ReBootActivity(activity);
		}
	}
	
	ViewPager.OnPageChangeListener pagerChange= new ViewPager.OnPageChangeListener() {
		@Override public void onPageScrollStateChanged(int arg0) { }
		@Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
		@Override
		public void onPageSelected(int position) {
			 
			 // The check runs before the increment. Counts go -1, 0, 1, 2, 3…, so the dictionary
			 // list is refreshed on the 2nd, 5th, 8th… page change, and only when that change
			 // lands on tab 0.
			 if (flingCount % FLINGCOUNT == 0 && position == 0 && lexicon.mAdapter != null) {
					lexicon.mAdapter.notifyDataSetChanged();
				}
			 	flingCount++;
				animView.setVisibility(View.GONE);
				animView.clearAnimation();
				// invalidateOptionsMenu rebuilds the menu from `current`, so `current` has to be
				// set first.
				current = position;
				invalidateOptionsMenu();
				
				// The rebuilt menu has a fresh refresh item with no spinner on it. The spinner is
				// put back only if the newly shown tab is still syncing.
				if(position == 0){
					if(!lexicon.updateComplete){
						StartSynView();
					}
				}else if(position == 1){
					if(!notes.updateComplete){
						StartSynView();
					}
				}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids must match the cases in onOptionsItemSelected. Tabs 0 and 1 share ids 2–14, and
		// id 1 means "cloud dictionary" or "new note" depending on the tab.
		if(current < 2){
			if(current == 0){
				menu.add(0, 1, 0,getResources().getString(R.string.adddict)).setIcon(isLight?R.drawable.rf_cloud_showlist:R.drawable.rf_cloud_showlist_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}else if(current == 1){
				menu.add(0, 1, 0,getResources().getString(R.string.newnotes)).setIcon(isLight?R.drawable.rf_notes_list_addnotes:R.drawable.rf_notes_list_addnotes_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			menu.add(0,2,0,getResources().getString(R.string.sea_button_text)).setIcon(isLight?R.drawable.rf_action_search:R.drawable.rf_action_search_dark)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 3, 0,getResources().getString(R.string.detectupdatadict)).setIcon(isLight?R.drawable.rf_navigation_refresh:R.drawable.rf_navigation_refresh_dark)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			menu.add(0,7,0,getResources().getString(R.string.switchmode)).setIcon(isLight?R.drawable.rf_darkmode:R.drawable.rf_lightmode)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			SubMenu sub = menu.addSubMenu(getResources().getString(R.string.more)).setIcon(isLight?R.drawable.rf_menu_light:R.drawable.rf_menu_dark);
			sub.add(0, 4, 0,getResources().getString(R.string.systemsetting));
			sub.add(0, 11, 0,"词典导入");
			sub.add(0, 6, 0,getResources().getString(R.string.voice));
			sub.add(0, 5, 0,getResources().getString(R.string.checkversion));
			sub.add(0, 13, 0,getResources().getString(R.string.remwordabout));
			sub.add(0, 14, 0, getResources().getString(R.string.CompleteExit));
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// StartSynView attaches the spinner to this refresh item.
			mItem = menu.findItem(3);
		}else if(current == 2){
			menu.add(0, 16, 0,mainApp.getString(R.string.learnplanmemo)).setIcon(isLight?R.drawable.rf_learn_setplan_light:R.drawable.rf_learn_setplan_dark)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		mainMenu = menu;
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1://跳转到云词典或新建笔记
				if (mainApp.isNetworkAvailable(activity)) {
					mainApp.isIntoBookIntroduction = false;
					if(current == 0){
						Intent intent = new Intent();
						intent.setClass(activity, Clouddict.class);
						startActivity(intent);
					}else if(current == 1){
						Intent intent = new Intent();
						intent.setClass(activity, LocalnoteCreate.class);
						startActivity(intent);
					}
				} else {
					DisplayToast(getResources().getString(R.string.intenetFalse));
				}
				mainApp.mainLog(Log.WARN, "MainInterface", "case 1--->>>>5");
			break;
			case 2:
				Intent intent = new Intent();
				if(current == 0){
					intent.putExtra("logo", 1);
					intent.putExtra("type", 2);
				}else if(current == 1){
					intent.putExtra("logo", 2);
					intent.putExtra("type", 1);
					intent.putExtra("isnotes", true);
				}
				intent.setClass(activity, SearchActivity.class);
				startActivity(intent);
			break;
			case 3:
				if (mainApp.isNetworkAvailable(activity)) {
					StartSynView();
					if(current == 0){
						mainApp.mainLog(Log.WARN, "MainInterface", "词典");
						// A dictionary refresh is requested only when no dictionary downloads are
						// registered.
						if(DownDictRecord.threads.size()<=0){
							lexicon.bookListHandler.sendEmptyMessage(13);
						}
					}else if(current == 1){
						mainApp.mainLog(Log.WARN, "MainInterface", "笔记");
						notes.handler.sendEmptyMessage(13);
					}
				} else {
					DisplayToast(getResources().getString(
					R.string.intenetFalse));
				}
				break;
			case 4:
				Intent it = new Intent();
				mainApp.SetMainInterFace(this);
				mainApp.mainLog(Log.WARN, "MainInterface", "onOption case 4");
				it.setClass(activity, SystemSetting.class);
				startActivity(it);
				break;
			case 5:
				Autoupdate(true,true);
				break;
			case 6:
				Intent vintent = new Intent();
				vintent.setClass(activity, Voice.class);
				startActivity(vintent);
				break;
			case 7://切换主題
				// Stores the opposite of the current theme and commits it before RefreshTheme
				// reads it. The activity is then restarted.
				if (Constants.isLight) {
					Constants.editor.putInt("nightmode", 1);
				} else {
					Constants.editor.putInt("nightmode", 0);
				}
				Constants.editor.commit();
				mainApp.RefreshTheme();
				mainApp.ReBootActivity(this);
				break;
			case 11://词典导入
					Intent nIntent = new Intent();
					nIntent.setClass(activity, SelectFile.class);
					startActivityForResult(nIntent, 1);
				break;
			case 13:
				Intent intentAbout = new Intent();
				intentAbout.setClass(activity, AboutRemword.class);
				intentAbout.putExtra("IsAbout",true);
				startActivity(intentAbout);
				break;
			case 14:
				cautionlinear=(LinearLayout)inflater.inflate(R.layout.rf_systemcaution, null);
				cautiondialog=new ButtonDialog(this);
				cautiondialog.setTitle(mainApp.getString(R.string.dialogtitle));
				cautiondialog.setView(cautionlinear);
				cautiondialog.setCancelable(false);
				
				cautionText = (TextView) cautionlinear.findViewById(R.id.rf_nocution_text);
				cautionText.setText(R.string.exitcaution);
				cautionText.setTextColor(getResources().getColor(isLight?R.color.TitleLight:R.color.TitleDark));
				
				nocheckbox=(CheckBox)cautionlinear.findViewById(R.id.rf_nocaution_check);
				nocheckbox.setTextColor(getResources().getColor(isLight?R.color.TitleLight:R.color.TitleDark));
				nocheckbox.setButtonDrawable(isLight?R.drawable.rf_sechbar_box_status:R.drawable.rf_sechbar_box_status_dark);
				nocheckbox.setText(R.string.logoutuser);
				
				cautiondialog.setConfirm(mainApp.getString(R.string.confirm),new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cautiondialog.dismiss();
						if(nocheckbox.isChecked()){
							MobclickAgent.onEvent(activity, mainApp.umuserlogout);
							mainApp.closeAllDownThread();
							mainApp.userpass = "";
							Constants.editor.putString("userpass", "");
							Constants.editor.putBoolean("IsShowFirstEx", true);
							Constants.editor.commit();
						}
						// Both flags are set before close so the exit counts as a full exit and
						// not as a move to the background.
						StartService=false;
						mainApp.fullyExit = true;
			            mainApp.close(MainInterface.this);
					}
				});
				
				cautiondialog.setCancel(mainApp.getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cautiondialog.dismiss();
					}
				});
				cautiondialog.show();
			break;
			case 16:
				Intent pIntent = new Intent();
				pIntent.setClass(activity, AddLearnPlan.class);
				startActivityForResult(pIntent, 2);
			break;
				
		}
		return super.onOptionsItemSelected(item);
	}
	private com.altavel.catchexception.UncaughtExceptionHandler catchExcep;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Installed before super.onCreate so that failures during setup also reach this handler.
		// onDestroy puts back the one it replaced.
		catchExcep = new com.altavel.catchexception.UncaughtExceptionHandler(
				this);
		Thread.setDefaultUncaughtExceptionHandler(catchExcep);
		super.onCreate(savedInstanceState);
		
		mainApp.kill=true;
		// When the activity is recreated from saved state, app-level user data is reloaded if the
		// user name is empty, and the user is logged in again if not logged in.
		if(savedInstanceState !=null){
			if(TextUtils.isEmpty(mainApp.username)){
				mainApp.IniUserDate();
				mainApp.IniService("ini");
			}
			
			if(!mainApp.islogin){
				BasicBSONObject object = mainApp.UserLogin();
				mainApp.mainLog(Log.WARN, "login", "maininterface:"+object);
				if (object.getInt("ok") > 0) {
					mainApp.islogin = true;
				}
			}
		}
		
		mainApp.GetSystemSetting();
		CONTENT =new String[] {mainApp.getString(R.string.maintitle1),mainApp.getString(R.string.maintitle2),mainApp.getString(R.string.maintitle3)};
		barDialog = new ProgressBarDialog(activity);
		barDialog.setMessage(getResources().getString(R.string.dialogmsg1));
		barDialog.setCancelable(true);
		darkflag = getIntent().getBooleanExtra("darkflag", false);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(isLight?R.drawable.abs__ab_actionbar_home_light:R.drawable.abs__ab_actionbar_home));
		
		setContentView(R.layout.rf_main_interface);
		
		// The fragments must exist before createFragments builds the adapter list. Their list
		// order fixes the tab positions used by `current`, CONTENT and onTabCenterClick.
		lexicon = new LexiconFragment();
		notes = new NotesListFragment();
		tasks = new TaskListFragment();
		
		actionBar.setCustomView(R.layout.rf_main_interface_actionbar);
		actionBar.setDisplayShowCustomEnabled(true);
		
		mAdapter = new MainPagerAdapter(this.getSupportFragmentManager(),createFragments());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.Proportion = 4;
		mIndicator.setOnTabCenterClickListener(this);
		mIndicator.setOnPageChangeListener(pagerChange);
		mIndicator.setViewPager(mPager);		

		MainNoteButton = (ImageButton) findViewById(R.id.rf_maincreatenote);
		MainNoteButton.setImageResource(isLight?R.drawable.rf_newnotes:R.drawable.rf_newnotes_dark);
		MainNoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("IsFromMain", true);
				intent.setClass(MainInterface.this, CreateNewNotes.class);
				startActivity(intent);
			}
		});
		inflater = getLayoutInflater();
		initAnim();
		isLocalLight=Constants.isLight;
		
		// The "notes" extra opens the plan tab directly. Otherwise a worker thread fetches the
		// task list and switches to the plan tab only if that list is non-empty. It does nothing
		// if the request failed.
		if(getIntent().getBooleanExtra("notes", false)){
			mIndicator.setCurrentItem(2);
			mPager.setCurrentItem(2);
		}else{
			new Thread(){
				public void run(){
					BasicBSONObject tempObject =mainApp.getBNData(mainApp.LISTTASKDATA, null, null, null, null);
					mainApp.mainLog(Log.WARN,TAG,"opt=500:>>>>>>"+tempObject);
					if (tempObject == null || tempObject.getInt("ok") <= 0) {//获取数据失败
						return;
					}
					BasicBSONList templist =(BasicBSONList) tempObject.get("list");
					if (templist!=null&&!templist.isEmpty()) {//有学习任务时切换到计划界面
						// View changes must happen on the UI thread. An open menu is closed first
						// so it does not stay over the new page.
						activity.runOnUiThread(new Runnable(){
							public void run(){
								if(mainMenu != null){
									mainMenu.close();
								}
								mIndicator.setCurrentItem(2);
								mPager.setCurrentItem(2);
							}
						});
					}
				}
			}.start();
		}
		
		if(mainApp.autoupdate){
			// Startup check: no progress dialog and no "latest version" toast.
			Autoupdate(mainApp.autoupdate,false);
		}
		
		// Created last. onKeyDown allows for it being null, but onTabCenterClick does not.
		pWindow = new DNPopupWindow(activity, mainApp, activity);
	}
	
	/**
	 * 控制标签上的提示图片
	 * @param isFrom 0:第一个标签 1:第二个标签
	 * @param isDone 1:显示 其他:隐藏
	 */
	public void controlSelectedIamge(int isFrom,int isDone){
		if(isFrom == 0){
			if(mIndicator.selectimage1!=null){
				if(isDone==1){
					mIndicator.selectimage1.setVisibility(View.VISIBLE);
				}else{
					mIndicator.selectimage1.setVisibility(View.GONE);
				}
			}
		}else if(isFrom == 1){
			if(mIndicator.selectimage2!=null){
				if(isDone==1){
					mIndicator.selectimage2.setVisibility(View.VISIBLE);
				}else{
					mIndicator.selectimage2.setVisibility(View.GONE);
				}
			}
		}
	}	
	
	
	private void initAnim() {
		animLinear=(LinearLayout) inflater.inflate(R.layout.synchronization, null);
		animView=(ImageView)animLinear.findViewById(R.id.progressbar_default);
		animView.setImageResource(isLight?R.drawable.rf_update_progress_light:R.drawable.rf_update_progress_dark);
		anim = AnimationUtils.loadAnimation(this, R.anim.synchronization);
		LinearInterpolator lir =new LinearInterpolator();
		anim.setInterpolator(lir);
		anim.isInitialized();
		animView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(current == 0){
					DownDictRecord.allBreak = true;
					// The threads are copied into a separate list first, because the loop below
					// removes entries from DownDictRecord.threads while going through them.
					ArrayList<DownDictThread> thread_list = new ArrayList<DownDictThread>();
					Iterator<DownDictThread> iterator = DownDictRecord.threads.iterator();
					
					while(iterator.hasNext()){
						DownDictThread thread = iterator.next();
						thread_list.add(thread);
					}
					
					iterator = thread_list.iterator();
					
					while(iterator.hasNext()){
						DownDictThread thread = iterator.next();
						
						// Imports are left running. Downloads at step 1 or later are closed but
						// stay registered, with hava_save cleared. All others are stopped and
						// removed from both the pool and the thread list.
						if(thread.data.isimport == 1){
							continue;
						}
						
						if(thread.data.step >= 1){
							thread.data.hava_save = false;
							thread.closeSync();
							lexicon.mAdapter.notifyDataSetChanged();
							continue ;
						}
						
						thread.flag=false;
						DownPackRecord.pool.remove(thread);
						DownDictRecord.threads.remove(thread);
						if(thread.socket !=null)
							thread.closeSync();
					}
					
					if(lexicon.updateComplete){
						handler.sendEmptyMessage(29);
					}
					
					lexicon.mAdapter.notifyDataSetChanged();
				}else{
					// Only the first notes sync thread is flagged. Its ISbreakAll flag covers the
					// rest.
					if(mainApp.notethread.size()>0){
						SynNotesThread notesThread=mainApp.notethread.get(0);
						notesThread.ISbreakAll=true;
						notesThread.isbreak = true;
						handler.sendEmptyMessage(29);
					}
				}
			}
		});
	}
	
	
	private List<Fragment> createFragments() {
		List<Fragment> list = new ArrayList<Fragment>();
		list.add(lexicon);//词典界面
		list.add(notes);//笔记界面
		list.add(tasks);//计划界面
		return list;
	}


	public Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			// dispatchMessage is overridden, so only msg.what is read here. A Runnable posted to
			// this handler would not run.
			if(!Thread.currentThread().isInterrupted()){
			  switch (msg.what) {
			  
			  case 12:
				  DisplayToast(getResources().getString(R.string.intenetFalse));
			  break;
			  
			  case 29:
				  animView.setVisibility(View.GONE);
				  if(animView!=null)
					  animView.clearAnimation();
				  invalidateOptionsMenu();
			  break;
					  
			  }
			}
		}	  
	};
	
	public void reSetOptionMenu(){
		animView.setVisibility(View.GONE);
		animView.clearAnimation();
		invalidateOptionsMenu();
		// The spinner comes back only while the dictionary tab is showing and its update has not
		// finished.
		if(!lexicon.updateComplete && mIndicator.getCurrentPosition()==0){
			StartSynView();
		}
	}
	
	
	/**
	 * The spinner replaces the refresh icon as its action view. The next menu rebuild removes it
	 * again.
	 */
	public void StartSynView(){
		animView.startAnimation(anim);
		animView.setVisibility(View.VISIBLE);
		if(mItem!=null){
			mItem.setActionView(animView);
		}
	}
	
	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Search opens only from tabs 0 and 1. The extras are the same as for menu item 2.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent();
			if(current == 0){
				intent.putExtra("logo", 1);
				intent.putExtra("type", 2);
			}else if(current == 1){
				intent.putExtra("logo", 2);
				intent.putExtra("type", 1);
				intent.putExtra("isnotes", true);
			}
			if(current < 2){
				intent.setClass(activity, SearchActivity.class);
				startActivity(intent);
			}
			
     	}else if (keyCode == KeyEvent.KEYCODE_BACK)
			
	 	 	if(pWindow!=null && pWindow.isShowing()){
	 	 		pWindow.dismiss();
	 	 		return true;
	 	 	}else{
		 	 	// The first press arms a 2 s window. A second press inside it exits. ismayexit
		 	 	// keeps a second timer from starting while one is already running. An open group
		 	 	// popup is dismissed before any of this.
		 	 	if (flag == 1) {
					flag += 1;
					if (ismayexit) {
						new Thread() {
							public void run() {
								try {
									ismayexit = false;
									Thread.sleep(2 * 1000);
									flag = 1;
									ismayexit = true;
								} catch (Exception e) {
		
								}
							}
						}.start();
					}
					mainApp.getToast(mainApp.getString(R.string.againexit)).show();
				} else {
					 StartService=false;
		             mainApp.close(this);
		             return false;
				}
	 	 	}
	 return false;

	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Returns whenever no data came back. A result that carries an Intent goes on whatever its
		// code: AddLearnPlan answers with code 2, not OK.
		if (intent == null) {
			return;
		}else if (requestCode == 1) {// 导入zdata扩展词典
			CData data = new CData();
			data.path = intent.getStringExtra("path");
			ImportZdataDialog importDialog = new ImportZdataDialog(activity, mainApp, data,
					lexicon.bookListHandler, 2);
			importDialog.importDictCheck();
		}else if(requestCode == 2){
			boolean isSetsuccess=intent.getBooleanExtra("isSetsuccess", false);
			mainApp.mainLog(Log.WARN, TAG, "isSetsuccess="+isSetsuccess);
			if(isSetsuccess){
				mainApp.TaskObject = null;
			}
		}
	}
	
	
	/**
	 * Runs on a worker thread, so every view change goes through runOnUiThread. isshowprogress is
	 * true only for the manual check (menu item 5). It shows the progress dialog and the "latest
	 * version" toast.
	 */
	private void Autoupdate(final boolean checked,final boolean isshowprogress) {
		 // 检查更新
		new Thread() {
			public void run() {
				try {
					if (mainApp.isNetworkAvailable(activity)) {
						if(isshowprogress){
							activity.runOnUiThread(new Runnable() {
								public void run() {
									barDialog.show();
								}
							});
						}
						
						PackageInfo info=activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); 
						mainApp.VERSIONNUM = info.versionCode;
						BasicBSONObject version = (BasicBSONObject) mainApp.getBNData(mainApp.SOFTUPDATE, new String[] {"imei", "type"},
							new String[] { mainApp.PhoneImei, "android" }, new String[] { "ver", "channel" },
							new int[] { mainApp.VERSIONNUM, mainApp.CHANELID }).get("version");// 获取更新信息
						
						if (version == null) {
							if(isshowprogress){
								activity.runOnUiThread(new Runnable() {
									public void run() {
										barDialog.hide();
									}
								});
							}
						} else {
							// Missing text defaults to a single space for the update dialog.
							final String desc = version.getString("desc")==null?" ":version.getString("desc");// 獲取描述
							final String vname = version.getString("vname")==null?" ":version.getString("vname");// 獲取版本號碼
							
							if(isshowprogress){
								activity.runOnUiThread(new Runnable() {
									public void run() {
										barDialog.hide();
									}
								});
							}
							
							if (version.getInt("update") > 0) {
								softupdateurl = version.getString("download");
								// The worker thread can outlive the screen. The dialog is only
								// shown while a download URL exists and the activity is not
								// finishing.
								if(softupdateurl==null ||activity == null || activity.isFinishing())
									return;
								activity.runOnUiThread(new Runnable() {
									public void run() {  
										AutoUpdate update = new AutoUpdate(activity);
										update.showUpdateDialog(softupdateurl, desc, vname);
										StartService=false;
									}
								});
							} else {
								if(isshowprogress){
									activity.runOnUiThread(new Runnable() {
										public void run() {
											mainApp.getToast(mainApp.getString(R.string.lastestversion)).show();
										}
									});
								}
								// With no update pending, an installed com.altavel.engspec package
								// brings up an uninstall prompt after 2000 ms.
								if(isEngSpec()){
									lexicon.bookListHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											final ButtonDialog dialog = new ButtonDialog(activity);
											dialog.setTitle(activity.getString(R.string.dialogtitle));
											dialog.setContent(activity.getString(R.string.unistallengspec));
											dialog.setConfirm(activity.getString(R.string.unstalleng),
													new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dialog.dismiss();
															unIstallEngSpec();
														}
													});
											dialog.show();
										}
									}, 2000);
								}
							}
						}
					} else {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								mainApp.getToast(mainApp.getString(R.string.intenetFalse)).show();
							}
						});
							
					}
					
				} catch (Exception e) {
					mainApp.mainLog(Log.WARN, "updatefailed", "更新失败:" + e);
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		mainApp.mainLog(Log.WARN, "MainInterface", "-------------onPause--------------");
		// When this screen is left while either tab is still syncing, that update is broken off.
		if(!lexicon.updateComplete || !notes.updateComplete){
			DictThread mThread = new DictThread(mainApp, null);
			mThread.dictAction = 68;
			mThread.breakUpdate();
		}
		super.onPause();
	}

	
	private class MainPagerAdapter extends FragmentPagerAdapter implements TitleProvider {
		List<Fragment> fragments;
		public MainPagerAdapter(FragmentManager fm,	List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public String getTitle(int position) {
			// CONTENT must have one title per fragment, which is three here.
			return CONTENT[position];
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			mainApp.mainLog(Log.WARN, TAG, "destroyItem: position = " + position +
					",  count = " + this.getCount());
			
				// super.destroyItem is not called, and fragments are removed only for positions
				// past the end. All three tabs therefore stay attached while paging.
				if (position >= this.getCount()) {
					FragmentManager manager = ((Fragment) object).getFragmentManager();
					FragmentTransaction trans = manager.beginTransaction();
					trans.remove((Fragment) object);
					trans.commit();
				}
			
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FragmentTransaction fragmentTransaction =
					MainInterface.this.getSupportFragmentManager().beginTransaction();
			Fragment f = this.getItem(position);
			fragmentTransaction.add(container.getId(), f);
			// commit() throws once the activity state has been saved. That case is logged here and
			// the fragment is still returned.
			try {
				fragmentTransaction.commit();
			} catch (Exception e) {
				mainApp.mainLog(Log.WARN, TAG, "提交FRAGMENT 出错>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				mainApp.mainLog(Log.WARN, TAG, "提交：" + e);
			}
			return f;
		}
	}
	
	@Override
	protected void onDestroy() {
		if(barDialog!=null){
			barDialog.dismiss();
		}
		super.onDestroy();
		// Reset only after super.onDestroy, so failures during teardown are still handled.
		catchExcep.restore();
	}
	

	@Override
	public void onTabCenterClick(TabView tabView, int position, boolean isSelectedPosition) {
	// A tap on the centre of the already selected tab toggles the group popup. Type is position+1
	// (1 dictionaries, 2 notes), which matches getGroupSubList. The plan tab shows no popup.
	if(isSelectedPosition){
		if(pWindow.isShowing()){
			pWindow.dismiss();
		}else{
			TextView textView = (TextView) tabView.findViewById(android.R.id.text1);
			pWindow.setType(position+1);
			String currentGroupid = null;
			if(position == 0){
				currentGroupid = lexicon.groupid;
			}else if(position == 1){
				currentGroupid = notes.Groupid;
			}else{
				return ;
			}
			pWindow.setCurrentGroupid(currentGroupid);
			pWindow.show(textView, mIndicator);
		}
	}
}

	@Override
	public void getGroupSubList(String groupid,int type) {
		// Type 1 stores the group under "dictlastid" for dictionaries. Any other type stores it
		// under "booklastid" for notes. Message 1 then reloads that list.
		if(type == 1){
			lexicon.groupid = groupid;
			mainApp.DefaultSetting.append("dictlastid", groupid);
			lexicon.bookListHandler.sendEmptyMessage(1);
		}else{
			notes.Groupid = groupid;
			mainApp.DefaultSetting.append("booklastid", groupid);
			notes.handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * 检查是否安装了英语中心
	 * @return 已安装返回true
	 */
	public boolean isEngSpec(){
		boolean found=false;
		PackageManager manager = getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		// The package name is compared without regard to case. The result is false when nothing
		// matches.
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if(pI.packageName.equalsIgnoreCase("com.altavel.engspec")){
				found=true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * 卸载英语中心
	 */
	private void unIstallEngSpec(){
        Uri packageURI = Uri.parse("package:com.altavel.engspec");
        // ACTION_DELETE shows the system uninstall prompt. Nothing is removed without the user
        // confirming.
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);
        startActivity(uninstallIntent);
	}
	
	@SuppressLint("NewApi")
	private void ClipListen() {
		// The clipboard service is fetched once. On API 11 and up the clip is cleared to an empty
		// text clip at that point, so text copied before the first poll is not picked up.
		if (cb == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				((ClipboardManager) cb).setPrimaryClip(ClipData.newPlainText("",""));
			} else {
				cb = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (((ClipboardManager) cb).hasPrimaryClip()) {
				cutStr = ((ClipboardManager) cb).getPrimaryClip().getItemAt(0).getText().toString();
			}
		} else {
			if (((android.text.ClipboardManager) cb).hasText()) {
				cutStr = ((android.text.ClipboardManager) cb).getText().toString();
			}
		}
		Log.e("cutStr>>>>>>>>>>>>>>>>>", cutStr);
	}
	
	/**
	 * Polls the clipboard every 50 ms without end. ClipListen touches the clipboard and fields, so
	 * it runs on the UI thread.
	 */
	class QueryThread extends Thread {
		public void run() {
			while (true) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						ClipListen();
					}
				});
			}
		}
	}
		
}
