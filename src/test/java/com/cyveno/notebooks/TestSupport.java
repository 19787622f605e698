/*
 * Host-side steps for Robolectric tests. It marks the terms as accepted under TOSActivity's
 * preference keys and builds the activity that the previous one started. It pumps the main looper
 * while polling for background work to finish, and reads or drives the latest AlertDialog. book
 * stores a Book through DiaryStore so a test starts with saved data.
 */
package com.cyveno.notebooks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.lanvatra.tos.TOSActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** What the host does between screens, and the waits for background work. */
final class TestSupport {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void acceptTerms() {
		// commit writes synchronously, so the flag is already stored before the next activity is
		// built.
		context().getSharedPreferences(TOSActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(TOSActivity.PREFS_TOS_ACCEPTED, true).commit();
	}

	/** Starts the activity that 'from' started last, as the host would. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		// Fails if nothing was started or if the intent targets a class other than expected. setup
		// then runs the activity through create, start and resume.
		assertNotNull("no activity started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup();
	}

	static void waitUntil(BooleanSupplier condition) {
		// The deadline is 20 seconds of wall-clock time. Each round idles the main looper and
		// sleeps 20 ms so background threads can progress. The loop fails with "timed out" once
		// the deadline passes.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle runs callbacks posted by the work that made the condition true.
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog latestDialog() {
		// Idles first so a dialog shown from posted work exists. The cast throws if the latest
		// dialog is not an androidx AlertDialog.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return (AlertDialog) dialog;
	}

	static String messageOf(Dialog dialog) {
		if (dialog == null)
			return null;
		// Gives null when the dialog has no message view, as with list dialogs.
		TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	static void chooseItem(AlertDialog dialog, int position) {
		// Passes a null view and uses the position as the id. It then idles so the work the click
		// posts runs.
		dialog.getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	static Book book(long id, String title, int pages) {
		Book book = new Book();
		book.mID = id;
		book.mTitle = title;
		book.mPageCount = pages;
		// The book is saved before it is returned, so activities that read the store will see it.
		new DiaryStore(context()).saveBook(book);
		return book;
	}

	private TestSupport() {
	}
}
