/*
 * Shows the voice packs stored on the device in a list and handles downloading, importing,
 * deleting and reordering them from one activity. Work is posted as numbered messages to the
 * activity's Handler, which starts VoiceThread jobs and applies their replies to the shared list
 * and to the parallel itemvec of ids. Downloads are started through DownVoiceRecord. Its static
 * thread list is read by getView, by the click handlers and by the leave prompts to show progress
 * or to stop jobs. One ButtonDialog serves every confirmation, and the status field records which
 * prompt is open so the confirm click knows what to do. The class also implements VoiceInterface,
 * whose movePackPosition and deleteVoicePack act on the row picked by a long click.
 */
package com.altavel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.adapter.EntryStateAdapter;
import com.altavel.adapter.MBaseAdapter;
import com.altavel.bean.localvoice.VoiceData;
import com.altavel.bean.localvoice.Voiceinfo;
import com.altavel.catchexception.UncaughtExceptionHandler;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ImportVoiceDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.inter.VoiceInterface;
import com.altavel.tools.CustomActionMode;
import com.altavel.tools.handler.VoiceHandler;
import com.altavel.tools.thread.DownVoiceRecord;
import com.altavel.tools.thread.DownVoiceThread;
import com.altavel.tools.thread.VoiceThread;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import panso.remwordfour.R;

public class Voice extends RemwordActionbarActivity  implements VoiceInterface,CustomActionMode.longItemCallback{

	public static final String TAG = "Voice";
	
	private ListView listView = null;
	private TextView NoVoices = null;
	/**
	 * Alias of this activity, used inside the anonymous listeners and the Handler, where 'this'
	 * would name the inner object.
	 */
	private Voice context = this;
	private ListVoiceAdapter listvoiceadapter = null;
	/**
	 * Rows shown by ListVoiceAdapter. The order must match itemvec index for index, because
	 * refreshUI and the delete reply find rows by their position in itemvec.
	 */
	private ArrayList<Voiceinfo> list = new ArrayList<Voiceinfo>();
	private CustomActionMode custommode = null;
	private ProgressBarDialog mbar = null;
	/**
	 * Voice ids in the same order as list. refreshVector rebuilds it after removals and
	 * SynListVoice appends to it, so any code that refills list must clear it first, as message 45
	 * does.
	 */
	private Vector<String> itemvec = new Vector<String>();
	private VoiceThread vThread = null;
	private Message message = null;
	/**
	 * Row view and its children looked up by refreshUI on each progress message; every call
	 * overwrites them and they hold nothing between calls.
	 */
	private View convertView = null;
	private TextView convertView_status = null;
	private TextView convertView_progress_text = null;
	private ButtonDialog dialog = null;
	private ProgressBar convertView_bar = null;
	/**
	 * Which prompt the shared dialog is showing: 0 asks to download a pack, 1 asks to leave while
	 * jobs exist, 3 asks to pause or cancel a job. The confirm branch of the click listener
	 * switches on it.
	 */
	private int status = 0;
	/**
	 * When false, the next onResume skips its automatic list reload. onRestart and
	 * onActivityResult clear it, and onResume sets it back to true afterwards.
	 */
	private boolean isResumeCallBack = true;
	private String SelectVoiceId = null;//当前被选中的语音包id
	/**
	 * Also the start of the row pair that GetSortList swaps, and it moves with each reorder in
	 * movePackPosition.
	 */
	private int SelectPos=0;//当前语音被选中的位置
	/**
	 * Gate for reordering: movePackPosition clears it after one move, and only message 45 sets it
	 * again while a long-click selection is active, so at most one move is sent per list reload.
	 */
	private boolean selectflag = true;//标记item选中
	private boolean clickLongflag = false;//判断是否长点击
	private IcsListPopupWindow pWindow = null;
	private ImageButton addVoice;
	private String[] entryStateList ={"云端语音库...","本地语音包导入..."};
	private VoiceHandler voice_handler = null;
	private ActionMode mMode = null;
	/**
	 * Formats paused progress percentages with exactly two decimals, e.g. 45.6 becomes 45.60.
	 */
	private DecimalFormat decimal = new DecimalFormat("0.00");

	private UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display on for as long as this activity's window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		// This default uncaught-exception handler is global to the process. onDestroy puts back the
		// one it replaced, so the two calls must stay paired.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_voice);//本地语音管理功能
		
