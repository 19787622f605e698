/*
 * Saves a fixed ten-page ruled sample book titled MyBook with id 123456 through DiaryStore, then
 * opens DiaryActivity on it. It passes the page count, id, last opened page and page style as
 * extras. It never calls finish, so it stays below DiaryActivity in the back stack.
 */
package com.cyveno.notebooks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NoteBooksActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//create a sample book
		Book book = new Book();
		book.mID = 123456;
		book.mTitle = "MyBook";
		book.mPageCount = 10;
		book.mLastOpenedPage = 0;
		book.mPageStyle = Constants.PAGE_STYLE_LINES;
		
		//add book
		DiaryStore ds = new DiaryStore(this);
		ds.saveBook(book);
		
		// Open Diary Activity
		Intent intent = new Intent(this, DiaryActivity.class);
		intent.putExtra("pageCount", book.mPageCount);
		intent.putExtra("bookId", book.mID);			
		intent.putExtra("lastOpenedPage", book.mLastOpenedPage);
		intent.putExtra("pageStyle", book.mPageStyle);
		startActivity ( intent );

	}
}
//-------------------------------------------------------------------------------------------
// END OF FILE
//-------------------------------------------------------------------------------------------
