/*
 * DataBaseInit tests the data-folder activity. Started plainly, it finishes itself after a short
 * wait. Started with "ok" 0, it finishes at once and saves app.path as the "bakpath" setting.
 * ShiftFile moves the whole data folder, engine file included, into a chosen directory and records
 * the new folder as "bakpath". It then starts an activity whose "ok" extra is 1, and the data is
 * reopened there.
 */
package com.altavel.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.altavel.Host;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseInitTest {
	@Test
	public void warmUpLoadsThePageOpensTheDataAndFinishesOtherwiseSaves() {
		RemwordApp app = Host.device();
		// The main screen is finished so that only DataBaseInit acts on the data folder.
		RemwordActivityTest.loginToMain(app, "wu", "pw").finish();
		DataBaseInit warm = Robolectric.buildActivity(DataBaseInit.class).setup().get();
		Host.idle(1500);
		assertTrue(warm.isFinishing());
		app.path = "/elsewhere";
		DataBaseInit save = Robolectric.buildActivity(DataBaseInit.class, new Intent().putExtra("ok", 0)).setup().get();
		assertTrue(save.isFinishing());
		assertTrue(Constants.SystemSetting.getString("bakpath", "").equals("/elsewhere"));
	}

	@Test
	public void aChosenDataFolderReceivesTheDataWhichReopensThere() {
		RemwordApp app = Host.device();
		RemwordActivityTest.loginToMain(app, "xu", "pw").finish();
		File old = new File(app.path), big = new File(Host.volume, "big");
		big.mkdirs();
		app.ShiftFile(big.getPath());
		Host.idle(1500);
		// The old folder keeps its name inside the chosen directory, so its engine file must exist
		// there and the old path must be gone.
		assertTrue(new File(big, old.getName() + "/engine/db.bson").exists() && !old.exists());
		assertTrue(Constants.SystemSetting.getString("bakpath", "").equals(new File(big, old.getName()).getPath()));
		assertTrue(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity().getIntExtra("ok", 0) == 1);
	}
}
