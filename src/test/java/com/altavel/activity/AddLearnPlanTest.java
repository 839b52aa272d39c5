/*
 * Robolectric tests of learning plans and of the task list on the main screen. seedDicts writes
 * dictionaries and notebooks straight into the logged-in user's engine record. The tests then
 * drive AddLearnPlan through its chooser and plan dialogs, or rebuild MainInterface so that it
 * reads the seeded tasks. Views are found by type and position with views(), so the order of a
 * dialog's fields matters to every index used here.
 */
package com.altavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.altavel.Host;
import com.altavel.adapter.TaskandPlanAdapter;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.DictLearnPlanDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panso.remwordfour.R;

@RunWith(RobolectricTestRunner.class)
public class AddLearnPlanTest {
	private RemwordApp app;

	@Before
	public void device() {
		app = Host.device();
	}

	/** Two dictionaries of 7 and 4 entries in the logged-in user's engine record (what a download leaves). */
	private static void seedDicts(BasicBSONObject... books) throws Exception {
		// me and save are invoked with a null receiver, so they must be static methods of
		// engine.Engine. Reflection opens them even though they are not public.
		Class<?> engine = Class.forName("engine.Engine");
		Method me = engine.getDeclaredMethod("me"), save = engine.getDeclaredMethod("save");
		me.setAccessible(true);
		save.setAccessible(true);
		BasicBSONObject user = (BasicBSONObject) me.invoke(null), dicts = new BasicBSONObject();
		for (int d = 1; d <= 2; d++) {
			BasicBSONList entries = new BasicBSONList();
			// Dictionary d1 gets items i0 to i6 and d2 gets i0 to i3, so the same item ids appear
			// in both dictionaries.
			for (int i = 0; i < (d == 1 ? 7 : 4); i++)
				entries.add(new BasicBSONObject("item_id", "i" + i).append("name", "w" + i).append("desc", ""));
			dicts.put("d" + d, new BasicBSONObject("id", "d" + d).append("name", "dict" + d).append("entries", entries));
		}
		user.put("dicts", dicts);
		BasicBSONObject shelf = new BasicBSONObject();
		// Books are keyed by their own id. With no arguments the shelf is saved empty, which
		// replaces any earlier books.
		for (BasicBSONObject b : books)
			shelf.put(b.getString("id"), b);
		user.put("books", shelf);
		save.invoke(null);
	}

