/*
 * Read-only provider for packages in the app's temp directory: uri() builds the address, and
 * openFile maps it back to a file there. query, insert, delete and update do nothing.
 */
package com.altavel.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.altavel.common.RemwordApp;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands a downloaded package under temppath to the installer as a content:// URI (file:// is refused since API 24). */
public class ApkProvider extends ContentProvider {
	static final String AUTHORITY = "panso.remwordfour.apk";

	public static Uri uri(File file) {
		return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(file.getName()));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File dir = new File(((RemwordApp) getContext().getApplicationContext()).temppath);
		// getName keeps only the last name part of the segment, so the file is looked up directly
		// inside temppath. A missing file makes open throw FileNotFoundException.
		return ParcelFileDescriptor.open(new File(dir, new File(uri.getLastPathSegment()).getName()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports the package-archive MIME type, whatever file it names.
		return "application/vnd.android.package-archive";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
