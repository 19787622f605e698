/*
 * Exercises the notebook editor under Robolectric, opened the way a user reaches it. setUp accepts
 * the terms and seeds book 7, named Diary, which the paging test shows to have three pages. open
 * taps that book in the grid and starts the DiaryActivity that the grid requested. Tests type into
 * the editor, move between pages, use the menu items and dialogs, then destroy and reopen the
 * screen or read DiaryStore to check what was kept. Helpers find views by id and walk a dialog's
 * view tree to find its text field.
 */
package com.cyveno.notebooks;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.cyveno.notebooks.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Writing in a notebook, opened from the grid as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class DiaryActivityTest {

	@Before
	public void setUp() {
		// Runs before every test, ahead of building any screen.
		acceptTerms();
		book(7, "Diary", 3);
	}

	/** Taps the book in the grid and starts the DiaryActivity that the grid asked for. */
	static ActivityController<DiaryActivity> open() {
		NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		((GridView) grid.findViewById(R.id.books_grid)).performItemClick(null, 0, 0);
		return follow(grid, DiaryActivity.class);
	}

	static DiaryEditor editor(DiaryActivity diary) {
		return diary.findViewById(R.id.diary_editor);
	}

	static void type(DiaryActivity diary, String text) {
		Editable editable = editor(diary).getText();
		// Replaces the whole text in a single edit; an empty string clears the page.
		editable.replace(0, editable.length(), text);
	}

	static String pageNumber(DiaryActivity diary) {
		return ((TextView) diary.findViewById(R.id.page_number)).getText().toString();
	}

	@Test
	public void textIsKeptAcrossPagesAndReopening() {
		ActivityController<DiaryActivity> controller = open();
		DiaryActivity diary = controller.get();
		assertEquals("Page 1", pageNumber(diary));
		// A page without a title of its own shows the default title Header.
		assertEquals("Header", ((TextView) diary.findViewById(R.id.page_title)).getText().toString());
		type(diary, "first page");
		diary.findViewById(R.id.next_page).performClick();
		assertEquals("Page 2", pageNumber(diary));
		// Turning to a page that was never written shows an empty editor.
		assertEquals("", editor(diary).getText().toString());
		type(diary, "second page");
		diary.findViewById(R.id.prev_page).performClick();
		assertEquals("first page", editor(diary).getText().toString());
		diary.findViewById(R.id.next_page).performClick();
		assertEquals("second page", editor(diary).getText().toString());
		// The screen is fully destroyed so that reopening must read from storage, and it comes
		// back on page 2, the last page shown.
		controller.pause().stop().destroy();

		DiaryActivity again = open().get();
		assertEquals("Page 2", pageNumber(again));
		assertEquals("second page", editor(again).getText().toString());
	}

	@Test
	public void pagesStayWithinTheBook() {
		DiaryActivity diary = open().get();
		// Previous on the first page stays on page 1, and three taps on next from page 1 stop at
		// page 3, the book's last page.
		diary.findViewById(R.id.prev_page).performClick();
		assertEquals("Page 1", pageNumber(diary));
		diary.findViewById(R.id.next_page).performClick();
		diary.findViewById(R.id.next_page).performClick();
		diary.findViewById(R.id.next_page).performClick();
		assertEquals("Page 3", pageNumber(diary));
	}

	@Test
	public void anEmptiedPageIsDeleted() {
		DiaryActivity diary = open().get();
		type(diary, "to be removed");
		diary.findViewById(R.id.next_page).performClick();
		DiaryStore store = new DiaryStore(diary);
		// Leaving the written page stores it, giving exactly one stored page for book 7.
		assertEquals(1, store.getAllPages(7).size());
		diary.findViewById(R.id.prev_page).performClick();
		type(diary, "");
		diary.findViewById(R.id.next_page).performClick();
		// Emptying the page and turning away removes its stored row instead of keeping an empty
		// page.
		assertTrue(store.getAllPages(7).isEmpty());
	}

	@Test
	public void titleAndBookmarkAreKept() {
		ActivityController<DiaryActivity> controller = open();
		DiaryActivity diary = controller.get();
		// Tapping the title opens a dialog, and its text field is found by walking the dialog's
		// view tree.
		diary.findViewById(R.id.page_title).performClick();
		AlertDialog dialog = latestDialog();
		EditText field = findEditText(dialog.getWindow().getDecorView());
		field.setText("Monday");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the dialog's click run before the bookmark is tapped.
		ShadowLooper.idleMainLooper();
		diary.findViewById(R.id.bookmark_icon).performClick();
		// The bookmark state is read from the drawable resource that the icon was created from,
		// both before and after reopening.
		assertEquals(R.drawable.bookmark, shadowOf(((android.widget.ImageView) diary.findViewById(R.id.bookmark_icon)).getDrawable()).getCreatedFromResId());
		controller.pause().stop().destroy();

		DiaryActivity again = open().get();
		assertEquals("Monday", ((TextView) again.findViewById(R.id.page_title)).getText().toString());
		assertEquals(R.drawable.bookmark, shadowOf(((android.widget.ImageView) again.findViewById(R.id.bookmark_icon)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Depth-first search that returns the first EditText at or under view, or null when there is
	 * none.
	 */
	static EditText findEditText(android.view.View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void readOnlyRefusesTyping() {
		DiaryActivity diary = open().get();
		// Editing is on by default; the edit mode item toggles focusability in touch mode, and in
		// read-only mode the item is not selected.
		assertTrue(editor(diary).isFocusableInTouchMode());
		diary.findViewById(R.id.diary_menu_item_edit_mode).performClick();
		assertFalse(editor(diary).isFocusableInTouchMode());
		assertFalse(diary.findViewById(R.id.diary_menu_item_edit_mode).isSelected());
		diary.findViewById(R.id.diary_menu_item_edit_mode).performClick();
		assertTrue(editor(diary).isFocusableInTouchMode());
	}

	@Test
	public void boldAndHighlightComeBackAfterReopening() {
		ActivityController<DiaryActivity> controller = open();
		DiaryActivity diary = controller.get();
		type(diary, "bold and highlighted");
		// In "bold and highlighted", offsets 0 to 4 cover "bold", which style item 0 makes bold;
		// offsets 9 to 20 cover "highlighted", which item 3 highlights.
		editor(diary).setSelection(0, 4);
		diary.findViewById(R.id.diary_menu_item_style).performClick();
		chooseItem(latestDialog(), 0);
		editor(diary).setSelection(9, 20);
		diary.findViewById(R.id.diary_menu_item_style).performClick();
		chooseItem(latestDialog(), 3);
		controller.pause().stop().destroy();

		Editable text = editor(open().get()).getText();
		StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
		// After reopening, exactly one bold span and one highlight span must cover the same
		// offsets, and the highlight must take the current theme's background span colour.
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(0, text.getSpanStart(bold[0]));
		assertEquals(4, text.getSpanEnd(bold[0]));
		BackgroundColorSpan[] highlight = text.getSpans(0, text.length(), BackgroundColorSpan.class);
		assertEquals(1, highlight.length);
		assertEquals(9, text.getSpanStart(highlight[0]));
		assertEquals(20, text.getSpanEnd(highlight[0]));
		assertEquals(DiaryActivity.getThemeBackgroundSpanColor(), highlight[0].getBackgroundColor());
	}

	@Test
	public void textTypedWithTextColourOnIsColoured() {
		DiaryActivity diary = open().get();
		type(diary, "plain ");
		// With the foreground span flag on, text added afterwards is coloured: "plain " is six
		// characters long, so "red" is spanned from 6 to 9.
		diary.mPageView.mForegroundSpanON = true;
		editor(diary).getText().append("red");
		Editable text = editor(diary).getText();
		ForegroundColorSpan[] coloured = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(1, coloured.length);
		assertEquals(6, text.getSpanStart(coloured[0]));
		assertEquals(9, text.getSpanEnd(coloured[0]));
	}

	@Test
	public void fontSizeAndFontAreStoredAndApplied() {
		DiaryActivity diary = open().get();
		diary.findViewById(R.id.diary_menu_item_font_size).performClick();
		FontSizeSlider slider = diary.findViewById(R.id.font_size_slider);
		assertEquals(android.view.View.VISIBLE, slider.getVisibility());
		// Slider progress 50 is stored as font size 57, and the editor's pixel size is 57 times
		// scaledDensity, within half a pixel.
		slider.onProgressChanged((SeekBar) slider.findViewById(R.id.seekbar), 50, true);
		DiaryStore store = new DiaryStore(diary);
		assertEquals(57f, store.getFontSize(7), 0.01);
		assertEquals(57f * diary.getResources().getDisplayMetrics().scaledDensity, editor(diary).getTextSize(), 0.5);

		diary.findViewById(R.id.diary_menu_item_font_style).performClick();
		// The request is only peeked, so follow can still start FontStyleActivity from it, and the
		// same request later carries the result back.
		Intent request = shadowOf(diary).peekNextStartedActivity();
		FontStyleActivity fonts = follow(diary, FontStyleActivity.class).get();
		((android.widget.ListView) fonts.findViewById(R.id.font_style_list_view)).performItemClick(null, 0, 0);
		assertTrue(fonts.isFinishing());
		// Picking the first font finishes with result code 119; handing that result back stores
		// font id 2 and moves the editor off the default typeface.
		assertEquals(119, shadowOf(fonts).getResultCode());
		shadowOf(diary).receiveResult(request, 119, shadowOf(fonts).getResultIntent());
		assertEquals(2, store.getFontId(7));
		assertNotEquals(Typeface.DEFAULT, editor(diary).getTypeface());
	}

	@Test
	public void pageThemeIsStoredAndGivesItsSpanColours() {
		DiaryActivity diary = open().get();
		diary.findViewById(R.id.diary_menu_item_page_theme).performClick();
		// Picking theme item 1 stores theme id 2, and the span colours and the text colour come
		// from row 1 of THEMES, at columns 3, 4 and 1.
		chooseItem(latestDialog(), 1);
		assertEquals(2, new DiaryStore(diary).getThemeId(7));
		assertEquals(DiaryActivity.THEMES[1][3], DiaryActivity.getThemeForegroundSpanColor());
		assertEquals(DiaryActivity.THEMES[1][4], DiaryActivity.getThemeBackgroundSpanColor());
		assertEquals(DiaryActivity.THEMES[1][1], editor(diary).getCurrentTextColor());
	}
}
