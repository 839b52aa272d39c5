package com.altavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.activity.RemwordActivity;
import com.altavel.common.RemwordApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the launcher on a device with one storage volume, does
 * the user's actions given in -Dactions, and shows the screen. The device's storage and
 * preferences are kept under target/device between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.Device.class)
public class StartApp {
	static final File DEVICE = new File("target/device").getAbsoluteFile();

	/** The app on a device whose preferences outlast a run. */
	public static class Device extends RemwordApp {
		@Override
		public void onCreate() {
			File saved = new File(DEVICE, "remword.xml");
			if (saved.exists())
				copy(saved, prefs(this));
			super.onCreate();
		}
	}

	static File prefs(RemwordApp app) {
		return new File(app.getDataDir(), "shared_prefs/remword.xml");
	}

	static void copy(File from, File to) {
		try {
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void start() throws Exception {
		Host.addVolume(new File(DEVICE, "sdcard"));
		Activity screen = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		Activity launcher = screen;
		if ((screen = Host.follow(screen)) != launcher)
			leave(launcher);
		for (String action : System.getProperty("actions", "").split(";")) {
			if (action.trim().length() > 0) {
				System.out.println("> " + action.trim());
				screen = act(screen, action.trim());
			}
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed: the app has exited)" : ""));
		for (android.service.notification.StatusBarNotification shown : screen.getSystemService(android.app.NotificationManager.class).getActiveNotifications())
			System.out.println("Notification: " + shown.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		for (String text : Host.texts(root(screen)))
			System.out.println("  " + text);
		if (web(root(screen)) != null)
			System.out.println("Page: " + shadowOf(web(root(screen))).getLastLoadedUrl());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		File png = new File("target/screen.png");
		Host.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
		RemwordApp app = (RemwordApp) screen.getApplication();
		if (prefs(app).exists())
			copy(prefs(app), new File(DEVICE, "remword.xml"));
	}

	/** The last shown dialog still showing over the given screen (not one left under a later screen), or null. */
	private static android.app.Dialog dialog(Activity screen) {
		android.app.Dialog last = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			android.content.Context owner = d.getContext();
			while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity))
				owner = ((android.content.ContextWrapper) owner).getBaseContext();
			if (d.isShowing() && (owner == screen || !(owner instanceof Activity)))
				last = d;
		}
		return last;
	}

	/** tap:ID, press:TEXT (the shown button or text showing TEXT, also in dialogs and pop-ups), touch:TEXT (a finger on the text showing TEXT), type:ID=TEXT (\\n a new line), row:TEXT (the list row showing TEXT), hold:TEXT (touch and hold that row), key:ID=KEYCODE, item:ID=N (row N of a list, scrolled to), wait:SECONDS, drag:ID=x1,y1,x2,y2 (touch for 0.8 s moving from x1,y1 to x2,y2, fractions of the view), swipe (to the left), swipe:up, back, back:N (N presses 0.5 s apart), menu:N (options menu item N), query:WORD (another app asks for a search of WORD), offline (the network lost), home (the user goes to the home screen), open (and comes back), alarm (the next alarm is due), notification (the app's notification tapped), clip:TEXT (another app copies TEXT), install:PACKAGE (the user installs that app), link:NAME (the shown page's link that calls remword.NAME()). */
	private final java.util.ArrayDeque<Activity> back = new java.util.ArrayDeque<Activity>();

