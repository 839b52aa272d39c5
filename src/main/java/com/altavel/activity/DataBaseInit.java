/*
 * Sets no content view: when the "ok" extra is 1 or absent it loads a local page into an
 * HTML5WebView and waits for the loading callback. OnEnd then calls IniService("ini"), requests
 * one record, logs it and finishes; any other "ok" value finishes at once and saves data.
 */
package com.altavel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.altavel.common.RemwordApp;
import com.altavel.inter.OnLoadingCompletedListener;
import com.altavel.view.HTML5WebView;

import org.bson.BasicBSONObject;

/**
 * 初始化文件
 *
 */
public class DataBaseInit extends Activity implements OnLoadingCompletedListener{
	RemwordApp mainApp;
	Intent intent;
	int ok=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp=(RemwordApp)getApplication();
		intent = getIntent();
		// Defaults to 1 when the extra is missing, so a plain launch takes the loading path.
		ok = intent.getIntExtra("ok",1);
		if (ok==1) {
			HTML5WebView html5WebView = new HTML5WebView(this);
			html5WebView.setOnLoadingCompletedListener(this);
			html5WebView.loadUrl("file:///android_asset/index.html", "", "", "", "", 0);
		}else{
			finish();
			mainApp.SaveDate();
		}
	}
	@Override
	public void OnStart() {
		
	}
	@Override
	public void OnEnd() {
		mainApp.IniService("ini");
		BasicBSONObject json = mainApp.
				getBNData(27, 
				new String[]{"key"}, new String[]{"ini"}, new String[]{"skip","limit","type"},
				new int[]{0,1,1});
		mainApp.mainLog(Log.WARN, "ini", json.toString());
		finish();
	}
}
