/*
 * Collects a notebook's title, page count, cover and page style, then saves it through DiaryStore,
 * either as a new book or over an existing one. The isEditMode extra chooses the path: edit mode
 * fills the fields from the intent's bookId, title, pageCount, pageCover and pageStyle extras and
 * keeps that id. A new book instead gets the current time in milliseconds as its id. Covers are
 * picked in CoverSelectionActivity, whose returned position is kept in mSelectedCover and drawn
 * with the stored theme. After saving, it returns RESULT_OK with an "added" extra and shows either
 * an interstitial notice dialog or a toast before finishing.
 */
package com.cyveno.notebooks;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

public class NewBookActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	//----------------------------------------------------------------------------------
	// constants
	//----------------------------------------------------------------------------------

	private static final int ACTIVITY_COVER_SELECTION = 1;
	/**
	 * Ad unit id copied into mAdId in onCreate.
	 */
	public static final String INTERSTITIAL_NEW_BOOK = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	//----------------------------------------------------------------------------------
	// members
	//----------------------------------------------------------------------------------
	String mAdId;
	int mCurrentPage = 0;
	int mCurrentCoverId_1 = -1;
	int mCurrentCoverId_2 = -1;
	/**
	 * Cover position stored on the book: 0 for a new book, or taken from the edit intent or the
	 * cover picker.
	 */
	int mSelectedCover;
	int mSelectedPageStyle;
	EditText mTitle;
	EditText mPages;
	CheckBox mCurrentCover;
	DiaryStore mDiaryStore;
	RadioGroup mPageStyleRadioGrp;
	ImageView mSelectedCoverImage;

	/**
	 * Checkboxes that onCheckedChanged keeps to a single checked cover.
	 */
	Vector<CheckBox> mBookCovers = new Vector<>();

	private boolean mIsEditMode;
	/**
	 * Id of the book being edited, reused on save so DiaryStore writes over that book instead of
	 * adding one.
	 */
	private long mBookID;

	//----------------------------------------------------------------------------------
	// Activity overrides
	//----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// setupViews reads the launching intent and fills the fields before the base onCreate
		// runs; mAdId is assigned only after it.
		setContentView(R.layout.newbook_layout);
		setupViews();
		addInset();

		super.onCreate(savedInstanceState);
		mAdId = INTERSTITIAL_NEW_BOOK;
	}

	/**
	 * Every finish, saved or cancelled, asks the backup service to schedule a backup of the
	 * package's data.
	 */
	@Override
	public void finish() {
		super.finish();
		BackupManager.dataChanged(getPackageName());
	}

	@Override
	public void onBackPressed() {
		// Prepares the base interstitial before leaving through back.
		prepareInterstitialBase();
		super.onBackPressed();
	}

	//----------------------------------------------------------------------------------
	// Custom methods
	//----------------------------------------------------------------------------------

	private void setupViews() {
		mSelectedCoverImage = findViewById(R.id.selected_book_cover);
		mIsEditMode = getIntent().getBooleanExtra("isEditMode", false);
		mDiaryStore = new DiaryStore(getApplicationContext());
		mPageStyleRadioGrp = findViewById(R.id.book_page_style_radio_grp);
		mTitle = findViewById(R.id.title_edit_field);
		mPages = findViewById(R.id.pages_edit_field);
		mSelectedCover= 0;
		// New books start ruled. setPageStyle reads the same values, and onClick saves the checked
		// button as PAGE_STYLE_LINES or PAGE_STYLE_NO_LINES.
		mSelectedPageStyle = Constants.PAGE_STYLE_LINES;
		findViewById(R.id.save).setOnClickListener(this);

		// Stores the checked button's view id; onClick reads the group's checked id itself when
		// building the book.
		mPageStyleRadioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				mSelectedPageStyle = checkedId;
			}
		});

		for (CheckBox cb : mBookCovers) {
			cb.setOnCheckedChangeListener(this);
		}

		if (mIsEditMode) {
			setupViewsForEditingBook();
		} else {
			setupViewsForNewBook();
		}

		// Opens the cover picker; its result arrives in onActivityResult.
		findViewById(R.id.more_covers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(NewBookActivity.this, CoverSelectionActivity.class);
				startActivityForResult(intent, ACTIVITY_COVER_SELECTION);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any OK result with data replaces the cover. A result
		// with no position extra stores -1.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				mSelectedCover = data.getIntExtra("position", -1);
				SharedPreferences sharedPreferences = getSharedPreferences("notebooks", Activity.MODE_PRIVATE);
				// The cover drawable depends on both the position and the stored theme, 0 when
				// unset.
				int currentTheme = sharedPreferences.getInt("theme", 0);
				mSelectedCoverImage.setImageResource(CoverSelectionActivity.getCoverDrawable(mSelectedCover,
						currentTheme));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setupViewsForNewBook() {
		SharedPreferences sharedPreferences = getSharedPreferences("notebooks", Activity.MODE_PRIVATE);
		int currentTheme = sharedPreferences.getInt("theme", 0);
		mSelectedCoverImage.setImageResource(CoverSelectionActivity.getCoverDrawable(0, currentTheme));
	}

	/**
	 * Missing extras default to id 0, 100 pages, cover 0 and ruled pages.
	 */
	private void setupViewsForEditingBook() {
		TextView tv = findViewById(R.id.new_book_title);
		tv.setText(R.string.edit_notebook);

		Intent intent = getIntent();
		mBookID  = intent.getLongExtra("bookId", 0);
		int pageCount = intent.getIntExtra("pageCount", 100);
		String title = intent.getStringExtra("title");
		int pageCover = intent.getIntExtra("pageCover", 0);
		int pageStyle = intent.getIntExtra("pageStyle", Constants.PAGE_STYLE_LINES);
		mTitle.setText(title);
		mPages.setText(pageCount + "");

		SharedPreferences sharedPreferences = getSharedPreferences("notebooks", Activity.MODE_PRIVATE);
		int currentTheme = sharedPreferences.getInt("theme", 0);
		mSelectedCoverImage.setImageResource(CoverSelectionActivity.getCoverDrawable(pageCover, currentTheme));

		mSelectedCover = pageCover;
		setPageStyle(pageStyle);

	}

	private void setPageStyle(int pageStyle) {
		if (pageStyle == Constants.PAGE_STYLE_LINES)
			mPageStyleRadioGrp.check(R.id.ruled_pages);
		else
			mPageStyleRadioGrp.check(R.id.un_ruled_pages);
	}

	/**
	 * Validates before saving, with a red error on an empty title, an empty page count, or a count
	 * that parses to 0. For example, "abc" throws, pages stays 0, and page_count_zero is shown;
	 * "2500" passes and is clamped to 1000.
	 */
	@Override
	public void onClick(View v) {
		// finish
		if (TextUtils.isEmpty(mTitle.getText())) {
			String errorStr = getString(R.string.empty_title);
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorStr);
			ssbuilder.setSpan(fgcspan, 0, errorStr.length(), 0);
			mTitle.setError(ssbuilder);
			return;
		}

		if (TextUtils.isEmpty(mPages.getText())) {
			String errorStr = getString(R.string.empty_page_no);
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(errorStr);
			ssbuilder.setSpan(fgcspan, 0, errorStr.length(), 0);
			mPages.setError(ssbuilder);
			return;
		}

		int pages = 0;
		try {
			pages = Integer.parseInt(mPages.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (pages == 0) {
			mPages.setError(getString(R.string.page_count_zero));
			return;
		}

		if (pages > 1000) {
			pages = 1000;
		}

		Book book = new Book();
		book.mTitle = mTitle.getText().toString();
		book.mPageCount = pages;
		book.mCoverID = mSelectedCover;

		// The page style comes from the checked radio button, so anything other than the ruled
		// button saves unruled.
		if (mPageStyleRadioGrp.getCheckedRadioButtonId() == R.id.ruled_pages) {
			book.mPageStyle = Constants.PAGE_STYLE_LINES;
		} else {
			book.mPageStyle = Constants.PAGE_STYLE_NO_LINES;
		}

		Intent intent = getIntent();
		// Theme, font and last opened page come from the intent, with defaults 1, 1 and 0 when
		// absent.
		book.mThemeID= intent.getIntExtra("theme", 1);
		book.mFontID = intent.getIntExtra("font", 1);
		book.mLastOpenedPage = intent.getIntExtra("lastOpenedPage", 0);

		if (mIsEditMode) {
			book.mID = mBookID;
			// An edited book keeps the font size passed in, 22 if missing. A new book gets 22
			// scaled by the screen's scaledDensity, for example 22 × 2.0 = 44.0.
			book.mFontSize = intent.getFloatExtra("fontSize", 22);
		} else {
			//set item id
			book.mID = System.currentTimeMillis();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			book.mFontSize = 22* dm.scaledDensity;
		}

		// save
		mDiaryStore.saveBook(book);

		// Tells the caller a book was saved so it can refresh.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("added", true);
		setResult(Activity.RESULT_OK, resultIntent);

		// When an interstitial is ready, closing waits for the dialog button, which finishes and
		// prepares the next ad; otherwise a toast is shown and the activity finishes at once.
		if (isInterstitialLoaded()) {
			showError(getString(R.string.book_added) + "\n\n" + getString(R.string.interstitial_ad),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NewBookActivity.this.finish();
							prepareInterstitialBase();
						}
					}, false);
		} else {
			Toast.makeText(this, getString(R.string.book_added), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Checking a box remembers it as mCurrentCover and unchecks every other box. Those unchecks
	 * re-enter here with isChecked false and change nothing, so the boxes act like a radio group.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			for (CheckBox cb : mBookCovers) {
				if (cb.getId() == buttonView.getId() && isChecked) {
					mCurrentCover = cb;
				} else {
					cb.setChecked(false);
				}
			}
		}
	}
	//----------------------------------------------------------------------------------
	// END OF FILE
	//----------------------------------------------------------------------------------
}
