/*
 * Opens a web address in whichever app handles ACTION_VIEW.
 */
package com.altavel.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ApkInstaller {

	/** Opens the download page in the browser. */
	public static void openDownloadWeb(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a Context that is not an activity start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
