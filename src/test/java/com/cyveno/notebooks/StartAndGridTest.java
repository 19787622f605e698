/*
 * Launches NotesGridActivity through Robolectric to check the first-run terms flow, the password
 * lock, sorting and opening books, creating, editing and deleting a notebook, and the screens the
 * menu opens. Cross-screen steps take the next started intent with follow or
 * getNextStartedActivity. Where a result matters, it is fed back with receiveResult together with
 * the request intent kept through peekNextStartedActivity. The notebooks preferences carry the
 * purchase flag and DiaryStore holds books and the password, so each test stores what it needs
 * before building the grid.
 */
package com.cyveno.notebooks;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvatra.tos.TOSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.cyveno.notebooks.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the terms, the password lock and the notebook grid with its doors. */
@RunWith(RobolectricTestRunner.class)
public class StartAndGridTest {

	/**
	 * Builds each grid cell through the adapter and reads its book_name text, giving the titles in
	 * shown order.
	 */
	static List<String> titles(NotesGridActivity grid) {
		GridView view = grid.findViewById(R.id.books_grid);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			View item = view.getAdapter().getView(i, null, view);
			titles.add(((TextView) item.findViewById(R.id.book_name)).getText().toString());
		}
		return titles;
	}

	@Test
	public void firstRunShowsTermsAndAcceptingOpensGrid() {
		// Without accepted terms the grid finishes at once and hands over to TOSActivity.
		NotesGridActivity launcher = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		TOSActivity tos = follow(launcher, TOSActivity.class).get();
		// fromlaunch marks the first-run path, on which the back button is hidden.
		assertTrue(tos.getIntent().getBooleanExtra("fromlaunch", false));
		assertEquals(View.GONE, tos.findViewById(R.id.back).getVisibility());
		assertEquals("file:///android_asset/tos_nbf.html",
				shadowOf((android.webkit.WebView) tos.findViewById(R.id.tos_web_view)).getLastLoadedUrl());

		// Accepting records the terms and starts a new grid, which now stays open and shows the
		// books grid.
		tos.findViewById(R.id.accept_tos).performClick();
		assertTrue(TOSActivity.isTOSAccepted(tos));
		NotesGridActivity grid = follow(tos, NotesGridActivity.class).get();
		assertFalse(grid.isFinishing());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.books_grid).getVisibility());
		// the in-house banner holds the ad space: no ad network fills it here
		assertNotNull(grid.findViewById(R.id.in_house_ad));
	}

	@Test
	public void gridSortsAndOpensBooks() {
		acceptTerms();
		book(1, "beta", 10);
		Book alpha = book(2, "Alpha", 5);
		// Alpha gets cover id 3 and is saved again, so the cover sort has a stored value to
		// compare.
		alpha.mCoverID = 3;
		new DiaryStore(context()).saveBook(alpha);
		NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		// Default order is A to Z: Alpha before beta.
		assertEquals(List.of("Alpha", "beta"), titles(grid));

		shadowOf(grid).clickMenuItem(R.id.menu_sort_za);
		assertEquals(List.of("beta", "Alpha"), titles(grid));
		shadowOf(grid).clickMenuItem(R.id.menu_sort_cover);
		// Sorting by cover also puts beta before Alpha, whose cover id is 3.
		assertEquals(List.of("beta", "Alpha"), titles(grid));
		// Back to A to Z, so position 1 is beta again.
		shadowOf(grid).clickMenuItem(R.id.menu_sort_az);

		GridView view = grid.findViewById(R.id.books_grid);
		// Position 1 is beta, book 1 with ten pages, so the diary intent carries bookId 1 and
		// pageCount 10.
		view.performItemClick(null, 1, 1);
		Intent open = shadowOf(grid).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1L, open.getLongExtra("bookId", 0));
		assertEquals(10, open.getIntExtra("pageCount", 0));
	}

	@Test
	public void newEditAndDeleteNotebook() {
		acceptTerms();
		NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		shadowOf(grid).clickMenuItem(R.id.menu_new_book);
		// peek leaves the intent queued for follow; it is kept to pair the later result with this
		// request.
		Intent newBookIntent = shadowOf(grid).peekNextStartedActivity();
		NewBookActivity newBook = follow(grid, NewBookActivity.class).get();

		// An empty title sets an error on the field and keeps the screen open.
		newBook.findViewById(R.id.save).performClick();
		assertNotNull(((EditText) newBook.findViewById(R.id.title_edit_field)).getError());
		assertFalse(newBook.isFinishing());

		// a cover picked on the cover screen
		newBook.findViewById(R.id.more_covers).performClick();
		CoverSelectionActivity covers = follow(newBook, CoverSelectionActivity.class).get();
		((GridView) covers.findViewById(R.id.cover_grid)).performItemClick(null, 2, 2);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(covers).getResultCode());
		Intent picked = shadowOf(covers).getResultIntent();
		// Clicked position 2 comes back as position 2, and the preview then shows cover_3, the
		// third cover.
		assertEquals(2, picked.getIntExtra("position", -1));
		shadowOf(newBook).receiveResult(new Intent(newBook, CoverSelectionActivity.class), android.app.Activity.RESULT_OK, picked);
		assertEquals(R.drawable.cover_3, shadowOf(((ImageView) newBook.findViewById(R.id.selected_book_cover)).getDrawable()).getCreatedFromResId());

		((EditText) newBook.findViewById(R.id.title_edit_field)).setText("Travel");
		newBook.findViewById(R.id.save).performClick();
		assertTrue(newBook.isFinishing());
		// The new book's result reaches the grid, which lists Travel and stores cover id 2, the
		// zero-based position.
		shadowOf(grid).receiveResult(newBookIntent, shadowOf(newBook).getResultCode(), shadowOf(newBook).getResultIntent());
		assertEquals(List.of("Travel"), titles(grid));
		assertEquals(2, new DiaryStore(grid).getAllBooks().get(0).mCoverID);
		// the grid shows the cover that the cover screen offered at that position
		GridView coverGrid = covers.findViewById(R.id.cover_grid);
		ImageView offered = (ImageView) coverGrid.getAdapter().getView(2, null, coverGrid);
		GridView books = grid.findViewById(R.id.books_grid);
		ImageView shown = books.getAdapter().getView(0, null, books).findViewById(R.id.book_cover);
		// The grid draws the same drawable resource the cover screen offers at position 2, so
		// picker and grid agree on which cover a position means.
		assertEquals(shadowOf(offered.getDrawable()).getCreatedFromResId(), shadowOf(shown.getDrawable()).getCreatedFromResId());

		// edit through a long press
		GridView view = grid.findViewById(R.id.books_grid);
		// A long press opens a dialog whose item 0 edits and whose item 1 deletes.
		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		chooseItem(latestDialog(), 0);
		Intent editIntent = shadowOf(grid).peekNextStartedActivity();
		NewBookActivity edit = follow(grid, NewBookActivity.class).get();
		// The same NewBookActivity opens in edit mode, with the edit_notebook header.
		assertEquals(getString(R.string.edit_notebook), ((TextView) edit.findViewById(R.id.new_book_title)).getText().toString());
		((EditText) edit.findViewById(R.id.title_edit_field)).setText("Travel 2026");
		edit.findViewById(R.id.save).performClick();
		shadowOf(grid).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(List.of("Travel 2026"), titles(grid));
		// Editing updates the book in place, so the store still holds one book.
		assertEquals(1, new DiaryStore(grid).getAllBooks().size());

		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		chooseItem(latestDialog(), 1);
		// Item 1 deletes at once, with no further prompt, from both the grid and the store.
		assertTrue(titles(grid).isEmpty());
		assertTrue(new DiaryStore(grid).getAllBooks().isEmpty());
	}

	static String getString(int id) {
		return context().getString(id);
	}

	@Test
	public void storedPasswordIsAskedAndAWrongOneRefused() {
		acceptTerms();
		book(1, "Secret", 3);
		// Stores password opensesame with the hint "the cave"; with false as the last argument the
		// prompt still appears at launch.
		new DiaryStore(context()).persistPassword("opensesame", "the cave", false);
		NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		// The grid stays hidden while the password dialog waits.
		assertEquals(View.GONE, grid.findViewById(R.id.books_grid).getVisibility());
		AlertDialog dialog = latestDialog();

		// The neutral button shows the stored hint inside the same dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals("the cave", ((TextView) dialog.findViewById(R.id.hint_text)).getText().toString());

		((EditText) dialog.findViewById(R.id.password)).setText("wrong");
		// A wrong password keeps the dialog open and the grid hidden.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(View.GONE, grid.findViewById(R.id.books_grid).getVisibility());

		((EditText) dialog.findViewById(R.id.password)).setText("opensesame");
		// The right password closes the dialog and shows the books.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(List.of("Secret"), titles(grid));
	}

	@Test
	public void setPasswordWithDontAskKeepsTheGridOpen() {
		acceptTerms();
		NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		shadowOf(grid).clickMenuItem(R.id.menu_set_password);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.password)).setText("pw");
		((android.widget.CheckBox) dialog.findViewById(R.id.dont_ask)).setChecked(true);
		// Saving with dont_ask checked stores the password and an ask state of true.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper by the save before the store is read.
		ShadowLooper.idleMainLooper();
		DiaryStore store = new DiaryStore(grid);
		assertEquals("pw", store.getPassword());
		assertTrue(store.getPasswordAskState());

		// A fresh launch skips the prompt and shows the grid.
		NotesGridActivity again = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.books_grid).getVisibility());
	}

	@Test
	public void menuOpensEachScreen() {
		acceptTerms();
		NotesGridActivity grid = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		// items and screens are parallel arrays: items[i] must start screens[i].
		int[] items = { R.id.menu_backup, R.id.menu_remove_ads, R.id.menu_help, R.id.menu_about, R.id.menu_terms,
				R.id.menu_recovery_email };
		Class<?>[] screens = { BackupRestoreActivity.class, IAPActivity.class, HelpActivity.class, AboutActivity.class,
				TOSActivity.class, PasswordRecoveryActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(grid).clickMenuItem(items[i]);
			// getNextStartedActivity removes each intent, so every check sees only the intent from
			// its own click.
			assertEquals(screens[i].getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		}

		shadowOf(grid).clickMenuItem(R.id.menu_terms);
		TOSActivity tos = follow(grid, TOSActivity.class).get();
		// Opened from the menu, the terms screen shows back and hides accept, the reverse of the
		// first run.
		assertEquals(View.VISIBLE, tos.findViewById(R.id.back).getVisibility());
		assertEquals(View.GONE, tos.findViewById(R.id.accept_tos).getVisibility());

		shadowOf(grid).clickMenuItem(R.id.menu_about);
		AboutActivity about = follow(grid, AboutActivity.class).get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

		shadowOf(grid).clickMenuItem(R.id.menu_help);
		HelpActivity help = follow(grid, HelpActivity.class).get();
		Button next = help.findViewById(R.id.next_help);
		// Each next click moves the help pager by one item; after five it sits on item 5 and the
		// button reads Finish, and one more click closes help.
		for (int page = 1; page < 6; page++) {
			next.performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(page, ((androidx.viewpager.widget.ViewPager) help.findViewById(R.id.help_viewpager)).getCurrentItem());
		}
		assertEquals("Finish", next.getText().toString());
		next.performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void removeAdsMenuAndBannerGoneAfterPurchase() {
		acceptTerms();
		// The purchase flag is written with commit before launch, so it is already stored when the
		// grid is set up.
		context().getSharedPreferences("notebooks", 0).edit().putBoolean(IAPActivity.IAP_COMPLETE, true).commit();
		ActivityController<NotesGridActivity> controller = Robolectric.buildActivity(NotesGridActivity.class).setup();
		NotesGridActivity grid = controller.get();
		assertEquals(View.GONE, grid.findViewById(R.id.ad_holder).getVisibility());
		// The options menu is built by hand from R.menu.notes_grid and passed through
		// onPrepareOptionsMenu, which must hide remove ads once the flag is set.
		android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(grid);
		grid.getMenuInflater().inflate(R.menu.notes_grid, menu);
		grid.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_remove_ads).isVisible());
	}
}
