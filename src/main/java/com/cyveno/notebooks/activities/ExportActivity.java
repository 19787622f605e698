/*
 * Builds a printable HTML view of a notebook's pages and passes it to the Android print framework,
 * where the user can save it as a PDF. `onCreate` calls `init`, which sets up the toolbar and the
 * WebView and then starts `PDFCreationTask`. The task reads the book id, title and page number
 * from the launching intent and loads pages through `DiaryStore` off the main thread. It filters
 * the pages and builds one HTML string, which `onPostExecute` loads into `mLocalWeb` on the main
 * thread. The generate button prints the WebView's current document, so it depends on that load
 * having happened.
 */
package com.cyveno.notebooks.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cyveno.notebooks.BaseActivity;
import com.cyveno.notebooks.DiaryStore;
import com.cyveno.notebooks.Page;
import com.cyveno.notebooks.R;
import com.cyveno.notebooks.Utils;

import java.io.File;
import java.util.ArrayList;

public class ExportActivity extends BaseActivity {

    WebView mLocalWeb;

    DiaryStore mDiaryStore;
    /**
     * Private folder under the app's files directory; `getPrintingHtml` looks up each attachment
     * name in it.
     */
    File mAttachmentFolder;
    /**
     * Shared by the task's callbacks: `onPreExecute` creates it, `onProgressUpdate` changes its
     * text and `onPostExecute` dismisses it.
     */
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        init();
        addInset();
    }

    void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDiaryStore = new DiaryStore(getApplicationContext());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLocalWeb = findViewById(R.id.localWeb);
        mAttachmentFolder = new File(getFilesDir(), "attachments");

        if (!mAttachmentFolder.exists()) {
            mAttachmentFolder.mkdirs();
        }

        WebSettings settings = mLocalWeb.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        findViewById(R.id.generate_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ExportActivity.this, getString(R.string.select_pdf), Toast.LENGTH_LONG).show();
                // The print adapter renders whatever `mLocalWeb` currently holds, so printing
                // before `onPostExecute` has loaded the HTML gives incomplete output.
                createWebPrintJob(mLocalWeb);
            }
        });

        // HTML generation starts as soon as the screen is set up, so the document is usually ready
        // before the button is pressed.
        new PDFCreationTask().execute();
    }

    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter("MyDocument");
        String jobName = getString(R.string.app_name) + " PDF Output";
        // If the print service is unavailable, nothing is printed and the user gets no extra
        // message beyond the toast already shown.
        if (printManager != null)
            printManager.print(jobName, printAdapter,
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Takes no input, reports progress as String messages for the dialog, and returns the finished
     * HTML document as its String result.
     */
    private class PDFCreationTask extends AsyncTask<Void, String, String> {
        StringBuffer outMessage = new StringBuffer("");
        String fileName = "";

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(ExportActivity.this);
            if (mProgressDialog != null) {
                mProgressDialog.setMessage("Converting to PDF...");
                mProgressDialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(String... message) {
            if (mProgressDialog != null) {
                // Only the first string of each progress update is shown.
                mProgressDialog.setMessage(message[0]);
            }
            super.onProgressUpdate(message);
        }

        @Override
        protected String doInBackground(Void... params) {
            Intent extras = getIntent();

            // A missing extra falls back to -1. A `pageid` of -1 exports every non-empty page; any
            // other value keeps only the page whose `mPageNumber` matches. For example, `pageid` 3
            // yields just page 3, and yields nothing if that page is empty.
            long bookId = extras.getLongExtra("bookid", -1L);
            String title = extras.getStringExtra("title");
            int pageNo = extras.getIntExtra("pageid", -1);

            DiaryStore diaryStore = new DiaryStore(ExportActivity.this);
            ArrayList<Page> tempPages;
            tempPages = diaryStore.getAllPages(bookId);
            ArrayList<Page> printpages = new ArrayList<Page>();
            Utils.log("Pdf Bookid " + bookId + " Page No. : " + pageNo);

            for (Page currentPageObject : tempPages) {
                String noteData = currentPageObject.mContent;
                // A page is skipped only when it has no text, no attachments and no drawing file,
                // even if its number matches `pageNo`.
                if (TextUtils.isEmpty(noteData) && currentPageObject.getAttachments().size() == 0 && TextUtils.isEmpty(currentPageObject.mDrawingFile)) {
                    //Don't include empty pages.
                } else {
                    // This list is used only for the attachment count in the log lines below. The
                    // HTML builder parses the attachments again on its own.
                    ArrayList<String> attachments = new ArrayList<String>();
                    if (!TextUtils.isEmpty(currentPageObject.mAttachment)) {
                        attachments.addAll(Utils.getAttachments(currentPageObject.mAttachment));
                    }

                    if (pageNo == -1) {
                        printpages.add(currentPageObject);
                        Utils.log("Page No. : " + currentPageObject.mPageNumber + " Attachment count : " + attachments.size());
                    } else {
                        if (currentPageObject.mPageNumber == pageNo) {
                            Utils.log("Page No. : " + currentPageObject.mPageNumber + " Attachment count : " + attachments.size());
                            printpages.add(currentPageObject);
                        }
                    }
                }
            }

            return getPrintingHtml(title, printpages);
        }

        @Override
        protected void onPostExecute(String printHtml) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            mLocalWeb.loadDataWithBaseURL(null, printHtml, "text/HTML", "UTF-8", null);
            super.onPostExecute(printHtml);
        }

        /**
         * Produces one document: a style block for A4 pages with 12mm margins, and a heading with
         * the HTML-encoded book title, or "Notebooks" when the title is null or empty. Each page
         * then adds its encoded title, its encoded content and its attachment images, and a footer
         * link closes the document.
         */
        String getPrintingHtml(String headerTitle, ArrayList<Page> pages) {
            String content = null;

            if (pages != null) {
                content = "<html><style> @page {" +
                        "      size: A4;" +
                        "      margin: 12mm;" +
                        "     } p.contentstyle {" +
                        "  margin-top: 20px;" +
                        "  margin-bottom: 20px;" +
                        "  margin-right: 00px;" +
                        "  margin-left: 00px;" + "}" +
                        "a:link {" +
                        "  color: black;" +
                        "} </style><body>" +
                        "<h1 style=\"text-align:center;\">"
                        + ((headerTitle == null || headerTitle.isEmpty()) ? "Notebooks" : TextUtils.htmlEncode(headerTitle))
                        + "</h1>";

                for (Page currentPage : pages) {

                    String htmlData = "", title = currentPage.mTitle;
                    if (title == null) {
                        title = "";
                    } else {
                        // Encoding stops characters such as `<` or `&` in a title from being read
                        // as markup.
                        title = TextUtils.htmlEncode(currentPage.mTitle);
                    }

                    htmlData += "<p><h3 style=\"text-align:center;\">" + title + "</h2></p>";
                    // The page text is plain text, so it is HTML-encoded like the title.
                    htmlData += ("<p class=\"contentstyle\">" + (currentPage.mContent == null ? "" : TextUtils.htmlEncode(currentPage.mContent)) + "</p>" + "<br/><br/>");

                    String imageData = "";

                    ArrayList<String> attachmentList = new ArrayList<>();
                    if (!TextUtils.isEmpty(currentPage.mAttachment)) {
                        attachmentList.addAll(Utils.getAttachments(currentPage.mAttachment));
                    }

                    for (String attachmentName : attachmentList) {

                        // Attachment names are resolved inside `mAttachmentFolder`. Names whose
                        // files do not exist are left out without a message, and each found image
                        // is drawn 400 pixels high.
                        File attachment = new File(mAttachmentFolder, attachmentName);
                        if (attachment.exists()) {
                            imageData += String.format("<div style=\"text-align:center;margin-top: 5px;margin-bottom: 5px;\"><img src='file://%s' height = '400'/></div>", attachment.getAbsolutePath());

                        }
                    }

                    Utils.log("HTML image : " + imageData);

                    content += htmlData + imageData;
                }

                // The footer link points to the store listing built from this app's package name.
                content += "<br/><br/><div style=\"text-align:center\"><a href=\""+ "https://play.google.com/store/apps/details?id="+
                        getPackageName() + "&utm_source=pdf"+"\">Created using " + getString(R.string.app_name)+"</a></div>";

                content += "</body></html>";
            }

            // `htmlEncode` leaves newlines as they are, so this replacement turns line breaks in
            // page text into visible breaks; for example, "a\nb" becomes "a<br/>b".
            return content.replace("\n", "<br/>");
        }

    }

}
