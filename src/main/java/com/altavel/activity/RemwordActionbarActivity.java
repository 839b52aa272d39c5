/*
 * Base for the action-bar screens. It restores the app session when the activity is recreated from
 * saved state, applies the theme, and tracks whether any screen is in front, so that the
 * background services run only while none is. Each instance adds a map keyed by its creation time
 * to the shared mainApp.States list. It sets that map's 'state' entry to 0 on resume and 1 on
 * stop, and removes the map on destroy.
 */
package com.altavel.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockActivity;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import panso.remwordfour.R;

/**
 * 一些共用的东西.
 */
public class RemwordActionbarActivity extends SherlockActivity {
	private HashMap<String, Integer> StateMap;
	public RemwordApp mainApp;
	public boolean StartService = true;
	/**
	 * Creation time in milliseconds as text; onDestroy uses it as the key that finds this
	 * instance's map in mainApp.States.
	 */
	String time = System.currentTimeMillis() + "";
	public boolean isLight = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp) getApplication();
		if (savedInstanceState != null) {
			if (TextUtils.isEmpty(mainApp.username)) {
				mainApp.IniService("ini");
				mainApp.IniUserDate();
			}
			if (!mainApp.islogin) {
				if (mainApp.UserLogin().getInt("ok") > 0)
					mainApp.islogin = true;
			}
		}
		isLight = Constants.isLight;
		// Theme and window background are set before super.onCreate so the views are built with
		// them.
		this.setTheme(mainApp.THEME);
		this.getWindow().setBackgroundDrawableResource(
				isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		StateMap = new HashMap<String, Integer>();
		StateMap.put(time, 0);
		mainApp.States.add(StateMap);
	}

	@Override
	protected void onResume() {
		if (StartService) {
			mainApp.StopQueryService();
			mainApp.StopHTQCService();
		}
		isLight = Constants.isLight;
		StateMap.put("state", 0);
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
			// After a 2 second wait, services start only if no registered map still has 'state' 0.
			// For example, if screen A stops and screen B resumes within the wait, B's 0 keeps
			// them off. Maps without a 'state' entry do not block, and a missing 'queryserv'
			// setting counts as 1.
			new Thread() {
				@Override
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
		// Matches are collected first and removed afterwards, so the list is not changed while it
		// is being iterated.
		ArrayList<HashMap<String, Integer>> tempList = new ArrayList<HashMap<String, Integer>>();
		for (Iterator<HashMap<String, Integer>> iter = mainApp.States
				.iterator(); iter.hasNext();) {
			HashMap<String, Integer> element = iter
					.next();
			if (element.containsKey(time))
				tempList.add(element);
		}
		mainApp.States.removeAll(tempList);
		super.onDestroy();
	}
}
