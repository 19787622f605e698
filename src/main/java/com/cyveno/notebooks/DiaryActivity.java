package com.cyveno.notebooks;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cyveno.notebooks.activities.ExportActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * One open notebook: a page at a time in a PageView, the diary menu for edit mode, styles, font
 * size, font, page theme, attachments, the page index and the PDF export.
 */
public class DiaryActivity extends BaseActivity implements DiaryMenu.DiaryMenuItemClickListener,
		FontSizeSlider.FontSizeChangeListener {

	/**
	 * The open book, read by Page, PageView and DiaryEditor for the style records.
	 */
	public static long mBookID;

	static final int REQUEST_FONT = 1;
	static final int REQUEST_ATTACHMENTS = 2;
	static final int REQUEST_PICK_IMAGE = 3;

	/**
	 * Page themes numbered from 1 as Book.mThemeID: page, text, line, text-span and
	 * highlight-span colours.
	 */
	static final int[][] THEMES = {
			{ 0xFFFFFFFF, 0xFF212121, 0xFFB0BEC5, 0xFFD32F2F, 0xFFFFF59D },
			{ 0xFF263238, 0xFFECEFF1, 0xFF546E7A, 0xFF80DEEA, 0xFF6D4C41 },
			{ 0xFFF4ECD8, 0xFF4E342E, 0xFFBCAAA4, 0xFF1565C0, 0xFFC5E1A5 } };
	static int sThemeId = 1;

	DiaryStore mStore;
	PageView mPageView;
	DiaryMenu mMenu;
	FontSizeSlider mFontSizeSlider;
	ListView mIndexList;
	int mPageCount;
	int mCurrentPage;
	boolean mReadOnly = false;
	boolean mFilterBookmarks, mFilterAttachments, mFilterDrawings;
	ArrayList<Page> mIndexPages = new ArrayList<Page>();

	/**
	 * Hears the page's own save path: MSG_PAGE_UPDATED or MSG_PAGE_DELETED.
	 */
	Handler mPageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (mIndexList != null && ((View) mIndexList.getParent()).getVisibility() == View.VISIBLE)
				refreshIndex();
		}
	};

	static int[] theme() {
		int id = sThemeId;
		if (id < 1 || id > THEMES.length)
			id = 1;
		return THEMES[id - 1];
	}

	public static int getThemeForegroundSpanColor() {
		return theme()[3];
	}

	public static int getThemeBackgroundSpanColor() {
		return theme()[4];
	}

	/**
	 * A file in folder whose name is not taken.
	 */
	public static File getRandomFileName(File folder) {
		File file;
		do {
			file = new File(folder, "IMG_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg");
		} while (file.exists());
		return file;
	}

	public static String getMimeType(String path) {
		String type = URLConnection.guessContentTypeFromName(path);
		return type == null ? "application/octet-stream" : type;
	}

	/**
	 * A picker entry: its text, and the icon drawn beside it.
	 */
	public static class Item {
		public final String text;
		public final int icon;

		public Item(String text, int icon) {
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_layout);

		Intent intent = getIntent();
		mBookID = intent.getLongExtra("bookId", 0);
		mPageCount = Math.max(1, intent.getIntExtra("pageCount", 1));
		mCurrentPage = Math.min(Math.max(0, intent.getIntExtra("lastOpenedPage", 0)), mPageCount - 1);
		mStore = new DiaryStore(this);

		mPageView = findViewById(R.id.page_view);
		mPageView.getEditor().mIsRuled = intent.getIntExtra("pageStyle", Constants.PAGE_STYLE_LINES) != Constants.PAGE_STYLE_NO_LINES;
		float fontSize = mStore.getFontSize(mBookID);
		mPageView.setEditorFontSize(fontSize > 0 ? fontSize : 22);
		mPageView.setFont(mStore.getFontId(mBookID));
		sThemeId = mStore.getThemeId(mBookID);
		applyTheme();

		mMenu = findViewById(R.id.diary_menu);
		mMenu.setDiaryMenuItemClickListener(this);
		mMenu.setEditbuttonState(true);
		mFontSizeSlider = findViewById(R.id.font_size_slider);
		mFontSizeSlider.setFontSizeChangeListener(this);
		mIndexList = findViewById(R.id.index_list);
		mIndexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				findViewById(R.id.index_panel).setVisibility(View.GONE);
				goToPage(mIndexPages.get(position).mPageNumber);
			}
		});

		findViewById(R.id.next_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPage(mCurrentPage + 1);
			}
		});
		findViewById(R.id.prev_page).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPage(mCurrentPage - 1);
			}
		});
		findViewById(R.id.page_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editTitle();
			}
		});
		findViewById(R.id.bookmark_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Page page = mPageView.getPage();
				page.mIsBookmarked = !page.mIsBookmarked;
				mStore.toggleBookmark(mCurrentPage, mBookID, page.mIsBookmarked);
				mPageView.updateBookmarkState();
			}
		});
		setAdHolder(findViewById(R.id.ad_holder));

		openPage(mCurrentPage);
	}

	/**
	 * Fills the page view from the store; a page not yet stored gets its number and book id.
	 */
	void openPage(int pageNumber) {
		Page page = mStore.getPage(pageNumber, mBookID);
		page.mPageNumber = pageNumber;
		page.mBookID = mBookID;
		if (page.mContent == null)
			page.mContent = "";
		page.mStyles = mStore.getStyles(mBookID, pageNumber);
		mPageView.updateUI(page, mPageHandler);
		mPageView.mAttachedFiles.clear();
		mPageView.mAttachedFiles.addAll(Utils.getAttachments(page.mAttachment));
		mPageView.setReadonly(mReadOnly);
	}

	/**
	 * Through the page's own save path: text and styles are stored, or an empty page deleted.
	 */
	void saveCurrentPage() {
		mPageView.PageSaveHandler.dispatchMessage(mPageView.PageSaveHandler.obtainMessage(0, mPageView));
	}

	void goToPage(int pageNumber) {
		if (pageNumber < 0 || pageNumber >= mPageCount)
			return;
		saveCurrentPage();
		mCurrentPage = pageNumber;
		openPage(pageNumber);
		mStore.putLastOpenedPage(mBookID, mCurrentPage);
	}

	@Override
	protected void onPause() {
		saveCurrentPage();
		mStore.putLastOpenedPage(mBookID, mCurrentPage);
		super.onPause();
	}

	void applyTheme() {
		int[] colors = theme();
		mPageView.setBackgroundColor(colors[0]);
		mPageView.getEditor().setFontColor(colors[1]);
		mPageView.getEditor().setLineColor(colors[2]);
		mPageView.setPageTitleColor(colors[1]);
		mPageView.setPageNumberColor(colors[1]);
		Page page = mPageView.getPage();
		if (page != null) {
			// Redraws the colour spans in the new theme's colours.
			page.mStyles = page.getAllStyleSpans();
			mPageView.setPageContent(mPageView.getEditor().getText().toString());
		}
	}

	void editTitle() {
		final EditText field = new EditText(this);
		field.setText(mPageView.getPage().mTitle);
		new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.page_title)
				.setView(field)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = field.getText().toString();
						mStore.savePageTitle(mCurrentPage, mBookID, title);
						mPageView.getPage().mTitle = title;
						mPageView.setPageTitle(TextUtils.isEmpty(title) ? getString(R.string.header) : title);
					}
				})
				.setNegativeButton(R.string.password_cancel, null)
				.show();
	}

	@Override
	public void onMenuItemClick(int viewId, View v) {
		if (viewId == R.id.diary_menu_item_edit_mode) {
			mReadOnly = !mReadOnly;
			mPageView.setReadonly(mReadOnly);
			mMenu.setEditbuttonState(!mReadOnly);
		} else if (viewId == R.id.diary_menu_item_style) {
			showStyles();
		} else if (viewId == R.id.diary_menu_item_font_size) {
			mFontSizeSlider.setFontSize(mStore.getFontSize(mBookID));
			mFontSizeSlider.toggleVisibility();
		} else if (viewId == R.id.diary_menu_item_font_style) {
			startActivityForResult(new Intent(this, FontStyleActivity.class), REQUEST_FONT);
		} else if (viewId == R.id.diary_menu_item_page_theme) {
			showThemes();
		} else if (viewId == R.id.diary_menu_attach_image) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			startActivityForResult(pick, REQUEST_PICK_IMAGE);
		} else if (viewId == R.id.diary_menu_item_attach) {
			saveCurrentPage();
			Intent attachments = new Intent(this, AttachmentActivity.class);
			attachments.putExtra("bookid", mBookID);
			attachments.putExtra("pagenumber", mCurrentPage);
			startActivityForResult(attachments, REQUEST_ATTACHMENTS);
		} else if (viewId == R.id.diary_menu_item_view_all) {
			View panel = findViewById(R.id.index_panel);
			if (panel.getVisibility() == View.VISIBLE) {
				panel.setVisibility(View.GONE);
			} else {
				saveCurrentPage();
				panel.setVisibility(View.VISIBLE);
				refreshIndex();
			}
		} else if (viewId == R.id.index_filter_all) {
			((CheckBox) findViewById(R.id.index_filter_bookmark)).setChecked(false);
			((CheckBox) findViewById(R.id.index_filter_attachments)).setChecked(false);
			((CheckBox) findViewById(R.id.index_filter_drawings)).setChecked(false);
			refreshIndex();
		} else if (viewId == R.id.menu_convert_to_pdf) {
			saveCurrentPage();
			Intent export = new Intent(this, ExportActivity.class);
			export.putExtra("bookid", mBookID);
			export.putExtra("title", getBookTitle());
			startActivity(export);
		}
	}

	@Override
	public void onMenuItemChecked(int viewId, boolean isChecked) {
		if (viewId == R.id.index_filter_bookmark)
			mFilterBookmarks = isChecked;
		else if (viewId == R.id.index_filter_attachments)
			mFilterAttachments = isChecked;
		else if (viewId == R.id.index_filter_drawings)
			mFilterDrawings = isChecked;
		refreshIndex();
	}

	/**
	 * The stored pages in page order; with filters on, only the pages that match one of them.
	 */
	void refreshIndex() {
		ArrayList<Page> pages = mStore.getAllPages(mBookID);
		Collections.sort(pages);
		boolean filtered = mFilterBookmarks || mFilterAttachments || mFilterDrawings;
		mIndexPages.clear();
		ArrayList<String> entries = new ArrayList<String>();
		for (Page page : pages) {
			if (filtered && !(mFilterBookmarks && page.mIsBookmarked
					|| mFilterAttachments && !Utils.getAttachments(page.mAttachment).isEmpty()
					|| mFilterDrawings && !TextUtils.isEmpty(page.mDrawingFile)))
				continue;
			mIndexPages.add(page);
			entries.add("Page " + (page.mPageNumber + 1) + "  "
					+ (TextUtils.isEmpty(page.mTitle) ? getString(R.string.header) : page.mTitle));
		}
		mIndexList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	void showStyles() {
		new MaterialAlertDialogBuilder(this)
				.setItems(R.array.text_styles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DiaryEditor editor = mPageView.getEditor();
						int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
						int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
						if (which == 0)
							editor.setTextStyle(Typeface.BOLD, start, end);
						else if (which == 1)
							editor.setTextStyle(Typeface.ITALIC, start, end);
						else if (which == 2)
							editor.setTextColorEx(getThemeForegroundSpanColor(), start, end);
						else
							editor.setBackgroundSpanColor(getThemeBackgroundSpanColor(), start, end);
					}
				})
				.show();
	}

	void showThemes() {
		new MaterialAlertDialogBuilder(this)
				.setTitle(R.string.menu_page_theme)
				.setItems(R.array.page_themes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sThemeId = which + 1;
						mStore.putThemeId(mBookID, sThemeId);
						applyTheme();
					}
				})
				.show();
	}

	@Override
	public void onFontSizeChange(int fontSize) {
		mPageView.setEditorFontSize(fontSize);
		mStore.putFontSize(mBookID, fontSize);
	}

	String getBookTitle() {
		for (Book book : mStore.getAllBooks()) {
			if (book.mID == mBookID)
				return book.mTitle;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_FONT && resultCode == 119 && data != null) {
			int fontId = data.getIntExtra("fontId", 1);
			mPageView.setFont(fontId);
			mStore.putFontId(mBookID, fontId);
		} else if (requestCode == REQUEST_ATTACHMENTS && resultCode == 120 && data != null
				&& data.getBooleanExtra("isChanged", false)) {
			Page stored = mStore.getPage(mCurrentPage, mBookID);
			mPageView.getPage().updateAttachments(stored.mAttachment);
			mPageView.mAttachedFiles.clear();
			mPageView.mAttachedFiles.addAll(Utils.getAttachments(stored.mAttachment));
		} else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			attachImage(data.getData());
		}
	}

	/**
	 * Copies the picked image into files/attachments and adds it to the page.
	 */
	void attachImage(Uri uri) {
		File folder = new File(getFilesDir(), "attachments");
		folder.mkdirs();
		String name = uri.getLastPathSegment() == null ? "" : new File(uri.getLastPathSegment()).getName();
		File destination = new File(folder, name);
		if (TextUtils.isEmpty(name) || destination.exists())
			destination = getRandomFileName(folder);
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(destination);
			Utils.copyStream(in, out);
			in.close();
			out.close();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			showError(getString(R.string.error) + ": " + e.getMessage(), null);
			return;
		}
		mStore.savePageAttachment(mCurrentPage, mBookID, destination.getName());
		mPageView.getPage().setAttachment(destination.getName());
		mPageView.mAttachedFiles.add(destination.getName());
	}
}
