/*
 * Moves one entry of the current notebook (mainApp.book_id) into another notebook.
 * notesChangeStorage fetches every notebook on a background thread and drops the current one.
 * choose then lists the rest on the UI thread, and a tap hands the chosen id to move. move reads
 * the entry's row to keep its description and voice, adds the entry to the target and then deletes
 * it from the current notebook. It reports the result with a toast and, on success, through the
 * listener, which must not be null.
 */
package com.altavel.dialog;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altavel.common.RemwordApp;

import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Lists the other notebooks; a tap moves the entry there (add to the chosen notebook, then delete
 * from mainApp.book_id) and reports success to the listener.
 */
public class NoteMoveToOthers {
	public interface onChangeStorageListener {
		void changStorageSuccess();
	}

	private final Activity activity;
	private final RemwordApp mainApp;
	private final String dictId;
	private final String itemId;
	private final onChangeStorageListener listener;

	public NoteMoveToOthers(Activity activity, String dictId, String itemId,
			onChangeStorageListener listener) {
		this.activity = activity;
		// The activity's application must be the RemwordApp.
		this.mainApp = (RemwordApp) activity.getApplication();
		this.dictId = dictId;
		this.itemId = itemId;
		this.listener = listener;
	}

	public void notesChangeStorage() {
		new Thread() {
			public void run() {
				// The engine call blocks, so it runs on this thread instead of the UI thread.
				BasicBSONObject reply = mainApp.getBNData(mainApp.GETBOOKLIST,
						new String[] { "groupid" }, new String[] { "all" }, null, null);
				final ArrayList<String> ids = new ArrayList<String>();
				final ArrayList<String> names = new ArrayList<String>();
				if (reply.get("books") instanceof List) {
					for (Object o : (List<?>) reply.get("books")) {
						BSONObject book = (BSONObject) o;
						// Notebook ids are compared as strings, so a numeric id still matches
						// book_id.
						if (!("" + book.get("id")).equals(mainApp.book_id)) {
							ids.add("" + book.get("id"));
							names.add("" + book.get("name"));
						}
					}
				}
				// The lists are complete before being handed to the UI thread, and they are not
				// changed afterwards.
				activity.runOnUiThread(() -> choose(ids, names));
			}
		}.start();
	}

	private void choose(final ArrayList<String> ids, ArrayList<String> names) {
		// With no other notebook, a toast is shown and no dialog opens.
		if (ids.isEmpty()) {
			mainApp.getToast(mainApp.getString(R.string.move_no_book)).show();
			return;
		}
		final ButtonDialog dialog = new ButtonDialog(activity);
		ListView list = new ListView(dialog.getContext());
		list.setAdapter(new ArrayAdapter<String>(dialog.getContext(),
				android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener((parent, view, position, id) -> {
			dialog.dismiss();
			// ids and names were filled in the same order, so the list position gives the matching
			// id.
			move(ids.get(position));
		});
		dialog.setTitle(mainApp.getString(R.string.shiftto));
		dialog.setView(list);
		dialog.setCancel(mainApp.getString(R.string.cancel), v -> dialog.dismiss());
		dialog.show();
	}

	private void move(final String bookId) {
		new Thread() {
			public void run() {
				// The entry keeps its description and voice: they are read from its row in this notebook.
				BSONObject row = mainApp.GetNoteRow(mainApp.book_id, dictId, itemId);
				// A missing row or description gives an empty description.
				String desc = row == null || row.get("desc") == null ? "" : "" + row.get("desc");
				// When a row is found, it must hold a numeric "voice". Without a row, voice is 0.
				int voice = row == null ? 0 : ((Number) row.get("voice")).intValue();
				// The delete (do_what 1) is sent only if the add succeeds. ok is true only when
				// both requests return ok > 0.
				final boolean ok = mainApp.getBNData(mainApp.PACKET_TYPE_DICT_ITEM_ADD_TO_BOOK,
						new String[] { "dict_id", "name", "book_id", "desc" },
						new String[] { dictId, itemId, bookId, desc },
						new String[] { "online", "voice" }, new int[] { 0, voice }).getInt("ok") > 0
						&& mainApp.getBNData(mainApp.DICTITEMOPT,
								new String[] { "book_id", "dict_id", "item_id" },
								new String[] { mainApp.book_id, dictId, itemId },
								new String[] { "do_what" }, new int[] { 1 }).getInt("ok") > 0;
				activity.runOnUiThread(() -> {
					mainApp.getToast(mainApp.getString(ok ? R.string.move_done : R.string.move_failed)).show();
					if (ok) {
						// The listener is called only after both steps succeed.
						listener.changStorageSuccess();
					}
				});
			}
		}.start();
	}
}
