package com.altavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.activity.RemwordActivity;
import com.altavel.common.RemwordApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
		screen = Host.follow(screen);
		for (String action : System.getProperty("actions", "").split(";")) {
			if (action.trim().length() > 0) {
				System.out.println("> " + action.trim());
				screen = act(screen, action.trim());
			}
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : Host.texts(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				? ShadowDialog.getLatestDialog().getWindow().getDecorView() : screen.getWindow().getDecorView()))
			System.out.println("  " + text);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		File png = new File("target/screen.png");
		Host.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
		RemwordApp app = (RemwordApp) screen.getApplication();
		if (prefs(app).exists())
			copy(prefs(app), new File(DEVICE, "remword.xml"));
	}

	/** tap:ID, press:TEXT (the shown button or text showing TEXT, also in dialogs), type:ID=TEXT, row:TEXT (the list row showing TEXT), key:ID=KEYCODE, item:ID=N (row N of a list), swipe (to the left), swipe:up, back, menu:N (options menu item N), offline (the network lost), wait. */
	private final java.util.ArrayDeque<Activity> back = new java.util.ArrayDeque<Activity>();

	private Activity act(Activity screen, String action) {
		String arg = action.substring(action.indexOf(':') + 1);
		View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				? ShadowDialog.getLatestDialog().getWindow().getDecorView() : screen.getWindow().getDecorView();
		if (action.startsWith("tap:"))
			find(root, arg).performClick();
		else if (action.startsWith("type:"))
			((TextView) find(root, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
		else if (action.startsWith("press:") && !press(root, arg))
			throw new IllegalArgumentException("no button " + arg + " on this screen");
		else if (action.startsWith("row:") && !row(root, arg))
			throw new IllegalArgumentException("no list row " + arg + " on this screen");
		else if (action.startsWith("key:") || action.startsWith("item:")) {
			View view = find(root, arg.substring(0, arg.indexOf('=')));
			int n = Integer.parseInt(arg.substring(arg.indexOf('=') + 1));
			if (action.startsWith("key:")) {
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, n));
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, n));
			} else {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
				list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, 0);
			}
		} else if (action.startsWith("swipe"))
			swipe(screen, action.endsWith(":up"));
		else if (action.equals("back")) {
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (action.equals("offline"))
			shadowOf(screen.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		else if (action.startsWith("menu:"))
			menu(screen, new ActionMenuItem(screen, 0, Integer.parseInt(arg), 0, 0, ""));
		Host.idle(1500);
		Activity next = Host.follow(screen);
		if (next != screen)
			back.push(screen);
		else if (screen.isFinishing() && !back.isEmpty()) {
			// A finished screen returns to the one that started it, with its result.
			next = back.pop();
			try {
				shadowOf(next).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			} catch (RuntimeException notForResult) {
			}
			Host.idle(1500);
		}
		return next;
	}

	/** Taps the first shown list row whose texts contain the given text. */
	private boolean row(View view, String text) {
		if (view instanceof ListView && view.isShown())
			for (int i = 0; i < ((ListView) view).getChildCount(); i++)
				if (Host.texts(((ListView) view).getChildAt(i)).toString().contains(text))
					return ((ListView) view).performItemClick(((ListView) view).getChildAt(i), i + ((ListView) view).getFirstVisiblePosition(), 0) || true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (row(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	/** Taps the first shown view whose own text is the given text. */
	private boolean press(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			while (!view.isClickable() && view.getParent() instanceof View && ((View) view.getParent()).isClickable())
				view = (View) view.getParent();
			return view.performClick() || true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (press(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	private void menu(Activity screen, com.actionbarsherlock.view.MenuItem item) {
		try {
			screen.getClass().getMethod("onOptionsItemSelected", com.actionbarsherlock.view.MenuItem.class).invoke(screen, item);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private View find(View root, String name) {
		View view = root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
		if (view == null)
			throw new IllegalArgumentException("no view " + name + " on this screen");
		return view;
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
