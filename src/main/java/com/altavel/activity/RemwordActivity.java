/*
 * Startup screen: it picks the storage folder for app data, marks the run as not yet ended
 * normally, and loads a local HTML page. When that load completes, OnEnd starts the service on a
 * worker thread and then ShowMain shows one of two screens. With stored credentials it shows a
 * cover screen and logs in automatically. Otherwise it shows a welcome image, optional swipeable
 * explanation pages and login/register forms. Logins run on worker threads through
 * mainApp.UserLogin, and success posts message 10 to the handler, which opens MainInterface and
 * finishes. The cloud dictionary view and the update check start only once the explanation pages
 * are passed or skipped.
 */
package com.altavel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.mobclick.android.MobclickAgent;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.inter.OnLoadingCompletedListener;
import com.altavel.socket.SocketClient;
import com.altavel.tools.CloudDicts;
import com.altavel.util.AutoUpdate;
import com.altavel.util.Constants;
import com.altavel.view.HTML5WebView;
import com.altavel.view.SearchView;

import java.io.File;
import java.lang.reflect.Method;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * 系统欢迎页面
 * 
 */

@SuppressWarnings("deprecation")
public class RemwordActivity extends RemwordActionbarActivity implements	OnLoadingCompletedListener, OnGestureListener,OnTouchListener{

	private Context context = null;
	private LayoutInflater inflater = null;
	private LinearLayout linearLayoutMain = null;
	private View CloudView = null;
	private RelativeLayout relayoutMian = null;
	/**
	 * ViewFlipper that holds the explanation flipper and the login or register form; showNext
	 * appends a form, flips to it and drops the first child, so the forms replace each other.
	 */
	private ViewFlipper ContentLayout = null;
	Button button01 = null;
	private ProgressBarDialog mProgress = null;
	private Animation am = null;
	private TextView cautionText = null;

	private ActionBar actionbar = null;
	/**
	 * Mount states (state, state1) and paths (Vpath, Vpath1) of the first two storage volumes,
	 * filled by reflection in onCreate and swapped when the channel id is 100.
	 */
	private String state = null;
	private String state1 = null;
	private String Vpath = "";
	private String Vpath1 = "";
	SearchView searchView= null;
	
	private Button GRegButton = null;// 注册
	private Button LogButton = null;// 登录
	private EditText Logusername = null;// 登录名
	private EditText Logpassword = null;// 登录密码
	private TextView Logbutton;// 登录界面的tab字
	private TextView Freebutton;// 注册界面的tab字
	
	private Button RegButton = null;// 注册
	private Button CancelButton = null;// 取消
	private EditText Eusername = null;// 注册用户
	private EditText Epassword = null;// 注册密码
	
	private ImageView linearwelcome = null;
	
	private TextView Alreadytext =null;
	
	private LinearLayout cautionlinear = null;
	private CheckBox nocheckbox = null;
	private ButtonDialog cautiondialog;
	/**
	 * Both form views are inflated once in InitLoginreger and re-added to ContentLayout whenever
	 * showNext switches forms.
	 */
	private View Logview = null;// 登录View
	private View Regview = null;// 注册View
	/**
	 * Assigned only when the first-use explanation is shown; it is also the only view with this
	 * activity as touch listener, so onFling, which uses it, only runs in that case.
	 */
	private ViewFlipper ExViewFillper = null;// 首次使用说明
	
