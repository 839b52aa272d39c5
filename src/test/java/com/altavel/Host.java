package com.altavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.widget.TextView;

import com.altavel.common.RemwordApp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The host's part: a device with one mounted storage volume (notifications allowed), the main looper run, screens followed and shown. */
public class Host {
	public static File volume;

	/** The app on a device whose storage volume is the app's files folder "sdcard". */
	public static RemwordApp device() {
		RemwordApp app = (RemwordApp) RuntimeEnvironment.getApplication();
		addVolume(new File(app.getFilesDir(), "sdcard"));
		return app;
	}

	public static void addVolume(File dir) {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Context context = RuntimeEnvironment.getApplication();
		volume = dir;
		volume.mkdirs();
		shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
				"sdcard", volume, "sdcard", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		ShadowStatFs.registerStats(volume, 1 << 20, 1 << 19, 1 << 19);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
	}

	/** Runs the main looper and draws the windows while background threads finish their work. */
	public static void idle(int millis) {
		Canvas frame = new Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888));
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (View window : new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews()))
				draw(window, frame);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a window as a frame of the device's display at the current time. */
	private static void draw(View window, Canvas frame) {
		try {
			Object info = field(View.class, "mAttachInfo").get(window);
			if (info != null)
				field(info.getClass(), "mDrawingTime").setLong(info, SystemClock.uptimeMillis());
			settle(window);
			window.draw(frame);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A device finishes a removed view's animation while drawing it; Robolectric ends the animation
	 * by itself first, which would leave the view drawn for good. Such views are let go here.
	 */
	private static void settle(View view) throws ReflectiveOperationException {
		if (!(view instanceof ViewGroup))
			return;
		ViewGroup group = (ViewGroup) view;
		List<?> leaving = (List<?>) field(ViewGroup.class, "mDisappearingChildren").get(group);
		Method finish = ViewGroup.class.getDeclaredMethod("finishAnimatingView", View.class, Animation.class);
		finish.setAccessible(true);
		if (leaving != null)
			for (Object child : new ArrayList<Object>(leaving))
				if (((View) child).getAnimation() == null)
					finish.invoke(group, child, null);
		for (int i = 0; i < group.getChildCount(); i++)
			settle(group.getChildAt(i));
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Starts the screen that the given one asked for, if any, as the device would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null)
			return from;
		if (next.getComponent() == null) {
			System.out.println("Sent outside the app: " + next + " " + next.getExtras());
			return from;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
			idle(1000);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts a user sees on the screen. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof android.webkit.WebView && org.robolectric.Shadows.shadowOf((android.webkit.WebView) view).getLastLoadedUrl() != null)
			out.add("page " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
