/*
 * Content provider over the notebook database that serves Book, Page and TextStyle rows by table
 * name and adds an Image path that returns a shareable file URI. For Image, query hands the
 * selection string to getImageUri. That method resolves the name inside the attachments directory,
 * checks it with isInsideDirectory, builds a FileProvider URI and grants read access to a fixed
 * package. Query then wraps that URI in a one-row cursor. Insert, update, delete and getType are
 * stubs.
 */
package com.cyveno.notebooks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class NotebooksProviderNew extends ContentProvider {

	private DiaryStore mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DiaryStore(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		// Only this provider's own authority with one of the four paths matches; any other URI
		// returns null.
		UriMatcher uriMatcher = new UriMatcher(1);
		uriMatcher.addURI("com.cyveno.notebooks.NotebooksProviderNew",
				"Book", 1);
		uriMatcher.addURI("com.cyveno.notebooks.NotebooksProviderNew",
				"Page", 2);
		uriMatcher.addURI("com.cyveno.notebooks.NotebooksProviderNew",
				"TextStyle", 3);
		uriMatcher.addURI("com.cyveno.notebooks.NotebooksProviderNew",
				"Image", 4);

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		switch (uriMatcher.match(uri)) {

		case 1:

			return db.query("Book", projection, selection, selectionArgs,
					null, null, sortOrder);
		case 2:
			return db.query("Page", projection, selection, selectionArgs, null,
					null, sortOrder);
		case 3:
			return db.query("TextStyle", projection, selection, selectionArgs,
					null, null, sortOrder);
		case 4:
			// The selection holds the attachment file name
			MatrixCursor cursor = new MatrixCursor(new String[] { "uri" });
			cursor.addRow(new Object[] { getImageUri(selection) });
			return cursor;
		}

		return null;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Builds a FileProvider URI for a file in the app's attachments directory and grants read
	 * access to it to the com.cyveno.notebooks.pro package. A name that resolves outside
	 * that directory throws IllegalArgumentException.
	 */
	Uri getImageUri(String filename) {
		File directory = new File(getContext().getFilesDir(), "attachments");
		// A null filename makes this File constructor throw NullPointerException, so an Image
		// query with no selection fails here.
		File attachment = new File(directory, filename);

		// For example, ../databases/x resolves to files/databases/x, which lies outside
		// files/attachments/, so it is rejected; an empty name resolves to the directory itself
		// and is rejected too.
		if (!isInsideDirectory(directory, attachment)) {
			throw new IllegalArgumentException("Invalid attachment name: "
					+ filename);
		}

		Uri result = FileProvider.getUriForFile(getContext(),
				"com.cyveno.notebooks", attachment);

		getContext()
				.grantUriPermission("com.cyveno.notebooks.pro", result,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return result;
	}

	private static boolean isInsideDirectory(File directory, File file) {
		try {
			// Canonical paths resolve .. and symbolic links, and the trailing separator stops a
			// sibling such as attachments2 from passing the prefix test; an IOException counts as
			// outside.
			String base = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
