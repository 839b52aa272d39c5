/*
 * Keeps process-wide settings, user state, data paths and the one socket client to the word
 * engine. onCreate loads the host, port, device id and theme from the "remword" preferences.
 * Screens then call getBNData or the helpers built on it. Each call encodes a BSON request
 * carrying an "opt" code, runs it on a single worker thread and blocks until the reply arrives.
 * SetDataPaths derives every folder from path, and ShiftFile moves that folder and then reopens
 * DataBaseInit. PlayWord combines the engine, the audio folder and speech synthesis to pronounce a
 * word.
 */
package com.altavel.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.altavel.activity.DataBaseInit;
import com.altavel.activity.MainInterface;
import com.altavel.activity.SelectFile;
import com.altavel.activity.SystemSetting;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.inter.OnPlayCompletedListener;
import com.altavel.service.QueryService;
import com.altavel.service.RemwordService;
import com.altavel.socket.SocketClient;
import com.altavel.tools.DownLoadAudio;
import com.altavel.tools.thread.DownDictRecord;
import com.altavel.tools.thread.DownDictThread;
import com.altavel.tools.thread.DownOfflineThread;
import com.altavel.tools.thread.OfflineDownThreadPool;
import com.altavel.tools.thread.SynNotesThread;
import com.altavel.util.Constants;
import com.altavel.util.IflytekVoiceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.bson.BSON;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import panso.remwordfour.R;

/**
 * 全局状态, 设置, 与引擎的共享连接.
 */
public class RemwordApp extends Application {
	// 引擎操作码 (308, 500, 501 由代码固定, 其余与引擎约定)
	public int USERLOGIN = 2001, USEREGISTER = 2002, GET_SYSTEM_SETTING = 2003, SET_SYSTEM_SETTING = 2004,
			SOFTUPDATE = 2005, DOWNUPDATEFILE = 2006, GETGROUPLIST = 2007,
			PACKET_TYPE_GET_DICT_LIST = 2010, CHECKLOCALDATA = 2011, NETQUERYDATA = 2012,
			PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL = 2013, DOWNLOAD_DICT_ITEM = 2014, ERRORCORRECTION = 2015,
			GET_SEARCHLIST = 2016, SET_SEARCHLIST = 2017, CREATESHARE = 2018,
			CREATEBOOK = 2019, GETBOOKLIST = 2020, ADDCUSTOMZINE = 2021, PACKET_TYPE_DICT_ITEM_ADD_TO_BOOK = 2022,
			PACKET_TYPE_LIST_NOTE_LIST = 2023, NOTES_FILTER = 2024, GET_NOTES_SETTING = 2025,
			SET_NOTES_SETTING = 2026, GET_BOOK_INFO = 2027, MODIFYNOTENAME = 2028, OPENLOCALNOTE = 2029,
			PACKET_TYPE_START_SYNC_BOOK_DATA = 2030, INTERRUPT_NOTES_SYNC = 2031, ModitfyNoteData = 2032,
			GETLIST_REVIEW_NOTE = 2040, GET_BOOK_REVIEW_COUNT = 2041, IS_REVIEW_FW = 2042,
			EVALUATE_NOTE_LIST = 2043, SHAREMEASSAGE = 2044, WEIBOBIND = 2045, NOTEDICTVSORT = 2050,
			FEEDBACK_PACKET = 2060, DICTITEMOPT = 308, LISTTASKDATA = 500, LISTTASKDicts = 501;
	/** 购买空间: type 0 列出套餐, type 1 下单 id (付款由支付替身回答) */
	public int VIPPAY = 2061;

