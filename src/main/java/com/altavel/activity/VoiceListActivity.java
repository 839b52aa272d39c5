/*
 * Loads a list of voice packs in the background, lets the user pick one not already held, and
 * hands the chosen pack's details back to the caller. onCreate reads the caller's "ids", builds
 * both dialogs and posts message 1 to the handler. Message 1 starts a VoiceThread with action 6,
 * and message 1030 carries the list that fills the adapter. A click checks the entry against ids
 * and shows the confirm dialog, and confirming starts a VoiceThread with action 5. Message 51 with
 * a positive arg2 then copies the chosen entry into the launching intent, sets result code 2 and
 * finishes.
 */
package com.altavel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.tools.thread.VoiceThread;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class VoiceListActivity extends RemwordActionbarActivity {
	private static final String TAG = VoiceListActivity.class.getSimpleName();
	private VoiceListActivity context = this ;
	private String id = null ;
	/**
	 * Ids passed by the caller under "ids"; a click on any entry whose id is in here is refused as
	 * already added.
	 */
	private String[] ids = null ;

	private ListView listView ;
	private VoiceListAdapter mAdapter ;
	private ArrayList<BasicBSONObject> list ;
	private LayoutInflater inflater ;

	private ProgressBarDialog mDialog ;
	private ButtonDialog mDialog2 ;
	/**
	 * The launching intent, reused as the result intent in case 51.
	 */
	private Intent intent ;
	private VoiceThread vThread = null ;
	/**
	 * Entry chosen and awaiting confirmation; cleared to null on cancel or duplicate, and read by
	 * case 51 to fill the result.
	 */
	private BasicBSONObject selectData = null ;

	/**
	 * Runs on the thread that created the activity, so every list and dialog change below happens
	 * there; codes come from onCreate, the click listener and the threads given this handler.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(Thread.currentThread().isInterrupted()){
				return ;
			}
			switch(msg.what){
			case -100:
				DisplayToast("error");
				break ;
			case 0:
				// Only arg2 == -2 is acted on: the progress dialog is hidden and msg.obj is shown
				// as text, while other what=0 messages are ignored.
				if(msg != null && msg.arg2 == -2){
					if(mDialog != null && mDialog.isShowing()){
						mDialog.hide();
					}
					DisplayToast(msg.obj+"");
				}
				break ;
			// Posted once from onCreate; voiceAction must be set before start() so the thread runs
			// the load action.
			case 1 :
				mDialog.show();
				vThread = new VoiceThread(handler , mainApp);
				vThread.voiceAction = 6 ;
				vThread.start();
				break ;
			case 51 :
				// A positive arg2 counts as success; getInt("count") works here because getView
				// wrote a default 0 into any entry lacking count.
				if(msg.arg2>0){
					DisplayToast(getResources().getString(R.string.success));
					if(selectData == null){
						mainApp.mainLog(Log.WARN, TAG, "case 51--> selectData is null"+"");
						break ;
					}
					intent.putExtra("id", selectData.getString("id"));
					intent.putExtra("name", selectData.getString("name"));
					intent.putExtra("url", selectData.getString("url"));
					intent.putExtra("count", selectData.getInt("count"));
					intent.putExtra("size", selectData.getString("size"));

					context.setResult(2, intent);
					context.finish();
				}else{
					DisplayToast(getResources().getString(R.string.operateFalse));
				}
				break ;
			case 1030:
				if(msg == null || msg.obj == null){
					break ;
				}
				// Replaces the whole list with a fresh adapter, and the click listener is attached
				// only now, once there are rows to index.
				list = (ArrayList<BasicBSONObject>) msg.obj ;
				mAdapter = new VoiceListAdapter();
				listView.setAdapter(mAdapter);
				listView.setOnItemClickListener(onItemClickListener);

				mDialog.hide();
				break ;
			}
		};
	};

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the clicked position in list.
			id = list.get(arg2).getString("id");
			BasicBSONObject temp = list.get(arg2);
			// An entry with count 0, including one that getView defaulted to 0, gets the "error"
			// toast and is never offered.
			if(temp.getInt("count") == 0){
				handler.sendEmptyMessage(-100);
				return ;
			}
			boolean flag = true ;
			// flag ends false only when some tempID matches, since the loop breaks there, and
			// stays true for an empty array; e.g. with ids {"a","b"}, a click on "b" shows the
			// Addvoice toast and clears selectData.
			for(String tempID:ids){//判断，防止已经有的情况下再次添加
				if(id.equals(tempID)){
					DisplayToast(getResources().getString(R.string.Addvoice));
					flag = false ;
					break ;
				}else{
					flag = true ;
				}
			}
			if(flag){
				selectData = temp ;
				mDialog2.show();
			}else{
				selectData = null ;
			}
		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Both dialog buttons share this listener, so the confirm button is told apart by view
			// id and any other button acts as cancel.
			if(v.getId()==mDialog2.confirm.getId()){//yes
				if(selectData == null){
					mainApp.mainLog(Log.WARN, TAG, "onClick--> selectData = null");
					mDialog2.hide();
					return ;
				}
				vThread = new VoiceThread(handler , mainApp);
				vThread.voiceAction = 5 ;
				// selectData is left set on purpose, because case 51 reads it to build the result.
				vThread.data.append("voice", selectData);
				vThread.start();
			}else{
				selectData = null ;
			}
			mDialog2.hide();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button closes the screen without setting a result.
		case android.R.id.home:
			context.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	private com.altavel.catchexception.UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This replaces the process-wide default handler until onDestroy puts back the one it replaced.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new com.altavel.catchexception.UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_voice_list);
		getSupportActionBar().setLogo(R.drawable.remword4);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(R.id.rf_voice_download_list);
		// Kept for the adapter's getView.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		intent = getIntent();

		ids = intent.getStringArrayExtra("ids");

        mDialog = new ProgressBarDialog(context);
		mDialog.setMessage(getResources().getString(R.string.dialogmsg1));
        mDialog.setCancelable(true);

        mDialog2 = new ButtonDialog(context);
		mDialog2.setTitle(getResources().getString(R.string.dialogtitle));
		mDialog2.setContent("是否添加到本地?");
		mDialog2.setConfirm(getResources().getString(R.string.YES), onClick);
		mDialog2.setCancel(getResources().getString(R.string.NO), onClick);

        // Posted only after the dialogs exist, since case 1 calls mDialog.show().
        handler.sendEmptyMessage(1);
	}

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both dialogs are dismissed here so no dialog window outlives the activity.
		if(mDialog != null){
			mDialog.dismiss();
		}
		if(mDialog2 != null){
			mDialog2.dismiss();
		}
		crashHandler.restore();
	}

	class VoiceListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list!=null?list.size():0;
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder viewHolder;
			// Missing size, count and url are written into the entry itself, so the click handler
			// and case 51 later read "" or 0 instead of null.
			BasicBSONObject temp = list.get(position);
			if(temp.getString("size") == null)
				temp.append("size", "");
			if(temp.get("count") == null)
				temp.append("count", 0);
			if(temp.getString("url") == null)
				temp.append("url", "");
			// A new row is inflated with its text colours chosen once from isLight, while a
			// recycled row takes its holder back from the tag.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rf_voice_download_list_item, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.rf_voice_download_item_name);
				viewHolder.count = (TextView) convertView.findViewById(R.id.rf_voice_download_count);
				viewHolder.size = (TextView) convertView.findViewById(R.id.rf_voice_download_size);
				
				viewHolder.title.setTextColor(getResources().getColorStateList(isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));
				viewHolder.count.setTextColor(getResources().getColorStateList(isLight?R.drawable.rf_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));
				viewHolder.size.setTextColor(getResources().getColorStateList(isLight?R.drawable.rf_listview_item_text_info_status:R.drawable.rf_listview_item_text_info_status_dark));

				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(temp.getString("name"));
			viewHolder.count.setText(getResources().getString(R.string.voiceCount)+temp.getInt("count"));
			viewHolder.size.setText(getResources().getString(R.string.filesize)+temp.getString("size"));
			return convertView;
		}
	}
	/**
	 * Caches the three text views of a row so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		TextView title,count,size;
	}

}