		getSupportActionBar().setLogo(R.drawable.remword4);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		// The add button lives in a custom action bar view; its click opens the popup menu built
		// in initPopuWindow.
		addView = getLayoutInflater().inflate(R.layout.rf_dict_comment_btn, null);
		addVoice = (ImageButton) addView.findViewById(R.id.rf_user_send_commentview);
		addVoice.setImageDrawable(getResources().getDrawable(isLight ? R.drawable.rf_entry_addnotes
        : R.drawable.rf_entry_addnotes_dark));
		addVoice.setOnClickListener(click);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams
        (ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Clears the horizontal gravity bits and sets RIGHT, so the button sits at the right end
        // and any vertical gravity is kept.
        lp.gravity = (lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)|Gravity.RIGHT;
        getSupportActionBar().setCustomView(addView, lp);
		
		// Init must run before CustomActionMode is built below, because it creates the adapter and
		// the VoiceHandler passed to it; before Init both fields are still null.
		Init();
        initPopuWindow();
        
        custommode = new CustomActionMode(2,listvoiceadapter,voice_handler,mainApp,this);
        custommode.SetHandlerOpt(2, 1, 1, 0, -1, 1);
	}
	
	/*
	 * 添加语音包弹出菜单
	 */
    private void initPopuWindow(){
    	// Popup with two entries. Position 0 leads to the cloud list and position 1 to the local
    	// file picker, as dispatched in popItemClickListener.
    	EntryStateAdapter stateAdapter = new EntryStateAdapter(context,entryStateList,mainApp);
    	pWindow = new IcsListPopupWindow(context);
    	pWindow.setContentWidth(mainApp.dip2px(this, 170));
    	pWindow.setModal(true);//设置为模式窗口（模式窗口是处于先前Activity的最上层，我们无法与之前窗口进行交互的窗口！）
    	pWindow.setAdapter(stateAdapter);
    	pWindow.setOnItemClickListener(popItemClickListener);
    }
    
    AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			mainApp.mainLog(Log.WARN, TAG, "popuSelect : "+entryStateList[position]);
			