	private Activity act(Activity screen, String action) throws Exception {
		String arg = action.substring(action.indexOf(':') + 1);
		View root = root(screen);
		if (action.startsWith("tap:"))
			find(root, arg).performClick();
		else if (action.startsWith("type:"))
			((TextView) find(root, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1).replace("\\n", "\n"));
		else if (action.startsWith("press:") && !press(root, arg))
			throw new IllegalArgumentException("no button " + arg + " on this screen");
		else if (action.startsWith("touch:") && !touch(root, root, arg))
			throw new IllegalArgumentException("no text " + arg + " on this screen");
		else if ((action.startsWith("row:") || action.startsWith("hold:")) && !row(root, arg, action.startsWith("hold:")))
			throw new IllegalArgumentException("no list row " + arg + " on this screen");
		else if (action.startsWith("key:") || action.startsWith("item:")) {
			View view = find(root, arg.substring(0, arg.indexOf('=')));
			int n = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
			if (action.startsWith("key:")) {
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, n));
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, n));
			} else {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
				list.setSelection(n);
				Host.idle(100);
				list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, 0);
			}
		} else if (action.startsWith("wait:"))
			Host.idle(Integer.parseInt(arg) * 1000);
		else if (action.startsWith("drag:"))
			drag(root, find(root, arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1).split(","));
		else if (action.startsWith("swipe"))
			swipe(screen, action.endsWith(":up"));
		else if (action.startsWith("query:")) {
			android.content.Intent query = new android.content.Intent("com.altavel.search").setPackage(screen.getPackageName())
					.putExtra("EXTRA_QUERY", arg).putExtra("EXTRA_HEIGHT", 0.5f).putExtra("EXTRA_GRAVITY", android.view.Gravity.BOTTOM);
			screen.startActivity(query.setComponent(query.resolveActivity(screen.getPackageManager())));
		} else if (action.equals("back") && dialog(screen) != null)
			dialog(screen).onBackPressed();
		else if (action.startsWith("back")) {
			for (int press = action.equals("back") ? 1 : Integer.parseInt(arg); press > 0; press--) {
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				Host.idle(press > 1 ? 500 : 0);
			}
		} else if (action.equals("offline"))
			shadowOf(screen.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		else if (action.startsWith("menu:"))
			menu(screen, Integer.parseInt(arg));
		else if (action.equals("home")) {
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
			InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
			Host.idle(1000);
		} else if (action.equals("open")) {
			InstrumentationRegistry.getInstrumentation().callActivityOnRestart(screen);
			InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		} else if (action.equals("alarm"))
			shadowOf(screen.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm().operation.send();
		else if (action.equals("notification"))
			screen.getSystemService(android.app.NotificationManager.class).getActiveNotifications()[0].getNotification().contentIntent.send();
		else if (action.startsWith("clip:"))
			screen.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(android.content.ClipData.newPlainText("", arg));
		else if (action.startsWith("install:")) {
			android.content.pm.PackageInfo app = new android.content.pm.PackageInfo();
			app.packageName = arg;
			shadowOf(screen.getPackageManager()).installPackage(app);
		} else if (action.startsWith("link:")) {
			if (web(root) == null)
				throw new IllegalArgumentException("no web page on this screen");
			Object page = shadowOf(web(root)).getJavascriptInterface("remword");
			java.lang.reflect.Method call = page.getClass().getDeclaredMethod(arg);
			call.setAccessible(true);
			call.invoke(page);
		}
		Host.idle(1500);
		services(screen.getApplication());
		Activity next = Host.follow(screen);
		if (next != screen)
			leave(screen);
		else if (screen.isFinishing() && !back.isEmpty()) {
			// A finished screen is paused, returns to the one that started it with its result, and is stopped and destroyed.
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
			next = back.pop();
			try {
				shadowOf(next).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			} catch (RuntimeException notForResult) {
			}
			InstrumentationRegistry.getInstrumentation().callActivityOnRestart(next);
			InstrumentationRegistry.getInstrumentation().callActivityOnStart(next);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(next);
			InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
			Host.idle(1500);
		}
		return next;
	}

	/** A screen that opened another is paused and stopped, and destroyed if it finished, else kept to come back to. */
	private void leave(Activity screen) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
		if (screen.isFinishing())
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
		else
			back.push(screen);
	}

	private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

	/** The services the app stopped end, those it started run, and those that stopped themselves end. */
	private void services(android.app.Application app) throws Exception {
		for (android.content.Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null;)
			if (services.containsKey(stopped.getComponent().getClassName()))
				services.remove(stopped.getComponent().getClassName()).destroy();
		for (android.content.Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			String name = started.getComponent().getClassName();
			if (!services.containsKey(name))
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), started).create());
			services.get(name).withIntent(started).startCommand(0, 1);
		}
		for (String name : new java.util.ArrayList<String>(services.keySet()))
			if (shadowOf(services.get(name).get()).isStoppedBySelf())
				services.remove(name).destroy();
		Host.idle(500);
	}

	/** The shown popup (a menu, a list) or overlay, else the open dialog, else the screen. */
	private View root(Activity screen) {
		View popup = null;
		for (View window : WindowManagerGlobal.getInstance().getWindowViews())
			if (window.isShown() && ((WindowManager.LayoutParams) window.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
					&& ((WindowManager.LayoutParams) window.getLayoutParams()).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
					|| window.isShown() && ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
				popup = window;
		return popup != null ? popup : dialog(screen) != null ? dialog(screen).getWindow().getDecorView() : screen.getWindow().getDecorView();
	}

	/** The shown web view, or null. */
	private static android.webkit.WebView web(View view) {
		if (view instanceof android.webkit.WebView && view.isShown())
			return (android.webkit.WebView) view;
		android.webkit.WebView found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = web(((ViewGroup) view).getChildAt(i));
		return found;
	}

	/** Taps (or touches and holds) the first shown list row whose texts contain the given text. */
	private boolean row(View view, String text, boolean hold) {
		if (view instanceof ListView && view.isShown())
			for (int i = 0; i < ((ListView) view).getChildCount(); i++)
				if (Host.texts(((ListView) view).getChildAt(i)).toString().contains(text) && hold)
					return drag(view.getRootView(), ((ListView) view).getChildAt(i), "0.5,0.5,0.5,0.5".split(","));
				else if (Host.texts(((ListView) view).getChildAt(i)).toString().contains(text))
					return ((ListView) view).performItemClick(((ListView) view).getChildAt(i), i + ((ListView) view).getFirstVisiblePosition(), 0) || true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (row(((ViewGroup) view).getChildAt(i), text, hold))
				return true;
		return false;
	}

	/** Taps the first shown view whose own text (or, for an icon, description) is the given text (its clickable container, as a finger would). */
	private boolean press(View view, String text) {
		if (view.isShown() && (view instanceof TextView && text.equals(((TextView) view).getText().toString())
				|| text.equals(String.valueOf(view.getContentDescription())))) {
			while (!view.isClickable() && view.getParent() instanceof View)
				view = (View) view.getParent();
			return view.performClick() || true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (press(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** Touches the centre of the first shown view whose own text is the given text. */
	private boolean touch(View root, View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			return root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0)) || true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (touch(root, ((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** The screen's shown menu item (an action view, e.g. a spinner or a pop-up's anchor, is tapped there). */
	private void menu(Activity screen, int id) {
		Object shown = field(field(screen, "mSherlock"), "mMenu");
		com.actionbarsherlock.view.MenuItem item = shown == null ? null : ((com.actionbarsherlock.view.Menu) shown).findItem(id);
		if (item == null)
			item = new ActionMenuItem(screen, 0, id, 0, 0, "");
		if (item.getActionView() != null && item.getActionView().hasOnClickListeners()) {
			item.getActionView().performClick();
			return;
		}
		try {
			screen.getClass().getMethod("onOptionsItemSelected", com.actionbarsherlock.view.MenuItem.class).invoke(screen, item);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object field(Object owner, String name) {
		for (Class<?> c = owner == null ? null : owner.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (ReflectiveOperationException e) {
			}
		return null;
	}

	private View find(View root, String name) {
		View view = root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
		if (view == null)
			throw new IllegalArgumentException("no view " + name + " on this screen");
		return view;
	}

	/** Touches the view at (x1,y1) and moves to (x2,y2) in steps, given as fractions of its size. */
	private boolean drag(View root, View view, String[] f) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float[] p = new float[4];
		for (int i = 0; i < 4; i++)
			p[i] = at[i % 2] + Float.parseFloat(f[i]) * (i % 2 == 0 ? view.getWidth() : view.getHeight());
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 80, MotionEvent.ACTION_MOVE, p[0] + (p[2] - p[0]) * i / 10, p[1] + (p[3] - p[1]) * i / 10, 0));
		}
		return root.dispatchTouchEvent(MotionEvent.obtain(t, t + 880, MotionEvent.ACTION_UP, p[2], p[3], 0)) || true;
	}

	/** A drag to the left, or upwards (scrolling the content down). */
	private void swipe(Activity screen, boolean up) {
		View decor = screen.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		float w = up ? 0 : decor.getWidth() * 0.15f, h = up ? decor.getHeight() * 0.1f : 0;
		float y = up ? decor.getHeight() * 0.8f : decor.getHeight() / 2f, x = up ? decor.getWidth() / 2f : decor.getWidth() * 0.9f;
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * w, y - i * h, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 5 * w, y - 5 * h, 0));
	}
}
