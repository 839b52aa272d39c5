package com.altavel;

import android.app.Activity;

import com.altavel.activity.RemwordActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (see README): starts the launcher on a device with one storage volume and shows the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.addVolume(new File("target/device/sdcard").getAbsoluteFile());
		Activity screen = Robolectric.buildActivity(RemwordActivity.class).setup().get();
		Host.idle(4500);
		screen = Host.follow(screen);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : Host.texts(screen))
			System.out.println("  " + text);
		File png = new File("target/screen.png");
		Host.screenshot(screen, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
