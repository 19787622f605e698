/*
 * Holds one notebook page in memory: its number, book, text, title, bookmark, attachment list and
 * a styled Spannable. Attachments live in one |-separated string that setAttachment appends to and
 * getAttachments splits back apart, adding the drawing file at the end. getAllStyleSpans and
 * getBackgroundAndForegroundSpans read spans out of mSpannable into TextStyle records. They take
 * the book ID and colors from DiaryActivity's static state rather than from the spans, so
 * mSpannable must be set before either is called. Pages sort by page number.
 */
package com.cyveno.notebooks;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;

public class Page implements Comparable<Page> {

	/**
	 * Page number inside a book
	 */
	public int mPageNumber;

	/**
	 * Book ID of the page
	 */
	public long mBookID;

	/**
	 * Page content
	 */
	public String mContent = "";

	/**
	 * Page title
	 */
	public String mTitle;

	/**
	 * Page bookmark
	 */
	public boolean mIsBookmarked = false;

	/**
	 * Page attachments, separated by "|"
	 */
	public String mAttachment = "";

	/**
	 * Page drawing
	 */
	public String mDrawingFile;

	/**
	 * List of styles in page
	 */
	public ArrayList<TextStyle> mStyles = new ArrayList<TextStyle>();

	/**
	 * Styled Spannable representation of page
	 */
	public Spannable mSpannable;

	/**
	 * Styled SpannableString representation of page content
	 */
	SpannableString mSpannableContent;

	/**
	 * Replace attachment
	 * 
	 * @param attachment
	 *            New attachment list
	 */
	public void updateAttachments(String attachment) {
		// Replaces the whole |-separated string verbatim, with no splitting or duplicate check,
		// unlike setAttachment.
		mAttachment = attachment;
	}

	/**
	 * Adds attachment to attachment list
	 * 
	 * @param attachment
	 *            New attachment
	 */
	public void setAttachment(String attachment) {

		// Appends with a leading separator. Starting from empty, a.jpg gives |a.jpg; adding a.jpg
		// again finds it in the split list and changes nothing; adding b.png then gives
		// |a.jpg|b.png. If mAttachment is null, the concatenation yields null|a.jpg.
		if (TextUtils.isEmpty(mAttachment) || !java.util.Arrays.asList(mAttachment.split("\\|")).contains(attachment))
			mAttachment += "|" + attachment;

	}

	/**
	 * Sorts by page number
	 */
	@Override
	public int compareTo(Page another) {
		// Comparing instead of subtracting keeps the sign correct even for page numbers far enough
		// apart to overflow an int.
		if (this.mPageNumber > another.mPageNumber)
			return 1;
		else if (this.mPageNumber < another.mPageNumber)
			return -1;
		else
			return 0;
	}

	/**
	 * Convenience method to iterate all attachments
	 */
	public ArrayList<String> getAttachments() {

		ArrayList<String> attachments = new ArrayList<String>();

		if (!TextUtils.isEmpty(mAttachment)) {
			// Splitting |a.jpg|b.png gives an empty first piece, so empty pieces are skipped, as
			// is the text null left behind by appending to a null field.
			for (String f : mAttachment.split("\\|")) {
				if (f != null && !TextUtils.isEmpty(f) && !f.equals("|")
						&& !f.equals("null")) {
					attachments.add(f);
				}
			}
		}

		// The drawing file, when set, always comes after the listed attachments.
		if (mDrawingFile != null && !TextUtils.isEmpty(mDrawingFile)
				&& !mDrawingFile.equals("null")) {
			attachments.add(mDrawingFile);
		}

		return attachments;
	}

