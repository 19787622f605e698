/*
 * Hosts a book export screen: on creation it inflates its layout and registers an ad holder view.
 * A background task loads a book's pages from the store, keeps those with text, attachments or a
 * drawing, and passes them to a PDF builder. Builder progress strings reach a progress dialog on
 * the UI thread. When the task finishes, the dialog is dismissed and the success flag plus the
 * collected message go to a result method. A second task reads page and book fields from an
 * Intent.
 */
package com.cyveno.notebooks.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.cyveno.notebooks.BaseActivity;
import com.cyveno.notebooks.Book;
import com.cyveno.notebooks.DiaryStore;
import com.cyveno.notebooks.Page;
import com.cyveno.notebooks.PdfFactory;
import com.cyveno.notebooks.R;

import java.util.ArrayList;

public class BookExportActivity extends BaseActivity {
	/**
	 * Shared with PDFCreationTask: created in onPreExecute, updated on progress, dismissed in
	 * onPostExecute.
	 */
	public ProgressDialog mPDFCreationDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_book_export);

		init();
		// Must follow setContentView, since findViewById only finds views in the inflated layout.
		setAdHolder(findViewById(R.id.ad_holder));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void init() {
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		// The up button closes this screen, and returning true marks the item handled; other items
		// fall through to the base class.
		if (itemID == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private class PDFCreationTask extends AsyncTask<Book, String, Boolean> {
		/**
		 * Filled by createPDF during the background work and read in onPostExecute; stays empty if
		 * no page qualifies, because createPDF is then not called.
		 */
		StringBuffer outMessage = new StringBuffer("");

		@Override
		protected void onPreExecute() {
			mPDFCreationDlg = new ProgressDialog(BookExportActivity.this);
			if (mPDFCreationDlg != null) {
				mPDFCreationDlg.setMessage("Converting to PDF...");
				mPDFCreationDlg.show();
			}

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... message) {
			// message[0] is the single string the listener passes to publishProgress.
			if (mPDFCreationDlg != null)
				mPDFCreationDlg.setMessage(message[0]);
			super.onProgressUpdate(message);
		}

		@Override
		protected Boolean doInBackground(Book... books) {
			Book book = books[0];
			DiaryStore store = new DiaryStore(BookExportActivity.this);
			ArrayList<Page> bookPages = store.getAllPages(book.mID);
			ArrayList<Page> pages = new ArrayList<Page>();
			// Skip pages with no text, attachments or drawing
			for (Page page : bookPages) {
				// A page is kept if any one of the three checks holds, so a page with empty text
				// and no attachments but a drawing file is still exported.
				if (!TextUtils.isEmpty(page.mContent)
						|| page.getAttachments().size() != 0
						|| !TextUtils.isEmpty(page.mDrawingFile)) {
					pages.add(page);
				}
			}
			String pdfFileName = book.mTitle;
			PdfFactory factory = new PdfFactory();
			boolean result = false;
			// The listener is called on the background thread, and publishProgress hands each
			// string to onProgressUpdate on the UI thread.
			factory.setPDFCreationListener(new PdfFactory.PDFCreationListener() {
				@Override
				public void onProgress(String progress) {
					publishProgress(progress);
				}
			});
			// With zero qualifying pages, result stays false and no PDF is attempted.
			if (pages.size() > 0) {
				result = factory.createPDF(BookExportActivity.this, pdfFileName,
						pages, outMessage);
			}

			return result;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mPDFCreationDlg != null && mPDFCreationDlg.isShowing()) {
				mPDFCreationDlg.dismiss();
			}

			showPDFCreationResultDlg(result, outMessage.toString());
			super.onPostExecute(result);
		}

	}

	void showPDFCreationResultDlg(boolean success, String message) {
	
	}
	
	private class HtmlCreationTask extends AsyncTask<Intent, String, Boolean> {

        @Override
        protected Boolean doInBackground(Intent... params) {
            Intent intent=params[0];

            // Missing int extras default to -1, the value tested below to decide whether a book is
            // given.
            int pageId =intent.getIntExtra("page", -1);
            String pageTitle =intent.getStringExtra("title");
            String pageContent =intent.getStringExtra("content");
            ArrayList<String> attachments= intent.getStringArrayListExtra("attachments");
            
            int bookId =intent.getIntExtra("book", -1);

            if (bookId !=-1){//export book
                @SuppressWarnings("unused")
                DiaryStore database=new DiaryStore(BookExportActivity.this);
            }

   return null;
        }
    }


}
