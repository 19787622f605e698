/*
 * Exposes the notebook database read-only through a content provider: query maps a URI path of
 * Book, Page or TextStyle onto the table of the same name, while insert, update, delete and
 * getType are stubs that return null or zero.
 */
package com.cyveno.notebooks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class NotebooksProvider extends ContentProvider {

	private DiaryStore mOpenHelper;

	@Override
	public boolean onCreate() {
		// The store is created once here and reused by every later query.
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

		// The matcher is rebuilt on each call, and it matches only this authority with one of the
		// three paths, so any other URI falls through to the null result.
		UriMatcher uriMatcher = new UriMatcher(1);
		uriMatcher.addURI(
				"com.cyveno.notebooks.NotebooksProvider", "Book", 1);
		uriMatcher.addURI(
				"com.cyveno.notebooks.NotebooksProvider", "Page", 2);
		uriMatcher.addURI(
				"com.cyveno.notebooks.NotebooksProvider", "TextStyle", 3);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		switch (uriMatcher.match(uri)) {

		case 1:

			// Projection, selection, arguments and sort order pass straight to SQLite with no
			// grouping; the caller owns the returned cursor and must close it.
			return db.query("Book", projection, selection, selectionArgs,
					null, null, sortOrder);
		case 2:
			return db.query("Page", projection, selection, selectionArgs, null,
					null, sortOrder);
		case 3:
			return db.query("TextStyle", projection, selection, selectionArgs,
					null, null, sortOrder);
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

}
