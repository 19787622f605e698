/*
 * Drives the backup and restore screen end to end under Robolectric. Most tests seed one notebook,
 * tap backup or restore, pick Dropbox or Drive in the picker and answer the sign-in or account
 * request. They then wait for the result dialog and check the database or the service folders.
 * setUp points both services at fresh temporary folders through system properties and clears the
 * cached Dropbox credential, so tests share no files or sign-in state. The encrypted and corrupt
 * tests place an old file named notebooks_sdcard in the Dropbox folder by hand.
 */
package com.cyveno.notebooks;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.AuthActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;

import static com.cyveno.notebooks.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore to Dropbox and Google Drive, through the screen's own pickers. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Folders that the screen's Dropbox and Drive transfers write to and read from, named to it
	 * through the system properties set in setUp.
	 */
	File dropbox, drive;

	@Before
	public void setUp() throws Exception {
		dropbox = folder.newFolder("dropbox");
		drive = folder.newFolder("drive");
		// These are set before any screen is built, since later assertions look for backups in
		// exactly these folders.
		System.setProperty("dropbox.stub.dir", dropbox.getPath());
		System.setProperty("drive.stub.dir", drive.getPath());
		// Granted before any screen exists, because the Drive tests expect the next started
		// activity to be the account chooser.
		shadowOf(RuntimeEnvironment()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// each test signs in to Dropbox afresh
		java.lang.reflect.Field credential = com.dropbox.core.android.Auth.class.getDeclaredField("sCredential");
		// The credential field is private and static, so it is opened by reflection and set to
		// null with no instance.
		credential.setAccessible(true);
		credential.set(null, null);
	}

	/**
	 * Despite the name, this only returns the test application so that shadowOf can grant
	 * permissions on it.
	 */
	static android.app.Application RuntimeEnvironment() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/**
	 * Book 42 and page 0 are the same book and page that assertNotebook later reads back.
	 */
	static void notebook(String title, String text) {
		book(42, title, 5);
		new DiaryStore(context()).savePageContent(0, 42, text);
	}

	/**
	 * Exactly one book must exist, so a restore that adds a copy next to the old book instead of
	 * replacing it fails here.
	 */
	static void assertNotebook(String title, String text) {
		DiaryStore store = new DiaryStore(context());
		assertEquals(1, store.getAllBooks().size());
		assertEquals(title, store.getAllBooks().get(0).mTitle);
		assertEquals(text, store.getPage(0, 42).mContent);
	}

	/** Backup or restore button, then the service in the picker, then no attachments. */
	static void choose(BackupRestoreActivity screen, int button, int service) {
		screen.findViewById(button).performClick();
		chooseItem(latestDialog(), service);
		// The negative button of the dialog that follows declines attachments; idling the main
		// looper lets the work posted by the clicks run before the caller goes on.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	static void awaitResult(String expectedMessage) {
		// Polls until the newest dialog shows exactly this message, so a different message, such
		// as a failure, keeps it waiting.
		waitUntil(() -> {
			String shown = messageOf(org.robolectric.shadows.ShadowDialog.getLatestDialog());
			return expectedMessage.equals(shown);
		});
	}

	@Test
	public void dropboxBackupThenRestoreBringsTheNotebookBack() {
		notebook("Recipes", "flour and water");
		ActivityController<BackupRestoreActivity> controller = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
		BackupRestoreActivity screen = controller.get();
		// Before any transfer, the external media status view is hidden.
		assertEquals(android.view.View.GONE, screen.findViewById(R.id.external_media_status).getVisibility());

		choose(screen, R.id.backup_to_sdcard, 1);
		// the sign-in screen opens and closes at once; the screen resumes with the token
		assertEquals(AuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		awaitResult(context().getString(R.string.backup_success_dropbox));
		// A Dropbox backup leaves a file named notebooks in the Dropbox folder.
		assertTrue(new File(dropbox, "notebooks").exists());

		// Both tables are emptied so that only the restore can bring the notebook back.
		new DiaryStore(screen).deleteAllBooks();
		new DiaryStore(screen).deleteAllPages();
		choose(screen, R.id.restore_from_sdcard, 1);
		awaitResult(context().getString(R.string.restore_success_dropbox));
		assertNotebook("Recipes", "flour and water");
		screen.finish();
		// The result intent is read after finish, and the screen marks a restore in it through the
		// isRestore extra.
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isRestore", false));
	}

	@Test
	public void oldEncryptedDropboxBackupIsDecryptedOnRestore() throws Exception {
		notebook("Secret plans", "meet at noon");
		// A password is stored before the copy is made, so encryptDBData runs with that state in
		// place.
		new DiaryStore(context()).persistPassword("pw", "hint", false);
		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		File old = new File(dropbox, "notebooks_sdcard");
		// The live database file is copied under the old Dropbox name notebooks_sdcard.
		BackupRestoreActivity.copyFile(screen.getDBPath(), old.getPath());
		// encryptDBData is private, so it is reached by reflection and run on the copy in place.
		Method encrypt = BackupRestoreActivity.class.getDeclaredMethod("encryptDBData", String.class);
		encrypt.setAccessible(true);
		encrypt.invoke(screen, old.getPath());
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Both the title and the text in the copy must differ from the plain values, proving the
		// copy was changed before the restore reads it.
		assertNotEquals("Secret plans", screen.getAllBooks(copy).get(0).mTitle);
		assertNotEquals("meet at noon", screen.getAllPages(copy, 42).get(0).mContent);
		copy.close();

		new DiaryStore(screen).deleteAllBooks();
		new DiaryStore(screen).deleteAllPages();
		ActivityController<BackupRestoreActivity> controller = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
		choose(controller.get(), R.id.restore_from_sdcard, 1);
		assertEquals(AuthActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		awaitResult(context().getString(R.string.restore_success_dropbox));
		assertNotebook("Secret plans", "meet at noon");
		assertFalse("an old backup is used once", old.exists());
	}

	@Test
	public void aCorruptOldDropboxBackupLeavesTheNotebooksAndTheBackup() throws Exception {
		notebook("Recipes", "flour and water");
		File old = new File(dropbox, "notebooks_sdcard");
		// Bytes that are not a SQLite database, stored under the old name so that the restore
		// fails on them.
		java.nio.file.Files.write(old.toPath(), "not a database".getBytes());
		ActivityController<BackupRestoreActivity> controller = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
		choose(controller.get(), R.id.restore_from_sdcard, 1);
		controller.pause().resume();
		// The failure message is shown, yet the existing notebook and the unreadable file are both
		// kept.
		awaitResult(context().getString(R.string.restore_failure));
		assertNotebook("Recipes", "flour and water");
		assertTrue(old.exists());
	}

	@Test
	public void driveBackupThenRestoreBringsTheNotebookBack() {
		notebook("Garden", "plant tomatoes");
		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		// The account name that the chooser returns; the Drive backup is stored in a folder named
		// after it.
		Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com");

		// In these tests, picker index 0 is Drive and index 1 is Dropbox.
		choose(screen, R.id.backup_to_sdcard, 0);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Feeding the chooser's result back hands the chosen account name to the screen, which
		// then runs the transfer.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, account);
		awaitResult(context().getString(R.string.backup_success));
		// A Drive backup writes two files into the account's folder.
		assertEquals(2, new File(drive, "me@example.com").list().length);

		new DiaryStore(screen).deleteAllBooks();
		new DiaryStore(screen).deleteAllPages();
		choose(screen, R.id.restore_from_sdcard, 0);
		chooser = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, account);
		awaitResult(context().getString(R.string.restore_success));
		assertNotebook("Garden", "plant tomatoes");
	}

	@Test
	public void anExpiredDropboxTokenIsRefreshedOnResume() {
		// The Dropbox tokens live in the "prefs" preferences under these three keys; an EXPIRES_AT
		// one second in the past marks the access token as expired.
		android.content.SharedPreferences prefs = context().getSharedPreferences("prefs", 0);
		long past = System.currentTimeMillis() - 1000;
		prefs.edit().putString("ACCESS_TOKEN", "old").putString("REFRESH_TOKEN", "refresh").putLong("EXPIRES_AT", past).commit();
		// Building the screen alone, with no tap, sets off the refresh.
		Robolectric.buildActivity(BackupRestoreActivity.class).setup();
		// Waits until the access token changes; the new expiry must lie in the future, and the
		// refresh token must be kept.
		waitUntil(() -> !"old".equals(prefs.getString("ACCESS_TOKEN", "old")));
		assertTrue(prefs.getLong("EXPIRES_AT", 0) > System.currentTimeMillis());
		assertEquals("refresh", prefs.getString("REFRESH_TOKEN", null));

		// a token without a refresh token is dropped, so the next transfer signs in again
		prefs.edit().putString("ACCESS_TOKEN", "bare").remove("REFRESH_TOKEN").commit();
		Robolectric.buildActivity(BackupRestoreActivity.class).setup();
		// A bare token is removed instead of refreshed.
		waitUntil(() -> !prefs.contains("ACCESS_TOKEN"));
	}

	@Test
	public void driveRestoreWithoutBackupFails() {
		BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
		// No backup was ever made for this account, so the Drive restore must end in the failure
		// message.
		choose(screen, R.id.restore_from_sdcard, 0);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new@example.com"));
		awaitResult(context().getString(R.string.restore_failure));
	}
}
