/*
 * Base for fragment screens, with the same session restore and foreground tracking as the
 * action-bar base. A map keyed by creation time sits in mainApp.States, marked 0 on resume and 1
 * on stop. A delayed check after stop starts the query services only if no map is marked 0. It
 * also routes volume keys to media volume, sets the action bar logo, and reloads system settings
 * on create and resume.
 */
package com.altavel.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.HashMap;
import java.util.Iterator;

import panso.remwordfour.R;

public class RemwordFragmentActivity extends SherlockFragmentActivity {
	HashMap<String, Integer> StateMap;
	RemwordApp mainApp;
	public boolean StartService = true;
	String time =System.currentTimeMillis()+"";
	public boolean isLight = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) getApplication();
		mainApp.mainLog(Log.WARN, "savedInstanceState", savedInstanceState + "");
		if (savedInstanceState != null) {
			// Adds a marker entry to the restored bundle before it is passed on to super.onCreate.
			savedInstanceState.putString("savedInstanceState", "1");
			if(TextUtils.isEmpty(mainApp.username)){
				mainApp.IniService("ini");
				mainApp.IniUserDate();
			}
			if (!mainApp.islogin) {
				if (mainApp.UserLogin().getInt("ok") > 0)
					mainApp.islogin = true;
			}
		}
		this.setTheme(mainApp.THEME);
		isLight = Constants.isLight;
		this.getWindow().setBackgroundDrawableResource(
				isLight ? R.color.Light : R.color.Dark);
		// 音量键控制媒体音量
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Remword更新Actionbar,使左侧出现logo
		getSupportActionBar().setLogo(R.drawable.remword4);
		// 获取设置.
		mainApp.GetSystemSetting();
		StateMap = new HashMap<String, Integer>();
		StateMap.put(time, 0);
		mainApp.States.add(StateMap);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Settings are reloaded on every resume, so changes made on another screen apply when this
		// one comes back.
		mainApp.GetSystemSetting();
		if (StartService) {
			mainApp.StopQueryService();
			mainApp.StopHTQCService();
		}
		StateMap.put("state", 0);
		isLight = Constants.isLight;
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		StateMap.put("state", 1);
		if (StartService) {
			// After 2 seconds, a map still marked 0 means some screen is in front and the services
			// stay off. If the screens in front have all stopped, data is saved and the query
			// service started, and the 'queryserv' setting decides the second service, defaulting
			// to 1.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mainApp != null) {
						boolean isStart = true;
						for (HashMap<String, Integer> state : mainApp.States) {
							if (state != null) {
								if (state.containsKey("state")) {
									if (state.get("state") == 0)
										isStart = false;
								}
							}
						}
						if (isStart) {
							mainApp.SaveDate();
							mainApp
									.StartQueryService(4);
							if (Constants.SystemSetting.getInt(
									"queryserv", 1) == 1)
								mainApp.StartHTQCService();
						}
					}
				}
			}.start();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		// Removing through the iterator itself keeps the loop valid while entries are dropped;
		// each map holding this instance's time key goes.
		for(Iterator<HashMap<String, Integer>> iter = mainApp.States.iterator();iter.hasNext();){
			HashMap<String, Integer> element = iter.next();
			if(element.containsKey(time)) iter.remove();
		}
		super.onDestroy();
	}

}