	// 版本与配置
	public int CURVERSION = 1, CHANELID = 1, VERSIONNUM = 1, APKNUM = 1001, NOTFIYNUM = 1002;
	/**
	 * onCreate replaces this with the package versionName, so "1.0" remains only when that lookup
	 * fails.
	 */
	public String CURVERNAME = "1.0", REMWORDSPEC = "android", UMENG_CHANNEL = "local";
	/**
	 * onCreate fills hostip and shareUrl. PhoneImei is taken from preferences, or is a fresh
	 * random UUID on first run.
	 */
	public String PhoneImei = null, shareUrl = "", hostip;
	/**
	 * LimitSd is in MB and is written into the shiftfile message by ShiftFile(Activity, boolean).
	 */
	public int port, limitpoolsize = 2, LimitSd = 10;
	/**
	 * GETNEXTTIME is in milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes.
	 */
	public long GETNEXTTIME = 10 * 60 * 1000, CACHTIMESTART = 0;
	/**
	 * RefreshTheme recomputes this from the nightmode preference.
	 */
	public int THEME = R.style.Theme_Sherlock_Light;
	public String umuserbrowsenotes = "browsenotes", umuserdictcomment = "dictcomment",
			umuserdictinarycomment = "dictionarycomment", umuserlogin = "login", umuserlogout = "logout",
			umusernoteshare = "noteshare", umuserregister = "register", umuserreviewnotes = "reviewnotes";

	// 用户状态
	public String username = "", userpass = "", book_id = "", book_name = "", fileDictid, TaskID, apkdownurl, PAINTRETURN;
	/**
	 * fullyExit decides whether close(Activity) shuts every screen or only the one given, and
	 * close() sets it back to false.
	 */
	public boolean islogin, autoupdate = true, IsDelFile, IsNormalExit = true, IsHome, IsCloseService, IsMayClosed,
			FlagGoLogin, fullyExit, kill, IsChangeUser1, IsChangeUser2, Isdictchecked, isIntoBookIntroduction,
			apkdowning, apkdowncacel;
	/**
	 * taskCount works together with TaskID in travelList. A value of 0 or below removes that
	 * notebook's cached task.
	 */
	public int HOMETAB = 1, book_total_count, reviewNum, taskCount;
	/**
	 * GetSystemSetting replaces DefaultSetting only on a successful reply, and carries the local
	 * dictlastid and booklastid across.
	 */
	public BasicBSONObject DefaultSetting = new BasicBSONObject(), TaskObject, marksObject;
	public BasicBSONList Marklist;
	public Object OfflineDictsObject;
	/**
	 * The synchronized wrappers make single calls thread-safe, but iterating one of these lists
	 * still needs its own lock.
	 */
	public List<HashMap<String, Integer>> States = Collections.synchronizedList(new ArrayList<HashMap<String, Integer>>());
	public List<Thread> poollist = Collections.synchronizedList(new ArrayList<Thread>());
	public ExecutorService exepool = Executors.newCachedThreadPool();
	public List<SynNotesThread> notethread = Collections.synchronizedList(new ArrayList<SynNotesThread>());
	/**
	 * Values are soft references, so the collector may clear a bitmap. A present key can then
	 * yield a reference whose get() is null.
	 */
	public HashMap<String, SoftReference<Bitmap>> imgCache = new HashMap<String, SoftReference<Bitmap>>();

	// 路径
	public String path = "", bakpath = "", temppath, cachePath, audioPath, ebookPath, ebooktempPath;

	/**
	 * The client is created lazily and is touched only inside tasks on engineThread, which runs
	 * requests one at a time.
	 */
	private SocketClient client;
	/** 引擎请求在此线程上执行, 不在界面线程上使用网络 */
	private final ExecutorService engineThread = Executors.newSingleThreadExecutor();
	/**
	 * The lifecycle callbacks registered in onCreate maintain this list, and close() finishes each
	 * entry.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	private MainInterface mainInterface;
	/**
	 * ShiftFile(String) starts DataBaseInit from this screen while it is still alive, and from the
	 * application otherwise.
	 */
	private SystemSetting systemSetting;

