/*
 * Shows the app's settings screen as one ListView of HashMap rows. Each row's "id" picks a branch
 * in the item click switch; "type" is 0 for switch rows, whose handlers flip on views.box, and 1
 * for rows that open a screen or dialog and may show an "info" text. onCreate builds the rows
 * (InitMap), then the dialogs that read them (InitDialog), then the adapter; onResume refreshes
 * rows from preferences and loads the notebook list once on a worker thread. Changes go either to
 * the local Constants.editor preferences or, through SetKeyV, to the server and
 * mainApp.DefaultSetting. Resetting a notebook streams progress over a SocketClient in UpDataNote,
 * and a root-only path replaces a system font and reboots.
 */
package com.altavel.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.adapter.RadioButtonAdapter;
import com.altavel.adapter.SettingAdapter;
import com.altavel.adapter.SettingAdapter.SettingViews;
import com.altavel.catchexception.UncaughtExceptionHandler;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.dialog.ShowMessageDialog;
import com.altavel.socket.SocketClient;
import com.altavel.util.Constants;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class SystemSetting extends RemwordActionbarActivity {
	private final String TAG = SystemSetting.class.getSimpleName();
	private ListView listView;
	/**
	 * Created on the first confirmed notebook reset and reused after that; cancelling it sets
	 * isbreak, which the UpDataNote worker loop reads.
	 */
	private ProgressBarDialog updatadialog;
	private SettingAdapter adapter;
	/**
	 * Each of these maps is one row of settingList; the click handlers change them in place and
	 * then call adapter.notifyDataSetChanged so the adapter redraws from them.
	 */
	private HashMap<String, Object> AutoVoiceMap;
	private HashMap<String, Object> settingDictSearch;
	private HashMap<String, Object> settingInfoSearch;
	private ArrayList<HashMap<String, Object>> settingList;
	private HashMap<String, Object> AutoPlay;
	private HashMap<String, Object> defaultNotebMap;
	private HashMap<String, Object> NoteAutoPlay;
	private HashMap<String, Object> QuciAutoPlay;
	private HashMap<String, Object> PlayCount;
	private HashMap<String, Object> PlayDelay;
	private HashMap<String, Object> PlaySwitch;
	private HashMap<String, Object> defaultQuery;
	private HashMap<String, Object> title;
	private HashMap<String, Object> Update;
	private HashMap<String, Object> AutoStartup;
	private HashMap<String, Object> QueryServ;
	private HashMap<String, Object> auto_DownImage;
	private HashMap<String, Object> repairGarbled ;
	private HashMap<String,Object> webRate;
	private HashMap<String, Object> SetSysPath;
	private HashMap<String, Object> ReviewTime ;
	private HashMap<String, Object> repairDate;
	private HashMap<String, Object>clearImgCache;
	private HashMap<String, Object> openZoomButton;
	private HashMap<String,Object> dictReview;
	private HashMap<String, Object> dictSetting;
/**
 * Shown while clearImgCache runs on its worker thread and hidden from there through runOnUiThread.
 */
ProgressBarDialog barDialog;
	/**
	 * Index into noteList of the book picked in noteDialog; row 0 is the "none" entry, so 0 also
	 * stands for no book until onResume matches the saved book name.
	 */
	private int bookindex = 0;
	private Activity activity = this;
	/**
	 * Chooses what the noteDialog confirm button does: true saves the picked book as the default
	 * (row id 1), false starts a reset of the picked book (row id 21).
	 */
	private boolean isDefaultBook = true;
	/**
	 * Guards UpDataNote so that a second reset is ignored while one is still running; the worker
	 * clears it once its socket is closed.
	 */
	private boolean isupdating = false;
	/**
	 * Time stamps in milliseconds used to throttle progress updates: the dialog only changes when
	 * more than 200 ms have passed since the last applied update.
	 */
	private long starttime, endtime;
	private LinearLayout.LayoutParams params;
	private SocketClient upnotesocket;
	/**
	 * Set when the reset progress dialog is cancelled; the worker loop checks it on every pass to
	 * ask the server to stop, and it also suppresses later progress and toasts.
	 */
	private boolean isbreak = false;
	private HashMap<String, Object> resetNotes;
	private ArrayList<HashMap<String, Object>> reviewList;
	private ListView dictReviewList;
	private RadioButtonAdapter dictReviewAapter;
	private ButtonDialog reviewTime;
	/**
	 * Set by the worker when the server answers a reset with ok == -100; Limitstr then holds the
	 * message shown in place of the normal result toast.
	 */
	private boolean IsLimit = false;
	private String Limitstr;
	private ActionBar actionbar = null;
	private HashMap<String, Object>autoUpdateNotes;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow behaves like the back key in onKeyDown: it passes null to
		// mainApp.SetMainInterFace and then finishes, and in both cases super still runs.
		if (item.getItemId() == android.R.id.home) {
			mainApp.SetMainInterFace(null);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Kept in a field so that onDestroy can call restore on the same handler object.
	 */
	private UncaughtExceptionHandler crashHandler;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This handler is installed for the lifetime of this screen, and onDestroy puts back the
		// one it replaced.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(
				this));
		setContentView(R.layout.rf_system_setting);
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_system_setting);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(this.mainApp.getResources().getString(R.string.systemsetting));

		// The list must be found before InitMap, because InitMap adds the account header view to
		// it.
		listView = (ListView) findViewById(R.id.rf_system_setting_list);
		// 初始化Map
		InitMap();
		// 初始化Dialog
		InitDialog();

		// settingList has already been filled by InitMap. The adapter is set only after the header
		// view was added, the order that addHeaderView needs on older Android versions.
		adapter = new SettingAdapter(activity, settingList);
		listView.setAdapter(adapter);
		// Rows are dispatched on the id stored in the row view's tag, not on position, because the
		// header view shifts every position by one.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				SettingViews views;
				if (parent != null) {
					// Header rows and section title rows may carry no SettingViews tag; a null tag
					// skips the switch and the redraw.
					views = (SettingViews) view.getTag();
					if (views != null) {
						switch (views.id) {
						// The cache is deleted on a worker thread; the progress dialog is shown
						// first, and clearImgCache hides it when it is done.
						case 100: {// 清除本地缓存
							barDialog.show();
							new Thread() {
								@Override
								public void run() {
									clearImgCache();
								}
							}.start();
							break;
						}
						case 101: {// 自动更新笔记
							// At click time the box still shows the old state, so a checked box
							// stores 0 and an unchecked one stores 1; the redraw at the end of the
							// listener then shows the new value.
							if(views.box.isChecked()){
								autoUpdateNotes.put("isChecked",0);
								SetKeyV("auto_syncbook", 0);
							}else{
								autoUpdateNotes.put("isChecked",1);
								SetKeyV("auto_syncbook", 1);
							}
							break;
						}
						case 102: {// 修复时间
							mainApp.repairDate(activity);
							break;
						}
						// The zoom flag is only stored in local preferences and never sent to the
						// server; onResume reads it back with a default of 1.
						case 403: {// 缩放按钮
							if(views.box.isChecked()){
								Constants.editor.putInt("zoom", 0);
								Constants.editor.commit();
								openZoomButton.put("isChecked",0);
							}else{
								Constants.editor.putInt("zoom", 1);
								Constants.editor.commit();
								openZoomButton.put("isChecked",1);
							}
							break;
						}

						// reviewTime overrides show so that it loads the saved start and end hours
						// into its fields each time it opens.
						case 7:
							reviewTime.show();
							break;
						case 16: {// 选择系统文件路径
							// Type 3 and request code 1 are passed to SelectFile, and this
							// activity is handed to mainApp.SetSystemsetting right after the
							// start.
							android.content.Intent intent = new android.content.Intent();
							intent.putExtra("type", 3);
							intent.setClass(activity, SelectFile.class);
							startActivityForResult(intent, 1);
							mainApp.SetSystemsetting(SystemSetting.this);
							break;
						}
						case 123: { // 自动下载图片
							if(views.box.isChecked()){
								auto_DownImage.put("isChecked",0);
								SetKeyV("auto_downimage", 0);
							}else{
								auto_DownImage.put("isChecked",1);
								SetKeyV("auto_downimage", 1);
							}
							break;
						}
						case 6: // 选择复习提醒方式
							reviewDialog.show();
							break;
						case 121: { // 设置网络速率
				    		// A new dialog is built on every click. With number input and a 3
				    		// character filter, the stored rate stays between 0 and 999.
				    		final ButtonDialog webRateDialog = new ButtonDialog(activity);
							View webRateEdit = getLayoutInflater().inflate(R.layout.rf_edittext,null);
							
							final EditText weditText = (EditText) webRateEdit.findViewById(R.id.rf_setting_edittext);
							TextView wtxView = (TextView)webRateEdit.findViewById(R.id.rf_setting_text);
							wtxView.setVisibility(View.INVISIBLE);
							weditText.setInputType(InputType.TYPE_CLASS_NUMBER);
							weditText.setGravity(Gravity.CENTER);
							weditText.setSingleLine(true);
							weditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3)});
							weditText.setText(Constants.SystemSetting.getInt("webrate",100)+"");
							weditText.setSelection(weditText.getText().length());
							webRateDialog.setView(webRateEdit);
							webRateDialog.setTitle(mainApp.getString(R.string.webrate));
							webRateDialog.setCancel(getString(R.string.cancel),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											webRateDialog.dismiss();
										}
									});
							
							webRateDialog.setConfirm(mainApp.getResources().getString(R.string.confirm),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											// An empty field counts as 0, so clearing the box and
											// confirming stores webrate 0 and the row shows "(0)".
											String string = "".equals(""+weditText.getText())?"0":""+weditText.getText();									
											int temp = Integer.parseInt(string);
											Constants.editor.putInt("webrate", temp);
											Constants.editor.commit();
											webRate.put("info", "("+temp+")");
											webRateDialog.dismiss();
											adapter.notifyDataSetChanged();
										}
									});
							webRateDialog.show();
							break;
						}
						// autostartup is a boolean preference, unlike most switches here, which
						// store 0 or 1 as an int.
						case 8: { // 开机自启动
							if(views.box.isChecked()){
								AutoStartup.put("isChecked",0);
								Constants.editor.putBoolean("autostartup", false);								
								Constants.editor.commit();
							}else{
								Constants.editor.putBoolean("autostartup", true);
								Constants.editor.commit();
								AutoStartup.put("isChecked",1);
							}
							break;
						}
						case 2: { // 设置默认参数
							if(views.box.isChecked()){
								Constants.editor.putInt("querybox", 0);
								Constants.editor.commit();
								defaultQuery.put("isChecked",0);
							}else{
								Constants.editor.putInt("querybox", 1);
								Constants.editor.commit();
								defaultQuery.put("isChecked",1);
							}
							break;
						}
						// The confirm button first checks for root, then copies the font out of
						// the assets, writes it into the system fonts and reboots only when that
						// shell exits with 0.
						case 9: {//修复乱码
							final ButtonDialog buttonDialog = new ButtonDialog(activity);
							buttonDialog.setTitle(mainApp.getString(R.string.repairgarbled));
							buttonDialog.setContent(mainApp.getString(R.string.repairgarbledinfo));
							buttonDialog.setConfirm(mainApp.getString(R.string.confirm),new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The su commands, waits and sleep run on a worker thread;
									// the dialog and the toasts are posted to the UI thread.
									new Thread() {
										@Override
										public void run() {
									try {
										// haveRoot runs echo through su, so a device without su,
										// or a refused request, shows the no-root toast instead.
										if(haveRoot()){
											// The font has to be copied into mainApp.path first,
											// because the cat command in FontChanger reads it from
											// there.
											copyAssetFile("DroidSans.ttf", mainApp.path);
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													buttonDialog.dismiss();
												}
											});
											// Waits one second before asking su to reboot; any
											// other exit code shows the error toast and leaves the
											// device running.
											if (FontChanger()==0){
												Thread.sleep(1000);
												Runtime.getRuntime().exec("su -c reboot");
											}else{
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mainApp.getToast(mainApp.getString(R.string.repairgarblederror)).show();
													}
												});
											}
										}else{
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													mainApp.getToast(mainApp.getString(R.string.repairgarbledroot)).show();
												}
											});
										}
									} catch (Exception e) {
									}
										}
									}.start();
								}
							});
							buttonDialog.setCancel(mainApp.getString(R.string.cancel),new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									buttonDialog.dismiss();
								}
							});
							buttonDialog.show();
							break;
						}
						// auto_play, note_autoplay and getwordplay follow the same pattern:
						// SetKeyV sends the new 0 or 1 to the server and records it in
						// DefaultSetting.
						case 10: {// 设置自动播放音频
							if(views.box.isChecked()){
								SetKeyV("auto_play",0);
								AutoPlay.put("isChecked", 0);
							}else{
								SetKeyV("auto_play",1);
								AutoPlay.put("isChecked", 1);
							}
							break;
						}
						case 17: {// 设置单词本自动播放
							if(views.box.isChecked()){
								SetKeyV("note_autoplay",0);
								NoteAutoPlay.put("isChecked", 0);
							}else{
								SetKeyV("note_autoplay",1);
								NoteAutoPlay.put("isChecked", 1);
							}
							break;
						}
						case 20: {// 设置快速查词自动播放
							if(views.box.isChecked()){
								SetKeyV("getwordplay",0);
								QuciAutoPlay.put("isChecked", 0);
							}else{
								SetKeyV("getwordplay",1);
								QuciAutoPlay.put("isChecked", 1);
							}
							break;
						}

						case 11: {// 设置默认单词播放次数
				    		// Input is limited to two digits, so the count stays between 0 and 99;
				    		// when DefaultSetting has no play_count, the field shows 1.
				    		final ButtonDialog playCount = new ButtonDialog(activity);
							View Count = getLayoutInflater().inflate(R.layout.rf_edittext,null);
							final EditText editText = (EditText) Count.findViewById(R.id.rf_setting_edittext);
							TextView txView = (TextView)Count.findViewById(R.id.rf_setting_text);
							txView.setText("次");
							editText.setInputType(InputType.TYPE_CLASS_NUMBER);
							editText.setGravity(Gravity.CENTER);
							editText.setSingleLine(true);
							editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2)});
							editText.setText(mainApp.DefaultSetting.containsField("play_count")?mainApp.DefaultSetting.getInt("play_count")+"":1+"");
							editText.setSelection(editText.getText().length());
							playCount.setView(Count);
							playCount.setTitle(mainApp.getString(R.string.playcount));
							playCount.setCancel(getString(R.string.cancel),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											playCount.dismiss();
										}
									});
							
							playCount.setConfirm(mainApp.getResources().getString(R.string.confirm),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											String string = "".equals(""+editText.getText())?"0":""+editText.getText();									
											int temp = Integer.parseInt(string);
											// A message is only sent when the value differs from
											// the stored one (1 when missing). SetKeyV updates
											// DefaultSetting before the row text is rebuilt, so
											// typing 3 makes the row read "3次".
											if((mainApp.DefaultSetting.containsField("play_count")?mainApp.DefaultSetting.getInt("play_count"):1) != temp){
												SetKeyV("play_count",temp);
												PlayCount.put("info", (mainApp.DefaultSetting.containsField("play_count")?
														mainApp.DefaultSetting.getInt("play_count"):1)+"次");
												adapter.notifyDataSetChanged();
											}
											playCount.dismiss();
										}
									});
							playCount.show();
							break;
						}
						case 12: {// 设置单词间隔播放延时
				    		// Same flow as the play count dialog, but with six digits (0 to
				    		// 999999) and a default of 1000 when play_delay is missing.
				    		final ButtonDialog playDelay = new ButtonDialog(activity);
							View playDelayView = getLayoutInflater().inflate(R.layout.rf_edittext,null);
							final EditText playDelayeditText = (EditText) playDelayView.findViewById(R.id.rf_setting_edittext);
							TextView txView = (TextView)playDelayView.findViewById(R.id.rf_setting_text);
							txView.setText("毫秒");
							playDelayeditText.setInputType(InputType.TYPE_CLASS_NUMBER);
							playDelayeditText.setGravity(Gravity.CENTER);
							playDelayeditText.setSingleLine(true);
							playDelayeditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(6)});
							playDelayeditText.setText(mainApp.DefaultSetting.containsField("play_delay")?mainApp.DefaultSetting.getInt("play_delay")+"":1000+"");
							playDelayeditText.setSelection(playDelayeditText.getText().length());
							playDelay.setView(playDelayView);
							playDelay.setTitle(mainApp.getResources().getString(R.string.playdelay));
							playDelay.setCancel(mainApp.getResources().getString(R.string.cancel),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											playDelay.dismiss();
										}
									});
							
							playDelay.setConfirm(mainApp.getResources().getString(R.string.confirm),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											String string = "".equals(""+playDelayeditText.getText())?"0":""+playDelayeditText.getText();									
											int temp = Integer.parseInt(string);
											// Entering the value already stored (1000 if none)
											// just closes the dialog without a server call.
											if((mainApp.DefaultSetting.containsField("play_delay")?mainApp.DefaultSetting.getInt("play_delay"):1000) != temp){
												SetKeyV("play_delay",temp);
												PlayDelay.put("info", (mainApp.DefaultSetting.containsField("play_delay")?
														mainApp.DefaultSetting.getInt("play_delay"):1000)+"毫秒");
												adapter.notifyDataSetChanged();
											}
											playDelay.dismiss();
										}
									});
							playDelay.show();
							break;
						}
						// auto_checkdict goes through SetKeyV, so it reaches the server as well as
						// DefaultSetting.
						case 13: {// 自动检查词典
							if(views.box.isChecked()){
								dictSetting.put("isChecked",0);
								SetKeyV("auto_checkdict",0);
							}else{
								dictSetting.put("isChecked",1);
								SetKeyV("auto_checkdict",1);
							}
							break;
						}
						case 14: { //选择字典文件路径
							// Unlike the row with id 16, this intent carries no "type" extra; the
							// request code is 1 in both cases.
							android.content.Intent nIntent = new android.content.Intent();
							nIntent.setClass(activity, SelectFile.class);
							startActivityForResult(nIntent, 1);
							mainApp.SetSystemsetting(SystemSetting.this);
							break;
						}
						case 15: {// 设置单次间隔播放延时
				    		// Mirrors the play delay dialog, but for the play_switch key, with the
				    		// same six digit limit and 1000 default.
				    		final ButtonDialog playSwitch = new ButtonDialog(activity);
							View playSwitchView = getLayoutInflater().inflate(R.layout.rf_edittext,null);
							final EditText playSwitchditText = (EditText) playSwitchView.findViewById(R.id.rf_setting_edittext);
							TextView txView1 = (TextView)playSwitchView.findViewById(R.id.rf_setting_text);
							txView1.setText("毫秒");
							playSwitchditText.setInputType(InputType.TYPE_CLASS_NUMBER);
							playSwitchditText.setGravity(Gravity.CENTER);
							playSwitchditText.setSingleLine(true);
							playSwitchditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(6)});
							playSwitchditText.setText(mainApp.DefaultSetting.containsField("play_switch")?mainApp.DefaultSetting.getInt("play_switch")+"":1000+"");
							playSwitchditText.setSelection(playSwitchditText.getText().length());
							playSwitch.setView(playSwitchView);
							playSwitch.setTitle(mainApp.getResources().getString(R.string.playswitch));
							playSwitch.setCancel(mainApp.getResources().getString(R.string.cancel),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											playSwitch.dismiss();
										}
									});
							
							playSwitch.setConfirm(mainApp.getResources().getString(R.string.confirm),new android.view.View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											String string = "".equals(""+playSwitchditText.getText())?"0":""+playSwitchditText.getText();									
											int temp = Integer.parseInt(string);
											if((mainApp.DefaultSetting.containsField("play_switch")?mainApp.DefaultSetting.getInt("play_switch"):1000) != temp){
												SetKeyV("play_switch",temp);
												PlaySwitch.put("info", (mainApp.DefaultSetting.containsField("play_switch")?
														mainApp.DefaultSetting.getInt("play_switch"):1000)+"毫秒");
												adapter.notifyDataSetChanged();
											}
											playSwitch.dismiss();
										}
									});
							playSwitch.show();
							break;
						}	
						case 21:
							// The book list keeps the last selection; the confirm handler then
							// resets the book at bookindex rather than saving a default.
							isDefaultBook = false;
							noteDialog.setTitle(mainApp.getResources().getString(R.string.resetNotesSelect));
							noteDialog.show();
							break;
						case 420:{
							// Rows 420 and 421 open the same SettingDictSearch screen, told apart
							// only by the "type" extra, 0 or 1.
							Intent intent = new Intent();
							intent.putExtra("type", 0);
							intent.setClass(activity, SettingDictSearch.class);
							startActivity(intent);
						break;
						}
						case 421:{
							Intent intent = new Intent();
							intent.putExtra("type", 1);
							intent.setClass(activity, SettingDictSearch.class);
							startActivity(intent);
						break;
					}
						case 5: { // 设置自动下载发音
							if(views.box.isChecked()){
								AutoVoiceMap.put("isChecked",0);
								SetKeyV("auto_downsound",0);
							}else{
								AutoVoiceMap.put("isChecked",1);
								SetKeyV("auto_downsound",1);
							}
							break;
						}
						
						case 111:{
							Intent upintent=new Intent();
							upintent.setClass(SystemSetting.this, UpdateVip.class);
							startActivity(upintent);
							break;
						}
						case 1:{// 选择默认笔记本
							// The stored bookindex is marked again before showing, so a selection
							// clicked and then cancelled earlier does not stay checked.
							isDefaultBook = true;
							int tempIndex = noteList.size();
							for(int i =0; i< tempIndex;i++){
								if(i == bookindex){
									noteList.get(i).put("isChecked",1);
								}else{
									noteList.get(i).put("isChecked",0);
								}
							}
							// With more than three books the list gets a fixed height of 230
							// pixels; otherwise it keeps the layout params set earlier.
							if(noteList.size()>3){
							params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 230);
							noteListView.setLayoutParams(params);
							}
							
							noteAdapter.notifyDataSetChanged();
							noteDialog.setTitle(mainApp.getResources().getString(R.string.defaultnotess2));
							noteDialog.show();
							break;
						}
						// queryserv is a local int preference only; InitMap reads it with a
						// default of 1.
						case 1001: { // 查询服务开关
							if(views.box.isChecked()){
								Constants.editor.putInt("queryserv", 0);
								Constants.editor.commit();
								QueryServ.put("isChecked",0);
							}else{
								Constants.editor.putInt("queryserv", 1);
								Constants.editor.commit();
								QueryServ.put("isChecked", 1);
							}
							break;
						}
						// Like autostartup, autoupdate is a boolean preference; onResume turns it
						// back into 1 or 0 for the row.
						case 3: {// 检查更新
							if(views.box.isChecked()){
								Update.put("isChecked",0);
								Constants.editor.putBoolean("autoupdate", false);
								Constants.editor.commit();
							}else{
								Constants.editor.putBoolean("autoupdate", true);
								Constants.editor.commit();
								Update.put("isChecked",1);
							}
							break;
						}
						default:
							break;
						}
						// One redraw after every branch makes the map changes of the switch cases
						// visible; dialog branches redraw again after confirming.
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

	}
	
	// 以root权限执行命令
	protected int execRootCmdSilent(String cmd) {
		// Starts su, writes the command and then exit to its stdin, waits for it to finish, then
		// reads stdout and stderr in full for the log. It returns the exit code, or -1 if any step
		// throws.
		int result = -1;
		DataOutputStream dos = null;

		try {
			Process p = getSu();
			dos = new DataOutputStream(p.getOutputStream());

			dos.writeBytes(cmd + "\n");

			dos.flush();
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
			StringBuilder infoMsg = new StringBuilder();
			StringBuilder erroeMsg = new StringBuilder();
	
			BufferedReader successResult = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			BufferedReader errorResult = new BufferedReader(
					new InputStreamReader(p.getErrorStream()));
			String s ;
			while ((s = successResult.readLine()) != null) {
				infoMsg.append(s).append("\n");
			}
			while ((s = errorResult.readLine()) != null) {
				erroeMsg.append(s).append("\n");
			}           
			result = p.exitValue();

			mainApp.mainLog(Log.WARN, "infoMsg", infoMsg.toString());
			mainApp.mainLog(Log.WARN, "errorMsg", erroeMsg.toString());
			mainApp.mainLog(Log.WARN, "responseCode", result+"");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	protected boolean haveRoot(){
		// An exit code of 0 means su accepted and ran the command, which is the only case taken as
		// root access.
		int i = execRootCmdSilent("echo test"); // 通过执行测试命令来检测
		return i == 0;
	}
	
	//修复乱码
	protected int FontChanger(){
		// Sends the whole command batch to a single su shell: remount /system as writable, open
		// the fonts folder, overwrite DroidSans.ttf with the copy in mainApp.path, set the
		// permissions, then exit. The shell's exit code is logged and returned.
		Process sh = null;
		DataOutputStream os = null;
		try {
		sh = getSu();
		os = new DataOutputStream(sh.getOutputStream());

		os.writeBytes("mount -t yaffs2 -o remount,rw /dev/block/mtdblock3 /system\n");
		os.writeBytes("chmod 777 /system/fonts\n");
		// Reads the file that copyAssetFile wrote into mainApp.path.
		os.writeBytes("cat " +mainApp.path+"/DroidSans.ttf>/system/fonts/DroidSans.ttf\n");
		os.writeBytes("chmod 666 /system/fonts/*\n");
		os.writeBytes("exit\n");
		os.flush();
		sh.waitFor();
		StringBuilder infoMsg = new StringBuilder();
		StringBuilder erroeMsg = new StringBuilder();

		BufferedReader successResult = new BufferedReader(
				new InputStreamReader(sh.getInputStream()));
		BufferedReader errorResult = new BufferedReader(
				new InputStreamReader(sh.getErrorStream()));
		String s ;
		while ((s = successResult.readLine()) != null) {
			infoMsg.append(s).append("\n");
		}
		while ((s = errorResult.readLine()) != null) {
			erroeMsg.append(s).append("\n");
		}           
		int result = sh.exitValue();
		mainApp.mainLog(Log.WARN, "infoMsg", infoMsg.toString());
		mainApp.mainLog(Log.WARN, "errorMsg", erroeMsg.toString());
		mainApp.mainLog(Log.WARN, "responseCode", result+"");
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
			try {
				os.close();
			} catch (Exception e) {
				mainApp.mainLog(Log.WARN, SystemSetting.class.getSimpleName(), e.getMessage());
			}
		}
		return sh.exitValue();
	}
	
	protected Process getSu() throws IOException {
		// Uses /system/bin/su when it exists, otherwise /system/xbin/su without checking it; if
		// neither is present, Runtime.exec throws an IOException.
		String su = "/system/bin/su";
		if (!new File(su).exists()) {
			su = "/system/xbin/su";
		}
		return Runtime.getRuntime().exec(su);
	}
	
	// 获取assets目录下的文件
		private boolean copyAssetFile(String assetsFileName, String filePath) {
			try {
				int len = -1;
				// An existing target file is deleted before the asset is copied over it in 1024
				// byte chunks.
				InputStream is = getResources().getAssets().open(assetsFileName);
				File outFile = new File(filePath, assetsFileName);
				
				if(outFile.exists()){
					outFile.delete();
				}
				OutputStream os = new FileOutputStream(outFile);
				byte[] buff = new byte[1024];
				// read returns -1 at the end of the asset, which ends the loop.
				while ((len = is.read(buff)) > 0) {
					os.write(buff, 0, len);
				}
				is.close();
				os.close();
				return true;
			} catch (IOException e) {
				System.out.println("copy file error");
				e.printStackTrace();
			}
			return true;
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the up arrow: the main interface reference is cleared and the
		// screen finishes.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			mainApp.SetMainInterFace(null);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the account header and every row in display order, plus the review style list view
	 * that reviewDialog shows. InitDialog sets that view into its dialog, so it has to run after
	 * this.
	 */
	private void InitMap() {
		settingList = new ArrayList<HashMap<String, Object>>();
		LinearLayout linear = (LinearLayout) getLayoutInflater().inflate(R.layout.rf_systemsetting_header, null);
		TextRate = (TextView) linear.findViewById(R.id.rf_curnotesize);
		TextLedge = (TextView) linear.findViewById(R.id.rf_uservipledge);
		probar = (ProgressBar) linear.findViewById(R.id.rf_notesizerate);
		
		// Loads the settings before any DefaultSetting field is read below.
		mainApp.GetSystemSetting();
		long total =0, curtal =0 ;
		String vip = null;
		if(mainApp.DefaultSetting.containsField("base_capacity")){
			// Capacities are in bytes and are turned into whole MiB by integer division: 524288000
			// bytes becomes 500.
			total = mainApp.DefaultSetting.getLong("base_capacity")/1048576;
		}
		if(mainApp.DefaultSetting.containsField("current_capacity")){
			curtal =mainApp.DefaultSetting.getLong("current_capacity")/1048576;
		}
		if(mainApp.DefaultSetting.containsField("vip_expire")){
			vip =mainApp.DefaultSetting.getString("vip_expire");
		}
		// A missing expiry, or one with at most one character, counts as no paid space and shows
		// the buy prompt.
		if( vip==null || vip.length() <= 1){
			TextLedge.setText("点击购买空间");
		}else{
			 long days = timeDay(vip);
			 String temp = mainApp.getResources().getString(R.string.unlimittimeout).replace("[0]", days+"");
			 // Fewer than ten days left are shown in red by wrapping the number in a font tag
			 // before Html.fromHtml.
			 if(days < 10){
				 TextLedge.setText(Html.fromHtml(mainApp.getResources().getString(R.string.unlimittimeout).replace("[0]", "<font color='red'>"+days+"</font>")));
			 }else{
				 TextLedge.setText(temp);
			 }
		}
		
		// Usage is shown only when both values are positive. Example: 120 of 500 MiB gives rate
		// 12000 / 500 = 24.0, shown as 24.0%. Usage below 1 MiB rounds down to 0 and shows 0%.
		if(total !=0&& curtal != 0&&curtal >0){
			float rate = 100 * curtal;
			rate = rate/total;
			if(rate > 100){
				rate = 100;
			}
			if(total < 0){
				total = 0 ;
			}
			probar.setProgress((int) rate);
			TextRate.setText("当前用户："+mainApp.username+"\n"+"永久空间："+total+"M，"+"已使用："+String.format("%.1f", rate)+"%");
			
		}else{
			if(total < 0){
				total = 0 ;
			}
			TextRate.setText("当前用户："+mainApp.username+"\n"+"永久空间："+total+"M，"+"已使用："+"0%");
		}
	
		// Gives the header view the id 0.
		linear.setId(0);
		listView.addHeaderView(linear);

		// The header opens the purchase screen only when a network is available, otherwise it
		// shows a toast.
		linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainApp.isNetworkAvailable(SystemSetting.this)){
					Intent uintent=new Intent();
					uintent.setClass(SystemSetting.this, UpdateVip.class);
					startActivity(uintent);
				}else {
					mainApp.getToast(mainApp.getResources().getString(R.string.intenetFalse)).show();
				}
			}
		});

		// Section header rows carry "title" and a name but no "id".
		title = new HashMap<String, Object>();
		title.put("title", 1);
		title.put("name", "笔记本");
		settingList.add(title);
		
		defaultNotebMap = new HashMap<String, Object>();
		defaultNotebMap.put("name",mainApp.getResources().getString(R.string.defaultnotess2));
		defaultNotebMap.put("id", 1);
		defaultNotebMap.put("type", 1);
		// Starts unchecked; onResume sets its info to the saved book name.
		defaultNotebMap.put("isChecked", 0);
		settingList.add(defaultNotebMap);
		
		autoUpdateNotes = new HashMap<String, Object>();
		autoUpdateNotes.put("name",mainApp.getResources().getString(R.string.autosyncbook));
		autoUpdateNotes.put("id", 101);
		autoUpdateNotes.put("type", 0);
		// Switch rows read their saved 0 or 1 from DefaultSetting and fall back to 1 when the key
		// is missing.
		autoUpdateNotes.put("isChecked", mainApp.DefaultSetting.containsField("auto_syncbook")?mainApp.DefaultSetting.getInt("auto_syncbook"):1);
		settingList.add(autoUpdateNotes);
		
		resetNotes = new HashMap<String, Object>();
		resetNotes.put("name", mainApp.getResources().getString(R.string.resetnotes));
		resetNotes.put("id", 21);
		resetNotes.put("type", 1);
		resetNotes.put("isChecked", 0);
		resetNotes.put("desc", mainApp.getResources().getString(R.string.resetnotesinfo));
		// An empty info string; the reset itself is chosen through noteDialog.
		resetNotes.put("info", "");
		settingList.add(resetNotes);

		title = new HashMap<String, Object>();
		title.put("title", 1);
		title.put("name", "词典");
		settingList.add(title);
		
		dictSetting = new HashMap<String, Object>();
		dictSetting.put("name", mainApp.getResources().getString(R.string.checkdict));
		dictSetting.put("id", 13);
		dictSetting.put("type", 0);
		dictSetting.put("isChecked", mainApp.DefaultSetting.containsField("auto_checkdict")?mainApp.DefaultSetting.getInt("auto_checkdict"):1);
		settingList.add(dictSetting);

		settingDictSearch = new HashMap<String, Object>();
		settingDictSearch.put("name", mainApp.getResources().getString(R.string.settinginfo));
		settingDictSearch.put("id", 420);
		settingDictSearch.put("type", 1);
		settingDictSearch.put("isChecked", 0);
		settingDictSearch.put("info", "");
		settingList.add(settingDictSearch);
		HashMap<String, Object> offlineDicts = new HashMap<String, Object>();
		offlineDicts.put("name", mainApp.getResources().getString(R.string.settingdict));
		offlineDicts.put("id", 421);
		offlineDicts.put("type", 1);
		offlineDicts.put("isChecked", 0);
		offlineDicts.put("info", "");
		settingList.add(offlineDicts);

		title = new HashMap<String, Object>();
		title.put("title", 1);
		title.put("name", "语音");
		settingList.add(title);
		
		AutoVoiceMap = new HashMap<String, Object>();
		AutoVoiceMap.put("name", mainApp.getResources().getString(R.string.autovoice));
		AutoVoiceMap.put("id", 5);
		AutoVoiceMap.put("type", 0);
		// The 1 here is only a first value: onResume puts the auto_downsound value read from
		// DefaultSetting in its place.
		AutoVoiceMap.put("isChecked", 1);
		settingList.add(AutoVoiceMap);
		
		AutoPlay = new HashMap<String, Object>();
		AutoPlay.put("name", mainApp.getResources().getString(R.string.autoplay));
		AutoPlay.put("id", 10);
		AutoPlay.put("type", 0);
		AutoPlay.put("isChecked", mainApp.DefaultSetting.containsField("auto_play")?mainApp.DefaultSetting.getInt("auto_play"):1);
		settingList.add(AutoPlay);
		
		NoteAutoPlay = new HashMap<String, Object>();
		NoteAutoPlay.put("name", mainApp.getResources().getString(R.string.noteautoplay));
		NoteAutoPlay.put("id", 17);
		NoteAutoPlay.put("type", 0);
		NoteAutoPlay.put("isChecked", mainApp.DefaultSetting.containsField("note_autoplay")?mainApp.DefaultSetting.getInt("note_autoplay"):1);
		settingList.add(NoteAutoPlay);
		
		QuciAutoPlay = new HashMap<String, Object>();
		QuciAutoPlay.put("name", mainApp.getResources().getString(R.string.quciautoplay));
		QuciAutoPlay.put("id", 20);
		QuciAutoPlay.put("type", 0);
		QuciAutoPlay.put("isChecked", mainApp.DefaultSetting.containsField("getwordplay")?mainApp.DefaultSetting.getInt("getwordplay"):1);
		settingList.add(QuciAutoPlay);
		
		PlayCount = new HashMap<String, Object>();
		PlayCount.put("name", mainApp.getResources().getString(R.string.playcount));
		PlayCount.put("id", 11);
		PlayCount.put("type", 1);
		PlayCount.put("isChecked", 0);
		// The info text joins the number and its unit, "1次" when play_count is missing.
		PlayCount.put("info", (mainApp.DefaultSetting.containsField("play_count")?
				mainApp.DefaultSetting.getInt("play_count"):1)+"次");
		settingList.add(PlayCount);
		
		PlayDelay = new HashMap<String, Object>();
		PlayDelay.put("name", mainApp.getResources().getString(R.string.playdelay));
		PlayDelay.put("id", 12);
		PlayDelay.put("type", 1);
		PlayDelay.put("isChecked", 0);
		PlayDelay.put("info", (mainApp.DefaultSetting.containsField("play_delay")?
				mainApp.DefaultSetting.getInt("play_delay"):1000)+"毫秒");
		settingList.add(PlayDelay);
		
		PlaySwitch = new HashMap<String, Object>();
		PlaySwitch.put("name", mainApp.getResources().getString(R.string.playswitch));
		PlaySwitch.put("id", 15);
		PlaySwitch.put("type", 1);
		PlaySwitch.put("isChecked", 0);
		PlaySwitch.put("info", (mainApp.DefaultSetting.containsField("play_switch")?
				mainApp.DefaultSetting.getInt("play_switch"):1000)+"毫秒");
		settingList.add(PlaySwitch);


		title = new HashMap<String, Object>();
		title.put("title", 1);
		title.put("name", "系统");
		settingList.add(title); 
		
		openZoomButton = new HashMap<String, Object>();
		openZoomButton.put("name", mainApp.getResources().getString(R.string.zoombutton));
		openZoomButton.put("id", 403);
		openZoomButton.put("type",0);
		// The zoom, query and update rows get their real state from preferences in onResume, so
		// these first values are overwritten before the screen is shown.
		openZoomButton.put("isChecked", 0);
		settingList.add(openZoomButton);
		
		defaultQuery = new HashMap<String, Object>();
		defaultQuery.put("name", mainApp.getResources().getString(R.string.defaultquery1));
		defaultQuery.put("id", 2);
		defaultQuery.put("type", 0);
		defaultQuery.put("isChecked", 0);
		settingList.add(defaultQuery);
		
		Update = new HashMap<String, Object>();
		Update.put("name", mainApp.getResources().getString(R.string.update));
		Update.put("id", 3);
		Update.put("type", 0);
		Update.put("isChecked", 1);
		settingList.add(Update);

		auto_DownImage = new HashMap<String, Object>();
		auto_DownImage.put("name", mainApp.getResources().getString(R.string.auto_downimage));
		auto_DownImage.put("id", 123);
		auto_DownImage.put("type", 0);
		auto_DownImage.put("isChecked", 1);
		settingList.add(auto_DownImage);

		AutoStartup = new HashMap<String, Object>();
		AutoStartup.put("name", mainApp.getResources().getString(R.string.autostartup));
		AutoStartup.put("id", 8);
		AutoStartup.put("type", 0);
		// autostartup defaults to true, so a fresh install shows this row checked.
		AutoStartup.put("isChecked", Constants.SystemSetting.getBoolean("autostartup", true)?1:0);
		settingList.add(AutoStartup);
		
		QueryServ = new HashMap<String, Object>();
		QueryServ.put("name", mainApp.getResources().getString(R.string.queryserv));
		QueryServ.put("id", 1001);
		QueryServ.put("type", 0);
		// queryserv is stored as an int, 1 when unset, and is used as the row state directly.
		int flag = Constants.SystemSetting.getInt("queryserv", 1);
		QueryServ.put("isChecked",flag);
		settingList.add(QueryServ);
		
		webRate = new HashMap<String, Object>();
		webRate.put("name", mainApp.getResources().getString(R.string.webrate));
		webRate.put("id", 121);
		webRate.put("type", 1);
		webRate.put("isChecked", 0);
		// Shown in brackets, "(100)" when no rate was saved.
		webRate.put("info", "("+Constants.SystemSetting.getInt("webrate",100)+")");
		settingList.add(webRate);
		
		repairGarbled = new HashMap<String, Object>();
		repairGarbled.put("name", mainApp.getResources().getString(R.string.repairgarbled));
		 repairGarbled.put("id", 9);
		 repairGarbled.put("type", 1);
		 repairGarbled.put("isChecked", 0);
		 repairGarbled.put("desc", mainApp.getResources().getString(R.string.repairGarbled));
		 repairGarbled.put("info", "");
		settingList.add(repairGarbled);
		
		
		repairDate = new HashMap<String, Object>();
		repairDate.put("name", mainApp.getResources().getString(R.string.modingtitle));
		repairDate.put("id",102);
		repairDate.put("type", 1);
		repairDate.put("isChecked", 0);
		repairDate.put("info", "");
		settingList.add(repairDate);
		
		clearImgCache = new HashMap<String, Object>();
		clearImgCache.put("name", "清除缓存");
		clearImgCache.put("id", 100);
		clearImgCache.put("type", 1);
		clearImgCache.put("desc", mainApp.getResources().getString(R.string.clearImgCache));
		clearImgCache.put("isChecked", 0);
		clearImgCache.put("info", "");
		settingList.add(clearImgCache);
		
		// The saved alarm style is an index into R.array.dictreview, 4 when unset;
		// reviewNames[reviewTemp] below needs it to be a valid index.
		int reviewTemp = Constants.SystemSetting.getInt("remword_alarmStyle", 4);
		reviewList = new ArrayList<HashMap<String,Object>>();
		final String[] reviewNames = mainApp.getResources().getStringArray(R.array.dictreview);
		for (int i=0; i<reviewNames.length; i++) {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("name", reviewNames[i]);
			// Exactly one entry, the saved one, starts checked.
			if(i == reviewTemp){
				hashMap.put("isChecked",1);
			}else{
				hashMap.put("isChecked",0);
			}
			reviewList.add(hashMap);
		}
		dictReviewList = new ListView(activity);
		dictReviewList.setDivider(mainApp.getDrawable(activity, R.drawable.rf_noteslistline));
		dictReviewList.setCacheColorHint(getResources().getColor(R.color.transparent_background1));
		dictReviewAapter = new RadioButtonAdapter(activity,reviewList);
		dictReviewList.setAdapter(dictReviewAapter);
		
		// Picking an entry checks only that entry, saves its position as the alarm style, copies
		// its name into the row's info and closes the dialog.
		dictReviewList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				for(int i=0;i<reviewList.size();i++){
					if(i == position){
						reviewList.get(i).put("isChecked", 1);
					}else{
						reviewList.get(i).put("isChecked", 0);
					}
				}
				dictReviewAapter.notifyDataSetChanged();
				Constants.editor.putInt("remword_alarmStyle", position);
				Constants.editor.commit();
				// dictReview is assigned below, before any click can happen, so the listener
				// always finds it.
				dictReview.put("info", reviewNames[position]);
				adapter.notifyDataSetChanged();
				reviewDialog.dismiss();
			}
		});
		
		dictReview = new HashMap<String, Object>();
		dictReview.put("name",mainApp.getResources().getString(R.string.dictreview));
		dictReview.put("type",1);
		dictReview.put("id",6);
		dictReview.put("isChecked", 0);
		dictReview.put("info", reviewNames[reviewTemp]);
		settingList.add(dictReview);
		
		ReviewTime = new HashMap<String, Object>();
		ReviewTime.put("name",mainApp.getResources().getString(R.string.reviewtime));
		ReviewTime.put("type",1);
		ReviewTime.put("isChecked", 0);
		ReviewTime.put("id",7);
		// Start and end hours are stored as strings, "0" and "24" by default, and framed by the
		// three reviewtime strings.
		ReviewTime.put("info",
				mainApp.getResources().getString(R.string.reviewtime1)+
				Constants.SystemSetting.getString("remword_alarmStartTime", "0")+
				mainApp.getResources().getString(R.string.reviewtime2)+
				Constants.SystemSetting.getString("remword_alarmEndTime", "24")+
				mainApp.getResources().getString(R.string.reviewtime3));
		settingList.add(ReviewTime);
		
		// The info text of this row is the current mainApp.path, set again on every resume.
		SetSysPath = new HashMap<String, Object>();
		SetSysPath.put("name", mainApp.getResources().getString(R.string.setsyspath));
		SetSysPath.put("id", 16);
		SetSysPath.put("type", 1);
		SetSysPath.put("isChecked", 0);
		settingList.add(SetSysPath);
	}
	/**
	 * Builds the progress dialog, the notebook picker, the review style dialog and the review
	 * hours dialog; the notebook and review lists they show are filled elsewhere.
	 */
	private void InitDialog() {
		barDialog=mainApp.showProgress(this, false);
		noteDialog = new ButtonDialog(this);
		noteDialog.setTitle(mainApp.getResources().getString(R.string.defaultnotess2));
		noteDialog.setConfirm(
				mainApp.getResources().getString(R.string.confirm),
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						noteDialog.dismiss();
						// When saving a default, the server call is sent and the row then shows
						// the picked book's name, replacing the book_name text that
						// SetDefaultBookId put there.
						if (isDefaultBook) {
							SetDefaultBookId(""+noteList.get(bookindex).get("id"));
							defaultNotebMap.put("info", noteList.get(bookindex).get("name"));
							adapter.notifyDataSetChanged();
						} else {
							String bookmap = noteList.get(bookindex).get("id").toString();
							// The "none" row has an empty id, so confirming a reset with it
							// selected does nothing.
							if (bookmap == null || bookmap.length() < 1){
								return;
							}
							final String bookid = bookmap;
							final ButtonDialog ndialog = new ButtonDialog(SystemSetting.this);
							ndialog.setTitle(mainApp.getResources().getString(R.string.dialogtitle));
							ndialog.setContent(mainApp.getResources().getString(R.string.resetnoteexplain));
							ndialog.setCancel(mainApp.getResources().getString(R.string.cancel),
									new android.view.View.OnClickListener() {

										@Override
										public void onClick(View v) {
											ndialog.dismiss();
										}
									});
							ndialog.setConfirm(mainApp.getResources().getString(R.string.confirm),
									new android.view.View.OnClickListener() {

										@Override
										public void onClick(View v) {
											ndialog.dismiss();
											if (mainApp.isNetworkAvailable(SystemSetting.this)) {
												// The progress dialog is built once and kept, so its
												// cancel listener and texts are set only the first
												// time.
												if(updatadialog==null){
													updatadialog = new ProgressBarDialog(SystemSetting.this,2,isLight);
													updatadialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
														public void onCancel(DialogInterface dialog) {
															isbreak = true;
															updatadialog.dismiss();
														}
													});
													updatadialog.SetDownText(mainApp.getResources().getString(R.string.resetnotedata));
													updatadialog.SetTitleText(mainApp.getResources().getString(R.string.dialogtitle));
												}
												
												updatadialog.show();
												// Called only after the progress dialog is shown,
												// because UpDataNote may dismiss it at once when
												// storage is not available.
												UpDataNote(bookid);
											} else {
												mainApp.getToast(mainApp.getResources().getString(R.string.systemerror2)).show();
											}
										}
									});
							ndialog.show();
						}
					}
				});

		noteDialog.setCancel(mainApp.getResources().getString(R.string.cancel),
				new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						noteDialog.dismiss();
					}
				});
		noteListView = new ListView(activity);
		noteListView.setCacheColorHint(getResources().getColor(R.color.transparent_background1));
		noteListView.setDivider(mainApp.getDrawable(activity,
				R.drawable.rf_noteslistline));
		noteList = new ArrayList<HashMap<String, Object>>();
		noteAdapter = new RadioButtonAdapter(activity, noteList);
		// The picker starts at wrap content height; the click handler and onResume change it to
		// 230 pixels once there are more than three books.
		params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		noteListView.setLayoutParams(params);
		noteListView.setAdapter(noteAdapter);
		
		noteDialog.setView(noteListView);
		// Acts like a radio group: the clicked row becomes the only checked one and its index is
		// stored in bookindex, which the confirm button reads.
		noteListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if (parent != null) {
					for(int i =0; i< noteList.size();i++){
						if(position == i ){
							noteList.get(i).put("isChecked",1);
							bookindex = i;
						}else{
							noteList.get(i).put("isChecked",0);
						}
					}
					 noteAdapter.notifyDataSetChanged();
				}
			}
		});
		
		
		reviewDialog = new ButtonDialog(activity);
		reviewDialog.setTitle(mainApp.getResources().getString(R.string.dictreview));
		reviewDialog.setView(dictReviewList);
		// The review style dialog has only a close button, because a choice is saved as soon as it
		// is tapped.
		reviewDialog.setConfirm(mainApp.getResources().getString(R.string.close), new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reviewDialog.dismiss();
			}
		});
		
		View view = getLayoutInflater().inflate(R.layout.rf_reviewtime, null);
				
		final EditText end = (EditText)view.findViewById(R.id.rf_time_end);
		final EditText start = (EditText)view.findViewById(R.id.rf_time_start);
		// 每次显示时重新读取已保存的复习时间
		reviewTime = new ButtonDialog(activity){
	    	@Override
	    	public void show() {
	    		start.setText(Constants.SystemSetting.getString("remword_alarmStartTime", "0"));
	    		start.setSelection(start.getText().length());
	    		end.setText(Constants.SystemSetting.getString("remword_alarmEndTime", "24"));
	    		end.setSelection(end.getText().length());
	    		super.show();
	    	}
	    };
		reviewTime.setTitle(mainApp.getResources().getString(R.string.reviewtime));
		start.setInputType(InputType.TYPE_CLASS_NUMBER);
		start.setGravity(Gravity.CENTER);
		start.setSingleLine(true);
		// Two digits per field limit the input to 0 to 99 before the range check on confirm.
		start.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2)});
			
			end.setInputType(InputType.TYPE_CLASS_NUMBER);
			end.setGravity(Gravity.CENTER);
			end.setSingleLine(true);
			end.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2)});
			
			reviewTime.setView(view);
			reviewTime.setCancel(mainApp.getResources().getString(R.string.cancel),new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reviewTime.dismiss();
						}
					});
			
			reviewTime.setConfirm(mainApp.getResources().getString(R.string.confirm),new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// An empty field counts as 0. Each hour is checked on its own against
							// 0 to 24; for example 25 as the start shows the reviewtimeinfo toast
							// and keeps the dialog open.
							String startStr = "".equals(""+start.getText())?"0":""+start.getText();									
							String endStr = "".equals(""+end.getText())?"0":""+end.getText();									

							int startInt = Integer.parseInt(startStr);
							int endInt = Integer.parseInt(endStr);
							if(startInt>=0&&startInt<=24&&endInt>=0&&endInt<=24){
								Constants.editor.putString("remword_alarmStartTime", startInt+"");
								Constants.editor.putString("remword_alarmEndTime", endInt+"");
								Constants.editor.commit();
								// The row text is built from the values just committed, so it
								// shows exactly what was stored.
								ReviewTime.put("info", 
										mainApp.getResources().getString(R.string.reviewtime1)+
										Constants.SystemSetting.getString("remword_alarmStartTime", "0")+
										mainApp.getResources().getString(R.string.reviewtime2)+
										Constants.SystemSetting.getString("remword_alarmEndTime", "24")+
										mainApp.getResources().getString(R.string.reviewtime3));
								reviewTime.dismiss();
								adapter.notifyDataSetChanged();
							}else{
								mainApp.getToast(mainApp.getResources().getString(R.string.reviewtimeinfo)).show();
							}
						}
					});
			}

	private TextView TextRate;
	private TextView TextLedge;
	private ProgressBar probar;
	private ButtonDialog noteDialog;
	private ListView noteListView;
	private ArrayList<HashMap<String, Object>> noteList;
	private RadioButtonAdapter noteAdapter;
	private ButtonDialog reviewDialog;

	@Override
	protected void onResume() {
		super.onResume();
		// These rows are read again on every resume, so a change made elsewhere in the app shows
		// up when the user returns.
		defaultQuery.put("isChecked", Constants.SystemSetting.getInt("querybox", 1));
		
		openZoomButton.put("isChecked", Constants.SystemSetting.getInt("zoom", 1));
		
		Update.put("isChecked", Constants.SystemSetting.getBoolean("autoupdate", true)?1:0);
		
		// Shows the current system path, which may have changed through the SelectFile screen.
		SetSysPath.put("info", mainApp.path);
		
		// The book list loads only once per activity instance. After the first resume noteList is
		// never empty, so later resumes skip the network call.
		if (noteList.size() <= 0) {
			// Row 0 is always the "none" entry with an empty id. Server books follow it,
			// so bookindex 0 means no book. It is added here, on the UI thread, so a
			// resume before the books arrive does not load them again.
			HashMap<String, Object> noteMap = new HashMap<String, Object>();
			noteMap.put("name", mainApp.getResources().getString(R.string.no));
			noteMap.put("id", "");
			noteList.add(noteMap);

			// The DefaultSetting values are posted to the UI thread first; the blocking book list
			// request then runs on this worker thread.
			new Thread() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							defaultNotebMap.put("info", mainApp.DefaultSetting.getString("book_name"));
							// auto_downsound is read as a string here, while the other switch rows
							// hold int values.
							AutoVoiceMap.put("isChecked", mainApp.DefaultSetting.getString("auto_downsound"));
							auto_DownImage.put("isChecked",  mainApp.DefaultSetting.getInt("auto_downimage",0));
							adapter.notifyDataSetChanged();
						}
					});

					final ArrayList<HashMap<String, Object>> notelist = getNoteInfo();
					// The list and its view are changed on the UI thread, where the adapter reads
					// them.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
					// Counts only the books from the server, without the "none" row, before
					// deciding on the fixed 230 pixel height.
					if (notelist.size() > 3) {
						params = new LinearLayout.LayoutParams(
								android.view.ViewGroup.LayoutParams.MATCH_PARENT, 230);
						noteListView.setLayoutParams(params);
					}

					// Server books are appended after the "none" row, so book k from the server
					// ends up at noteList index k + 1.
					noteList.addAll(notelist);

					for (int i = 0; i < noteList.size(); i++) {
						HashMap<String, Object> map = noteList.get(i);
						// bookindex follows the name that equals DefaultSetting's book_name; with
						// several equal names the last one wins, and with none it keeps its
						// earlier value.
						if (map.containsKey("name") && !"".equals("" + map.get("name"))) {
							String str = "" + map.get("name");
							if (str.equals(mainApp.DefaultSetting.getString("book_name"))) {
								bookindex = i;
							}
						}
					}
					mainApp.mainLog(Log.WARN, "bookindex", "" + bookindex);
							noteAdapter.notifyDataSetChanged();
						}
					});
				}
			}.start();
		}
		// Analytics session tracking is paired with the onPause call below.
		MobclickAgent.onResume(this);
		adapter.notifyDataSetChanged();
	}

	private ArrayList<HashMap<String, Object>> getNoteInfo() {
		// Asks for every group's books with the GETBOOKLIST operation. The call blocks, so
		// onResume runs it on a worker thread.
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", mainApp.GETBOOKLIST);
		basicBSONObject.append("groupid", "all");
		@SuppressWarnings("unchecked")
		BasicBSONObject object = mainApp.sendMsg(BSON.encode(basicBSONObject));
		// A reply without "books" gives an empty list; otherwise the value is cast to a list of
		// maps without a check.
		return (ArrayList<HashMap<String, Object>>) (object.get("books")==null? new ArrayList<HashMap<String, Object>>():object.get("books"));
	}

	public void SetDefaultBookId(String id) {
		// Sends the new default book id to the server and records it in DefaultSetting; the row
		// info is read from book_name, which this method does not change.
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.SET_SYSTEM_SETTING);
		msgobj.append("default_book", id);
		mainApp.sendMsg(BSON.encode(msgobj));
		mainApp.DefaultSetting.append("default_book", id);
		defaultNotebMap.put("info", mainApp.DefaultSetting.getString("book_name"));
	}

	// 设置默认的参数
	public void SetKeyV(String key ,int auto){
		// The server message holds one key with its int value, and the same pair is appended to
		// DefaultSetting so later reads in this screen see it without reloading.
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.SET_SYSTEM_SETTING);
		msgobj.append(key, auto);
		mainApp.sendMsg(BSON.encode(msgobj));
		mainApp.DefaultSetting.append(key, auto);
	}
	
	// 清除缓存数据
	private void clearImgCache() {
		// Deletes only plain files directly inside the cache folder; subfolders and their contents
		// are kept.
		String path = mainApp.cachePath;
		File file = new File(path);
		// A missing or unlistable directory has nothing to delete, but still ends the progress.
		String[] tempList = file.list();
		int size = tempList == null ? 0 : tempList.length;
		File temp = null;
		for (int i = 0; i < size; i++) {
			if (path.endsWith(File.pathSeparator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
		}
		// UI work must happen on the main thread, so the dialog is hidden and the toast shown
		// through runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				barDialog.hide();
				mainApp.getToast("缓存数据已清除").show();
			}
		});
	}

	// 过期时间
	private long timeDay(String vip_expire) {
		// Whole days left until the expiry time in "yyyy-MM-dd HH:mm:ss" form, truncated. Example:
		// 36 hours ahead gives 129600000 ms, 129600 s, 1 day. A past date or an unparsable text
		// gives 0.
		long days = 0;
		try {
			SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date end = dfs.parse(vip_expire);
			java.util.Date now = new java.util.Date();
			days = (end.getTime() - now.getTime()) / 1000 / 86400;
			if (days < 0) {
				days = 0;
			}
		} catch (Exception e) {
		}
		return days;

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed so that its window is not left attached to a destroyed
		// activity.
		if(barDialog!=null){
			barDialog.dismiss();
		}
		// This takes back the handler installed in onCreate.
		crashHandler.restore();
		super.onDestroy();
	}

	private void UpDataNote(final String bookid) {
		// While isupdating is set, further calls do nothing, so one reset socket is open at most.
		if (!isupdating) {
			isupdating = true;
			IsLimit = false;
			// When mainApp.IsSDAvailale fails for LimitSd, ShiftFile is called with this activity
			// and the dialog closes without starting a reset.
			if (!mainApp.IsSDAvailale(mainApp.LimitSd)) {
				mainApp.ShiftFile(this, false);
				updatadialog.dismiss();
				isupdating = false;
			} else {
				new Thread() {
					@Override
					public void run() {
						// Cleared at the start of each run, so a cancel from an earlier reset does
						// not stop this one.
						isbreak = false;
						boolean state = true;

						upnotesocket = new SocketClient(mainApp);
						BasicBSONObject basicBSONObject = new BasicBSONObject();
						// Starts a book sync with reset 1 for the picked book; the server then
						// answers with a stream of progress messages on the same socket.
						basicBSONObject.append("opt", mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
						basicBSONObject.append("book_id", bookid);
						basicBSONObject.append("reset", 1);
						upnotesocket.OutputMessage(BSON.encode(basicBSONObject));
							while (state) {
								// After a cancel, the loop asks the server to interrupt this
								// book's sync and stops only when the answer has ok > 0; otherwise
								// it keeps reading.
								if(isbreak){
									BasicBSONObject object1 = mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC, new String[]{"book_id"},
											new String[]{bookid}, null, null);
									if(object1.getInt("ok") > 0){
										break;
									}
								}

								endtime = System.currentTimeMillis();
								if (upnotesocket == null) {
									break;
								}
								final BasicBSONObject object4 = upnotesocket.ReadMessage();
								// ok <= 0 marks failure; ok == -100 is the limit case, where the
								// server's error text is used if it has at least 4 characters,
								// else the viplimit string.
								if (object4.getInt("ok") <= 0){
									if(object4.getInt("ok") == -100){
										IsLimit = true;
										Limitstr = object4.getString("error");
										if(Limitstr == null || Limitstr.length() < 4){
											Limitstr = mainApp.getResources().getString(R.string.viplimit);
										}
									}
									state = false;
									break;
								}
								// ok 1 with state 0 means the sync finished, so the loop ends with
								// state still true, counted as success.
								if (object4.getInt("ok") == 1) {
									if (object4.getInt("state") == 0) {
										break;
									}
								}
								runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// Progress appears only when total is positive,
												// which also avoids dividing by zero; current is
												// capped at total.
												int total = object4.getInt("total");
												int curent = object4.getInt("current");

												 if(total > 0 ){
													if(curent > total){
														curent = total;
													}
													// starttime moves forward only when an update is
													// applied, so at most one update shows per 200 ms.
													if ((endtime - starttime) > 200) {
													String updatestr = "";
														// step 1, 2 and 3 pick the text for each phase of
														// the reset; any other step leaves the text empty.
														if(object4.getInt("step") ==1){
															updatestr = mainApp.getResources().getString(R.string.upnotelocallog).replace("[0]", curent+"").replace("[1]", total+"");
														}else if (object4.getInt("step") == 2) {
															updatestr = mainApp.getResources().getString(R.string.downnotelog).replace("[0]", curent+"").replace("[1]", total+"");
														}else if(object4.getInt("step") == 3){
															updatestr = mainApp.getResources().getString(R.string.downnotedata).replace("[0]", curent+"").replace("[1]", total+"");
														}
														// Integer percentage, for example 37 of 120 gives
														// 3700 / 120 = 30.
														int progeress  = (curent*100/total);
														if(!isbreak){
														updatadialog.setProgress(progeress);
														updatadialog.SetUpDateText(updatestr);
														starttime = endtime;
														}
													}	
												 }
											}
										});
							}
						// A cancel that the server accepted leaves state true, so failed is false,
						// but the toast below is then skipped because isbreak is set.
						final boolean failed = !state;
						if (upnotesocket != null) {
							upnotesocket.closeSocket();
							upnotesocket = null;
						}
						// Cleared after the socket is closed, so a new reset cannot have its
						// socket closed by this run.
						isupdating = false;
						// A limit answer replaces the result toast with a message dialog showing
						// Limitstr and the taobaopay text.
						if(IsLimit){
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updatadialog.dismiss();
									ShowMessageDialog dialog = new ShowMessageDialog(SystemSetting.this, Limitstr, mainApp.getResources().getString(R.string.taobaopay), mainApp);
									dialog.show();
								}
							});
						}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updatadialog.dismiss();
								if(!isbreak){
									mainApp.getToast(mainApp.getResources().getString(failed ? R.string.systemerror2 : R.string.resetsucess)).show();
								}
							}
						});
						}
					}
				}.start();
			}
		}
	}
}