	/**
	 * Collects style, foreground color and background color spans
	 * 
	 * @return ArrayList<TextStyle> of styles
	 */
	public ArrayList<TextStyle> getAllStyleSpans() {

		ArrayList<TextStyle> styles = new ArrayList<TextStyle>();

		// Returns an empty list when no spannable is set or it has no text.
		if (mSpannable != null && !TextUtils.isEmpty(mSpannable.toString())) {

			// Save styles
			StyleSpan[] spans = mSpannable.getSpans(0, mSpannable.length(),
					StyleSpan.class);
			// Each span becomes one TextStyle with its start and end. Results come grouped by
			// kind: text styles first, then foreground colors, then background colors.
			for (int i = 0; i < spans.length; i++) {

				StyleSpan span = spans[i];

				TextStyle style = new TextStyle();
				style.mEnd = mSpannable.getSpanEnd(span);
				style.mStart = mSpannable.getSpanStart(span);
				// The book ID comes from DiaryActivity's static field, not from this page's
				// mBookID.
				style.mBookID = DiaryActivity.mBookID;
				style.mPageNumber = this.mPageNumber;
				style.mStyle = span.getStyle();
				style.mStyleType = Constants.STYLE_TYPE_TEXT;
				styles.add(style);

			}

			ForegroundColorSpan[] foreground = mSpannable.getSpans(0,
					mSpannable.length(), ForegroundColorSpan.class);
			for (int i = 0; i < foreground.length; i++) {

				ForegroundColorSpan span = foreground[i];

				TextStyle style = new TextStyle();
				style.mEnd = mSpannable.getSpanEnd(span);
				style.mStart = mSpannable.getSpanStart(span);
				style.mBookID = DiaryActivity.mBookID;
				style.mPageNumber = this.mPageNumber;
				// The stored color is the current theme foreground color, not the span's own
				// color.
				style.mColor = DiaryActivity.getThemeForegroundSpanColor();
				style.mStyleType = Constants.STYLE_TYPE_COLOR;
				styles.add(style);
			}

			BackgroundColorSpan[] background = mSpannable.getSpans(0,
					mSpannable.length(), BackgroundColorSpan.class);
			for (int i = 0; i < background.length; i++) {

				BackgroundColorSpan span = background[i];

				TextStyle style = new TextStyle();
				style.mEnd = mSpannable.getSpanEnd(span);
				style.mStart = mSpannable.getSpanStart(span);
				style.mBookID = DiaryActivity.mBookID;
				style.mPageNumber = this.mPageNumber;
				// Background spans likewise store the current theme background color rather than
				// their own.
				style.mColor = DiaryActivity.getThemeBackgroundSpanColor();
				style.mStyleType = Constants.STYLE_TYPE_BG_COLOR;
				styles.add(style);
			}

		}

		return styles;
	}

	/**
	 * Returns background and foreground color styles
	 * 
	 * @return ArrayList<TextStyle> of foreground (type 2) and background
	 *         (type 3) color styles
	 */
	public ArrayList<TextStyle> getBackgroundAndForegroundSpans() {

		// Same extraction as getAllStyleSpans but without StyleSpan entries, so only color styles
		// are returned, with foreground before background.
		ArrayList<TextStyle> styles = new ArrayList<TextStyle>();

		if (mSpannable != null && !TextUtils.isEmpty(mSpannable.toString())) {
			if (mSpannable != null
					&& !TextUtils.isEmpty(mSpannable.toString())) {

				ForegroundColorSpan[] foreground = mSpannable.getSpans(0,
						mSpannable.length(), ForegroundColorSpan.class);
				for (int i = 0; i < foreground.length; i++) {

					ForegroundColorSpan span = foreground[i];

					TextStyle style = new TextStyle();
					style.mEnd = mSpannable.getSpanEnd(span);
					style.mStart = mSpannable.getSpanStart(span);
					style.mBookID = DiaryActivity.mBookID;
					style.mPageNumber = this.mPageNumber;
					style.mColor = DiaryActivity.getThemeForegroundSpanColor();
					style.mStyleType = Constants.STYLE_TYPE_COLOR;
					styles.add(style);
				}

				BackgroundColorSpan[] background = mSpannable.getSpans(0,
						mSpannable.length(), BackgroundColorSpan.class);
				for (int i = 0; i < background.length; i++) {

					BackgroundColorSpan span = background[i];

					TextStyle style = new TextStyle();
					style.mEnd = mSpannable.getSpanEnd(span);
					style.mStart = mSpannable.getSpanStart(span);
					style.mBookID = DiaryActivity.mBookID;
					style.mPageNumber = this.mPageNumber;
					style.mColor = DiaryActivity.getThemeBackgroundSpanColor();
					style.mStyleType = Constants.STYLE_TYPE_BG_COLOR;
					styles.add(style);
				}

			}

		}

		return styles;

	}

}
