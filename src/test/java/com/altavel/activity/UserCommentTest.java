/*
 * Drives the dictionary comment screen for a logged-in user under Robolectric. The user rates the
 * dictionary, opens the comment box, and is refused for an empty comment. A padded comment is then
 * posted and must appear trimmed, followed by a row with the author and star rating, and be
 * counted in the action bar subtitle. A last comment is sent while the screen is destroyed, and
 * the engine's stored list for d1 must still reach two.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.altavel.Host;
import com.altavel.common.RemwordApp;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.bson.BasicBSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class UserCommentTest {
	@Test
	public void rateThenAnEmptyCommentIsRefusedAndAWrittenOneIsListedAndCounted() {
		RemwordApp app = Host.device();
		RemwordActivityTest.loginToMain(app, "ivy", "pw");
		Bundle info = new Bundle();
		info.putString("dict_id", "d1");
		// The count starts at 0, so after one posted comment the subtitle must read the have
		// string, then 1, then the peoplecomment string.
		info.putString("comment_count", "0");
		UserComment screen = Robolectric.buildActivity(UserComment.class,
				new Intent(app, UserComment.class).putExtra("dictInfo", info)).setup().get();
		// The wait lets the screen finish loading before the rating bar is set; setting 4 fires
		// the rating request whose toast is checked after a second wait.
		Host.idle(800);
		((RatingBar) screen.findViewById(R.id.comment_ratingbar)).setRating(4);
		Host.idle(500);
		assertEquals("词典评分成功", ShadowToast.getTextOfLatestToast());

		// The same action bar view both opens the box and submits it: the first click shows
		// rf_new_comment, and the second, with no text, toasts the empty-comment message.
		View write = screen.getSupportActionBar().getCustomView().findViewById(R.id.rf_user_send_commentview);
		write.performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rf_new_comment).getVisibility());
		write.performClick();
		Host.idle(500);
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.rf_comment_content)).setText("  释义清楚 ");
		write.performClick();
		Host.idle(800);
		assertEquals(View.GONE, screen.findViewById(R.id.rf_new_comment).getVisibility());
		List<String> row = Host.texts(screen.findViewById(R.id.rf_user_comment_view));
		assertTrue(row.toString(), row.contains("释义清楚") && row.get(row.indexOf("释义清楚") + 1).startsWith("ivy  ★★★★  "));
		assertEquals(app.getString(R.string.have) + 1 + app.getString(R.string.peoplecomment),
				screen.getSupportActionBar().getSubtitle());

		write.performClick();
		((EditText) screen.findViewById(R.id.rf_comment_content)).setText("再评");
		synchronized (engine.Engine.class) {// the engine answers the post once the screen is gone
			write.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
		}
		Host.idle(800);
		// Reads the comments straight from the engine's root document under comments, d1, list:
		// the first comment plus the one sent as the screen was destroyed make 2.
		assertEquals(2, ((List<?>) ((BasicBSONObject) ((BasicBSONObject) engine.Seed.root().get("comments")).get("d1")).get("list")).size());
	}
}
