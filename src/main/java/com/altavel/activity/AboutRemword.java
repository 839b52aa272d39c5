/*
 * Builds the about screen: it installs a process-wide crash handler, then fills in the logo,
 * version, device identifier and channel text, picking light or dark resources by the inherited
 * isLight flag. The share button hands an SMS draft holding the download link to whatever app
 * accepts smsto. The feedback button opens the feedback SDK and also the app's own FeedbackAbout
 * form. onCreate must run before onDestroy, because the handler it stores is the one onDestroy
 * restores.
 */
package com.altavel.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.altavel.catchexception.UncaughtExceptionHandler;

import panso.remwordfour.R;

public class AboutRemword extends RemwordActionbarActivity{

	TextView aid;
	ImageView logo;
	TextView version;
	TextView url;
	TextView imei;
	TextView chanel;
	LinearLayout layout;
	Button share;
	Button feedback;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The Up arrow enabled in onCreate arrives as android.R.id.home; the screen closes, but
		// the item is still passed on to the superclass.
		if(item.getItemId() == android.R.id.home){
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Holds the handler installed in onCreate so that onDestroy can restore the one it replaced;
	 * it stays null until onCreate has run.
	 */
	private UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//--------以下为友盟反馈数据统计部分------
		//捕获异常并且统计 
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(this));
		//开启下回复，在有回复时Notification提示样式 -- 弹出dialog
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		setContentView(R.layout.rf_about_remword);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		logo = (ImageView)findViewById(R.id.rf_about_logo);
		logo.setImageResource(isLight?R.drawable.rf_about_logo:R.drawable.rf_about_logo_dark);
		version = (TextView)findViewById(R.id.rf_about_version);
		url = (TextView)findViewById(R.id.rf_about_url);
		imei = (TextView)findViewById(R.id.rf_about_imei);
		chanel = (TextView) findViewById(R.id.rf_about_chanel);
		layout = (LinearLayout)findViewById(R.id.rf_about_btlin);
		layout.setBackgroundResource(isLight?R.drawable.rf_about_button_bg:R.drawable.rf_about_button_bg_dark);
		
		version.setText("当前版本："+mainApp.CURVERNAME);
		version.setTextColor(isLight?Color.parseColor("#666666"):Color.parseColor("#f2f2f2"));
		url.setMovementMethod(LinkMovementMethod.getInstance());//链接要可以点击
		imei.setText(getResources().getString(R.string.imei)+mainApp.PhoneImei);
		chanel.setText(getResources().getString(R.string.chanel)+mainApp.UMENG_CHANNEL+"，"+mainApp.getString(R.string.specver)+mainApp.REMWORDSPEC);
		Log.e("about", mainApp.CHANELID+" , "+mainApp.UMENG_CHANNEL);
		
		//系统提供功能---分享
		share = (Button)findViewById(R.id.rf_about_share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// An smsto URI with no number opens the SMS app with the recipient left blank;
					// if no app handles ACTION_SENDTO, the exception is swallowed and the tap does
					// nothing.
					Uri smsToUri = Uri.parse("smsto:");   
					Intent sendIntent = new Intent( Intent. ACTION_SENDTO, smsToUri );   
					sendIntent.putExtra( "sms_body" , "云词下载地址："+mainApp.shareUrl);   
					startActivity(sendIntent);    
			    }catch(ActivityNotFoundException e){
			    	
			    }
			}
		});
		
		feedback = (Button)findViewById(R.id.rf_about_feedback);
		//添加反馈按钮点击Listener
		feedback.setTextColor(getResources().getColorStateList(isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));
		feedback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both calls run on every tap, so the SDK's feedback screen and FeedbackAbout are
				// started one after the other, with IsAbout set to false for FeedbackAbout.
				UMFeedbackService.openUmengFeedbackSDK(AboutRemword.this);
				// The feedback stand-in has no service; the app's own form (FeedbackAbout) sends it.
				startActivity(new Intent(AboutRemword.this, FeedbackAbout.class).putExtra("IsAbout", false));
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The default handler is process-wide: put back the one it replaced, unless another screen
		// has installed its own since.
		crashHandler.restore();
	}
}