    		// Position 0 posts message 9, which opens VoiceListActivity with request code 2;
    		// position 1 opens SelectFile with request code 1. Both results come back in
    		// onActivityResult.
    		switch (position) {
			case 0:
	        	message = handler.obtainMessage();
	        	message.what = 9;
	        	message.sendToTarget();
				break;
			case 1:
				Intent nIntent = new Intent();
				nIntent.putExtra("type", 2);//上个页面需要设置为语音选择
				nIntent.setClass(context, SelectFile.class);
				startActivityForResult(nIntent, 1);
				break;

			default:
				break;
			}
    		pWindow.dismiss();
		}
    };
	
    /**
     * Serves the add button and both buttons of the shared dialog. The add button is tested first,
     * so the dialog's buttons are only read for other views.
     */
    View.OnClickListener click = new View.OnClickListener(){
		public void onClick(View v) {
			if(v.getId() == addVoice.getId()){
				pWindow.setAnchorView(addVoice);
				pWindow.show();
			}else if(v.getId() == dialog.confirm.getId()){
				if (status == 0) {
					// Download confirm: the dialog data here is the Voiceinfo set by the item
					// click.
					Voiceinfo info = (Voiceinfo) dialog.getData();
					int need_memory = (int) mainApp.SDcardNeedSpace(info.voice_size);
					// A negative size from SDcardNeedSpace closes the dialog without any message;
					// otherwise the free space check guards the start.
					if (need_memory < 0) {
						dialog.hide();
						return;
					}
					boolean flag = mainApp.IsSDAvailale(need_memory);// 判断SD卡可用空间大小
					if (!flag) {
						DisplayToast("SD卡存储空间不足");
						dialog.hide();
						return;
					}
					// A pack that already has a thread in DownVoiceRecord is not started a second
					// time.
					DownVoiceThread thread = traversingThread(info.voiceid);
					if (thread == null) {
						VoiceData vdata = new VoiceData();
						vdata.voiceid = info.voiceid;
						vdata.importVoice = 2;
						// importVoice 2 marks the job as a download; getView and message 3 only
						// show progress for jobs with this mark.
						startDown(vdata, handler);
						listvoiceadapter.notifyDataSetChanged();					
					}

				} else if (status == 1) {
					finish();
				} else if (status == 3) {
					// Here the dialog data is the job's own VoiceData, set by onPauseDownOrImport.
					// A job at step 1 or later is broken off with had_save cleared, so getView
					// shows it as saving. A job that has not started is dropped from both the
					// thread list and the pool, and its socket, if any, is broken.
					VoiceData vinfo = (VoiceData) dialog.getData();
					DownVoiceThread thread = traversingThread(vinfo.voiceid);
					if (thread != null) {//判断数据是否为空
						if (thread.data.step >= 1) {
							thread.data.had_save = false;
							thread.breakDownLoad();
							listvoiceadapter.notifyDataSetChanged();
						} else {
							DownVoiceRecord.threads.remove(thread);
							DownVoiceRecord.pool.remove(thread);
							if (thread.socket != null) {
								thread.breakDownLoad();
							}
							listvoiceadapter.notifyDataSetChanged();
						}
					}
				}
				dialog.hide();
			} else if (v.getId() == dialog.cancel.getId()) {
				dialog.hide();
			}
		}
	};
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
					// With jobs still listed, the prompt is shown with status 1 so that its
					// confirm button finishes the activity; with none, the activity closes
					// directly.
					if (DownVoiceRecord.threads.size() > 0) {
						status = 1;
						dialog.goneButton();
						dialog.setCancel("取消",click);
						dialog.setConfirm("确定",click);
						dialog.setContent("离开下载界面会自动暂停下载，以后可以继续。是否现在离开？");
						dialog.show();
					} else
						finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private DownVoiceThread traversingThread(String id) {
		// Linear search of DownVoiceRecord.threads for the first job whose voiceid equals id;
		// returns null when none matches. id must not be null.
		DownVoiceThread dict_thread = null;
		for (DownVoiceThread thread : DownVoiceRecord.threads) {
			if (id.equals(thread.data.voiceid)) {
				dict_thread = thread;
				break;
			}
		}
		return dict_thread;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Makes the onResume that follows a restart skip its reload.
		isResumeCallBack = false;
	}
	//activity调用onResume的问题
	//当activity恢复时，会调用onResume的方法，利用此方法自动刷新列表
	//但切换多个应用时，会发生无用刷新
	@Override
	protected void onResume() {
		super.onResume();

		mainApp.mainLog(Log.WARN, TAG, "isResumeCallBack: "+isResumeCallBack);
		// Reloads the list through message 1 only when no restart or activity result came just
		// before. The flag is then reset, so a later plain pause and resume does reload.
		if (isResumeCallBack) {
			message = handler.obtainMessage();
			message.what = 1;
			message.arg2 = 0;
			message.sendToTarget();
		}
		isResumeCallBack = true;
	}
	
	/**
	 * 获取所有初始控件
	 */
	private void Init()
	{
		// The dialog is created first because the click listener and every prompt use it.
		dialog = new ButtonDialog(context);
		dialog.setTitle(mainApp.getString(R.string.dialogtitle));
		NoVoices = (TextView) this.findViewById(R.id.rf_no_voice_info);
		listView = (ListView) this.findViewById(R.id.rf_voice_listview);
		listvoiceadapter = new ListVoiceAdapter(this,R.layout.rf_listvoice_item);
		
		listView.setAdapter(listvoiceadapter);
		mbar = new ProgressBarDialog(context);
		mbar.setMessage(getResources().getString(R.string.deleteVoiceNow));
		mbar.setCancelable(true);
		listView.setOnItemClickListener(new ItemClickListener());
		listView.setOnItemLongClickListener(longClick);

		voice_handler = new VoiceHandler(context,mainApp);
	}
	
	/**
	 * Per-row cache of child views, stored as the row's tag; ItemClickListener ignores rows
	 * without a tag.
	 */
	class ViewHolder {
		public TextView voice_name;
		public TextView current_state;
		public TextView current_progress_text;
		public ProgressBar progressbar;
		public String voiceid;
	}

	public class ListVoiceAdapter extends MBaseAdapter {

		private LayoutInflater minflater;
		private int resource;
		private Context mContext;

		public ListVoiceAdapter(Context context, int resource) {
			mContext=context;
			this.resource = resource;
			minflater = LayoutInflater.from(mContext);
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change when rows are reordered or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = minflater.inflate(resource, null);
				viewHolder = new ViewHolder();
				viewHolder.voice_name = (TextView) convertView.findViewById(R.id.rf_listvoice_title);
				viewHolder.current_state = (TextView) convertView.findViewById(R.id.rf_listvoice_num);
				viewHolder.current_progress_text = (TextView) convertView.findViewById(R.id.rf_listvoice_updatenum);
				viewHolder.progressbar = (ProgressBar) convertView.findViewById(R.id.rf_listvoice_progress);
				viewHolder.voice_name.setTextColor(getResources().getColorStateList(isLight ? R.drawable.rf_listview_item_text_title_status
            : R.drawable.rf_listview_item_text_title_status_dark));
				viewHolder.current_state.setTextColor(getResources().getColorStateList(isLight ? R.drawable.rf_listview_item_text_info_status
            : R.drawable.rf_listview_item_text_info_status_dark));
				viewHolder.current_progress_text.setTextColor(getResources().getColorStateList(isLight ? R.drawable.rf_listview_item_text_info_status
            : R.drawable.rf_listview_item_text_info_status_dark));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Voiceinfo vinfo = list.get(position);
			viewHolder.voice_name.setText(vinfo.title);
			viewHolder.voiceid = vinfo.voiceid;
			// A row with a job in DownVoiceRecord takes its bar and texts from the job's live
			// data; other rows use the stored progress in their Voiceinfo.
			DownVoiceThread thread = traversingThread(vinfo.voiceid);
			if (thread != null && thread.data.importVoice == 2) {
				viewHolder.progressbar.setMax(thread.data.total);
				viewHolder.progressbar.setProgress(thread.data.progress);
				viewHolder.current_progress_text.setText(thread.data.progress_text);

				// had_save false means the job was broken off and is saving. Step 0 means queued
				// and not yet running. Any other step shows the job's own status text.
				if (thread.data.had_save) {
					if (thread.data.step > 0) {
						viewHolder.progressbar.setIndeterminate(false);
						viewHolder.current_state.setText(thread.data.progress_status);
					} else {
						viewHolder.progressbar.setIndeterminate(true);
						viewHolder.current_state.setText("等待下载...");
					}
				} else {
					viewHolder.progressbar.setIndeterminate(false);
  				viewHolder.current_state.setText("正在保存数据...");
				}
				viewHolder.progressbar.setVisibility(View.VISIBLE);
			} else {
				viewHolder.progressbar.setIndeterminate(false);
				
				// Progress strictly between 0 and 1 marks a paused download. The bar uses 10000
				// steps to keep two decimal places: 0.4567 gives the text 45.67％ and progress 4567
				// of 10000.
				if (vinfo.progress>0.0 && vinfo.progress<1.0){
					viewHolder.current_state.setText("已经暂停");
					viewHolder.current_progress_text.setText(decimal.format(vinfo.progress * 100)+ "％");
					viewHolder.progressbar.setMax(10000);
					viewHolder.progressbar.setProgress((int) (vinfo.progress * 10000));
					
					viewHolder.progressbar.setVisibility(View.VISIBLE);		
				}else {
					// Finished or never started packs hide the bar and show the entry count and
					// the update count text.
					viewHolder.current_state.setText(vinfo.capatity);
					viewHolder.current_progress_text.setText(vinfo.needupdate);
					viewHolder.progressbar.setMax(0);
					viewHolder.progressbar.setProgress(0);
					viewHolder.progressbar.setVisibility(View.GONE);
				}						
			}
			
			// The base adapter's getView is still called, but its result is dropped and the row
			// built here is returned.
			super.getView(position, convertView, parent);
			return convertView;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Rows without a ViewHolder tag were not built by getView and are ignored.
			if (view.getTag() == null) {
				return;
			}
			if (mMode != null) {
				mMode.finish();
			}
			Voiceinfo vinfo = list.get(position);

			DownVoiceThread thread = traversingThread(vinfo.voiceid);
			// A pack with a job gets the pause or cancel prompt. Otherwise the download prompt
			// opens, unless the update count text ends in 0, meaning structVoicePack found count
			// not above total.
			if (thread != null) {
				onPauseDownOrImport(thread);
			} else {
				String temp = getResources().getString(R.string.needupdate)+"0";
				
				if(temp.equals(vinfo.needupdate)){
					DisplayToast(getResources().getString(R.string.download_status));
				}else{
					status = 0;
					dialog.goneButton();
					dialog.setContent("是否下载该语音包？");
					dialog.setCancel("取消",click);
					dialog.setConfirm("确定",click);
					dialog.setData(vinfo);
					dialog.show();
				}
			}
		}
	}
	
	AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener(){
		public boolean onItemLongClick(AdapterView<?> parent,
				View view, int position, long id) {
			if (mMode != null) {
				mMode.finish();
			}
			
			// This flag makes message 45 push the selection to the action mode again after each
			// list reload.
			clickLongflag=true;//设置长点击
			Voiceinfo vinfo = list.get(position);
			SelectVoiceId = vinfo.voiceid;
			SelectPos = position;
			
			// SelectVoiceId and SelectPos are pushed to CustomActionMode before the mode starts,
			// so its actions work on this row.
			setItemLongData();
			mMode=context.startActionMode(custommode);
			return true;
		}
	};

	private void onPauseDownOrImport(DownVoiceThread thread) {
		// Prepares the status 3 prompt, worded by step: 2 for an import, 1 for a running download,
		// anything else for a queued one. The dialog is only shown while had_save is true; while
		// the job is saving, status and data are set but nothing appears.
		status = 3;
		dialog.goneButton();
		if (thread.data.step == 2) {
			dialog.setContent("是否取消导入？");
		} else if (thread.data.step == 1) {
			dialog.setContent("是否暂停下载？");
		} else {
			dialog.setContent("是否取消下载？");
		}
		dialog.setCancel("取消",click);
		dialog.setConfirm("确定",click);
		dialog.setData(thread.data);
		if (thread.data.had_save) {
			dialog.show();
		}
	}

	private View addView;

	void notifyDataSet() {
		// Shows the empty-list text when list has no rows, then redraws the list.
		if (list.size() > 0) {
			NoVoices.setVisibility(View.GONE);
		} else {
			NoVoices.setVisibility(View.VISIBLE);
		}
		listvoiceadapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored. Both handled requests clear
		// isResumeCallBack, so the onResume after them does not reload the list on top of this
		// result's own work.
		if (resultCode != Activity.RESULT_CANCELED && data != null) {
			if (requestCode == 1) {
				// 用户选择了语音包 data里得到了语音包路径
				isResumeCallBack = false;
				// Request 1 carries the path picked in SelectFile. ImportVoiceDialog checks and
				// imports that file and is given the same handler.
				VoiceData vdata = new VoiceData();
				vdata.path = data.getStringExtra("path");
				
				ImportVoiceDialog importVoice = new ImportVoiceDialog(context,mainApp,vdata,handler);
				importVoice.importVoiceCheck();
			} else if (requestCode == 2) {
				isResumeCallBack = false;
				String id = data.getStringExtra("id");
				// Request 2 carries a picked cloud id; message 10 starts a VoiceThread with it as
				// mp3_id and action flag 3.
				if (id != null) {
					Message message = handler.obtainMessage();
					message.what = 10;	
					message.obj = data.getStringExtra("id");
					message.sendToTarget();
				}
			}
		}
	}

	private Handler handler = new Handler(){
		// Runs on the main thread and is where messages change list, itemvec and the progress
		// rows. Messages 1 and 8 start the same list reload.
		public void handleMessage(android.os.Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 1:
				vThread = new VoiceThread(handler, mainApp);
				vThread.voiceAction = 0;
				vThread.data.append("actionFlag", 2);
				vThread.start();
				break;
			case 8:
				vThread = new VoiceThread(handler, mainApp);
				vThread.voiceAction = 0;
				vThread.data.append("actionFlag", 2);
				vThread.start();
				break;
			case 45:
				// Replaces the list with the BSON list in obj. itemvec is emptied first because
				// SynListVoice appends to it. With a long-click selection active, the gate is
				// reopened and the selection is sent again, so one more move can be made.
				if (msg.obj != null&& list != null) {
					list.removeAll(list);
					if (itemvec != null) {
						itemvec.removeAll(itemvec);
					}
					list.addAll(SynListVoice((BasicBSONList) msg.obj));
					if(clickLongflag){
						selectflag = true;
						setItemLongData();
					}
					notifyDataSet();
				}
				break;
			case 9:
				// Sends the ids of every listed pack to VoiceListActivity with request code 2.
				if (list != null) {
					int listsize = list.size();
					String[] ids = new String[listsize];
					for (int i = 0; i < listsize; i++) {
						ids[i] = list.get(i).voiceid;
					}
					Intent intent = new Intent();
					intent.putExtra("ids", ids);
					intent.setClass(context, VoiceListActivity.class);
					startActivityForResult(intent, 2);
				}	
				break;
			case 4://删除语音
				mbar.show();
				// Deletion calls RemoveHandler on every job in DownVoiceRecord before starting a
				// VoiceThread with action 2 for the id in obj.
				int tempSize = DownVoiceRecord.threads.size();
				for (int i = 0; i < tempSize; i++) {
					DownVoiceRecord.threads.get(i).RemoveHandler();// 把对应的handler置空
				}
				vThread = new VoiceThread(handler, mainApp);
				vThread.voiceAction = 2;
				vThread.data.append("id", (String) msg.obj);
				vThread.start();
				break;
			case 10:
				vThread = new VoiceThread(handler, mainApp);
				vThread.voiceAction = 0;
				vThread.data.append("mp3_id", msg.obj+"");
				vThread.data.append("actionFlag", 3);
				vThread.start();
					break;
			case 3:
					// Progress for one job: only download jobs update their row, and obj is
					// cleared after use.
					VoiceData msgobj = (VoiceData) msg.obj;
					if (msgobj.importVoice == 2) {
						refreshUI(msgobj);
					}
					msg.obj = null;
					break;
			case -50:
					// Delete outcome: arg2 1 removes the row whose id equals obj, found through
					// itemvec. indexOf gives -1 for an unknown id and list.remove then throws; the
					// catch means nothing is removed in that case. itemvec is rebuilt from list
					// afterwards.
					mbar.hide();
					if (msg.arg2 == 1) {
						DisplayToast(getResources().getString(R.string.success));
						int tempIndex = itemvec.indexOf("" + msg.obj);
						try {
							list.remove(tempIndex);
						} catch (IndexOutOfBoundsException e) {

						}
	
					} else if (msg.arg2 == -1) {
						DisplayToast(getResources().getString(R.string.operateFalse));
					}
					notifyDataSet();
					refreshVector();
					break;
			case 0:
					if (msg != null && msg.arg2 == -2) {
						DisplayToast(msg.obj + "");
					}
					break;
			case -10:
					// A pack picked in the cloud list is added at the top and itemvec is rebuilt
					// to match. A download starts unless the size is negative or the storage check
					// fails; the row stays in the list either way.
					Voiceinfo tempInfo = new Voiceinfo();
					BasicBSONObject tempObject = (BasicBSONObject) msg.obj;
					structVoicePack(tempInfo, tempObject);
					list.add(0, tempInfo);
					refreshVector();
					notifyDataSet();
					VoiceData tempData = new VoiceData();
					tempData.voiceid = tempInfo.voiceid;
					tempData.importVoice = 2;

					int need_memory = (int) mainApp.SDcardNeedSpace(tempInfo.voice_size);
					if (need_memory < 0) {
						break;
					}
					boolean flag = mainApp.IsSDAvailale(need_memory);
					if (!flag) {
						DisplayToast("SD卡存储空间不足");
						break;
					}
					startDown(tempData, handler);
					listvoiceadapter.notifyDataSetChanged();
					break;	
			};
		}
	};
	// 自定义列表滑动或者单个的排序后，重新组织包含位置的列表
	public BasicBSONList reSetCustomList(ArrayList<Voiceinfo> list,Voiceinfo tempVinfo, int position, int do_what){
		// Moves tempVinfo from position to position + do_what in both the given list and itemvec,
		// then returns every item's id with its new index. position must be the item's current
		// index; e.g. position 2 with do_what -1 puts it at index 1, and the former item 1 moves
		// to 2.
		BasicBSONObject temp = null;
		BasicBSONList tempList = new BasicBSONList();
		list.remove(tempVinfo);
		itemvec.remove(position);
		list.add(position + do_what, tempVinfo);
		itemvec.add(position + do_what, tempVinfo.voiceid);
		int i = 0;
		for (Voiceinfo info : list) {
			
			temp = new BasicBSONObject();
			temp.append("id",info.voiceid);
			temp.append("pos", i);
			tempList.add(temp);
			++i;
		}
		
		mainApp.mainLog(Log.WARN, TAG, "完成>>>>>reSetCustomList自定义列表");
		return tempList;
	}
	//底层排序回调方法
	@Override
	public void movePackPosition(Message message) {
		if (message.obj!=null) {
	   int do_what = ((BasicBSONObject)(message.obj)).getInt("do_what");			
			// do_what -1 moves the selected pack up and 1 moves it down; each move is gated by
			// selectflag.
			if (do_what==-1) {
				if (selectflag) {
					selectflag = false;
					// SelectPos is lowered first, so GetSortList swaps the row above with the
					// selected one: with the pack at 3, SelectPos becomes 2 and rows 2 and 3 trade
					// places. At the top SelectPos would become -1, so it is reset and the gate
					// reopened without sending anything.
					SelectPos = SelectPos-1;
					if (SelectPos>=0) {
						BasicBSONObject data = new BasicBSONObject();
						data.append("opt", mainApp.NOTEDICTVSORT);
					    data.append("list", GetSortList());
					    byte[] bytes = BSON.encode(data);
						// The new order is sent with sendMsg on this thread and its reply is only
						// logged. Message 1 then reloads the list; selectflag stays false until
						// message 45 arrives.
						BasicBSONObject object = mainApp.sendMsg(bytes);
						Log.e("object", object+"");
						handler.sendEmptyMessage(1);
					}else {
						selectflag = true;
						SelectPos = 0;
					}
				}				
			}else if (do_what==1) {
				// Moving down needs a row below. GetSortList swaps SelectPos with the next row
				// before SelectPos is raised: with the pack at 3, rows 3 and 4 trade places and
				// SelectPos becomes 4.
				if (selectflag && SelectPos<(list.size()-1)) {
				BasicBSONObject data = new BasicBSONObject();
					data.append("opt", mainApp.NOTEDICTVSORT);
				    data.append("list", GetSortList());
				    byte[] bytes = BSON.encode(data);
					BasicBSONObject object = mainApp.sendMsg(bytes);
					Log.e("object", object+"");
					handler.sendEmptyMessage(1);
				
				if(selectflag){
					selectflag=false;
					SelectPos = SelectPos+1;
				}
				
				}
			}
		}
	}
	
	//纵向排序
    private ArrayList<BasicBSONObject> GetSortList(){
    	// Lists every pack id with its index, except that the pair at SelectPos and SelectPos + 1
    	// is swapped; e.g. ids a, b, c with SelectPos 0 give a at 1, b at 0, c at 2. SelectPos
    	// must be below the last index, since the next row is read.
    	BasicBSONObject object;
    	ArrayList<BasicBSONObject> slist = new ArrayList<BasicBSONObject>();
    	int size = list.size();
    	for (int i = 0;i<size;i++) {
    		Voiceinfo item = list.get(i);
			if ((SelectPos)==i) {
				object = new BasicBSONObject();
				object.append("id", item.voiceid);
				object.append("pos", i+1);
				slist.add(object);
				
				item = list.get(i+1);
				object = new BasicBSONObject();
				object.append("id", item.voiceid);
				object.append("pos", i);
				slist.add(object);
				i=i+1;//已经过   让for循环完成i+1
			}else
				{
				object = new BasicBSONObject();
				object.append("id", item.voiceid);
				object.append("pos", i);
				slist.add(object);			
				}
		}
    	return slist;
    }
	
    /*
     * (non-Javadoc)
     * @see com.altavel.inter.VoiceInterface#deleteVoicePack(android.os.Message)
     */
	@Override
	public void deleteVoicePack(Message message) {
		// Closing the action mode also ends the long-click selection, so later list reloads do not
		// push it again.
		if (mMode != null) {
			clickLongflag = false;
			mMode.finish();
		}
		
		// stopDown stops any job for the selected pack and, because delete is set, then posts
		// message 4.
		VoiceData data = new VoiceData();
		data.voiceid = SelectVoiceId;
		data.delete = true;
		stopDown(data);
	}

	//设置当前获取的语音包，被选中位置与语言包id
	private void setItemLongData() {
		// Packs the current selection into the BSON object that CustomActionMode receives.
		BasicBSONObject temp = new BasicBSONObject();
		temp.append("voiceid", SelectVoiceId);
		temp.append("position", SelectPos);
		
		custommode.setData(temp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dialog != null) {
			dialog.dismiss();
		}
		if (mbar != null) {
			mbar.dismiss();
		}

		// The jobs are copied first because the loop below removes some of them from
		// DownVoiceRecord.threads, which must not change while it is being walked.
		ArrayList<DownVoiceThread> thread_list = new ArrayList<DownVoiceThread>();
		Iterator<DownVoiceThread> iterator = DownVoiceRecord.threads.iterator();
		while (iterator.hasNext()) {
			DownVoiceThread thread = iterator.next();
			thread_list.add(thread);
		}

		iterator = thread_list.iterator();
		while (iterator.hasNext()) {
			DownVoiceThread thread = iterator.next();
			// Same stop rule as stopDown: jobs at step 1 or later are broken off with had_save
			// cleared, while queued ones have flag cleared and are dropped from both records.
			if (thread.data.step >= 1) {
				thread.data.had_save = false;
				thread.breakDownLoad();
			} else {
				thread.flag = false;
				DownVoiceRecord.threads.remove(thread);
				DownVoiceRecord.pool.remove(thread);
				if (thread.socket != null) {
					thread.breakDownLoad();
				}
			}
		}
		
		if (pWindow!=null) {
			pWindow.dismiss();
		}
		
		// Every remaining entry is then dropped, broken-off jobs included, leaving the thread list
		// empty; the crash handler from onCreate is restored last.
		DownVoiceRecord.threads.removeAll(DownVoiceRecord.threads);
		mainApp.mainLog(Log.WARN, TAG, "destry   poolsize="+ DownVoiceRecord.threads.size());
		crashHandler.restore();
	}

	@Override
	public void onBackPressed() {
		// Same leave rule as the home button in onOptionsItemSelected.
		if (DownVoiceRecord.threads.size() > 0) {
			status = 1;
			dialog.goneButton();
			dialog.setContent("离开下载界面会自动暂停下载，以后可以继续。是否现在离开？");

			dialog.setCancel("取消",click);
			dialog.setConfirm("确定",click);
			dialog.show();
		} else
			finish();
	}

	private void refreshVector() {
		// Rebuilds itemvec from list so both hold the same ids in the same order.
		itemvec.removeAll(itemvec);
		for (Voiceinfo info : list) {
			itemvec.add(info.voiceid);
		}
	}

	private void structVoicePack(Voiceinfo vinfo,BasicBSONObject temp){
		// Fills a Voiceinfo from one BSON pack; id, name, total and count must be present, while
		// progress and size are optional.
		vinfo.voiceid = temp.getString("id");
		vinfo.title = temp.getString("name");
		vinfo.capatity = getResources().getString(R.string.notessnum)+ temp.getInt("total");
		if(temp.containsField("progress")){
			vinfo.progress = temp.getDouble("progress");
		}
		if(temp.containsField("size")){
			vinfo.voice_size = temp.getString("size");
		}
		
		if((temp.getInt("count") - temp.getInt("total"))>0){//判断服务器的个数大于手机上数据个数
			// The update count text ends in count minus total when that is positive, else in 0:
			// count 120 and total 100 give 20, and count 90 and total 100 give 0. The item click
			// treats the 0 form as nothing to fetch.
			vinfo.needupdate = getResources().getString(R.string.needupdate)+ (temp.getInt("count") - temp.getInt("total"));
			
		}else{
			vinfo.needupdate = getResources().getString(R.string.needupdate)+"0";
		}
	}
	
	public ArrayList<Voiceinfo> SynListVoice(BasicBSONList list){
		ArrayList<Voiceinfo> info = new ArrayList<Voiceinfo>();
		BasicBSONObject item;
		if (list != null) {

			int size = list.size();
			for (int i = 0; i < size; i++) {

				item = (BasicBSONObject) list.get(i);
				// Only entries with a count field of zero or more become rows. Each kept id is
				// appended to itemvec, which the caller must have emptied.
				if (item.containsField("count")
						&& item.getInt("count") >= 0) {
					Voiceinfo vinfo = new Voiceinfo();
					structVoicePack(vinfo,item);
					info.add(vinfo);
					itemvec.add(vinfo.voiceid);
				}
			}
		}
		return info;
	}

	private void refreshUI(VoiceData msgobj) {
		// Maps the pack's index in itemvec to a child of the visible list: at index 7 with first
		// visible 5, child 2 is updated. Off-screen or unknown packs give an index for which
		// getChildAt returns null; those rows are left for the next getView.
		int first = listView.getFirstVisiblePosition();
		convertView = listView.getChildAt((itemvec.indexOf(msgobj.voiceid))
				- first);
		if (convertView != null) {
			convertView_status = (TextView) convertView.findViewById(R.id.rf_listvoice_num);
			if (convertView_status != null) {
				convertView_progress_text = (TextView) convertView.findViewById(R.id.rf_listvoice_updatenum);
				convertView_bar = (ProgressBar) convertView.findViewById(R.id.rf_listvoice_progress);
				convertView_progress_text.setText(msgobj.progress_text);
				convertView_status.setText(msgobj.progress_status);
				convertView_bar.setIndeterminate(false);
				convertView_bar.setVisibility(View.VISIBLE);
				convertView_bar.setMax(msgobj.total);
				convertView_bar.setProgress(msgobj.progress);
			}
		}
	}
	//下载语音包
	public void startDown(VoiceData info, Handler handler) {		
		DownVoiceRecord.downdata(info, handler, mainApp);
	}
	//停止下载
	public void stopDown(VoiceData info) {
		// Same pause or drop rule as the dialog's status 3 branch. With delete set, message 4 is
		// posted even when no job was found.
		DownVoiceThread thread = traversingThread(info.voiceid);// 依次遍历每一个线程，查找当前正在下载的语料
		// 有一个线程在下载，就停止下载
		if (thread != null) {
			if (thread.data.step >= 1) {					
				thread.data.had_save = false;
				thread.breakDownLoad();
			} else {
				thread.flag = false;
				DownVoiceRecord.threads.remove(thread);
				DownVoiceRecord.pool.remove(thread);
				if (thread.socket != null) {
					thread.breakDownLoad();
				}
			}
		}
		if (info.delete) {
			message = handler.obtainMessage();
			message.what = 4;
			message.obj = info.voiceid;
			message.sendToTarget();
		}
	}

	private void DisplayToast(String str) {	
		mainApp.getToast(str).show();
	}
	
	@Override
    public void setCliclLongFlag(boolean flag) {
        // Callback from CustomActionMode.longItemCallback; sets the flag that message 45 checks
        // before pushing the selection again.
        clickLongflag = flag;
    }
}
