/*
 * Builds a one-button dialog with a fixed title and the given message. The button closes the
 * dialog, then opens UpdateVip if the network is available, or shows a no-connection toast if it
 * is not.
 */
package com.altavel.dialog;

import android.app.Activity;
import android.content.Intent;

import com.altavel.activity.UpdateVip;
import com.altavel.common.RemwordApp;

import panso.remwordfour.R;

/** Shows a limit message; its one button opens the purchase screen (network needed). */
public class ShowMessageDialog extends ButtonDialog {

	public ShowMessageDialog(final Activity activity, String message, String buttonText,
			final RemwordApp mainApp) {
		super(activity);
		setTitle(mainApp.getString(R.string.dialogtitle));
		setContent(message);
		setConfirm(buttonText, v -> {
			// The dialog is dismissed first, so it closes whichever branch runs.
			dismiss();
			if (mainApp.isNetworkAvailable(activity)) {
				activity.startActivity(new Intent(activity, UpdateVip.class));
			} else {
				mainApp.getToast(mainApp.getString(R.string.intenetFalse)).show();
			}
		});
	}
}