	/**
	 * Walks the tree depth first, adding a parent before its children. Callers rely on this order
	 * when they take get(0), get(1) or get(2).
	 */
	static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root))
			out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				views(((ViewGroup) root).getChildAt(i), type, out);
		return out;
	}

	/** From the form page: picks dictionary row `row` and opens the plan dialog. */
	private DictLearnPlanDialog choose(AddLearnPlan plan, int row) {
		plan.findViewById(R.id.rf_plan_select).performClick();
		// Idling lets the chooser dialog show, so getLatestDialog returns it and not an earlier
		// dialog.
		Host.idle(500);
		ButtonDialog chooser = (ButtonDialog) ShadowDialog.getLatestDialog();
		ListView list = views(chooser.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
		shadowOf(list).performItemClick(row);
		chooser.confirm.performClick();
		plan.findViewById(R.id.rf_learnplanset).performClick();
		// The plan dialog is the latest shown dialog once rf_learnplanset is clicked.
		return (DictLearnPlanDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void plansByCountAndByDateAreSavedListedAndReported() throws Exception {
		MainInterface main = RemwordActivityTest.loginToMain(app, "paula", "pw");
		seedDicts();
		main.onOptionsItemSelected(new ActionMenuItem(main, 0, 16, 0, 0, ""));
		AddLearnPlan plan = (AddLearnPlan) Host.follow(main);
		assertTrue(plan.findViewById(R.id.rf_learnplan_empty_info).isShown());

		// Menu item 1 on the plan list opens the form page that choose works from.
		plan.onOptionsItemSelected(new ActionMenuItem(plan, 0, 1, 0, 0, ""));
		DictLearnPlanDialog dialog = choose(plan, 0);
		List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		fields.get(0).setText("3");
		dialog.confirm.performClick();
		Host.idle(800);
		// With dict1's 7 entries and 3 a day, the summary shows 3 for both values.
		assertEquals("每天学习3条，总共需要3完成", ((TextView) plan.findViewById(R.id.rf_plan_set2)).getText().toString());

		plan.onOptionsItemSelected(new ActionMenuItem(plan, 0, 1, 0, 0, ""));
		dialog = choose(plan, 0);
		// Once dict1 has a plan, row 0 of the chooser gives dict2.
		assertEquals("dict2", ((TextView) plan.findViewById(R.id.rf_plan_select1)).getText().toString());
		// The second radio button switches to dates; fields 1 and 2 then hold the begin and end.
		views(dialog.getWindow().getDecorView(), RadioButton.class, new ArrayList<RadioButton>()).get(1).setChecked(true);
		fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		fields.get(1).setText("2030-01-10");
		fields.get(2).setText("2030-01-01");
		dialog.confirm.performClick();
		// An end date before the begin date is refused with the plan_bad_input toast, and the
		// dialog stays open for a retry.
		assertEquals(app.getString(R.string.plan_bad_input), ShadowToast.getTextOfLatestToast());
		fields.get(2).setText("2030-01-19");
		dialog.confirm.performClick();
		Host.idle(800);

		List<String> shown = Host.texts(plan.findViewById(R.id.rf_addlearnplan_list));
		assertTrue(shown.toString(), shown.contains("dict1") && shown.contains("每日学习：3\n还剩：3天"));
		// From 2030-01-10 to 2030-01-19, counting both ends, is 10 days, for dict2's 4 entries.
		assertTrue(shown.toString(), shown.contains("dict2") && shown.contains("词条数量：4\n总共需要：10天"));
		// TaskObject is set to a non-null value first, so the null check below shows that the
		// result clears it.
		app.TaskObject = new BasicBSONObject();
		plan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent result = shadowOf(plan).getResultIntent();
		assertEquals(2, shadowOf(plan).getResultCode());
		shadowOf(main).receiveResult(new Intent(main, AddLearnPlan.class), 2, result);
		assertNull(app.TaskObject);
	}

	@Test
	public void tasksOfPlansAndDueNotebooksOpenTheTabAndTheirScreens() throws Exception {
		// Logs in, then finishes that main screen, so the MainInterface built later loads the
		// seeded tasks itself.
		RemwordActivityTest.loginToMain(app, "tina", "pw").finish();
		BasicBSONList notes = new BasicBSONList();
		for (int i = 0; i < 3; i++)
			notes.add(new BasicBSONObject("dict_id", "d1").append("item_id", "i" + i).append("next", i == 2 ? Long.MAX_VALUE : 0L));
		seedDicts(new BasicBSONObject("id", "b1").append("name", "book1").append("open", 1).append("entries", notes));
		assertEquals(1, app.getBNData(app.LISTTASKDicts, new String[] { "dict_id" }, new String[] { "d1" },
				new String[] { "type", "reviewtype", "reviewcount" }, new int[] { 2, 1, 5 }).getInt("ok"));
		// This call, whose begin 200 exceeds its end 100, returns ok 0, so only the d1 task is
		// added.
		assertEquals(0, app.getBNData(app.LISTTASKDicts, new String[] { "dict_id" }, new String[] { "d2" },
				new String[] { "type", "reviewtype", "reviewbegin", "reviewend" }, new int[] { 2, 2, 200, 100 }).getInt("ok"));

		ActivityController<MainInterface> controller = Robolectric.buildActivity(MainInterface.class).setup();
		MainInterface main = controller.get();
		Host.idle(1500);
		// With tasks present, the main screen opens on pager page 2.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		ListView list = null;
		for (ListView l : views(main.getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()))
			if (l.getAdapter() instanceof TaskandPlanAdapter)
				list = l;
		assertEquals("[dict1 (4), 免费, book1 (2), 免费]", Host.texts(list).toString());

		// Row 1 is book1. It starts Localnotesreview with its due count and sets book_id to b1.
		shadowOf(list).performItemClick(1);
		Intent review = shadowOf(main).getNextStartedActivity();
		assertEquals(Localnotesreview.class.getName(), review.getComponent().getClassName());
		assertEquals(2, review.getIntExtra("reviewcount", 0));
		assertEquals("b1", app.book_id);
		shadowOf(list).performItemClick(0);
		// Row 0 is dict1's task. It opens AddLearnPlan for a result.
		assertEquals(AddLearnPlan.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		app.TaskID = "b1";
		app.taskCount = 0;
		// The cast is unchecked: TaskObject's list must hold BasicBSONObjects.
		app.TaskObject.append("list", app.travelList((ArrayList<BasicBSONObject>) app.TaskObject.get("list")));
		// Pausing and resuming makes the screen refill the list from these app fields. After that,
		// book1's row no longer appears.
		controller.pause().resume();
		Host.idle(300);
		assertEquals("[dict1 (4), 免费]", Host.texts(list).toString());
	}
}