	/**
	 * Fling thresholds for onFling: horizontal travel above 100 pixels and horizontal velocity
	 * above 50 pixels per second.
	 */
	private final int FLING_MIN_DISTANCE = 100;   
    private final int FLING_MIN_VELOCITY = 50;   
    private GestureDetector mGestureDetector ;
	// 定义动画
	Animation ShowOut ;
	public static final int TOAST_STRING = 0;
	public static final int SOFTUPDATE = 2;
	private CloudDicts cloudDict;
	/**
	 * Installed as the default uncaught-exception handler at the very start of onCreate, so
	 * onDestroy can call restore() even when onCreate returned early for missing storage.
	 */
	private com.altavel.catchexception.UncaughtExceptionHandler crashHandler;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp.kill = false;
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new com.altavel.catchexception.UncaughtExceptionHandler(
				this));
		context = this;

		mainApp.IsCloseService = true;

		mainApp.IsHome = true;
		mainApp.IniUserDate();
		// Reads the previous NormalExit value (true on a first run), then stores false at once;
		// the next launch reads false unless other code writes true before this run ends.
		mainApp.IsNormalExit = Constants.SystemSetting.getBoolean("NormalExit",true);
		Constants.editor.putBoolean("NormalExit", false);
		Constants.editor.commit();
		mainApp.StopQueryService();
		mainApp.StopHTQCService();
		// The reminder and update notifications need this permission since Android 13.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS }, 0);
		// 4.0以上
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// From Android 4.0 on, the storage volumes are listed through hidden StorageManager
			// and StorageVolume methods found by reflection, since their public API is not used
			// here.
			StorageManager sStorageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
			Method getVolumeListMethod = null;

			Method getVolumeStateMethod = null;
			Object[] objv;
			try {
				// 通过反射取得各存储设备的路径和挂载状态
				Method getPathMethod = Class.forName("android.os.storage.StorageVolume")
						.getMethod("getPath");
				getVolumeListMethod = StorageManager.class.getMethod("getVolumeList");
				getVolumeStateMethod = StorageManager.class.getMethod(
						"getVolumeState", String.class);
				if (getVolumeListMethod != null) {
					objv = (Object[]) getVolumeListMethod.invoke(sStorageManager);
				} else {
					objv = null;
				}
				Log.e("ob1", objv + "");
				// If getVolumeList returned null, objv[0] throws a NullPointerException and the
				// catch shows the no-SD notice; any reflection failure ends the same way without
				// calling InitData.
				Vpath = getPathMethod.invoke(objv[0]) + "";
				state = getVolumeStateMethod
						.invoke(sStorageManager, Vpath) + "";
				if (objv.length > 1) {
					Vpath1 = getPathMethod.invoke(objv[1]) + "";
					state1 = getVolumeStateMethod.invoke(sStorageManager,
							Vpath1) + "";
				}
			} catch (Exception e) {
				mainApp.ShowNotSd(this);
				return;
			}
			// Default folder is the first volume plus "/altavel4"; the checks below may replace
			// it.
			mainApp.path = Vpath + "/altavel4";
			if (objv == null) {
				mainApp.ShowNotSd(this);
				// 一个存储也没有
				return;
			}

			if (state == null) {
				mainApp.ShowNotSd(this);
				return;
			}

			// With two or more volumes, channel 100 prefers the second one. A preferred volume
			// that is not mounted falls back to the other when that one is mounted, otherwise it
			// is kept. Example: channel 100, internal mounted, external removed: after the swap
			// Vpath is external and unmounted, state1 is mounted, so path becomes the internal
			// path plus "/altavel4".
			if (objv.length > 1) {
				if (mainApp.CHANELID == 100) {
					String str = state;
					state = state1;
					state1 = str;
					str = Vpath;
					Vpath = Vpath1;
					Vpath1 = str;
					mainApp.path = Vpath + "/altavel4";
				}
				if (!state.equals(Environment.MEDIA_MOUNTED)) {

					if (state1.equals(Environment.MEDIA_MOUNTED)) {
						mainApp.path = Vpath1 + "/altavel4";
					} else {
						// 两个都没有的话，就拿前一个当目录
						mainApp.path = Vpath + "/altavel4";
					}

				}
			} else {
				// 只有一个存储设备，此存储设备必须是SD卡,否则提示SD卡没载入
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					mainApp.ShowNotSd(this);
					return;
				}

			}

		} else {
			// Before Android 4.0 only the single external storage directory is checked; an
			// unmounted card stops startup here.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mainApp.ShowNotSd(this);
				return;
			}
			mainApp.path = Environment.getExternalStorageDirectory() + "/altavel4";
		}
		// /////如果有backuppath，就用后在的
		if (mainApp.bakpath.length() > 3)
			mainApp.path = mainApp.bakpath;
		InitData();
	}

	/**
	 * Second startup stage, reached only when a storage folder was chosen; it ends by starting the
	 * HTML load whose completion hands control to OnEnd.
	 */
	private void InitData() {
		Constants.editor.putString("bakpath", mainApp.path);
		Constants.editor.commit();
		// The progress dialog is created once here; OnEnd and the login and register handlers show
		// and dismiss this same instance.
		if (mProgress == null)
			mProgress = mainApp.showProgress(context, true);
		mainApp.SetDataPaths();
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.remword4);
		actionbar.hide();
		inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		// 清除缓存
		if (mainApp.CHANELID == 100) {
			File file = new File(mainApp.cachePath);
			boolean ishas = file.exists();
			// && binds tighter than ||, so the folder is wiped either when the cache folder is
			// missing or when version < 23, IsDelFile is set and the SDK is below 4.0. Example:
			// cache folder present on SDK 19 keeps the files.
			if (mainApp.CURVERSION < 23 && mainApp.IsDelFile && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || !ishas) {
				mainApp.deleteFilePath(mainApp.path);
				Constants.editor.putBoolean("IsDelFile", false);
				Constants.editor.commit();
			}
		}
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
//		====================按主页码来显示窗体
		mainApp.HOMETAB=getIntent().getIntExtra("HOMETAB", 1);
		
		HTML5WebView mWebView = new HTML5WebView(this);
		mWebView.setOnLoadingCompletedListener(this);
		// The web view is never added to a layout here; it only drives the listener, and OnEnd
		// carries startup on.
		mWebView.loadUrl("file:///android_asset/index.html", "", "", "", "", 0);
		 // find the gesturedetector
         mGestureDetector = new GestureDetector(this);
	}

	private void ShowMain() {
		// Blank or missing stored username or password leads to the login screen; both present
		// leads to the cover screen with automatic login.
		if (mainApp.username.trim().length()>0&&mainApp.userpass.trim().length()>0) {
			relayoutMian = (RelativeLayout) inflater.inflate(R.layout.rf_already_login_cover, null);
			// Rotation animation with a linear interpolator so it turns at a constant rate.
			am = AnimationUtils.loadAnimation(RemwordActivity.this,R.anim.synchronization);
			LinearInterpolator lir = new LinearInterpolator();//设置匀速旋转  
			am.setInterpolator(lir);
			ShowAleadyContentView();
			setContentView(relayoutMian);
		} else {
			// 登陆界面
			searchView = new SearchView(this);
			searchView.setDecoratedHint("搜索");
			searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			// Only the release of Enter is consumed. A non-empty query opens SearchActivity with
			// "key" and isQuery=true, and an empty one is swallowed; other keys pass through.
			searchView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean flag = false;
					if (event.getAction() == KeyEvent.ACTION_UP&& keyCode == KeyEvent.KEYCODE_ENTER) {
						String keys = searchView.getText();
						if(keys!=null&&!keys.equals("")){
							Intent intent = new Intent();
							intent.setClass(RemwordActivity.this,SearchActivity.class);
							intent.putExtra("key",keys);
							intent.putExtra("isQuery",true);
							startActivity(intent);
						}
						flag = true;
					}
					return flag;
				}
			});
			actionbar.setCustomView(searchView);
			linearLayoutMain = (LinearLayout) inflater.inflate(R.layout.rf_res_front_cover, null);
			ShowContentView();
			InitLoginreger();
			setContentView(linearLayoutMain);

		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Set on every key press, not only Back.
		mainApp.fullyExit =true;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// When the cloud dictionary exists it first gets a chance to handle Back itself; only
			// when customBack returns false is the app closed with this activity.
			if(cloudDict!=null)
			{
				if(!cloudDict.customBack())
					mainApp.close(this);		
			}
			else
				mainApp.close();
		}
		// Every key is reported as not handled, and super.onKeyDown is never called.
		return false;
			
	}
	/**
	 * Builds the login-side screen. It applies theme colours, keeps or drops the explanation
	 * pages, and fades out the welcome image after two seconds.
	 */
	private void ShowContentView() {
		ContentLayout = (ViewFlipper) linearLayoutMain.findViewById(R.id.rf_localall_fillper);
		
		LinearLayout linearlayout = (LinearLayout)linearLayoutMain.findViewById(R.id.rf_res_fron_loginlinear);
		linearlayout.setBackgroundColor(isLight?getResources().getColor(R.color.Light):getResources().getColor(R.color.Dark));
	    Logbutton =(TextView)linearLayoutMain.findViewById(R.id.rf_frist_login_button);
	    Freebutton =(TextView)linearLayoutMain.findViewById(R.id.rf_frist_reguser_button);
	    Logbutton.setTextColor(getResources().getColor(isLight?R.color.TitleLight:R.color.TitleDark));
	    Freebutton.setTextColor(getResources().getColor(isLight?R.color.TitleLight:R.color.TitleDark));
	   
	    linearwelcome =(ImageView)linearLayoutMain.findViewById(R.id.rf_remword_welcome);
	
		if (Constants.SystemSetting.getBoolean("IsShowFirstEx", true)) {
			ExViewFillper = (ViewFlipper) linearLayoutMain.findViewById(R.id.rf_local_explain);
			// onDown returns false, so the gesture detector does not claim ACTION_DOWN. Making the
			// flipper long-clickable lets its own onTouchEvent take the gesture, so later events
			// still reach onTouch and onFling.
			ExViewFillper.setOnTouchListener(this);
			ExViewFillper.setLongClickable(true);
		} else {
			// Explanation already seen: the first child of ContentLayout is dropped so the next
			// child is displayed.
			ContentLayout.removeViewAt(0);
		}
		ShowOut = AnimationUtils.loadAnimation(context, R.anim.welcomeanim);
		ShowOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linearwelcome.setVisibility(View.GONE);
				linearLayoutMain.removeView(linearwelcome);
				// The flag is read again at animation end. When the explanation is still pending,
				// main content waits until onFling passes the last page.
				if(!Constants.SystemSetting.getBoolean("IsShowFirstEx", true)){ 
					ShowMainContent();
				}
			}
		});

		// Worker thread used only as a two-second delay; the animation must start on the UI
		// thread, hence runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						linearwelcome.startAnimation(ShowOut); // 给控制台应用控件播放加载动画
					}
				});

			}
		}.start();
	}

	private void ShowAleadyContentView() {
		Alreadytext =(TextView)relayoutMian.findViewById(R.id.rf_alreadylogin_text);
		Alreadytext.setText(getResources().getString(R.string.init));
		// The login call blocks on the network, so it runs on this worker thread; the text change
		// is posted back to the UI thread first.
		new Thread(){public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Alreadytext.setText(getResources().getString(R.string.LoginCheck));
					}
				});
			// IsPassword true marks the automatic login, which enforces the two-second minimum and
			// clears the stored password on failure.
			userLogin(mainApp.username, mainApp.userpass,true);
		}}.start();
	}

	

	private void InitLoginreger() {
		// Tab flags for showNext: 0 shows login, 1 shows register, and 2 (used by Cancel) shows
		// login with the reverse slide.
		Logbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext(0);
			}
		});
		Freebutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNext(1);
			}
		});		
		 LayoutParams  lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);    
		      lp.gravity= Gravity.CENTER;
		Logview = inflater.inflate(R.layout.rf_user_login, null);
		GRegButton = (Button) Logview.findViewById(R.id.rf_reguser_button);
		LogButton = (Button) Logview.findViewById(R.id.rf_userlogin_button);
		TextView logText = (TextView)Logview.findViewById(R.id.rf_versionshowtext);
		Logusername = (EditText) Logview.findViewById(R.id.rf_username);
		Logpassword = (EditText) Logview.findViewById(R.id.rf_password);
		Logusername.setHint(getString(R.string.username));
		Logpassword.setHint(getString(R.string.password));
		// The login form is pre-filled with the stored username; the password field always starts
		// empty.
		Logusername.setText(mainApp.username);
		Logpassword.setText("");
		logText.setText("当前版本:"+mainApp.CURVERNAME);
		LogButton.setOnClickListener(new LoginOnClickListener());
		
		GRegButton.setOnClickListener(new GRegOnClickListener());
			
			// 注册界面
			Regview = inflater.inflate(R.layout.rf_user_regerst, null);
			RegButton = (Button) Regview.findViewById(R.id.rf_userreger_button);
			CancelButton= (Button) Regview.findViewById(R.id.rf_userreger_button_cancel);
			TextView regVersionText =(TextView) Regview.findViewById(R.id.rf_versionshowtext);
			Eusername = (EditText) Regview.findViewById(R.id.rf_e_username);
			Epassword = (EditText) Regview.findViewById(R.id.rf_e_password);
			Eusername.setHint(getString(R.string.username));
			Epassword.setHint(getString(R.string.password));
			RegButton.setOnClickListener(new RegOnClickListener());
			regVersionText.setText("当前版本:"+mainApp.CURVERNAME);
			CancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showNext(2);
				}
			});
			
			TextView logcView = (TextView)Logview.findViewById(R.id.rf_log);
			TextView regTextView = (TextView)Regview.findViewById(R.id.rf_log);
			logcView.setTextColor(getResources().getColor(isLight?R.color.black:R.color.TitleDark));
			regTextView.setTextColor(getResources().getColor(!isLight?R.color.TitleDark:R.color.black));
	}
	


	public void showNext(int flag) {
		try {
			// If the explanation pages are still attached they are removed first, so the chosen
			// form appears even when the user has not swiped through them.
			if (ExViewFillper != null && ExViewFillper.getParent() == ContentLayout)
				ContentLayout.removeView(ExViewFillper);// 说明页未看完: 先移去, 表单随即显示
			// Example: ContentLayout holds [Logview], flag 1 gives [Logview, Regview], showNext
			// displays Regview, and removeViewAt(0) leaves [Regview]. Any exception, such as
			// adding a view that already has a parent, ends the method silently.
			if (flag == 1)
				ContentLayout.addView(Regview);
			else
				ContentLayout.addView(Logview);
			if (flag == 2) {
				ContentLayout.setInAnimation(this, R.anim.slide_left_in);
				ContentLayout.setOutAnimation(this, R.anim.slide_right_out);
			} else {
				ContentLayout.setInAnimation(this, R.anim.slide_right_in);
				ContentLayout.setOutAnimation(this, R.anim.slide_left_out);
			}
			ContentLayout.showNext();
			ContentLayout.removeViewAt(0);
			ContentLayout.clearAnimation();
		} catch (Exception e) {
			
		}
	}
	/**
	 * Holds the last login reply; it is a field because the UI runnable that shows the error reads
	 * it after the worker thread has set it.
	 */
	private BasicBSONObject loginobject = null;
	/**
	 * Credentials held before this attempt; a failed manual login puts them back into mainApp.
	 */
	private String BakuserName = "", BakuserPass = "";
	/**
	 * Runs only on worker threads and is synchronized so concurrent attempts do not interleave
	 * their writes to mainApp. UserLogin takes no arguments, so the candidate credentials are
	 * written into mainApp first.
	 */
	private synchronized void userLogin(final String username,final String password,boolean IsPassword) {
		BakuserName = mainApp.username;
		BakuserPass = mainApp.userpass;
		mainApp.username = username;
		mainApp.userpass = password;
				long starttime = System.currentTimeMillis();
				// 登录请求主动走socket连接
				loginobject = mainApp.UserLogin();
				int ok = loginobject.getInt("ok");
				// ok == -1 gets exactly one retry after the socket client is initialised with
				// "ini" and closed; any other value is used as is.
				if(ok==-1)
				{
					SocketClient socekt = new SocketClient(mainApp);
					socekt.initdata("ini");
					socekt.closeSocket();
					loginobject = mainApp.UserLogin();
					ok = loginobject.getInt("ok");
				}
				// On success the explanation is marked as seen, a different username raises both
				// change-user flags, and the credentials are stored.
				if (ok > 0) {
					MobclickAgent.onEvent(context,mainApp.umuserlogin);
					Constants.editor.putBoolean("IsShowFirstEx", false);
					Constants.editor.commit();
					if (!BakuserName.equals(username)) {
						mainApp.IsChangeUser1 = true;
						mainApp.IsChangeUser2 = true;
					}
					mainApp.islogin = true;
					Constants.editor.putString("username", username);
					Constants.editor.putString("userpass", password);
					Constants.editor.commit();
				long endtime = System.currentTimeMillis();
				long diff = endtime - starttime;
				// Only the automatic login waits. Example: a login that took 700 ms shows the
				// Checkstart text, then sleeps 1300 ms before message 10.
				if (IsPassword&&diff < 2000) {
						// 已登录时至少显示2秒的提示
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										 Alreadytext.setText(getResources().getString(R.string.Checkstart));
									}
							    });
									long sleep = 2000 - diff;
					try {Thread.sleep(sleep);} catch (Exception e) {}
					}
					handler.sendEmptyMessage(10);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (Alreadytext != null) {
								Alreadytext.setText(getResources().getString(R.string.LoginFalse));
							}
							if (mProgress != null && mProgress.isShowing()) {
								mProgress.dismiss();
							}
							String error = loginobject.toMap().get("error").toString();
							mainApp.getToast(error).show();
						}
					});
					// A failed automatic login clears the stored password and the in-memory
					// credentials, so the next launch shows the login form; a failed manual login
					// restores the previous ones.
					if (IsPassword) {
						Constants.editor.putString("userpass", "");
						Constants.editor.commit();
						mainApp.username = "";
						mainApp.userpass = "";
					} else {
						mainApp.username = BakuserName;
						mainApp.userpass = BakuserPass;
					}
				}
	}

	private void userregister(final String username,final String password,final String calcessword 
			) {
			
			// The request carries opt, user_name and password only; calcessword is not put into
			// it.
			BasicBSONObject basicBSONObject = new BasicBSONObject();

			basicBSONObject.append("opt", mainApp.USEREGISTER);
			basicBSONObject.append("user_name", username);
			basicBSONObject.append("password", password);

			BasicBSONObject object = mainApp.sendMsg(BSON.encode(basicBSONObject));
			mainApp.mainLog(Log.WARN, "object", ">" + object);
			// An ok value of 1 or more counts as registered, and the new account is logged in at
			// once as a manual login, which navigates away on success.
			if (Integer.parseInt(object.toMap().get("ok").toString()) >= 1) {
				MobclickAgent.onEvent(context,mainApp.umuserregister);
				userLogin(username, password,false);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mProgress != null && mProgress.isShowing()) {
							mProgress.dismiss();
						}
					}
				});
				// The error text is read on this worker thread and captured as final for the toast
				// runnable.
				final String error = (String) object.toMap().get("error");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainApp.getToast(error).show();
					}
				});
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainApp.IsMayClosed =false;
		MobclickAgent.onResume(this);
		// Other code can set FlagGoLogin to make this screen switch to the login form on its next
		// resume; the flag is cleared so that happens once.
		if(mainApp.FlagGoLogin){
			mainApp.FlagGoLogin = false;
			showNext(0);
		}
	}
	@Override
	protected void onStop() {
		// StartService is cleared on stop and also when the update dialog is shown.
		StartService=false;
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
		if (searchView != null) {
			searchView.Destroy();
		}
		// Puts back whatever handler onCreate replaced.
		crashHandler.restore();
		 super.onDestroy();
	}

	@Override
	public void OnEnd() {
		// mProgress is non-null here because InitData creates it before starting the page load.
		mProgress.show();
		new Thread() {
			public void run() {
				// IniService runs off the UI thread; ShowMain must wait for it and runs on the UI
				// thread once it returns.
				mainApp.IniService("ini");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgress.dismiss();
						ShowMain();
					}
				});
			}
		}.start();
	}

	@Override
	public void OnStart() {
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
        // Left fling means the finger moved left. Example: start x 500, end x 350 gives 150 > 100.
        // Pages below index 2 advance; at index 2 or later the explanation leaves ContentLayout
        // and main content starts.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE   
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {   
            // Fling left   
        	if (ExViewFillper.getDisplayedChild()<2){
        		showNextExplain();
        		}
        	  else
        	 {
	        	    // 说明页已看完，切换到主内容
		      		ContentLayout.setInAnimation(this, R.anim.slide_right_in);
		      		ContentLayout.setOutAnimation(this, R.anim.slide_left_out);
		      		ContentLayout.showNext();
		      		ContentLayout.removeViewAt(0);
		      		ShowMainContent();
        	 }
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE   
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {   
            // Fling right   
        	if (ExViewFillper.getDisplayedChild()>0){
        	ExViewFillper.setInAnimation(this, R.anim.slide_left_in);
      		ExViewFillper.setOutAnimation(this, R.anim.slide_right_out);
     		ExViewFillper.showPrevious();
        	}
        }   
		// The fling is never reported as consumed.
		return false;
	}
	/**
	 * 循环向前页视图
	 */
	private void showNextExplain() {
		// Called only while the displayed page index is below 2, so the wrap-around of showNext
		// past the last child is not reached from onFling.
		ExViewFillper.setInAnimation(this, R.anim.slide_right_in);
		ExViewFillper.setOutAnimation(this, R.anim.slide_left_out);
		ExViewFillper.showNext();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Feeds every touch on the explanation flipper to the gesture detector, whose callbacks
		// are the methods above.
		return mGestureDetector.onTouchEvent(event);
	}
	class RegOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
            // Registration input is trimmed and passed through ConverStrNoSpace, unlike login
            // input, which is only trimmed.
            final String username = mainApp.ConverStrNoSpace(Eusername.getText().toString().trim());
            final String password = mainApp.ConverStrNoSpace(Epassword.getText().toString().trim());
			if (username != null && username.length() > 0) {
				if (password != null && password.length() > 0) {
							// The progress dialog is shown on the UI thread; the network request
							// runs on a new thread.
							mProgress.show();
							new Thread() {
								public void run() {
									userregister(username, password, "");
								};
							}.start();
				} else {
					mainApp.getToast(getResources().getString(R.string.passwordNotnull)).show();
				}
			} else {
				mainApp.getToast(getResources().getString(R.string.usernameNotnull))
						.show();
			}
		}
	}
	class LoginOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
            // The form views are looked up again from Logview on every click and stored back into
            // the fields.
            GRegButton = (Button) Logview.findViewById(R.id.rf_reguser_button);
            LogButton = (Button) Logview.findViewById(R.id.rf_userlogin_button);
            Logusername = (EditText) Logview.findViewById(R.id.rf_username);
            Logpassword = (EditText) Logview.findViewById(R.id.rf_password);
            final String username = Logusername.getText().toString().trim();
    		final String password = Logpassword.getText().toString().trim();
            if (username.length() <= 0) {
                mainApp.getToast(getResources().getString(R.string.usernameNotnull)).show();
            } else {
				if (password.length() <= 0) {
					mainApp.getToast(getResources().getString(R.string.passwordNotnull)).show();
				} else {
					mProgress.show();

					new Thread() {
						public void run() {
							// IsPassword false: no two-second wait, and a failure restores the
							// previous credentials.
							userLogin(username, password,false);
						};
					}.start();
				}
            }
        }
    }
	class GRegOnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Same as the register tab: flag 1 shows the register form.
            showNext(1);
        }
    }

	public void showPrevious() {
		// Unlike showNext it adds and removes nothing, so it only moves among children already in
		// ContentLayout.
		ContentLayout.setInAnimation(this, R.anim.slide_left_in);
		ContentLayout.setOutAnimation(this, R.anim.slide_right_out);
		ContentLayout.showPrevious();
	}
	
	// 添加到cloud
	private void ShowMainContent() {
		 // Final stage of the first screen. It shows the action bar, builds the cloud dictionary
		 // on the first-page view and runs the update check once; Back and onActivityResult later
		 // use cloudDict.
		 actionbar.show();
		CloudView = linearLayoutMain.findViewById(R.id.rf_firstpage_liear);
		cloudDict = new CloudDicts(mainApp, this, CloudView, 0);
		ContentLayout.clearAnimation();
		Autoupdate(mainApp.autoupdate);
	}
	
	/**
	 * Handler,登录成功后跳转到主界面
	 */
	Handler handler = new Handler() {
		// Only message 10, sent by userLogin after a successful login, is handled.
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				    case 10 :{
						if (mProgress != null && mProgress.isShowing())
							mProgress.dismiss();
						// HOMETAB 1 or below opens MainInterface plainly, and 2 adds darkflag and
						// notes extras.
						if(mainApp.HOMETAB<=1)//说明登录前在主页
						{
							Intent intent = new Intent();
							intent.setClass(RemwordActivity.this,MainInterface.class);
							startActivity(intent);
						}
						else if(mainApp.HOMETAB==2)
						{
							Intent intent = new Intent();
							intent.putExtra("darkflag", true);
							intent.putExtra("notes", true);
							intent.setClass(RemwordActivity.this,MainInterface.class);
							startActivity(intent);
						}
						// The activity finishes after any successful login, even when HOMETAB
						// matches neither branch and nothing was started.
						finish();
				    }
				}
			}
		}
	};
	
	/**
	 * @param flag
	 * 更新版本
	 */
	private String softupdateurl;
	/**
	 * Runs at most once per true flag: the worker thread clears mainApp.autoupdate before
	 * querying.
	 */
	private void Autoupdate( boolean flag) {
		if (flag) {
			new Thread() {
				public void run() {
					mainApp.autoupdate = false;
					PackageInfo pi;
						try {
							if (mainApp.isNetworkAvailable(RemwordActivity.this)) {

								pi = getPackageManager().getPackageInfo(getPackageName(), 0);
								mainApp.VERSIONNUM = pi.versionCode;

								// The query sends imei and type "android" as strings, and the
								// installed version code and channel id as integers.
								BasicBSONObject bson = mainApp.getBNData(mainApp.SOFTUPDATE,
										new String[] { "imei", "type" },
										new String[] { mainApp.PhoneImei, "android" },
										new String[] { "ver", "channel" },
										new int[] { mainApp.VERSIONNUM, mainApp.CHANELID });
								BasicBSONObject basicBSONObject = (BasicBSONObject) bson.get("version");
								final String descString;
								final String verString;
								// A missing desc or vname becomes a single space, so the dialog
								// always gets non-null text.
								if (basicBSONObject.getString("desc") == null)
									descString = " ";
								else
									descString = basicBSONObject.getString("desc");
								if (basicBSONObject.getString("vname") == null)
									verString = " ";
								else
									verString = basicBSONObject.getString("vname");
								// The dialog appears only when update is above zero and a download
								// URL is present; any exception, such as a missing version object,
								// is logged as a warning.
								if (basicBSONObject.getInt("update") > 0) {
									softupdateurl = basicBSONObject.getString("download");
									if(softupdateurl!=null)
									{
										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												AutoUpdate update = new AutoUpdate(RemwordActivity.this);
												update.showUpdateDialog(softupdateurl,
														descString,verString);
												StartService = false;
											}
										});
									}
								}
							}
						} catch (Exception e) {
							mainApp.mainLog(Log.WARN, "updatefailed", "更新失败:" + e);
						}
				};
			}.start();
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 makes the cloud dictionary handler receive messages 2 and then 1, in that
		// order.
		if(requestCode == 5){
			if(cloudDict!=null){
				cloudDict.handler.sendEmptyMessage(2);
				cloudDict.handler.sendEmptyMessage(1);
			}
		}
		// Every result, whatever its request code, is also passed to the search view.
		if(searchView!=null)
		searchView.BackActivityResult(requestCode, resultCode, data);
	}
}