	@Override
	public void onCreate() {
		super.onCreate();
		// The preferences and the editor must be set before RefreshTheme, IniUserDate or SaveDate
		// read or write them.
		Constants.SystemSetting = getSharedPreferences("remword", MODE_PRIVATE);
		Constants.editor = Constants.SystemSetting.edit();
		hostip = Constants.SystemSetting.getString("hostip", "127.0.0.1");
		port = Constants.SystemSetting.getInt("port", 9527);
		shareUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
		// The stored id is reused on later runs. Only the first run keeps the random UUID, and
		// commit writes it at once.
		PhoneImei = Constants.SystemSetting.getString("imei", UUID.randomUUID().toString());
		Constants.editor.putString("imei", PhoneImei).commit();
		try {
			CURVERNAME = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		RefreshTheme();
		// Registers callbacks so that every activity in the process is added on create and removed
		// on destroy.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { activities.add(a); }
			public void onActivityDestroyed(Activity a) { activities.remove(a); }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
	}

	public void RefreshTheme() {
		// A nightmode of 0 (or an unset one) means light; any other value means dark.
		Constants.isLight = Constants.SystemSetting.getInt("nightmode", 0) == 0;
		THEME = Constants.isLight ? R.style.Theme_Sherlock_Light : R.style.Theme_Sherlock;
	}

	public void ReBootActivity(Activity activity) {
		// The screen reopens with the intent it was started with, so its extras survive the
		// restart.
		Intent intent = activity.getIntent();
		activity.finish();
		activity.startActivity(intent);
	}

	public void IniUserDate() {
		username = Constants.SystemSetting.getString("username", "");
		userpass = Constants.SystemSetting.getString("userpass", "");
		// bakpath reads the key that SaveDate fills from path, so after a restart it holds the
		// last saved data folder.
		bakpath = Constants.SystemSetting.getString("bakpath", "");
		IsDelFile = Constants.SystemSetting.getBoolean("IsDelFile", true);
		autoupdate = Constants.SystemSetting.getBoolean("autoupdate", true);
	}

	public void SaveDate() {
		Constants.editor.putString("username", username);
		Constants.editor.putString("userpass", userpass);
		Constants.editor.putString("bakpath", path);
		// Marks the exit as normal. commit writes synchronously, so the values are on disk before
		// close() finishes screens.
		Constants.editor.putBoolean("NormalExit", true);
		Constants.editor.commit();
	}

	// ========== 引擎连接 ==========
	public boolean BaseCheckConnect() {
		// Opens a throwaway socket with a 500 ms timeout. A refused, timed-out or unresolvable
		// host all give false, and try-with-resources closes the socket.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(hostip, port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 引擎不在时启动它 (此处为本进程内的替身引擎). */
	public void CheckConnect(boolean force) {
		// When force is true the probe is skipped and the engine is started on port regardless.
		if (force || !BaseCheckConnect())
			engine.Engine.start(port);
	}

	/**
	 * Blocks the caller until the single engine thread has run the request. Any failure, including
	 * interruption, returns {"ok": -1, "error": systemerror1}, so callers can test "ok" without a
	 * null check.
	 */
	public BasicBSONObject sendMsg(final byte[] msg) {
		try {
			return engineThread.submit(() -> {
				if (client == null)
					client = new SocketClient(RemwordApp.this);
				return client.sendMsg(msg);
			}).get();
		} catch (Exception e) {
			BasicBSONObject st = new BasicBSONObject("ok", -1);
			st.append("error", getString(R.string.systemerror1));
			return st;
		}
	}

	/**
	 * Builds {"opt": opt} and adds strKeys[i]→strVals[i], then intKeys[i]→intVals[i]. A null key
	 * array adds nothing, and each value array must be at least as long as its keys. For example,
	 * opt 2001 with user_name "a" and password "b" sends {opt:2001, user_name:"a", password:"b"}.
	 */
	public BasicBSONObject getBNData(int opt, String[] strKeys, String[] strVals, String[] intKeys, int[] intVals) {
		BasicBSONObject object = new BasicBSONObject("opt", opt);
		for (int i = 0; strKeys != null && i < strKeys.length; i++)
			object.append(strKeys[i], strVals[i]);
		for (int i = 0; intKeys != null && i < intKeys.length; i++)
			object.append(intKeys[i], intVals[i]);
		return sendMsg(BSON.encode(object));
	}

	/**
	 * Runs initdata on the engine thread and waits for it. A failure is only logged.
	 */
	public void IniService(String user) {
		try {
			engineThread.submit(() -> {
				if (client == null)
					client = new SocketClient(RemwordApp.this);
				client.initdata(user);
			}).get();
		} catch (Exception e) {
			mainLog(Log.WARN, "IniService", e.toString());
		}
	}

	public BasicBSONObject UserLogin() {
		return getBNData(USERLOGIN, new String[] { "user_name", "password" }, new String[] { username, userpass }, null, null);
	}

	public void GetSystemSetting() {
		BasicBSONObject object = getBNData(GET_SYSTEM_SETTING, null, null, null, null);
		// A reply with ok ≤ 0 leaves DefaultSetting untouched.
		if (object.getInt("ok", 0) > 0) {
			// append overwrites, so the local dictlastid and booklastid take precedence over any
			// values in the reply.
			for (String key : new String[] { "dictlastid", "booklastid" })
				if (DefaultSetting.containsField(key))
					object.append(key, DefaultSetting.get(key));
			DefaultSetting = object;
		}
	}

	public void stopDatabase() {
		// This call is queued and not awaited. Because the executor has a single thread, a later
		// IniService still runs after the socket is closed.
		engineThread.submit(() -> {
			if (client != null)
				client.closeSocket();
			client = null;
		});
	}

	// ========== 界面与退出 ==========
	public void SetMainInterFace(MainInterface main) {
		mainInterface = main;
	}

	public void SetSystemsetting(SystemSetting setting) {
		systemSetting = setting;
	}

	public void close() {
		SaveDate();
		StopQueryService();
		StopHTQCService();
		// The loop works on a copy because the destroy callback removes entries from activities.
		for (Activity a : new ArrayList<Activity>(activities))
			a.finish();
		fullyExit = false;
	}

	public void close(Activity activity) {
		if (fullyExit)
			close();
		else
			activity.finish();
	}

	public void closeAllDownThread() {
		// allBreak is set before the threads are closed. The loop works on a copy, and the
		// registry is cleared afterwards.
		DownDictRecord.allBreak = true;
		for (DownDictThread t : new ArrayList<DownDictThread>(DownDictRecord.threads))
			t.closeSync();
		DownDictRecord.threads.clear();
		OfflineDownThreadPool.RemoveAllHandler();
	}

	/**
	 * Returns the first registered thread whose data.id equals dictId, or null. dictId must be
	 * non-null because equals is called on it.
	 */
	public DownDictThread traversingDictThread(String dictId) {
		for (DownDictThread t : DownDictRecord.threads)
			if (t.data != null && dictId.equals(t.data.id))
				return t;
		return null;
	}

	public DownOfflineThread traversingThread(String id) {
		for (DownOfflineThread t : OfflineDownThreadPool.threads)
			if (t.data != null && id.equals(t.data.voiceid))
				return t;
		return null;
	}

	/**
	 * Unlike traversingThread, this also matches offlineType, so one voiceid can have a separate
	 * thread for each type.
	 */
	public DownOfflineThread traversingThreadbytype(String id, int type) {
		for (DownOfflineThread t : OfflineDownThreadPool.threads)
			if (t.offlineType == type && t.data != null && id.equals(t.data.voiceid))
				return t;
		return null;
	}

	public void StartQueryService(int op) {
		startService(new Intent(this, RemwordService.class).putExtra("op", op));
	}

	public void StopQueryService() {
		stopService(new Intent(this, RemwordService.class));
	}

	public void StartHTQCService() {
		// QueryService is always started with op 1.
		startService(new Intent(this, QueryService.class).putExtra("op", 1));
	}

	public void StopHTQCService() {
		stopService(new Intent(this, QueryService.class));
	}

	/**
	 * The dialog is returned without being shown; the caller calls show().
	 */
	public ProgressBarDialog showProgress(Context context, boolean cancelable) {
		ProgressBarDialog dialog = new ProgressBarDialog(context);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	public Toast getToast(String text) {
		return Toast.makeText(this, text, Toast.LENGTH_SHORT);
	}

	public void ShowNotSd(Activity activity) {
		getToast("未检测到存储卡").show();
	}

	public void mainLog(int level, String tag, String msg) {
		// The concatenation turns a null msg into the text "null" instead of passing null to
		// Log.println.
		Log.println(level, tag, "" + msg);
	}

	// ========== 工具 ==========
	public int dip2px(Context context, int dp) {
		// Rounds to the nearest pixel. With density 1.5 and dp 3, the result is 4.5 + 0.5 = 5.0,
		// which gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public Drawable getDrawable(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager or no active network both give false.
		return info != null && info.isConnected();
	}

	public String ConverStr(String key) {
		// Trims the text and collapses each run of whitespace to one space: "  a \t b " becomes "a
		// b". null gives "".
		return key == null ? "" : key.trim().replaceAll("\\s+", " ");
	}

	public String ConverStrNoSpace(String text) {
		// Removes every whitespace character: "a b\n" becomes "ab". null gives "".
		return text == null ? "" : text.replaceAll("\\s", "");
	}

	/**
	 * Produces 32 lowercase hex digits from the UTF-8 bytes. PlayWord uses the result as the audio
	 * file name. If hashing fails, the text is returned unchanged.
	 */
	public String getMd5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return text;
		}
	}

	public String getNowTime() {
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public Bitmap Bytes2Bimap(byte[] b) {
		return getBitmapFromByte(b);
	}

	public Bitmap getBitmapFromByte(byte[] b) {
		// null or empty input gives null, and decodeByteArray also returns null for bytes it
		// cannot decode.
		return b == null || b.length == 0 ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** 受保护音频主机的地址改指向引擎所在的机器. */
	public String getLinkProtectUrl(String url) {
		// Only the first occurrence of that one host after "://" is replaced with hostip. Other
		// URLs come back unchanged.
		return url.replaceFirst("://b10\\.kekenet\\.com", "://" + hostip);
	}

	/**
	 * Deletes the children first because File.delete fails on a non-empty folder. For a plain
	 * file, listFiles is null and the file is deleted directly. Failed deletes are ignored.
	 */
	public void deleteFilePath(String filePath) {
		File file = new File(filePath);
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteFilePath(f.getPath());
		file.delete();
	}

	/** 建立数据目录, 并写出提醒用的声音文件. */
	public void createFilePath() {
		// Folders that are still null, before SetDataPaths has run, are skipped.
		for (String dir : new String[] { path, temppath, cachePath, audioPath, ebookPath, ebooktempPath })
			if (dir != null)
				new File(dir).mkdirs();
		File alarm = new File(path, "alarm.wav");
		// The raw resource is copied only once, and an existing alarm.wav is kept.
		if (!alarm.exists()) {
			try (InputStream in = getResources().openRawResource(R.raw.alarm); FileOutputStream out = new FileOutputStream(alarm)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} catch (Exception e) {
				mainLog(Log.WARN, "createFilePath", e.toString());
			}
		}
	}

	public boolean IsSDAvailale(int mb) {
		try {
			StatFs stat = new StatFs(path);
			// Counts whole free MB on the volume that holds path. For example, 52,428,800 free
			// bytes is 50 MB, which passes a check of 10. An empty or missing path throws and
			// gives false.
			return stat.getAvailableBytes() / (1024 * 1024) >= mb;
		} catch (Exception e) {
			return false;
		}
	}

	/** 语音包大小文本 (如 "12.5M", "800K") 所需的空间, 以 MB 计 (向上取整). */
	public double SDcardNeedSpace(String sizeText) {
		try {
			// Strips everything except digits and dots, then scales the number. "12.5M" gives 12.5
			// → 13, "800K" gives 800/1024 ≈ 0.78 → 1, and "1.2G" gives 1228.8 → 1229. A text with
			// neither G nor K counts as MB. Null or unparseable text such as "1.2.3" gives 0.
			String s = sizeText.trim().toUpperCase();
			double v = Double.parseDouble(s.replaceAll("[^0-9.]", ""));
			return Math.ceil(s.contains("G") ? v * 1024 : s.contains("K") ? v / 1024 : v);
		} catch (Exception e) {
			return 0;
		}
	}

	/** 空间不足 LimitSd M: 提议把数据目录移到空间更大的存储 (SelectFile type 3). */
	public void ShiftFile(final Activity activity, boolean fromImport) {
		final ButtonDialog dialog = new ButtonDialog(activity);
		// The "[0]" placeholder in the message becomes LimitSd. Confirm opens SelectFile with type
		// 3.
		dialog.setContent(getString(R.string.shiftfile).replace("[0]", "" + LimitSd));
		dialog.setConfirm(getString(R.string.confirm), v -> {
			dialog.dismiss();
			activity.startActivity(new Intent(activity, SelectFile.class).putExtra("type", 3));
		});
		dialog.setCancel(getString(R.string.cancel), v -> dialog.dismiss());
		dialog.show();
	}

	/** The row of entry itemId of dictionary dictId in notebook bookId (NOTES_FILTER by its name), or null. Not on the UI thread. */
	public BSONObject GetNoteRow(String bookId, String dictId, String itemId) {
		// Filters the first 50 rows of the notebook by key itemId, then looks for an exact match
		// on name. "did" and dictId are compared as strings, so a numeric did still matches. If
		// "list" is missing or is not a List, no row is found.
		Object rows = getBNData(NOTES_FILTER, new String[] { "key", "book_id" }, new String[] { itemId, bookId },
				new String[] { "skip", "limit" }, new int[] { 0, 50 }).get("list");
		for (Object o : rows instanceof List ? (List<?>) rows : new ArrayList<Object>())
			if (itemId.equals(((BSONObject) o).get("name")) && ("" + dictId).equals("" + ((BSONObject) o).get("did")))
				return (BSONObject) o;
		return null;
	}

	/** The data folders under path, made where missing. */
	public void SetDataPaths() {
		// For example, path "/x/data" gives "/x/data/temp", "/x/data/cache" and
		// "/x/data/ebook/audiotemp". createFilePath then makes the folders.
		temppath = path + "/temp";
		cachePath = path + "/cache";
		audioPath = path + "/audio";
		ebookPath = path + "/ebook";
		ebooktempPath = ebookPath + "/audiotemp";
		createFilePath();
	}

	/** 把数据目录移到 dir 之下 (SelectFile type 3), DataBaseInit 再在新位置打开 (ok 1); 移不了时保留原处并保存 (ok 0). */
	public void ShiftFile(final String dir) {
		new Thread() {
			public void run() {
				// The target is dir plus the data folder's own name. For example, moving "/a/data"
				// into "/b" gives "/b/data".
				File from = new File(path), to = new File(dir, from.getName());
				// The move is refused when the target lies inside the source, or when the source
				// is not a folder. For example, "/a/data" into "/a/data/sub" gives
				// "/a/data/sub/data", which starts with "/a/data".
				boolean ok = !to.toPath().startsWith(from.toPath()) && from.isDirectory();
				try (Stream<Path> files = Files.walk(from.toPath())) {
					for (Path f : (Iterable<Path>) files::iterator)
						if (ok && !f.toFile().isDirectory()) {
							Path target = to.toPath().resolve(from.toPath().relativize(f));
							target.getParent().toFile().mkdirs();
							Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
						}
				} catch (Exception e) {
					// On any walk or copy failure, path is left as it was and the source folder is
					// kept.
					ok = false;
				}
				// Only after a complete copy is the source deleted, path and bakpath switched, the
				// folders rebuilt and the new path saved.
				if (ok) {
					deleteFilePath(path);
					path = bakpath = to.getPath();
					SetDataPaths();
					SaveDate();
				}
				(systemSetting != null && !systemSetting.isDestroyed() ? systemSetting : RemwordApp.this).startActivity(new Intent(RemwordApp.this, DataBaseInit.class).putExtra("ok", ok ? 1 : 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}.start();
	}

	/** 修复数据: 重新打开引擎数据, 再登录并读取设置. */
	public void repairDate(final Activity activity) {
		new Thread() {
			public void run() {
				// stopDatabase and IniService go to the same single-thread executor, so the new
				// client is created only after the old socket has closed.
				stopDatabase();
				IniService(username);
				final boolean ok = UserLogin().getInt("ok", 0) > 0;
				GetSystemSetting();
				// The toast reports only the login result; GetSystemSetting's outcome does not
				// affect it.
				activity.runOnUiThread(() -> getToast(getString(ok ? R.string.repairdone : R.string.systemerror1)).show());
			}
		}.start();
	}

	/** The cached tasks after a review of notebook TaskID: its task keeps taskCount entries, or goes at 0. */
	public Object travelList(ArrayList<BasicBSONObject> list) {
		// The loop walks backwards so that remove(i) does not skip the next entry. Each task needs
		// an "id", because getString(...).equals is called on it.
		for (int i = list.size() - 1; i >= 0; i--) {
			BasicBSONObject t = list.get(i);
			if ("book".equals(t.getString("type")) && t.getString("id").equals(TaskID)) {
				if (taskCount <= 0)
					list.remove(i);
				else
					t.append("count", taskCount).append("title", t.getString("name") + " (" + taskCount + ")");
			}
		}
		return list;
	}

	// ========== 发音 ==========
	public boolean PlayWord(Activity activity, String word, String dictId) {
		// Uses voice 0, so only a local file or speech synthesis is used and the engine is not
		// asked for an mp3url.
		return PlayWord(activity, word, dictId, 0);
	}

	public boolean PlayWord(Activity activity, String word, String dictId, int voice) {
		// Defaults to no delay, a single play, no gap between plays and no listener.
		return PlayWord(activity, word, dictId, voice, 0, 1, 0, null);
	}

	/**
	 * 播放单词 count 次 (listener.OnInterrupt 为 false 时停止): 有本地音频文件就播放; 否则有发音 (voice) 且引擎给出词条的
	 * mp3url 时, 经 DownLoadAudio 下载后再播放; 否则用语音合成.
	 */
	public boolean PlayWord(final Activity activity, final String word, final String dictId, final int voice, final int delay,
			final int count, final int switchDelay, final OnPlayCompletedListener listener) {
		// A null or empty word returns false before any lookup.
		if (word == null || word.length() == 0)
			return false;
		// A local recording is looked up as audioPath/<md5 of word>.mp3.
		File audio = new File(audioPath + "/" + getMd5(word) + ".mp3");
		// The engine is asked only when there is no local file and voice is nonzero. The call
		// blocks, so PlayWord must run off the UI thread. getString returns null when the reply
		// has no mp3url.
		final String url = audio.exists() || voice == 0 ? null : getBNData(PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
				new String[] { "dict_id", "item_id" }, new String[] { dictId, word }, null, null).getString("mp3url");
		// Downloaded audio is cached as audioPath/<md5 of url> without an extension. When it is
		// missing, DownLoadAudio starts on the UI thread, and this call returns true at once. The
		// listener is then served by the later run.
		if (url != null && !(audio = new File(audioPath, getMd5(url))).exists()) {
			activity.runOnUiThread(() -> new DownLoadAudio(activity, url, word, new Handler(Looper.getMainLooper(), m -> {
				// When the handler gets a message, PlayWord runs again on a new thread and plays
				// the cached file if the download wrote it.
				new Thread(() -> PlayWord(activity, word, dictId, voice, delay, count, switchDelay, listener)).start();
				return true;
			})));
			return true;
		}
		// A count below 1 is treated as 1.
		for (int i = 0; i < Math.max(count, 1); i++) {
			// If OnInterrupt returns false, playback stops and returns true without calling
			// OnCompleted.
			if (listener != null && !listener.OnInterrupt())
				return true;
			try {
				// switchDelay separates the plays and is not applied before the first one.
				if (i > 0)
					Thread.sleep(switchDelay);
				if (audio.exists()) {
					MediaPlayer player = new MediaPlayer();
					player.setDataSource(audio.getPath());
					player.prepare();
					player.start();
					// Sleeping for the clip's length keeps the plays in sequence. A duration of -1
					// becomes 0.
					Thread.sleep(Math.max(player.getDuration(), 0));
					player.release();
				} else if (!IflytekVoiceHelper.startIflytekTts(activity, word)) {
					return false;
				}
			} catch (Exception e) {
				mainLog(Log.WARN, "PlayWord", e.toString());
				return false;
			}
		}
		try {
			// delay is waited once after all plays and before OnCompleted.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		if (listener != null)
			listener.OnCompleted();
		return true;
	}
}
