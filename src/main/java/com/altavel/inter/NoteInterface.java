/*
 * Declares the notebook actions an implementer performs, each handed the Message that triggered
 * it; NoteHandler calls delete, forget and dealDelete.
 */
package com.altavel.inter;

import android.os.Message;

/** Notebook actions dispatched by NoteHandler. */
public interface NoteInterface {
	void notifyListView(Message message);

	void delete(Message message);

	void dealDelete(Message message);

	void share(Message message);

	void forget(Message message);

	void getList(Message message);

	void move(Message message);
}
