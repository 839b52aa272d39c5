/*
 * Opens the publisher screen with a bundle under "user_publish" naming the publisher. For a known
 * publisher it expects the name and both dictionary titles drawn, three list rows, and a click on
 * row 2 starting BookIntroduction with dict_id d2. For an unknown name it expects a toast and the
 * screen finishing.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.altavel.Host;
import com.altavel.common.RemwordApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class PublisherInfoTest {
	private RemwordApp app;

	/**
	 * Builds the screen with the given user and a pubnum of "2", then idles so the lookup can fill
	 * the list before the caller asserts.
	 */
	private PublisherInfo open(String user) {
		Bundle bundle = new Bundle();
		bundle.putString("user", user);
		bundle.putString("pubnum", "2");
		PublisherInfo screen = Robolectric.buildActivity(PublisherInfo.class,
				new Intent(app, PublisherInfo.class).putExtra("user_publish", bundle)).setup().get();
		Host.idle(800);
		return screen;
	}

	@Test
	public void showsThePublishersDictionariesAndARowOpensItsIntroductionAnUnknownOneCloses() {
		app = Host.device();
		RemwordActivityTest.loginToMain(app, "pia", "pw");
		PublisherInfo screen = open("pub1");
		List<String> texts = Host.texts(screen.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("语言学习资料出版") && texts.contains("基础英汉词典") && texts.contains("英语短语词典"));
		ListView list = (ListView) screen.findViewById(R.id.rf_publisher_info_list);
		// Three rows for two dictionaries means one extra row; row 2 is the one that carries d2.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 2, 2);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(BookIntroduction.class.getName(), next.getComponent().getClassName());
		assertEquals("d2", next.getBundleExtra("dict_info").getString("dict_id"));

		// Same app state and login; only the publisher name differs, so the refusal comes from the
		// unknown name alone.
		screen = open("nobody");
		assertEquals("该发布者不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
