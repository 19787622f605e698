/*
 * Stores notebooks, their pages, per-page text styles, page edit times, dated diary records and a
 * single-row password record in one SQLite database, and reads them back. Almost every method
 * opens the helper's database, runs one query or change, and closes it again through closeDB, so
 * no handle is kept between calls. Most writes are upserts: a SELECT on the row key decides
 * between update and insert, because the tables have no conflict clause. Most methods lock on the
 * shared SYNCHRONIZE string, and some of them call one another while holding it. Attachments are
 * kept per page as one string in which each name is preceded by a pipe character.
 */
package com.cyveno.notebooks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class DiaryStore extends SQLiteOpenHelper {
	public static long mCurrentBookID = 0;
	/**
	 * Passed to SQLiteOpenHelper. When a device's stored schema version is lower than this,
	 * opening the database runs onUpgrade. On a fresh install onCreate runs instead.
	 */
	private static int DATABASE_VERSION = 8;
	private static String DATABASE_NAME = "notebooks";
	/**
	 * Log tag used by getEmailVerificationStatus and getFingerprintStatus.
	 */
	private static final String TAG = "DiaryStore";
	private static final int TRIES = 8;
	private static final int WAIT = 250;
	/**
	 * Every synchronized block in this class locks on this string object. Java monitors are
	 * reentrant, so a method that holds the lock can call another that also takes it, as
	 * removePageAttachment does with getPage and deletePage, without blocking. Some writers take
	 * no lock, among them saveBook, savePageAttachment, persistEmail and the status setters.
	 */
	public static String SYNCHRONIZE = "synchronize";	

	/**
	 * Opening is lazy. No file is created or upgraded until the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public DiaryStore(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds the full current schema on a fresh install, and onUpgrade does not run afterwards.
	 * Every table or column that onUpgrade adds must therefore also appear here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DBManager", "oncreate called");
		// Id is declared LONG rather than INTEGER, so it is not an alias of the rowid. Its values
		// always come from Book.mID and are not generated by SQLite.
		db.execSQL("CREATE TABLE Book (Id LONG PRIMARY KEY, bookTitle TEXT, bookCoverId INTEGER, pageStyle INTEGER, pageCount INTEGER, lastOpenedPage INTEGER, fontId INTEGER, fontSize REAL, themeId INTEGER);");

		// The composite key allows one row per page number within each book. A second plain insert
		// for the same pair fails, which is why the save methods below check for an existing row
		// first.
		db.execSQL("CREATE TABLE Page (pageNumber INTEGER, bookId LONG, pageTitle TEXT, pageContent TEXT, isBookmarked INTEGER, pageAttachment TEXT, pageDrawing TEXT, PRIMARY KEY(pageNumber, bookId));");

		// The methods below treat PasswordStore as holding one logical row: they update every row
		// at once and read back the last row the cursor returns.
		db.execSQL("CREATE TABLE PasswordStore (password VARCHAR ( 50 ) PRIMARY KEY, hint TEXT, dontAskEveryTime INTEGER, email TEXT, emailVerificationStatus INTEGER, fp_unlocked INTEGER)");
		
		// TextStyle and PageTimer have no key. A page can gain duplicate rows unless the writer
		// clears or checks first, as updateStyleSpans and savePageEditTime do.
		db.execSQL("CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);");
		
		db.execSQL("CREATE TABLE PageTimer(bookId LONG, pageNumber INTEGER, time LONG);");

		db.execSQL(CREATE_DAILY_RECORD);
	}

	/**
	 * Shared by onCreate and onUpgrade so that both paths build the same DailyRecord table.
	 * recordId is the text key that persist, update, delete and getRecordAttachment build from a
	 * record's date fields.
	 */
	private static final String CREATE_DAILY_RECORD = "CREATE TABLE DailyRecord (recordId TEXT PRIMARY KEY, pageContent TEXT, pageDate INTEGER, pageDay INTEGER, pageMonth INTEGER, pageDayOfYear INTEGER, pageYear INTEGER, pageAttachment TEXT);";

	/**
	 * Ignores oldVersion and newVersion and replays every schema change on each upgrade. Each step
	 * sits in its own try block. On a database that already has the column or table, SQLite
	 * throws, the error is printed, and the next step still runs. This lets a database from any
	 * earlier layout reach the current one. A new change must be added here as another guarded
	 * step and also to onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		try {
			db.execSQL("ALTER TABLE Book ADD COLUMN fontSize REAL;");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("CREATE TABLE PageTimer(bookId LONG, pageNumber INTEGER, time LONG);");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("ALTER TABLE PasswordStore ADD COLUMN email TEXT;");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("ALTER TABLE PasswordStore ADD COLUMN emailVerificationStatus INTEGER;");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("ALTER TABLE PasswordStore ADD COLUMN fp_unlocked INTEGER;");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			db.execSQL(CREATE_DAILY_RECORD);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Upsert keyed on Id: a SELECT decides between update and insert. Every Book column is written
	 * each time, so the stored row ends up mirroring the Book fields exactly.
	 */
	public void saveBook(Book book) {
		ContentValues values = new ContentValues();
		values.put("Id", book.mID);
		values.put("bookTitle", book.mTitle);
		values.put("bookCoverId", book.mCoverID);
		values.put("pageStyle", book.mPageStyle);
		values.put("pageCount", book.mPageCount);
		values.put("lastOpenedPage", book.mLastOpenedPage);
		values.put("fontId", book.mFontID);
		values.put("themeId", book.mThemeID);
		values.put("fontSize", book.mFontSize);

			SQLiteDatabase database = getWritableDatabase();
			// The id is wrapped in double quotes. SQLite reads a double-quoted token that names no
			// column as a string literal, and the column's numeric affinity converts it for the
			// comparison. The same quoting pattern is used in every where clause below.
			String sqlStmt = "Id=" + "\"" + book.mID + "\"";
			Cursor cursor = database.rawQuery("SELECT * FROM Book WHERE " + sqlStmt, null);
			if (cursor != null && cursor.moveToFirst()) {
				database.update("Book", values, sqlStmt, null);
			} else {
				// insert returns the new rowid, or -1 when the insert fails. Either value is only
				// logged.
				Log.d("DiaryStore", "inserting book: " + database.insert("Book", null, values));
			}
			if (cursor != null) {
				cursor.close();
			}
			closeDB(database);
	}

	/**
	 * Insert-only variant for callers that already hold an open database and keep ownership of it,
	 * so nothing is closed here. If a book with the same Id already exists, the insert fails and
	 * returns -1 rather than replacing the row.
	 */
	public void saveBook(SQLiteDatabase database, Book book) {
		ContentValues values = new ContentValues();
		values.put("Id", book.mID);
		values.put("bookTitle", book.mTitle);
		values.put("bookCoverId", book.mCoverID);
		values.put("pageStyle", book.mPageStyle);
		values.put("pageCount", book.mPageCount);
		values.put("lastOpenedPage", book.mLastOpenedPage);
		values.put("fontId", book.mFontID);
		values.put("themeId", book.mThemeID);
		values.put("fontSize", book.mFontSize);
		
		database.insert("Book", null, values);
	}
	
	/**
	 * Removes only the Book row. Page, TextStyle and PageTimer rows for that book stay in place.
	 * Returns the number of rows deleted, which is 0 for an unknown id.
	 */
	public int deleteBook(long bookId) {
		SQLiteDatabase database = this.getWritableDatabase();
		
		String whereClause = "Id=" + "\"" + bookId + "\"";
		int rows = database.delete("Book", whereClause, null);
		
		closeDB(database);
		return rows;
	}
	
	/**
	 * Empties the Book table only. Pages are cleared separately through deleteAllPages.
	 */
	public void deleteAllBooks() {
		SQLiteDatabase database = this.getWritableDatabase();
		database.delete("Book", null, null);
		closeDB(database);
	}

	/**
	 * Clears Page for every book. TextStyle and PageTimer rows remain until they are deleted on
	 * their own.
	 */
	public void deleteAllPages() {
		SQLiteDatabase database = this.getWritableDatabase();
		database.delete("Page", null, null);
		closeDB(database);
	}
	
	/**
	 * Keeps one PageTimer row per page and book by checking first. An existing row has only its
	 * time replaced; otherwise the full row is inserted.
	 */
	public void savePageEditTime(int pageNumber, long bookId, long time) {
		ContentValues values = new ContentValues();
		values.put("pageNumber", pageNumber);
		values.put("bookId", bookId);
		values.put("time", time);
		
		SQLiteDatabase db = getWritableDatabase();
		String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
		Cursor cursor = db.rawQuery("SELECT * FROM PageTimer" + " WHERE " + where, null);
		if (cursor != null && cursor.moveToFirst()) {
			ContentValues tempValues = new ContentValues();
			tempValues.put("time", time);
			db.update("PageTimer", tempValues, where, null);
		} else {
			db.insert("PageTimer", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		closeDB(db);
	}
	
	/**
	 * Returns the content of one page of the book whose content is neither empty nor NULL, or ""
	 * when there is none. The test pageContent != '' is never true for NULL, so pages without
	 * content are skipped too.
	 */
	public String getANonEmptyPageContent(long bookId) {
		String columns[] = { "pageContent" };
		// LIMIT 1 is carried at the end of the selection argument. With no group, having, order or
		// limit arguments, query places the selection last, so the final SQL ends in LIMIT 1 and
		// the loop below sees at most one row.
		String where = "pageContent !=''" + " AND bookId" + "=" + "\"" + bookId + "\" LIMIT 1";
		
		String content = "";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query("Page", columns, where, null, null, null, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				content = cur.getString(cur.getColumnIndex("pageContent"));
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}
		
		closeDB(db);
		
		return content;
	}
	
	/**
	 * Returns the stored time for the page, or 0 when no PageTimer row exists. If several rows
	 * match, the last one read wins.
	 */
	public long getPageEditTime(int pageNumber, long bookId) {
		String columns[] = { "time" };
		String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
		
		long time = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.query("PageTimer", columns, where, null, null, null, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				time = cur.getLong(cur.getColumnIndex("time"));
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}
		
		closeDB(db);
		
		return time;
	}

	/**
	 * Insert-only write into a caller-owned database, so nothing is closed here. The row's book
	 * comes from bookId, not from the Page object. The table name "page" matches Page because
	 * SQLite table names are case-insensitive. A page already stored under the same number and
	 * book makes the insert fail and leaves that row unchanged.
	 */
	public void savePage(SQLiteDatabase database, Page page, long bookId) {
		ContentValues values = new ContentValues();
		values.put("pageNumber", page.mPageNumber);
		values.put("bookId", bookId);
		values.put("pageContent", page.mContent);
		values.put("pageTitle", page.mTitle);
		// Booleans are stored as 1 or 0. The readers treat any non-zero value as bookmarked.
		values.put("isBookmarked", page.mIsBookmarked ? 1 : 0);
		values.put("pageAttachment", page.mAttachment);
		values.put("pageDrawing", page.mDrawingFile);
		database.insert("page", null, values);
	}

	/**
	 * Writes the page's HTML and then replaces all of its style rows while holding the lock, so
	 * any other locked reader sees either the old text and styles or the new ones. The database is
	 * closed before updateStyleSpans runs, and that method opens its own.
	 */
	public void savePageContentAndStyles(int pageNumber, long bookId, String html, ArrayList<TextStyle> styles) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("pageNumber", pageNumber);
				values.put("bookId", bookId);
				values.put("pageContent", html);
				SQLiteDatabase db = getWritableDatabase();
				String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
				Cursor cursor = db.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
				// An existing row keeps its title, bookmark, attachment and drawing, and only its
				// content changes. The insert path creates a page that holds just its number, book
				// and content.
				if (cursor != null && cursor.moveToFirst()) {
					ContentValues tempValues = new ContentValues();
					tempValues.put("pageContent", html);
					tempValues.put("pageNumber", pageNumber);
					db.update("Page", tempValues, sqlStmt, null);
					cursor.close();
				} else {
					db.insert("Page", null, values);
				}
				
				cursor.close();
				closeDB(db);
				updateStyleSpans(styles, pageNumber, bookId);
		}
	}
	
	/**
	 * The same content upsert as savePageContentAndStyles, but without touching any TextStyle
	 * rows.
	 */
	public void savePageContent(int pageNumber, long bookId, String html) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("pageNumber", pageNumber);
				values.put("bookId", bookId);
				values.put("pageContent", html);
				SQLiteDatabase db = getWritableDatabase();
				String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
				Cursor cursor = db.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					ContentValues tempValues = new ContentValues();
					tempValues.put("pageContent", html);
					tempValues.put("pageNumber", pageNumber);
					db.update("Page", tempValues, sqlStmt, null);
				} else {
					db.insert("Page", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(db);
		}
	}

	/**
	 * Upserts the title. A new page row starts with only its number, book and title set, and its
	 * other columns are NULL.
	 */
	public void savePageTitle(int pageNumber, long bookId, String title) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("pageNumber", pageNumber);
				values.put("bookId", bookId);
				values.put("pageTitle", title);
				String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
				SQLiteDatabase database = getWritableDatabase();
				Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("Page", values, sqlStmt, null);
				} else {
					database.insert("Page", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}

	/**
	 * Sets both attachment and drawing to empty strings but never creates a row, so an absent page
	 * is left absent. The row is kept even when its content is empty as well.
	 */
	public void removeAllPageAttachments(int pageNumber, long bookId) {
		synchronized (SYNCHRONIZE) {
			String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";

			ContentValues values = new ContentValues();
			values.put("pageAttachment", "");
			values.put("pageDrawing", "");

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
			if (cursor != null && cursor.moveToFirst()) {
				database.update("Page", values, sqlStmt, null);
			}
			
			if (cursor != null) {
				cursor.close();
			}
			closeDB(database);
		}
	}

	/**
	 * Appends one attachment name to the page's pipe-separated string. getAttachment returns ""
	 * when nothing is stored, so a first call with a stores "|a" and a second call with b stores
	 * "|a|b". Every entry is therefore preceded by a pipe, which removePageAttachment relies on.
	 * Of this method, only getAttachment's read runs under the lock.
	 */
	public void savePageAttachment(int pageNumber, long bookId, String attachment) {
		ContentValues values = new ContentValues();
		values.put("pageNumber", pageNumber);
		values.put("bookId", bookId);
		String curAtt = getAttachment(pageNumber, bookId);

		String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";

		values.put("pageAttachment", curAtt + "|" + attachment);
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
		if (cursor != null && cursor.moveToFirst()) {
			database.update("Page", values, sqlStmt, null);
		} else {
			database.insert("Page", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		closeDB(database);
	}

	/**
	 * Overwrites the whole attachment string with the argument instead of appending to it, and
	 * creates the page row if it is missing. The argument must already be the complete
	 * pipe-separated list to keep.
	 */
	public void replaceAttachment(int pageNumber, long bookId, String oldAtt) {
		ContentValues values = new ContentValues();
		values.put("pageNumber", pageNumber);
		values.put("bookId", bookId);

		String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";

		values.put("pageAttachment", oldAtt);
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
		if (cursor != null && cursor.moveToFirst()) {
			database.update("Page", values, sqlStmt, null);
		} else {
			database.insert("Page", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		closeDB(database);
	}

	/**
	 * Stores the drawing reference exactly as given, replacing any earlier one, and creates the
	 * page row if it is missing.
	 */
	public void savePageDrawing(int pageNumber, long bookId, String pageDrawing) {
		ContentValues values = new ContentValues();
		values.put("pageNumber", pageNumber);
		values.put("bookId", bookId);

		String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";

		values.put("pageDrawing", pageDrawing);
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
		if (cursor != null && cursor.moveToFirst()) {
			database.update("Page", values, sqlStmt, null);
		} else {
			database.insert("Page", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		
		closeDB(database);
	}

	/**
	 * Upserts the bookmark flag as 1 or 0. The number and book values written by the update equal
	 * those in the where clause, so they do not change.
	 */
	public void toggleBookmark(int pageNumber, long bookId, boolean isBookmarked) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("pageNumber", pageNumber);
				values.put("bookId", bookId);
				values.put("isBookmarked", isBookmarked ? 1 : 0);
				String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
				SQLiteDatabase database = getWritableDatabase();
				Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("Page", values, sqlStmt, null);
				} else {
					database.insert("Page", null, values);
				}

				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}

	/**
	 * Removes only the Page row. Style and timer rows for the page remain.
	 */
	public void deletePage(int pageNumber, long bookId) {
		synchronized (SYNCHRONIZE) {
			SQLiteDatabase database = getWritableDatabase();
			String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
			database.delete("Page", where, null);

			closeDB(database);
		}
	}

	/**
	 * Sets the title to NULL, then rereads the page and deletes it when both content and
	 * attachment are empty, so a page whose only data was its title is removed. Title and drawing
	 * are not part of that test, so a page holding only a drawing is deleted as well.
	 */
	public void deletePageTitle(int pageNumber, long bookId, String title) {
		SQLiteDatabase database = getWritableDatabase();
		String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
		ContentValues values = new ContentValues();
		values.putNull("pageTitle");
		database.update("Page", values, where, null);

		Page page = getPage(pageNumber, bookId);
		if (TextUtils.isEmpty(page.mContent) && TextUtils.isEmpty(page.mAttachment)) {
			deletePage(pageNumber, bookId);
		}
	}

	public void removePageAttachment(int pageNumber, long bookId, String attachment) {
		synchronized (SYNCHRONIZE) {
			ContentValues values = new ContentValues();

			String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";

			String allAtt = getAttachment(pageNumber, bookId);
			// String.replace removes every occurrence of the pipe followed by the name, so "|a|b"
			// with a removed becomes "|b". Once the last entry is gone, the stored value is
			// exactly "".
			allAtt = allAtt.replace("|" + attachment, "");
			values.put("pageAttachment", allAtt);

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
			// If the page has no row, an insert creates one holding only the attachment string.
			// The empty check below then removes it again when that string is empty.
			if (cursor != null && cursor.moveToFirst()) {
				database.update("Page", values, sqlStmt, null);
			} else {
				database.insert("Page", null, values);
			}
			if (cursor != null) {
				cursor.close();
			}

			// getPage, and deletePage when it runs, each close the helper's database. By the time
			// closeDB runs, the reference held here is already closed, and closeDB's isOpen check
			// skips it.
			Page page = getPage(pageNumber, bookId);
			if (TextUtils.isEmpty(page.mContent) && TextUtils.isEmpty(page.mAttachment)) {
				deletePage(pageNumber, bookId);
			}
			
			closeDB(database);
		}
	}

	/**
	 * Reads the raw pipe-separated attachment string for one page. A NULL column and a missing row
	 * both come back as "", so callers such as savePageAttachment can concatenate without checking
	 * for null.
	 */
	public String getAttachment(int pageNumber, long bookId) {
		String attachment = "";
		
		synchronized (SYNCHRONIZE) {
				String columns[] = { "pageAttachment" };
				String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId" + "=" + "\"" + bookId + "\"";

				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("Page", columns, where, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						attachment = cur.getString(cur.getColumnIndex("pageAttachment"));
					} while (cur.moveToNext());
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
			
		}
		if (TextUtils.isEmpty(attachment) == true) {
			return "";
		}
		else {
			return attachment;
		}
	}

	/**
	 * Collects attachment names across all pages of one book. Each stored string goes to
	 * Utils.getAttachments, and whatever list it returns is appended in cursor order.
	 */
	public ArrayList<String> getAttachments(long bookId) {
		ArrayList<String> assetList = new ArrayList<String>();
		synchronized (SYNCHRONIZE) {
			String columns[] = { "pageAttachment" };
			String where = "bookId" + "=" + "\"" + bookId + "\"";

			SQLiteDatabase database = getReadableDatabase();
			Cursor cur = database.query("Page", columns, where, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					String pageAttachment = cur.getString(cur.getColumnIndex("pageAttachment"));
					ArrayList<String> attachmentList = Utils.getAttachments(pageAttachment);
					assetList.addAll(attachmentList);
				} while (cur.moveToNext());
			}
			
			if (cur != null) {
				cur.close();
			}
			
			closeDB(database);
		}
		
		return assetList;
	}

	/**
	 * The same read as getAttachment, applied to the drawing column. A missing row or a NULL value
	 * gives "".
	 */
	public String getPageDrawingFile(int pageNumber, long bookId) {
		String attachment = "";
		synchronized (SYNCHRONIZE) {
				String columns[] = { "pageDrawing" };
				String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId" + "=" + "\"" + bookId + "\"";

				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("Page", columns, where, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						attachment = cur.getString(cur.getColumnIndex("pageDrawing"));
					} while (cur.moveToNext());
				}
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
			
		}
		if (TextUtils.isEmpty(attachment) == true) {
			return "";
		}
		else {
			return attachment;
		}
	}

	/**
	 * Clears the drawing reference. When the page is absent, it inserts a row holding only the
	 * empty drawing. It then applies the same empty-page rule as removePageAttachment, so a row
	 * inserted this way has no content or attachment and is deleted again straight away.
	 */
	public void removePageDrawing(int pageNumber, long bookId) {
		synchronized (SYNCHRONIZE) {
			ContentValues values = new ContentValues();

			String sqlStmt = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";

			values.put("pageDrawing", "");

			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.rawQuery("SELECT * FROM Page" + " WHERE " + sqlStmt, null);
			if (cursor != null && cursor.moveToFirst()) {
				database.update("Page", values, sqlStmt, null);
			} else {
				database.insert("Page", null, values);
			}
			if (cursor != null) {
				cursor.close();
			}

			Page page = getPage(pageNumber, bookId);
			if (TextUtils.isEmpty(page.mContent) && TextUtils.isEmpty(page.mAttachment)) {
				deletePage(pageNumber, bookId);
			}
			
			closeDB(database);
		}
	}

	/**
	 * Turns each Book row, in cursor order, into a new Book object with every stored column copied
	 * in. An empty table gives an empty list.
	 */
	public ArrayList<Book> getAllBooks() {
		ArrayList<Book> books = new ArrayList<Book>();
		synchronized (SYNCHRONIZE) {
				Book book;
				SQLiteDatabase database = getReadableDatabase();
				Cursor cursor = database.query("Book", null, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						book = new Book();
						book.mID = cursor.getLong(cursor.getColumnIndex("Id"));
						book.mTitle = cursor.getString(cursor.getColumnIndex("bookTitle"));
						book.mCoverID = cursor.getInt(cursor.getColumnIndex("bookCoverId"));
						book.mPageStyle = cursor.getInt(cursor.getColumnIndex("pageStyle"));
						book.mPageCount = cursor.getInt(cursor.getColumnIndex("pageCount"));
						book.mLastOpenedPage = cursor.getInt(cursor.getColumnIndex("lastOpenedPage"));
						book.mFontID = cursor.getInt(cursor.getColumnIndex("fontId"));
						book.mThemeID = cursor.getInt(cursor.getColumnIndex("themeId"));
						book.mFontSize = cursor.getFloat(cursor.getColumnIndex("fontSize"));
						books.add(book);
					} while (cursor.moveToNext());
				}
				
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
		return books;
	}

	/**
	 * Returns every page row stored for the book. The query has no ORDER BY, so the list carries
	 * no guarantee of page order.
	 */
	public ArrayList<Page> getAllPages(long bookID) {
		ArrayList<Page> pages = new ArrayList<Page>();
		
		synchronized (SYNCHRONIZE) {
			String where = "bookId" + "=" + "\"" + bookID + "\"";
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = database.query("Page", null, where, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Page dPage = new Page();
					dPage.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
					dPage.mBookID = cursor.getLong(cursor.getColumnIndex("bookId"));
					dPage.mContent = cursor.getString(cursor.getColumnIndex("pageContent"));
					dPage.mAttachment = cursor.getString(cursor.getColumnIndex("pageAttachment"));
					dPage.mTitle = cursor.getString(cursor.getColumnIndex("pageTitle"));
					dPage.mIsBookmarked = cursor.getInt(cursor.getColumnIndex("isBookmarked")) != 0;
					dPage.mDrawingFile = cursor.getString(cursor.getColumnIndex("pageDrawing"));
					pages.add(dPage);
				} while (cursor.moveToNext());
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			closeDB(database);
		}
		
		return pages;
	}

	/**
	 * Scans the pages of all books and keeps those with a non-empty attachment or drawing. Only
	 * number, book, attachment and drawing are filled in; content and title keep the defaults of a
	 * new Page.
	 */
	public ArrayList<Page> getPagesWithAttachments() {
		ArrayList<Page> pages = new ArrayList<Page>();
		synchronized (SYNCHRONIZE) {
				SQLiteDatabase database = getReadableDatabase();
				Cursor cursor = database.query("Page", null, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						Page dPage = new Page();
						dPage.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
						dPage.mBookID = cursor.getLong(cursor.getColumnIndex("bookId"));
						dPage.mAttachment = cursor.getString(cursor.getColumnIndex("pageAttachment"));
						dPage.mDrawingFile = cursor.getString(cursor.getColumnIndex("pageDrawing"));

						if (TextUtils.isEmpty(dPage.mAttachment) == false || TextUtils.isEmpty(dPage.mDrawingFile) == false) {
							pages.add(dPage);
						}
					} while (cursor.moveToNext());
				}
				
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
		
		return pages;
	}

	/**
	 * Single-column upsert on Book. When no book has this id, the inserted row holds only
	 * lastOpenedPage and carries no Id.
	 */
	public void putLastOpenedPage(long bookID, int pageNumber) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("lastOpenedPage", pageNumber);
				String sqlStmt = "Id=" + "\"" + bookID + "\"";
				SQLiteDatabase database = getWritableDatabase();
				Cursor cursor = database.rawQuery("SELECT * FROM Book" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("Book", values, sqlStmt, null);
				} else {
					database.insert("Book", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}

	/**
	 * Returns the book's stored font id, or R.id.font_1 when no Book row matches. If several rows
	 * match, the last one's value wins.
	 */
	public int getFontId(long bookID) {
		int id;
		synchronized (SYNCHRONIZE) {
				String where = "Id=" + "\"" + bookID + "\"";

				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("Book", null, where, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						id = cur.getInt(cur.getColumnIndex("fontId"));
					} while (cur.moveToNext());
				} else {
					id = R.id.font_1;
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		return id;
	}

	/**
	 * The same single-column upsert as putLastOpenedPage, applied to fontId.
	 */
	public void putFontId(long bookID, int fontID) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("fontId", fontID);
				String sqlStmt = "Id=" + "\"" + bookID + "\"";
				SQLiteDatabase database = getWritableDatabase();
				Cursor cursor = database.rawQuery("SELECT * FROM Book" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("Book", values, sqlStmt, null);
				} else {
					database.insert("Book", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}
	
	/**
	 * Falls back to 22 when the book has no row. Otherwise it returns the stored fontSize.
	 */
	public float getFontSize(long bookID) {
		float size;
		synchronized (SYNCHRONIZE) {
				String where = "Id=" + "\"" + bookID + "\"";

				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("Book", null, where, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						size = cur.getFloat(cur.getColumnIndex("fontSize"));
					} while (cur.moveToNext());
				} else {
					size = 22;
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		
		return size;
	}
	
	/**
	 * The same single-column upsert as putLastOpenedPage, applied to fontSize.
	 */
	public void putFontSize(long bookID, float size) {
		synchronized (SYNCHRONIZE) {
			ContentValues values = new ContentValues();
			values.put("fontSize", size);
			String sqlStmt = "Id=" + "\"" + bookID + "\"";
			SQLiteDatabase database = getWritableDatabase();
			Cursor cursor = database.rawQuery("SELECT * FROM Book" + " WHERE " + sqlStmt, null);
			if (cursor != null && cursor.moveToFirst()) {
				database.update("Book", values, sqlStmt, null);
			} else {
				database.insert("Book", null, values);
			}
			if (cursor != null) {
				cursor.close();
			}
			
			closeDB(database);
		}
	}

	/**
	 * The same single-column upsert as putLastOpenedPage, applied to themeId.
	 */
	public void putThemeId(long bookID, int themeID) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("themeId", themeID);
				String sqlStmt = "Id=" + "\"" + bookID + "\"";
				SQLiteDatabase database = getWritableDatabase();
				Cursor cursor = database.rawQuery("SELECT * FROM Book" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("Book", values, sqlStmt, null);
				} else {
					database.insert("Book", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}

	/**
	 * Returns the stored theme id, or R.id.theme_1 when no Book row matches.
	 */
	public int getThemeId(long bookID) {
		int themeID;
		
		synchronized (SYNCHRONIZE) {
				String where = "Id=" + "\"" + bookID + "\"";

				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("Book", null, where, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						themeID = cur.getInt(cur.getColumnIndex("themeId"));
					} while (cur.moveToNext());
				} else {
					themeID = R.id.theme_1;
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		return themeID;
	}

	/**
	 * Fills a fresh Page from the matching row. When no row matches, the Page is returned as
	 * constructed rather than null, so callers such as deletePageTitle can read its fields
	 * directly.
	 */
	public Page getPage(int pageNumberToBeRetrieved, long bookId) {
		Page dPage = new Page();
		synchronized (SYNCHRONIZE) {
				String where = "pageNumber=" + "\"" + pageNumberToBeRetrieved + "\"" + " AND bookId" + "=" + "\""
						+ bookId + "\"";

				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("Page", null, where, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						dPage.mPageNumber = cur.getInt(cur.getColumnIndex("pageNumber"));
						dPage.mBookID = cur.getLong(cur.getColumnIndex("bookId"));
						dPage.mContent = cur.getString(cur.getColumnIndex("pageContent"));
						dPage.mAttachment = cur.getString(cur.getColumnIndex("pageAttachment"));
						dPage.mTitle = cur.getString(cur.getColumnIndex("pageTitle"));
						dPage.mIsBookmarked = cur.getInt(cur.getColumnIndex("isBookmarked")) != 0;
						dPage.mDrawingFile = cur.getString(cur.getColumnIndex("pageDrawing"));
					} while (cur.moveToNext());
				}
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		
		return dPage;
	}

	/**
	 * Upserts a daily record. The key joins date, day of week, month and year with '#', so date 5,
	 * day 2, month 3 and year 10 map to "5#2#3#10". mDayOfYear is stored but is not part of the
	 * key, so records that differ only there share one row. Every column, the attachment included,
	 * is written.
	 */
	public void persist(DiaryRecord record) {
		synchronized (SYNCHRONIZE) {
				String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;

				ContentValues values = new ContentValues();
				values.put("recordId", recordId);
				values.put("pageContent", record.mContent);
				values.put("pageDate", record.mDate);
				values.put("pageDay", record.mDayOfWeek);
				values.put("pageMonth", record.mMonth);
				values.put("pageDayOfYear", record.mDayOfYear);
				values.put("pageYear", record.mYear);
				values.put("pageAttachment", record.mAttachment);

				SQLiteDatabase database = getWritableDatabase();
				String sqlStmt = "recordId=" + "\"" + recordId + "\"";

				Cursor cursor = database.rawQuery("SELECT * FROM DailyRecord" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("DailyRecord", values, sqlStmt, null);
				} else {
					database.insert("DailyRecord", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}

	/**
	 * The same upsert as persist, but without pageAttachment. An existing row keeps its
	 * attachment, and a newly inserted row has none.
	 */
	public void update(DiaryRecord record) {
		synchronized (SYNCHRONIZE) {
				String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;

				ContentValues values = new ContentValues();
				values.put("recordId", recordId);
				values.put("pageContent", record.mContent);
				values.put("pageDate", record.mDate);
				values.put("pageDay", record.mDayOfWeek);
				values.put("pageMonth", record.mMonth);
				values.put("pageDayOfYear", record.mDayOfYear);
				values.put("pageYear", record.mYear);
				SQLiteDatabase database = getWritableDatabase();
				String sqlStmt = "recordId=" + "\"" + recordId + "\"";

				Cursor cursor = database.rawQuery("SELECT * FROM DailyRecord" + " WHERE " + sqlStmt, null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("DailyRecord", values, sqlStmt, null);
				} else {
					database.insert("DailyRecord", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}

	/**
	 * Treats PasswordStore as one row. If any row exists, the update has no where clause and
	 * rewrites password, hint and flag on every row; otherwise one row is inserted. The email,
	 * verification and fingerprint columns are not touched.
	 */
	public void persistPassword(String password, String hint, boolean dontAskEveryTime) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("password", password);
				values.put("hint", hint);
				values.put("dontAskEveryTime", dontAskEveryTime ? 1 : 0);
				SQLiteDatabase database = getWritableDatabase();
				Cursor cursor = database.rawQuery("SELECT * FROM PasswordStore", null);
				if (cursor != null && cursor.moveToFirst()) {
					database.update("PasswordStore", values, null, null);
				} else {
					database.insert("PasswordStore", null, values);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				closeDB(database);
		}
	}

	/**
	 * Returns the password from the last row read, or "" when the table is empty.
	 */
	public String getPassword() {
		String password = "";
		synchronized (SYNCHRONIZE) {
				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("PasswordStore", null, null, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						password = cur.getString(cur.getColumnIndex("password"));
					} while (cur.moveToNext());
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		return password;
	}

	public String getPasswordHint() {
		String hint = "";
		synchronized (SYNCHRONIZE) {
				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("PasswordStore", null, null, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						int index = cur.getColumnIndex("hint");
						// With SELECT *, password is column 0 and hint column 1 in tables built
						// here. The test index > 0 therefore skips a missing column (-1) and still
						// accepts hint's real position.
						if(index > 0){
							hint = cur.getString(index);
						}
					} while (cur.moveToNext());
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		return hint;
	}

	/**
	 * Returns true only when the stored flag equals 1. An empty table gives false.
	 */
	public boolean getPasswordAskState() {
		int dontAskEveryTime;
		synchronized (SYNCHRONIZE) {
				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("PasswordStore", null, null, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						dontAskEveryTime = cur.getInt(cur.getColumnIndex("dontAskEveryTime"));
					} while (cur.moveToNext());
				} else {
					dontAskEveryTime = 0;
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		
		return dontAskEveryTime == 1;
	}

	/**
	 * Rebuilds the same '#' key as persist to find the record. It returns "" when no row matches,
	 * and otherwise the stored attachment value.
	 */
	public String getRecordAttachment(DiaryRecord record) {
		String attachmentString = "";
		synchronized (SYNCHRONIZE) {
				String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;
				String columns[] = { "pageAttachment" };
				String where = "recordId=" + "\"" + recordId + "\"";

				SQLiteDatabase database = getReadableDatabase();
				Cursor cur = database.query("DailyRecord", columns, where, null, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					do {
						attachmentString = cur.getString(cur.getColumnIndex("pageAttachment"));
					} while (cur.moveToNext());
				}
				
				if (cur != null) {
					cur.close();
				}
				
				closeDB(database);
		}
		
		return attachmentString;
	}

	/**
	 * Rebuilds a DiaryRecord for each DailyRecord row from its separate date columns; recordId
	 * itself is not read. No ordering is applied.
	 */
	public ArrayList<DiaryRecord> getRecords() {
		ArrayList<DiaryRecord> records = new ArrayList<DiaryRecord>();
		
		synchronized (SYNCHRONIZE) {
			SQLiteDatabase database = getReadableDatabase();
			Cursor cursor = database.query("DailyRecord", null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String content = cursor.getString(cursor.getColumnIndex("pageContent"));
					String pageAttachment = cursor.getString(cursor.getColumnIndex("pageAttachment"));
					int date = cursor.getInt(cursor.getColumnIndex("pageDate"));
					int day = cursor.getInt(cursor.getColumnIndex("pageDay"));
					int month = cursor.getInt(cursor.getColumnIndex("pageMonth"));
					int year = cursor.getInt(cursor.getColumnIndex("pageYear"));
					int dayOfYear = cursor.getInt(cursor.getColumnIndex("pageDayOfYear"));
					records.add(new DiaryRecord(content, date, day, month, year, dayOfYear, pageAttachment));
				} while (cursor.moveToNext());
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			closeDB(database);
		}
		
		return records;
	}

	/**
	 * Deletes by the same derived key, so the record's date, day, month and year must equal those
	 * it was saved with.
	 */
	public void delete(DiaryRecord record) {
		synchronized (SYNCHRONIZE) {
				String recordId = record.mDate + "#" + record.mDayOfWeek + "#" + record.mMonth + "#" + record.mYear;
				SQLiteDatabase database = getWritableDatabase();

				database.delete("DailyRecord", "recordId=" + "\"" + recordId + "\"", null);

				closeDB(database);
		}
	}

	/**
	 * Appends one style row without removing existing ones, so repeated calls for the same span
	 * create duplicates. updateStyleSpans is the path that replaces all of a page's styles.
	 */
	public void saveStyle(TextStyle s) {
		synchronized (SYNCHRONIZE) {
				ContentValues values = new ContentValues();
				values.put("pageNumber", s.mPageNumber);
				values.put("bookId", s.mBookID);
				values.put("start", s.mStart);
				values.put("end", s.mEnd);
				values.put("style", s.mStyle);
				values.put("color", s.mColor);
				values.put("type", s.mStyleType);
				
				SQLiteDatabase db = getWritableDatabase();
				db.insert("TextStyle", null, values);
				
				closeDB(db);
		}
	}

	/**
	 * Loads every style row for one page. Any exception is caught. When its message says the
	 * TextStyle table is missing, the table is created here. Either way the method returns
	 * whatever was collected before the failure, which is usually an empty list.
	 */
	public ArrayList<TextStyle> getStyles(long bookID, int pageNumber) {
		ArrayList<TextStyle> styles = new ArrayList<TextStyle>();

		synchronized (SYNCHRONIZE) {
			try {
				String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookID + "\"";
				
				SQLiteDatabase database = getReadableDatabase();
				Cursor cursor = database.query("TextStyle", null, where, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						TextStyle s = new TextStyle();
						s.mStyleType = cursor.getInt(cursor.getColumnIndex("type"));
						s.mStart = cursor.getInt(cursor.getColumnIndex("start"));
						s.mEnd = cursor.getInt(cursor.getColumnIndex("end"));
						s.mStyle = cursor.getInt(cursor.getColumnIndex("style"));
						s.mColor = cursor.getInt(cursor.getColumnIndex("color"));
						s.mPageNumber = cursor.getInt(cursor.getColumnIndex("pageNumber"));
						s.mBookID = cursor.getLong(cursor.getColumnIndex("bookId"));
						styles.add(s);
					} while (cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}
				closeDB(database);
			} catch (Exception e) {
				if (e.getMessage().contains("no such table: TextStyle")) {
					SQLiteDatabase db = getWritableDatabase();
					db.execSQL("CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);");
					closeDB(db);
				}
			}
		}
		return styles;
	}

	/**
	 * Replaces a page's styles: every row matching the arguments is deleted, then one row is
	 * inserted per TextStyle. Inserted rows take their page and book from each TextStyle's own
	 * fields, not from the arguments, so the styles must carry the same page and book for
	 * getStyles to find them later. An empty list simply clears the page.
	 */
	public void updateStyleSpans(ArrayList<TextStyle> styles, int pageNumber, long bookId) {
		synchronized (SYNCHRONIZE) {
			SQLiteDatabase database = getWritableDatabase();
			String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
			
			//deleting all styles for this page
			database.delete("TextStyle", where, null);
			for (TextStyle s : styles) {
				ContentValues cV = new ContentValues();
				cV.put("pageNumber", s.mPageNumber);
				cV.put("bookId", s.mBookID);
				cV.put("start", s.mStart);
				cV.put("end", s.mEnd);
				cV.put("style", s.mStyle);
				cV.put("color", s.mColor);
				cV.put("type", s.mStyleType);
				
				//inserting new styles
				database.insert("TextStyle", null, cV);
			}
			closeDB(database);
		}
	}

	/**
	 * Removes the style rows of one page.
	 */
	public void deleteAllStyleSpans(int pageNumber, long bookId) {
		synchronized (SYNCHRONIZE) {
			SQLiteDatabase database = getWritableDatabase();
			String where = "pageNumber=" + "\"" + pageNumber + "\"" + " AND bookId=" + "\"" + bookId + "\"";
			database.delete("TextStyle", where, null);
			closeDB(database);
		}
	}
	
	/**
	 * Removes the style rows of every page.
	 */
	public void deleteAllStyleSpans() {
		synchronized (SYNCHRONIZE) {
			SQLiteDatabase database = getWritableDatabase();
			database.delete("TextStyle", null, null);
			closeDB(database);
		}
	}

	/**
	 * SQLiteOpenHelper hands out one shared instance and reopens it on the next get call after a
	 * close. The isOpen check matters when a nested call has already closed that instance, as
	 * getPage does inside removePageAttachment.
	 */
	private void closeDB(SQLiteDatabase db) {
		synchronized (SYNCHRONIZE) {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	/**
	 * Loads all books first, with getAllBooks taking and releasing the lock on its own, then
	 * queries pages one book at a time, opening and closing the database for each book. It returns
	 * the raw pipe-joined strings, one per page with a non-empty attachment. Pages whose bookId
	 * matches no Book row are not included.
	 */
	public ArrayList<String> getAllAttachments() {
		ArrayList<Book> allBooks = getAllBooks();
		ArrayList<String> assetList = new ArrayList<String>();
		synchronized (SYNCHRONIZE) {
				String columns[] = { "pageAttachment" };
				for (Book book : allBooks) {
					String where = "bookId" + "=" + "\"" + book.mID + "\"";
					SQLiteDatabase database = getReadableDatabase();
					Cursor cur = database.query("Page", columns, where, null, null, null, null);
					if (cur != null && cur.moveToFirst()) {
						do {
							String pageAttachment = cur.getString(cur.getColumnIndex("pageAttachment"));
							if (TextUtils.isEmpty(pageAttachment) == false) {
								assetList.add(pageAttachment);
							}
						} while (cur.moveToNext());
					}
					
					if (cur != null) {
						cur.close();
					}
					
					closeDB(database);
				}
		}
		
		return assetList;
	}

	/**
	 * The same walk as getAllAttachments, over the drawing column. Each non-empty drawing
	 * reference is added once per page.
	 */
	public ArrayList<String> getAllPageDrawings() {
		ArrayList<Book> allBooks = getAllBooks();
		ArrayList<String> assetList = new ArrayList<String>();
		synchronized (SYNCHRONIZE) {
				String columns[] = { "pageDrawing" };
				for (Book book : allBooks) {
					String where = "bookId" + "=" + "\"" + book.mID + "\"";
					SQLiteDatabase database = getReadableDatabase();
					Cursor cur = database.query("Page", columns, where, null, null, null, null);
					if (cur != null && cur.moveToFirst()) {
						do {
							String pageAttachment = cur.getString(cur.getColumnIndex("pageDrawing"));
							if (TextUtils.isEmpty(pageAttachment) == false) {
								assetList.add(pageAttachment);
							}
						} while (cur.moveToNext());
					}
					
					if (cur != null) {
						cur.close();
					}
					
					closeDB(database);
				}
		}
		
		return assetList;
	}
	
	/**
	 * A single-row upsert of the email, like persistPassword, but without the lock and with a
	 * direct close instead of closeDB. An insert into an empty table creates a row whose password
	 * is NULL.
	 */
	public void persistEmail(String email) {
		ContentValues values = new ContentValues();
		values.put("email", email);
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM PasswordStore", null);
		if (cursor != null && cursor.moveToFirst()) {
			database.update("PasswordStore", values, null, null);
		} else {
			database.insert("PasswordStore", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
	}
	
	/**
	 * Stores the flag as 1 or 0 on every PasswordStore row, inserting a row when the table is
	 * empty.
	 */
	public void setEmailVerificationStatus(boolean status) {
		ContentValues values = new ContentValues();
		values.put("emailVerificationStatus", status ? 1 : 0);
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM PasswordStore", null);
		if (cursor != null && cursor.moveToFirst()) {
			database.update("PasswordStore", values, null, null);
		} else {
			database.insert("PasswordStore", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
	}
	
	/**
	 * The same single-row write as setEmailVerificationStatus, for the fingerprint flag.
	 */
	public void setFingerprintStatus(boolean status) {
		ContentValues values = new ContentValues();
		values.put("fp_unlocked", status ? 1 : 0);
		SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT * FROM PasswordStore", null);
		if (cursor != null && cursor.moveToFirst()) {
			database.update("PasswordStore", values, null, null);
		} else {
			database.insert("PasswordStore", null, values);
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
	}
	
	public String getPasswordEmail() {
		String email = "";
		SQLiteDatabase database = getReadableDatabase();
		Cursor cur = database.query("PasswordStore", null, null, null, null, null, null);
		if (cur != null && cur.moveToFirst()) {
			do {
				int index = cur.getColumnIndex("email");
				// The same index > 0 guard as getPasswordHint. In tables built here and by
				// onUpgrade, email comes after password, so its real index is above 0.
				if(index > 0){
					email = cur.getString(index);
				}
			} while (cur.moveToNext());
		}
		
		if (cur != null) {
			cur.close();
		}
		database.close();
		return email;
	}
	
	/**
	 * Returns true only when the last row read has emailVerificationStatus equal to 1. An empty
	 * table or a missing column leaves status at 0, so the result is false.
	 */
	public boolean getEmailVerificationStatus() {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cur = database.query("PasswordStore", null, null, null, null, null, null);
		int status = 0;
		if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
			do {
				int colIndex = cur.getColumnIndex("emailVerificationStatus");
				Log.d(TAG, "colIndex : " + colIndex);
				if (colIndex != -1)
					status = cur.getInt(colIndex);
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}

		database.close();
		return status == 1;
	}

	/**
	 * The same read as getEmailVerificationStatus, for the fp_unlocked column.
	 */
	public boolean getFingerprintStatus() {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cur = database.query("PasswordStore", null, null, null, null, null, null);
		int status = 0;
		if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
			do {
				int colIndex = cur.getColumnIndex("fp_unlocked");
				Log.d(TAG, "colIndex : " + colIndex);
				if (colIndex != -1)
					status = cur.getInt(colIndex);
			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}

		database.close();
		return status == 1;
	}

}
