/*
 * Shows the cloud dictionary screen, handing its content to a CloudDicts object built on the
 * inflated layout and adding a search button to the action bar. Back and Up both ask
 * cloudDict.customBack() first and finish only when it returns false, so CloudDicts can take the
 * key for its own navigation. The search key and the search button both start SearchDict with the
 * same extras, logo=1 and type=2. A result for request code 5 posts messages 2 and then 1 to
 * cloudDict's handler. A process-wide uncaught exception handler is installed in onCreate and
 * cleared in onDestroy.
 */
package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.viewpagerindicator.TitlePageIndicator;
import com.altavel.catchexception.UncaughtExceptionHandler;
import com.altavel.tools.CloudDicts;

import panso.remwordfour.R;

public class Clouddict extends RemwordFragmentActivity 
		implements  TitlePageIndicator.OnCenterItemClickListener
{
	public final String TAG= "Clouddict";
	/**
	 * Alias for this, so the anonymous click listener can reach the activity when starting
	 * SearchDict.
	 */
	private Clouddict context = this;
	private View searchView=null;
	private LinearLayout MyDictEmptyInfo=null;
	private ImageButton searchSource=null;
	private TextView noDict;
	private CloudDicts cloudDict;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {	
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				if(!cloudDict.customBack()){
				   finish();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private UncaughtExceptionHandler crashHandler;
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so a crash during setup already reaches the handler; as the
		// default for all threads it stays in effect until onDestroy puts back the one it replaced.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(this));
		super.onCreate(savedInstanceState);
		View detailsFrame = getLayoutInflater().inflate(
				R.layout.rf_clouddict, null);
		setContentView(detailsFrame);
		// cloudDict is created only here, and onKeyDown, onOptionsItemSelected and
		// onActivityResult all use it; the argument 2 is passed as is.
		cloudDict=new CloudDicts(mainApp, context, detailsFrame, 2);
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 返回Home键可用
		// With the mask equal to the flag, only DISPLAY_SHOW_CUSTOM is switched on and the other
		// display options are left unchanged, so the view set below is shown.
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		searchView=getLayoutInflater().inflate(
				R.layout.rf_dict_comment_btn, null);
		searchSource=(ImageButton)searchView.findViewById(R.id.rf_user_send_commentview);
		//设置布局按钮
		searchSource.setImageDrawable(getResources()
				.getDrawable(isLight ?
				R.drawable.rf_action_search:
				R.drawable.rf_action_search_dark));
		searchSource.setOnClickListener(click);
		
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		// Clears only the horizontal gravity bits and sets RIGHT, keeping any vertical bits, so
		// the button sits at the right end of the bar.
		layout.gravity=(layout.gravity&~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT;
		getSupportActionBar().setCustomView(searchView,layout);
		
	}
	@Override
	protected void onResume() {
		// MobclickAgent's onResume and onPause are called as a pair, one in each lifecycle method.
		MobclickAgent.onResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent();
			intent.putExtra("logo", 1);
			intent.putExtra("type", 2);
			intent.setClass(context, SearchDict.class);// 启动搜索词典
			context.startActivity(intent);
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!cloudDict.customBack()){
		    	finish();
			}
		} 
		return false;
	}
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// Only logs; nothing is written to outState.
			mainApp.mainLog(Log.WARN, TAG, "onsaveInstance...");
		}

	 View.OnClickListener click=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(v.equals(searchSource)){
				Intent intent = new Intent();
				intent.putExtra("logo", 1);
				intent.putExtra("type", 2);
				intent.setClass(context, SearchDict.class);//启动搜索词典
				context.startActivity(intent);
			}else if(v.equals(MyDictEmptyInfo)){
				
			}else if(v.equals(noDict)){
			}
		}
	 };
	@Override
	public void onCenterItemClick(int position) {
		
	}
	@Override
	protected void onDestroy() {
		crashHandler.restore();
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Messages 2 and 1 are posted in that order, so the handler sees them in the same order;
		// what they do is defined by CloudDicts.
		if(requestCode==5){
			cloudDict.handler.sendEmptyMessage(2);
			cloudDict.handler.sendEmptyMessage(1);
		}
	}
}
