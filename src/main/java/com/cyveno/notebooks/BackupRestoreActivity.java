/*
 * Backs up and restores the notebooks SQLite database to the Google Drive app data folder or a
 * Dropbox app folder, optionally with the attachment and drawing files the database refers to; it
 * also holds code for an encrypted copy on external storage. A tap on backup or restore first
 * checks the GET_ACCOUNTS permission. A picker then sets mIsDropboxBR and mIsBackup, and the
 * attachment prompt sets mIsIncludeAttachment before authorization starts. Google authorization
 * comes back through onActivityResult and Dropbox authorization through onResume; either then
 * starts an AsyncTask that does the network work off the UI thread and reports in a dialog. These
 * flags, the static Drive service and the static Dropbox client carry state between the steps, and
 * finish hands the caller an isRestore extra.
 */
package com.cyveno.notebooks;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.safedk.android.utils.Logger;
import com.cyveno.notebooks.DiaryActivity.Item;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class BackupRestoreActivity extends BaseActivity
{
	/**
	 * Tag for the Log.d calls in this activity; the Dropbox and restore paths also log under the
	 * tag "nb".
	 */
	private static final String TAG = "BackupRestoreActivity";

	/**
	 * Preference keys in the ACCOUNT_PREFS_NAME file: the Dropbox refresh token, and its expiry in
	 * epoch milliseconds, which validateAccessToken compares with System.currentTimeMillis.
	 */
	private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
	private static final String EXPIRES_AT = "EXPIRES_AT";

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. They must
	 * stay distinct from one another, because the managed-dialog cache is keyed by id.
	 */
	private static final int DIALOG_SUCCESSFUL_BACKUP = 1;
	
	private static final int DIALOG_CONFIRM_RESTORE = 2;
	
	private static final int DIALOG_INSERT_SDCARD = 3;
	
	private static final int DIALOG_SDCARD_NOT_WRITABLE = 4;
	
	private static final int DIALOG_BACKUP_NOTFOUND = 5;
	
	private static final int DIALOG_UNKNOWN_ERROR = 6;
	
	private static final int DIALOG_RESTORE_SUCCESS = 7;
	
	/**
	 * Created and registered in onCreate through registerReceiver(), and unregistered in
	 * onDestroy; it refreshes the backup status whenever external media changes state.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	
	private Button mBackup, mRestore;
	
	/**
	 * Set only by setRestored after a restore succeeds, and returned to the caller by finish as
	 * the "isRestore" extra.
	 */
	private boolean mIsRestored = false;
	
	/**
	 * Key in the "notebooks" preferences. Each successful local, Dropbox or Drive backup writes
	 * System.currentTimeMillis under it.
	 */
	public static final String BACKUP_DATE = "backup_date";
	
	/**
	 * Folder name under the external storage root. backupLocally writes here, checkForBackedData
	 * looks here, and startRestore reads here when it is given no path.
	 */
	public static final String BACKUP_ROOT_FOLDER = "Notebooks-Backup";
	
	public static final String BACKUP_REMIND = "backup_remind_time";
	
	/**
	 * Static, so it is shared by every instance of the activity. initDropBoxClient builds it only
	 * while it is null, validateAccessToken clears it after a token refresh, and getClient throws
	 * until it exists.
	 */
	private static DbxClientV2 sDbxClient;
	/**
	 * Request codes for ActivityCompat.requestPermissions; onRequestPermissionsResult treats both
	 * the same way.
	 */
	final static private int PERMISSION_GDRIVE_BACKUP = 106;
	final static private int PERMISSION_GENERAL = 108;
	private String mBackupImageFolder;
	
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Names of the entries in the ACCOUNT_PREFS_NAME preferences file ("prefs"), which stores the
	 * Dropbox access key pair and the OAuth2 access token.
	 */
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
	private static final String ACCOUNT_PREFS_NAME = "prefs";

	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;

	/**
	 * Formatted last-modified time of the external backup file, filled in by checkForBackedData
	 * for the status text.
	 */
	private String mBackUpDataDate;
	
	/**
	 * True when the picked target is Dropbox. onResume and DropboxTokenRefreshTask read it to
	 * decide whether to continue an operation after the user returns from Dropbox sign-in, and
	 * both Dropbox tasks reset it when they finish so the operation does not run again on the next
	 * resume.
	 */
	private boolean mIsDropboxBR = false; //Is Dropbox (OR) Google Drive
	
	/**
	 * Set by the Yes or No button of the attachment prompt, and read later on background threads
	 * by the upload and download tasks.
	 */
	private boolean mIsIncludeAttachment = false;
	
	/**
	 * Direction of the pending operation: true for backup, false for restore. onActivityResult,
	 * onResume and the refresh task use it to choose which task to start.
	 */
	private boolean mIsBackup = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.backuprestore);
		addInset(findViewById(R.id.topPadding), 0, findViewById(R.id.topPadding), 0, null, 0);
		// setUpViews assigns mBackup and mRestore. The receiver registered next calls
		// checkForBackedData, which dereferences both, so the views are bound before registration.
		setUpViews();
		super.onCreate(savedInstanceState);
		registerReceiver();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// finish is called here only when prepareInterstitialBase returns false. Every exit goes
		// through the overridden finish, so the restore flag reaches the caller either way.
		if(!prepareInterstitialBase())
			finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate. A receiver left registered would outlive the
		// activity.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Reuses the launching intent as the result data, adds whether a restore happened, and sets
	 * result code 1. This covers the back arrow, the back key and the finish after a permission is
	 * denied.
	 */
	public void finish()
	{
		Intent data = getIntent();
		data.putExtra("isRestore", mIsRestored);
		setResult(1, data);
		super.finish();
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		// handle result of the account picker and the Drive authorization
		switch( requestCode ) {
		// The account picker returns the chosen account name. It is set on the credential, a Drive
		// service is built from the credential and kept in the static field, and the backup or
		// restore task starts according to mIsBackup. A cancelled pick, or one with no extras,
		// does nothing.
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK && data != null
			&& data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);

					if(mIsBackup)
					{
						new GDriveBackupTask().execute();
					}
					else {
						new GDriveRestoreTask().execute();
					}
				}
			}
			break;
		// Reached after a task reported STATE_AUTH_REQ and launched the consent intent. On OK, the
		// same task runs again with the same credential. Otherwise the account chooser opens again
		// so the user can pick another account.
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				if(mIsBackup)
				{
					new GDriveBackupTask().execute();
				}
				else
				{
					new GDriveRestoreTask().execute();
				}
			} else {
				try {
				   safedk_BackupRestoreActivity_startActivityForResult(this,
					   credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			break;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Opens the app database through DiaryStore only to read its file path, then closes it.
	 * Backups upload this file, Drive restores download over it, and the Dropbox download task's
	 * plain-file branch writes over it too.
	 */
	public String getDBPath()
	{	
		DiaryStore store = new DiaryStore(this);
		SQLiteDatabase database = store.getReadableDatabase();
		String path = database.getPath();
		database.close();
		
		return path;
	}
	
	/**
	 * Row 0 is Google Drive and row 1 is Dropbox, matching the order of items. Choosing a row
	 * marks a backup, records the target and moves on to the attachment prompt.
	 */
	private void showBackupPicker()
	{
		Item[] items = new Item[] {
				new Item( getString(R.string.google_drive), R.drawable.drive ),
				new Item( getString(R.string.dropbox), R.drawable.dropbox )
			};
		// getView puts each Item's icon to the left of its label. The padding is 5dp turned into
		// whole pixels: at density 2.0 it is 5*2+0.5 = 10.5, cast to 10 px; at density 1.5 it is
		// 8.0, cast to 8 px.
		ListAdapter adapter = new ArrayAdapter<Item>( this, 
			android.R.layout.select_dialog_item,android.R.id.text1, items ) {

			public View getView( int position, View convertView, ViewGroup parent ) {
				View v = super.getView( position, convertView, parent );
				TextView tv = v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds( items[position].icon, 0, 0, 0 );
				tv.setCompoundDrawablePadding( 
					(int)(5*getResources().getDisplayMetrics().density + 0.5f) );
				return v;
			}
		};

		new MaterialAlertDialogBuilder(this)
		.setTitle("Where to Backup?" )
		.setAdapter( adapter, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int item ) {
				if(item == 0)
				{
					mIsDropboxBR = false;
					mIsBackup = true;
					dialog.dismiss();
					showIncludeAttachmentAlert(true);
				}
				else if(item == 1)
				{
					mIsBackup = true;
					mIsDropboxBR = true;
					dialog.dismiss();
					showIncludeAttachmentAlert(true);
				}
				else if(item == 2) // Local backup
				{
					mIsBackup = true;
					mIsDropboxBR = false;
					backupLocally();
					dialog.dismiss();
				}				
			}
		} ).show();
	}                                   

	/**
	 * The credential asks only for the DRIVE_APPDATA scope, so every file lives in the hidden app
	 * data folder. A new credential is built on each call, so an account picked earlier is not
	 * reused. The chosen account comes back in onActivityResult under REQUEST_ACCOUNT_PICKER.
	 */
	private void reqAuthToGoogleDrive()
	{
		credential = GoogleAccountCredential.usingOAuth2(this, new ArrayList<String>() {{
            add(com.google.api.services.drive.DriveScopes.DRIVE_APPDATA);
        }});
		try {
			safedk_BackupRestoreActivity_startActivityForResult(this, credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private GoogleAccountCredential credential;
	/**
	 * Static and replaced every time an account is picked; the background tasks read it, not a
	 * copy.
	 */
	private static Drive service;
	/**
	 * Request codes matched in onActivityResult. They are a different channel from the dialog ids
	 * that share the values 1 and 2.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;

	/**
	 * Builds a Drive client that sends every request through the given credential, using the
	 * platform-compatible HTTP transport and Gson for JSON.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.build();
	}
	
	private static void printApplicationDataFolderMetadata(Drive service) {
		try {
			File file = service.files().get("appdata").execute();

			Log.d(TAG, "Id: " + file.getId());
		} catch (IOException e) {
			System.out.println("An error occured: " + e);
		}
	}

	/**
	 * Retrieve a list of File resources.
	 *
	 * @param service Drive API service instance.
	 * @param fileName Filter the selected file list using this param - Null will give all
	 * files
	 * @return List of File resources.
	 * @throws IOException 
	 * @throws UserRecoverableAuthIOException 
	 */
	private ArrayList<File> listFilesInGoogleDrive(Drive service, String fileName) throws UserRecoverableAuthIOException,
			IOException {
		ArrayList<File> result = new ArrayList<File>();
		Drive.Files.List request = null;
		// The query covers only the appDataFolder space, asks for just id and name plus the next
		// page token, and fetches at most 100 files per page.
		request = service.files().list().setSpaces("appDataFolder").setFields("nextPageToken, files(id, name)").setPageSize(100);

		// Each pass executes the request for one page, then stores that page's next token on the
		// request. The loop ends when the token comes back empty or null. For example, 230 files
		// take three requests: 100, 100 and 30.
		do {
			FileList files = request.execute();
			if(files != null){
				Utils.log("file count : "+files.getFiles().size());
				List<File> fileIn = files.getFiles();
				for(File file : fileIn){
					Utils.log("Drive file name : "+file.getName());
				}
				// With a name given, at most the first match of each page is added, so several
				// files sharing the name across pages can all appear in the result. With no name,
				// every file on every page is returned.
				if(!TextUtils.isEmpty(fileName))
				{
					for(File file : fileIn){
						if(TextUtils.equals(file.getName(), fileName))
						{
							result.add(file);
							break;
						}
					}
				}
				else
					result.addAll(fileIn);
				request.setPageToken(files.getNextPageToken());
			}
		} while (!TextUtils.isEmpty(request.getPageToken()) );
		return result;
	}

	/**
	 * Insert new file.
	 *
	 * @param service Drive API service instance.
	 * @param title Title of the file to insert, including the extension.
	 * @param description Description of the file to insert.
	 * @param mimeType MIME type of the file to insert.
	 * @param filePath Filename of the file to insert.
	 * @param fileId of the file to be updated if it is already present in the drive - pass null otherwise
	 * @return Inserted or updated file metadata.
	 * @throws UserRecoverableAuthIOException 
	 * @throws IOException 
	 */
	private File insertFileInApplicationDataFolder(Drive service, String title, String description,String mimeType, String filePath, String fileId) throws UserRecoverableAuthIOException, IOException {

		File body = new File();
		body.setName(title);
		body.setDescription(description);
		body.setMimeType(mimeType);

		// File's content.
		java.io.File fileContent = new java.io.File(filePath);
		FileContent mediaContent = new FileContent(mimeType, fileContent);
		File file = null;
		// With an id, update replaces the content and metadata of that existing file. Without one,
		// create adds a new file, and only then is the appDataFolder parent set, since update does
		// not move files.
		if(!TextUtils.isEmpty(fileId)){
			file = service.files().update(fileId, body, mediaContent).execute();
			Utils.log("Updating appdata : "+title);
		}
		else{
			body.setParents(Collections.singletonList("appDataFolder"));
			file = service.files().create(body, mediaContent).execute();

			Utils.log("Inserting appdata : "+title);
		}
		return file;
	}
	
	public void showToast(final String toast)
	{
		// Runs the toast on the UI thread, so background task code can call it as well.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void backupLocally()
	{
		// check for mount
		if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
		{
			showDialog(DIALOG_INSERT_SDCARD);
			return;
		}

		try
		{
			java.io.File dbFile = new java.io.File(getDBPath());
			java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory()
					.getAbsolutePath(), BACKUP_ROOT_FOLDER);

			if (!dir.exists())
				dir.mkdir();

			// The database is copied first and only the copy is encrypted, so the live database
			// keeps plain text. The copy keeps the live file's name, which is how
			// checkForBackedData and startRestore find it.
			copyFile(getDBPath(), dir.getAbsolutePath() + "/" +dbFile.getName());

			encryptDBData(dir.getAbsolutePath() + "/" +dbFile.getName());

			SharedPreferences preference = getSharedPreferences("notebooks", Context.MODE_PRIVATE);
			// commit writes synchronously, so the backup time is stored before the success alert
			// shows. Any exception in the copy, encryption or preference write shows the failure
			// alert instead.
			preference.edit().putLong(BACKUP_DATE, System.currentTimeMillis()).commit();
			DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), getString(R.string.backup_local_success) +"\n\nPath: "+dir.getAbsolutePath() );
		} catch (Exception e) {
			e.printStackTrace();
			DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error), getString(R.string.backup_local_failure) );
		}
	}
	
	private void restoreFilesFromGoogleDrive()
	{
		new GDriveRestoreTask().execute();
	}

	private void convertStreamToFile(InputStream is, String localPath)
	{
		if (is != null) {
			try {
				FileOutputStream out = new FileOutputStream(new java.io.File(localPath));
				byte buf[] = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1)
					out.write(buf, 0, len);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies in 512-byte chunks and truncates the output, because append is false. read returns -1
	 * at end of file, and the n <= 0 test ends the loop on that.
	 */
	public static void copyFile(String filePathInput, String filePathOutput) throws IOException
	{
		int buffer_size = 512;
		byte buf_read[] = new byte[buffer_size];
		FileInputStream is = new FileInputStream(filePathInput);
		FileOutputStream os = new FileOutputStream(filePathOutput, false);

		while (true)
		{
			int n = is.read(buf_read, 0, buffer_size);

			if (n <= 0)
				break;

			os.write(buf_read, 0, n);
		}
		
		is.close();
		os.close();
	}

	/**
	 * Walks the tree depth-first. Each missing directory is created with mkdir, so the parent of
	 * dst must already exist, and each regular file is copied over any file of the same name.
	 */
	public static void copyDirectory(java.io.File src, java.io.File dst) throws IOException
	{
		if (src.isDirectory())
		{
			if (!dst.exists())
				dst.mkdir();

			String files[] = src.list();

			for (int i = 0; i < files.length; i++)
				copyDirectory(new java.io.File(src, files[i]), new java.io.File(dst, files[i]));
		}
		else
		{
			copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
		}
	}


	/**
	 * The "attachments" directory in internal storage, created in setUpViews. Downloads land here
	 * by file name, and uploads prefer a file here over the path stored in the database.
	 */
	java.io.File mAttachmentFolder;

	/**
	 * Counts taps on the media status view. Only the fifth tap turns logging on; every other tap
	 * turns it off, and the count is never reset, so taps 1 to 4 and 6 onward all disable it.
	 */
	int mLogClick = 0;
	private void setUpViews()
	{
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		findViewById(R.id.external_media_status).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mLogClick++;
				if(mLogClick == 5)
				{
					mSP.edit().putBoolean("log_enabled", true).apply();
					Utils.LOG_ENABLED = true;
				}
				else {
					mSP.edit().putBoolean("log_enabled", false).apply();
					Utils.LOG_ENABLED = false;
				}
				Utils.cLog("Enabled "+Utils.LOG_ENABLED);
			}
		});
		mAttachmentFolder = new java.io.File(this.getFilesDir(), "attachments");
		if(!mAttachmentFolder.exists())
			mAttachmentFolder.mkdirs();
		mBackup = findViewById(R.id.backup_to_sdcard);
		mBackup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Make sure the app has the accounts permission
					if (hasPermissions())
					{
						// Either perform the task or show an explanation
						showBackupPicker();
					}
					else
					{
						BackupRestoreActivity.this.showError(getString(R.string.explanation_request), getString(R.string.proceed), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								requestPermission(PERMISSION_GENERAL);
							}
						});
					}
			}
		});
		mRestore = findViewById(R.id.restore_from_sdcard);
		mRestore.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (hasPermissions())
				{
					showRestorePicker();
				}
				else
				{
					BackupRestoreActivity.this.showError(getString(R.string.explanation_request), getString(R.string.proceed), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							requestPermission(PERMISSION_GENERAL);
						}
					});
				}

			}
		});

	}

	/**
	 * Checks only GET_ACCOUNTS, the permission the Google account chooser relies on; storage
	 * permissions are not checked here.
	 */
	private boolean hasPermissions()
	{
		return ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
	}
	/**
	 * Returns true when a request dialog was started and false when the permission was already
	 * granted; the result arrives in onRequestPermissionsResult.
	 */
	private boolean requestPermission(final int permissionCode)
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, permissionCode);
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(
			final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// granted stays true only if every entry is PERMISSION_GRANTED. An empty grantResults
		// array, as with an interrupted request, leaves it true.
		boolean granted = true;
		for (final int grantResult : grantResults)
		{
			granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
		}
		switch (requestCode)
		{
			case PERMISSION_GDRIVE_BACKUP:
			{
				if (granted)
				{
					Toast.makeText(this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, getString(R.string.provide_permissions_backup), Toast.LENGTH_SHORT).show();
					// Denial ends the activity through the overridden finish, so the caller still
					// gets the isRestore extra.
					finish();
				}
				return;
			}
			case PERMISSION_GENERAL: 			{
				if (granted)
				{
					Toast.makeText(this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, getString(R.string.provide_permissions_backup), Toast.LENGTH_SHORT).show();
					finish();
				}
				return;
			}

		}

	}

	
	/**
	 * Same two rows and icon adapter as the backup picker; choosing one leads to the attachment
	 * prompt in restore wording.
	 */
	private void showRestorePicker() {
		Item[] items = new Item[] {
				new Item( getString(R.string.google_drive), R.drawable.drive ),
				new Item( getString(R.string.dropbox), R.drawable.dropbox )
			};
		ListAdapter adapter = new ArrayAdapter<Item>( this, 
			android.R.layout.select_dialog_item,android.R.id.text1, items ) {

			public View getView( int position, View convertView, ViewGroup parent ) {
				View v = super.getView( position, convertView, parent );
				TextView tv = v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds( items[position].icon, 0, 0, 0 );
				tv.setCompoundDrawablePadding( 
					(int)(5*getResources().getDisplayMetrics().density + 0.5f) );
				return v;
			}
		};

		new MaterialAlertDialogBuilder(this)
		.setTitle("Restore From..." )
		.setAdapter( adapter, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int item ) {
				if(item==0)
				{
					mIsDropboxBR = false;
					dialog.dismiss();
					showIncludeAttachmentAlert(false);
				}
				else if(item == 1)
				{
					// The Dropbox row marks the operation as a restore before the attachment
					// prompt, so onResume later starts restoreFromDropbox and not an upload.
					mIsBackup = false;
					mIsDropboxBR = true;
					dialog.dismiss();
					showIncludeAttachmentAlert(false);
				}
			}
		} ).show();
	}
	
	private void restoreFromLocalDisk()
	{
		// check for mount
		if (!android.os.Environment.MEDIA_MOUNTED
				.equals(android.os.Environment.getExternalStorageState()))
		{
			showDialog(DIALOG_INSERT_SDCARD);
			return;
		}
		
		// confirm restore
		showDialog(DIALOG_CONFIRM_RESTORE);
	}
	
	private void encryptDBData(String dbPath)
	{
		// Opens the copied backup file read-write. The SQL in the helpers below runs against this
		// copy, not the live database.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		try
		{
			// startRestore builds its Crypter from the same literal. Both must stay identical, or
			// restored titles and pages cannot be decrypted.
			Crypter crypter = new Crypter("YOUR_BACKUP_ENCRYPTION_KEY");
			// retrieve all books and encrypt
			ArrayList<Book> books = getAllBooks(database);

			// Each book title is encrypted, and each of the book's pages has its content encrypted
			// and written back by page number and book id. saveBook then writes the encrypted
			// title. Style spans and attachment paths are left as they are.
			for(Book book : books)
			{
				book.mTitle = crypter.encrypt(book.mTitle);
				
				// load all pages
				ArrayList<Page> pages = getAllPages(database, book.mID);
				
				for(Page page : pages)
				{
					String content = page.mContent;
					String encryptedContent = crypter.encrypt(content);
					savePageContent(database,page.mPageNumber, book.mID, encryptedContent);
				}
				
				saveBook(database, book);
			}
			
			// PASSWORD
			String password = getPassword(database);
			
			password = crypter.encrypt(password);
			
			String hint = getPasswordHint(database);
			hint = crypter.encrypt(hint);
			
			persistPassword(database, password, hint, false);
			
			closeDB(database);
		}
		catch(InvalidKeyException e)
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Load all books with page map
	 */
	public ArrayList<Book> getAllBooks(SQLiteDatabase database)
	{
		Cursor c = null;
		ArrayList<Book> books = new ArrayList<Book>();

		c = database.query("Book", null, null, null, null, null, null);
		// Every row of Book becomes one Book object; an empty table yields an empty list. Only the
		// columns read here are carried, and startRestore passes them to DiaryStore.saveBook.
		if (c != null && c.moveToFirst())
		{
			do
			{
				Book book = new Book();
				book.mID = c.getLong(c.getColumnIndex("Id"));
				book.mTitle = c.getString(c.getColumnIndex("bookTitle"));
				book.mCoverID = c.getInt(c.getColumnIndex("bookCoverId"));
				book.mPageStyle = c.getInt(c.getColumnIndex("pageStyle"));
				book.mPageCount = c.getInt(c.getColumnIndex("pageCount"));
				book.mLastOpenedPage = c.getInt(c.getColumnIndex("lastOpenedPage"));
				book.mFontID = c.getInt(c.getColumnIndex("fontId"));
				book.mThemeID = c.getInt(c.getColumnIndex("themeId"));
				book.mFontSize = c.getFloat(c.getColumnIndex("fontSize"));

				books.add(book);
			} while (c.moveToNext());
		}

		if (c != null)
		{
			c.close();
		}

		return books;
	}
	
	public ArrayList<Page> getAllPages(SQLiteDatabase database, long bookID)
	{
		Cursor c = null;
		ArrayList<Page> pages = new ArrayList<Page>();

		// get pages
		String whereClause = "bookId" + "=" + "\"" + bookID + "\"";
		c = database.query("Page", null, whereClause, null, null, null, null);

		if (c != null && c.moveToFirst())
		{
			do
			{
				Page p = new Page();

				p.mPageNumber = c.getInt(c.getColumnIndex("pageNumber"));
				p.mBookID = c.getLong(c.getColumnIndex("bookId"));
				p.mContent = c.getString(c.getColumnIndex("pageContent"));
				p.mAttachment = c.getString(c.getColumnIndex("pageAttachment"));
				p.mTitle = c.getString(c.getColumnIndex("pageTitle"));
				p.mIsBookmarked = c.getInt(c.getColumnIndex("isBookmarked")) == 0 ? false : true;
				p.mDrawingFile = c.getString(c.getColumnIndex("pageDrawing"));
				pages.add(p);

			} while (c.moveToNext());
		}

		if (c != null)
		{
			c.close();
		}

		return pages;
	}
	
	public ArrayList<TextStyle> getAllStyles(SQLiteDatabase database)
	{
		Cursor c = null;
		ArrayList<TextStyle> styles = new ArrayList<TextStyle>();
		try
		{
			// get styles

			c = database.query("TextStyle", null, null, null, null, null, null);

			if (c != null && c.moveToFirst())
			{
				do {
					TextStyle style = new TextStyle();
					style.mStyleType = c.getInt(c.getColumnIndex("type"));
					style.mStart = c.getInt(c.getColumnIndex("start"));
					style.mEnd = c.getInt(c.getColumnIndex("end"));
					style.mStyle = c.getInt(c.getColumnIndex("style"));
					style.mColor = c.getInt(c.getColumnIndex("color"));
					style.mPageNumber = c.getInt(c.getColumnIndex("pageNumber"));
					style.mBookID = c.getLong(c.getColumnIndex("bookId"));

					styles.add(style);
				} while (c.moveToNext());
			}
		}
		catch(Exception e)
		{
			// When the backup has no TextStyle table, an empty one is created in it and the list
			// comes back empty. This path also closes the database handle it was given.
			if(e.getMessage().contains("no such table: TextStyle")){
				database.execSQL("CREATE TABLE TextStyle(pageNumber INTEGER, bookId LONG, start INTEGER, end INTEGER, style INTEGER, color INTEGER, type INTEGER);");
				closeDB(database);
			}
		}

		if (c != null)
		{
			c.close();
		}
		
		return styles;
	}
	
	/**
	 * Updates only the title, and only when a Book row with that Id exists; it never inserts.
	 */
	public void saveBook(SQLiteDatabase database, Book book)
	{
		ContentValues values = new ContentValues();

		values.put("bookTitle", book.mTitle);
		String selectClause = "Id" + "=" + "\"" + book.mID + "\"";
		Cursor c = database.rawQuery("SELECT * FROM " + "Book" + " WHERE " + selectClause, null);

		// update if exists
		if (c != null && c.moveToFirst())
		{
			database.update("Book", values, selectClause, null);
		}
		if (c != null)
			c.close();
	}
	
	/**
	 * Rewrites the content of the page matched by page number and book id, and also sets
	 * pageNumber to the same value. A page with no matching row is not inserted.
	 */
	public void savePageContent(SQLiteDatabase database,int pageNumber, long bookID, String content)
	{
		ContentValues values = new ContentValues();

		values.put("pageContent", content);

		String selectClause = "pageNumber" + "=\"" + pageNumber + "\"" + " AND " + "bookId" + "=\"" + bookID + "\"";
		Cursor c = database.rawQuery("SELECT * FROM " + "Page" + " WHERE " + selectClause, null);

		if (c != null && c.moveToFirst())
		{
			// update

			values = new ContentValues();

			values.put("pageContent", content);
			values.put("pageNumber", pageNumber);

			database.update("Page", values, selectClause, null);

			c.close();
		}
		else if (c != null)
		{
			c.close();
		}
	}
	
    /**
     * Listens for media eject, mount, removal and unmount; each broadcast re-runs
     * checkForBackedData to refresh the status text and buttons.
     */
    private void registerReceiver()
    {
    	
    	mBroadcastReceiver = new BroadcastReceiver() {

    		@Override
    		public void onReceive(Context context, Intent intent) {
                // Refresh the backup status when the media state changes
                Log.d(TAG, "------media state change: "+intent.getAction());
                checkForBackedData();
            }
    	};

    	IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    	filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	// Media broadcasts carry a file: data URI. A filter without a data scheme would not match
    	// them.
    	filter.addDataScheme("file");

    	registerReceiver(mBroadcastReceiver, filter);
    }
    
    /**
     * Reading needs the storage to be mounted, read-write or read-only; any other state counts as
     * unreadable.
     */
    private boolean isMediaReadable()
    {
    	boolean available = false;
 	   String state = Environment.getExternalStorageState();
 	   Log.d(TAG, "media: "+state);

 	    if (Environment.MEDIA_MOUNTED.equals(state)) {
 	        // We can read and write the media
 	        available = true;
 	    } else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
 	        // We can only read the media
 	        available = true;
 	    } else {
 	        // Something else is wrong. It may be one of many other states, but all we need
 	        //  to know is we can neither read nor write
 	    }
 	   
 	   return available;
    }
    
    /**
     * Only MEDIA_MOUNTED allows writing, so read-only media returns false here even though
     * isMediaReadable returns true.
     */
    private boolean isMediaWritable()
    {
    	boolean writable = false;
  	   String state = Environment.getExternalStorageState();
  	   Log.d(TAG, "media: "+state);

  	    if (Environment.MEDIA_MOUNTED.equals(state)) {
  	        writable = true;
  	    } else {
  	        // Something else is wrong. It may be one of many other states, but all we need
  	        //  to know is we can neither read nor write
  	    }
  	    
  	   return writable;
    }
    
    /**
     * Looks for a file with the live database's name in the external backup folder, checks it with
     * verifyDB, and sets the status text and the restore button. It opens the live database only
     * for its path and closes it at the end, ignoring any close error.
     */
    private void checkForBackedData()
    {
    	DiaryStore store = new DiaryStore(this);
		SQLiteDatabase db = store.getReadableDatabase();
    	java.io.File dbPath = new java.io.File(android.os.Environment.getExternalStorageDirectory()
				.getAbsolutePath(), BACKUP_ROOT_FOLDER);
    	
    	java.io.File dbFile = new java.io.File(db.getPath());
    	java.io.File backUpDB = new java.io.File(dbPath, dbFile.getName());
    	
    	boolean hasBackedData = isMediaReadable();
    	
    	if(hasBackedData)
    	{
    		if(backUpDB.exists())
        	{
        		boolean isDBValid = verifyDB(backUpDB.getAbsolutePath());
        		if(isDBValid)
        		{
        			
        			Date date = new Date(backUpDB.lastModified());
        			
        			// Formats the file's last-modified time with a 12-hour clock and an AM/PM
        			// marker in the default locale.
        			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy hh:mm a");
        			mBackUpDataDate = sdf.format(date);
        			
        			// The folder path is wrapped in <b> tags, which setMessageText renders through
        			// Html.fromHtml.
        			String messageHtml = getString(R.string.backup_found)+" <b>"+dbPath+"</b>";
        			String date_txt = getString(R.string.backed_on)+" "+mBackUpDataDate;
        			setMessageText(messageHtml, date_txt);
        			
        			mRestore.setEnabled(true);
        		}
        		else
        		{
        			mRestore.setEnabled(false);
        			
        			setMessageText(getString(R.string.backup_corrupt), "");
        		}
        	}
        	else
        	{
        		mRestore.setEnabled(false);
        		
        		setMessageText(getString(R.string.backup_not_found), "");
        	}
    	}
    	else
    	{
    		mRestore.setEnabled(false);
    		mBackup.setEnabled(false);
    		
    		setMessageText(getString(R.string.sdcard_not_accessible), "");
    	}
    	
    	TextView external = findViewById(R.id.external_media_status);
    	// Writability alone decides the backup button, overriding the disable in the unreadable
    	// branch above. The status view shows only when media is readable but not writable.
    	if(isMediaWritable())
    	{
    		external.setVisibility(View.GONE);
    		mBackup.setEnabled(true);
    	}
    	else
    	{
    		mBackup.setEnabled(false);
    		if(hasBackedData)
    			external.setVisibility(View.VISIBLE);
    	}
    	
    	try
    	{
    		if(db != null && db.isOpen())
    			db.close();
    	}
    	catch(Exception e)
    	{
    		//ignore
    	}
    }
    
    /**
     * The first argument is HTML, the second is plain text; an empty date clears the date line.
     */
    private void setMessageText(String text, String date)
    {
    	TextView tv = findViewById(R.id.backup_status);
		tv.setText(Html.fromHtml(text));

		tv = findViewById(R.id.backup_date);
		tv.setText(date);
		
    }
    
    private void setButtonStates(boolean backup, boolean restore)
    {
    	findViewById(R.id.restore_from_sdcard).setEnabled(restore);
		findViewById(R.id.backup_to_sdcard).setEnabled(backup);
    }
    /**
     * Each dialog is built once per id and then cached by the activity. The messages set here for
     * the backup-success and error ids are replaced in onPrepareDialog before each showing, and
     * the restore-success dialog keeps its message.
     */
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_SUCCESSFUL_BACKUP:
			{
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
				builder.setMessage(R.string.about);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				dialog = builder.create();
			}
			break;
			
			case DIALOG_CONFIRM_RESTORE: {
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.confirm_restore_title);
				builder.setMessage(R.string.confirm_restore);
				builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs the restore from the external backup folder: RestoreFromSDCardTask
						// calls startRestore with a null path, which picks the file named like the
						// live database.
						new BackupRestoreActivity.RestoreFromSDCardTask(BackupRestoreActivity.this, "Restoring, please wait...").execute();
					}
				});
				builder.setNegativeButton(R.string.password_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog = builder.create();
			}
			break;
			case DIALOG_INSERT_SDCARD:
			case DIALOG_SDCARD_NOT_WRITABLE:
			case DIALOG_BACKUP_NOTFOUND:
			case DIALOG_UNKNOWN_ERROR:
			{
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
				builder.setMessage(R.string.about);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				dialog = builder.create();
			}
			break;
			
			case DIALOG_RESTORE_SUCCESS:
			{
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
				builder.setMessage(R.string.restore_success);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				dialog = builder.create();
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		Log.d(TAG, "onPrepareDialog: id: "+id);
		switch (id)
		{
			// Sets the text for the cached dialog each time it is shown; both storage ids share
			// the sdcard_not_accessible message.
			case DIALOG_SUCCESSFUL_BACKUP:
				((AlertDialog) dialog).setMessage(getString(R.string.backup_local_success));
			break;
			case DIALOG_BACKUP_NOTFOUND:
				((AlertDialog) dialog).setMessage(getString(R.string.backup_not_found));
			break;
			case DIALOG_UNKNOWN_ERROR:
				((AlertDialog) dialog).setMessage(getString(R.string.backup_error));
			break;
			case DIALOG_INSERT_SDCARD:
			case DIALOG_SDCARD_NOT_WRITABLE:
				((AlertDialog) dialog).setMessage(getString(R.string.sdcard_not_accessible));
			break;
			
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * A file counts as valid when it opens read-write as SQLite and a query on the Book table
	 * succeeds. A file that is not a database, or one without a Book table, throws, is closed and
	 * yields false.
	 */
	private boolean verifyDB(String filename)
	{
		SQLiteDatabase sqliteDatabase = null;
		try
		{
			sqliteDatabase = 
				     SQLiteDatabase.openDatabase(filename, null, SQLiteDatabase.OPEN_READWRITE);		
			// check if the db is open and is the correct database
			if(sqliteDatabase.isOpen())
			{
				// check if db has proper table and columns
				Cursor c = sqliteDatabase.query("Book", null, null, null, null, null, null);
				c.close();
				sqliteDatabase.close();
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeDB(sqliteDatabase);
		}
		
		return false;
	}
	/**
	 * Existing books, pages and style spans are deleted once the backup has passed verifyDB, and the
	 * steps below add rows back from the backup. A null or empty path means the file in the backup
	 * folder with the same name as the live database. Titles and page contents are decrypted;
	 * styles are copied as they are; the password is not restored. Returns true only after every
	 * row has been copied.
	 */
	private boolean startRestore(String path)
	{
		boolean success = false;
		
		DiaryStore store = new DiaryStore(this);
		SQLiteDatabase database = store.getWritableDatabase();

		// original DB path
		String dbPath = database.getPath();
		java.io.File oldDB = new java.io.File(dbPath);

		final java.io.File attachFolderPath = new java.io.File(Environment.getExternalStorageDirectory()
				.getAbsolutePath(), BACKUP_ROOT_FOLDER);
		
		// With no path, the file with the live database's file name in the external backup folder
		// is used.
		if(TextUtils.isEmpty(path))
			path = attachFolderPath.getAbsolutePath() + "/" +oldDB.getName();
		
		// Validation runs before anything is deleted, so an unreadable or wrong file leaves the
		// current notebooks untouched.
		if(verifyDB(path))
		{
			Log.d("nb", "db valid file");
			store.deleteAllBooks();
			store.deleteAllPages();
			store.deleteAllStyleSpans();
			database = store.getWritableDatabase();
			SQLiteDatabase backUpDB = SQLiteDatabase.openDatabase(path, null,	SQLiteDatabase.OPEN_READWRITE);
			try
			{
				Crypter crypter = new Crypter("YOUR_BACKUP_ENCRYPTION_KEY");
				
				// retrieve all books and decrypt
				ArrayList<Book> books = getAllBooks(backUpDB);

				// Titles and page contents are decrypted with the same Crypter as encryptDBData.
				// Each book's pages are saved before the book, and under the book id read from the
				// backup.
				for(Book book : books)
				{
					book.mTitle = crypter.decrypt(book.mTitle);
					Log.d("nb", "encrypted title "+book.mTitle+" decrypted - "+book.mTitle);
					// load all pages
					ArrayList<Page> pages = getAllPages(backUpDB, book.mID);
					
					for(Page page : pages)
					{
						page.mContent = crypter.decrypt(page.mContent);
						store.savePage(database,page, book.mID);
					}
					
					store.saveBook(database, book);
				}

				// Styles are read after the books. If the backup has no TextStyle table,
				// getAllStyles creates it there and returns nothing to save.
				ArrayList<TextStyle> styles = getAllStyles(backUpDB);
				for(TextStyle style : styles)
				{
					store.saveStyle(style);
				}
				
				// close db
				closeDB(backUpDB);
				closeDB(database);
				
				success = true;
				// Runs on the background thread in both callers; it only sets a field and updates
				// the store, and touches no views.
				setRestored();
			}
			catch(InvalidKeyException ike)
			{
				ike.printStackTrace();
			}
		}
		
		return success;
	}
	
	/**
	 * Marks the result for finish. When the "watched_video" preference is true, it also sets the
	 * fingerprint status in DiaryStore back to true after the restore.
	 */
	void setRestored()
	{
		mIsRestored = true;
		SharedPreferences preferences = getSharedPreferences("notebooks", Context.MODE_PRIVATE);
		boolean hasWatchedVideo = preferences.getBoolean("watched_video", false);
		if(hasWatchedVideo)
		{
			DiaryStore store = new DiaryStore(this);
			store.setFingerprintStatus(true);
		}
	}
	
	/**
	 * Walks every PasswordStore row and keeps the last value; it returns "" when the table has no
	 * rows.
	 */
	public String getPassword(SQLiteDatabase db)
	{
		Cursor c = null;
		String password = "";

		c = db.query("PasswordStore", null, null, null, null, null, null);
		if (c != null && c.moveToFirst())
		{
			do
			{
				password = c.getString(c.getColumnIndex("password"));
			} while (c.moveToNext());
		}

		if (c != null)
		{
			c.close();
		}
		
		return password;
	}
	
	public String getPasswordHint(SQLiteDatabase db)
	{
		Cursor c = null;
		String hint = "";

		c = db.query("PasswordStore", null, null, null, null, null, null);
		if (c != null && c.moveToFirst())
		{
			do
			{
				hint = c.getString(c.getColumnIndex("hint"));
			} while (c.moveToNext());
		}

		if (c != null)
		{
			c.close();
		}
		
		return hint;
	}
	
	/**
	 * The update has no where clause, so it rewrites every PasswordStore row; an empty table gets
	 * a single new row instead.
	 */
	public void persistPassword(SQLiteDatabase db, String password, String hint, boolean dontAsk)
	{
		ContentValues values = new ContentValues();

		values.put("password", password);
		values.put("hint", hint);
		values.put("dontAskEveryTime", dontAsk == false ? 0 : 1);

		Cursor c = db.rawQuery("SELECT * FROM " + "PasswordStore" , null);

		// update if exists
		if (c != null && c.moveToFirst())
		{
			db.update("PasswordStore", values, null, null);
		}
		else
		{
			db.insert("PasswordStore", null, values);
		}

		if (c != null)
		{
			c.close();
		}
		
	}
	
	
	/**
	 * Safe on a null or already closed handle, so paths that may have closed the database earlier
	 * can still call it.
	 */
	private void closeDB(SQLiteDatabase db)
	{
		if(db != null && db.isOpen())
			db.close();
	}

	// Starts the activity for a result, skipping a null intent
	public static void safedk_BackupRestoreActivity_startActivityForResult(BackupRestoreActivity activity,
			Intent intent, int requestCode)
	{
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cyveno/notebooks/BackupRestoreActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null)
			return;
		activity.startActivityForResult(intent, requestCode);
	}

	private class RestoreFromSDCardTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog dialog;

		String mMessage;
		
		/**
		 * The progress dialog is built here but shown in onPreExecute, so the constructor does not
		 * have to run on the UI thread, while execute must.
		 */
		public RestoreFromSDCardTask(BackupRestoreActivity activity, String message)
		{
			dialog = new ProgressDialog(activity);
			dialog.setCancelable(false);
			mMessage = message;
		}

		@Override
		protected void onPreExecute()
		{
			dialog.setMessage(mMessage);
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			
			// Success is read from mIsRestored, which startRestore sets through setRestored only
			// after every row has been copied.
			if(mIsRestored)
			{
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), getString(R.string.restore_local_success) );
			}
			else
			{
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error), getString(R.string.restore_local_failure) );
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			startRestore(null);
			return null;
		}
	
	} ;
	
	//######################## Drop Box accounts ############################################//
	
	private void reqAuthToDropbox()
	{
		mIsDropboxBR = true;
		// getKey returns "" when nothing is stored, so a fresh install goes to the PKCE sign-in.
		// The app returns through onResume, which stores the token and continues the chosen
		// operation.
		String token = getKey(ACCESS_TOKEN);
		Utils.log("Access token present : "+!TextUtils.isEmpty(token));
		if(!TextUtils.isEmpty(token))
		{
			if(mIsBackup)
			{
				backToDropBox();
			}
			else
			{
				restoreFromDropbox();
			}
		}
		else
		{
			Auth.startOAuth2PKCE(BackupRestoreActivity.this, APP_KEY, 
					DbxRequestConfig.newBuilder(APP_KEY)
					.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
					.build());
		}
	}
	
	private void backToDropBox()
	{
		// getClient throws IllegalStateException if no client has been built yet; onResume or the
		// refresh task builds one before this runs. The live database file is uploaded under its
		// own file name.
		DropboxUploadTask task = new DropboxUploadTask(getClient(), "", new java.io.File(getDBPath()) );
		
		task.execute();
	}
	
	
	private void restoreFromDropbox()
	{
		// Looks for the Dropbox file named "notebooks" and downloads it over the live database
		// path, unless the special file handled by the task is present.
		DropboxDownloadTask task = new DropboxDownloadTask(getClient(), "notebooks", getDBPath() );
		
		task.execute();
	}
	
	
	/**
	 * Started from onResume when the Dropbox SDK has no fresh credential. The check runs in the
	 * background because refreshing the token is a network call. Afterwards it continues the
	 * pending backup or restore, provided a token is stored and Dropbox was the chosen target.
	 */
	class DropboxTokenRefreshTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... v)
		{
			validateAccessToken();
			return null;
		}

		@Override
		protected void onPostExecute(Void v2) {
			super.onPostExecute(v2);
			String token = getKey(ACCESS_TOKEN);
			if(!TextUtils.isEmpty(token) && mIsDropboxBR)
			{
				if(mIsBackup)
				{
					backToDropBox();
				}
				else
				{
					restoreFromDropbox();
				}
			}
		}

		/**
		 * Three cases: no stored token only logs; a token without a refresh token or expiry is
		 * removed, so the next attempt asks the user to sign in; otherwise the client is built,
		 * and the token is refreshed when the expiry has passed. For example, expiresAt = now -
		 * 1000 takes the refresh path.
		 */
		void validateAccessToken(){
			SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
			String token = prefs.getString(ACCESS_TOKEN, null);
			String refresh_token = prefs.getString(REFRESH_TOKEN, null);
			long expiresAt = prefs.getLong(EXPIRES_AT, -1);
			if(!TextUtils.isEmpty(token))
			{
				if(expiresAt != -1 && !TextUtils.isEmpty(refresh_token))
				{
					SimpleDateFormat sdf = new SimpleDateFormat("h:mm a dd MMM yyyy");
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(expiresAt);
					Utils.log("Access token expires at : "+sdf.format(c.getTime()));
					// initDropBoxClient does nothing when a static client already exists, so a
					// client built earlier is kept here.
					initDropBoxClient(token, refresh_token, expiresAt);
					
					// validate expiry
					if(System.currentTimeMillis() > expiresAt)
					{
						Utils.log("Access token expired. Attempting to refresh...");
						try {
							// On success the new token and expiry are saved. The client is cleared
							// so that initDropBoxClient rebuilds it with the new token. On
							// DbxException the old values stay stored and onPostExecute still goes
							// ahead.
							DbxRefreshResult refreshResult = sDbxClient.refreshAccessToken();
							SharedPreferences.Editor edit = prefs.edit();
							edit.putLong(EXPIRES_AT, refreshResult.getExpiresAt());
							edit.putString(ACCESS_TOKEN, refreshResult.getAccessToken());
							edit.apply();
							sDbxClient = null;
							initDropBoxClient(refreshResult.getAccessToken(), refresh_token, refreshResult.getExpiresAt());
							Utils.log("Token refresh success!");
						} catch (DbxException e) {
							Utils.log("Exception refreshing access token... "+e.getMessage());
							e.printStackTrace();
						}
						
					}else
					{
						Utils.log("Have valid refresh token");
					}
				}
				else
				{
					Utils.log("No refresh token. Removing access token");
					prefs.edit().remove(ACCESS_TOKEN).commit();
				}
			}
			else{
				Utils.log("No access token.");
			}
		}
	}
	/**
	 * The constructor shows the progress dialog, so the task must be built on the UI thread. A
	 * file named "notebooks_sdcard" takes priority: it is downloaded to a temporary file, restored
	 * through startRestore, and once restored deleted from Dropbox, so it is used only once.
	 * Otherwise the file named mDbxPath is downloaded directly over mDestPath.
	 */
	public class DropboxDownloadTask extends AsyncTask<Void, String, Boolean>
	{
		private final DbxClientV2 mDbxClient;
		private ProgressDialog    mDialog;
		private DropboxAPI.UploadRequest mRequest;
		private String mErrorMsg;
		private String mDbxPath, mDestPath;
		public DropboxDownloadTask(DbxClientV2 dbxClient, String dbPath, String destPath)
		{
			mDbxClient = dbxClient;

			mDbxPath = dbPath;
			mDestPath = destPath;

			mDialog = new ProgressDialog(BackupRestoreActivity.this);
			mDialog.setCancelable(false);
			mDialog.setMessage(getString(R.string.restore_progress_dropbox));
			mDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success = false;
			try
			{
				// Lists the root of the Dropbox app folder; only its entries are searched for the
				// two backup names.
				ListFolderResult result = mDbxClient.files().listFolder("");
				List<Metadata> files = result.getEntries();
				Metadata old_db = null, db= null;
				Log.d("nb", "db : "+mDbxPath);
				for(Metadata file : files){
					Log.d("nb", "onlinefile - "+file.getName());
				}

				for(Metadata file : files){
					if("notebooks_sdcard".equals(file.getName())){
						old_db = file;
						Log.d("nb", "found old backup");
						break;
					}	
				}
				
				for(Metadata file : files){
					if(mDbxPath.equals(file.getName()))
					{
						Log.d("nb", "found valid backup");
						db = file;
						break;
					}	
				}
				
				if(old_db != null)
				{
					// The special file is downloaded to a temporary file in internal storage and
					// restored row by row through startRestore, which decrypts it, so the live
					// database file is not overwritten.
					java.io.File localBackup = new java.io.File(getFilesDir(), "temp_db_file" );
					Log.d("nb", "download to : "+localBackup.getAbsolutePath());

					FileOutputStream outputStream = new FileOutputStream(localBackup);
					mDbxClient.files().download(old_db.getPathLower()).download(outputStream);
					outputStream.close();
					success = startRestore(localBackup.getAbsolutePath());
					
					if (success) {
						// delete the backup
						mDbxClient.files().delete(old_db.getPathLower());
					} else {
						mErrorMsg = getString(R.string.restore_failure);
					}
					
					Utils.log("size: "+localBackup.length());
				}
				else if(db != null)
				{
					// The regular backup is written straight over the live database file, with no
					// verification or decryption step.
					java.io.File localBackup = new java.io.File(mDestPath);
					Log.d("nb", "download to : "+localBackup.getAbsolutePath());

					FileOutputStream outputStream = new FileOutputStream(localBackup);
					mDbxClient.files().download(db.getPathLower()).download(outputStream);
					outputStream.close();
					Utils.log("size: "+localBackup.length());
					success = true;
				}
				else
				{
					Log.d("nb", "backup not found");
					mErrorMsg = "Backup not found!";
				}
				
				// getAllAttachments reads the database that was just restored, so the list names
				// the files the backup refers to.
				if(success && mIsIncludeAttachment)
				{
					ArrayList<String> attachments = getAllAttachments();
					int total = attachments.size();
					int index = 1;
					Log.d("nb", "attachment count: "+attachments.size());
					for(String path : attachments)
					{
						java.io.File fsPath = new java.io.File(path);
						// Each file is saved under its bare name in mAttachmentFolder, whatever
						// its original directory, and fetched from /attachments/<name>, the path
						// the upload task uses.
						java.io.File attachmentFile = new java.io.File(mAttachmentFolder, fsPath.getName());
						String remotePath = "/attachments/"+fsPath.getName();
						publishProgress("Restoring attachment: "+index+"/"+total+"\n\n"+fsPath.getName());
						FileOutputStream outputStream = new FileOutputStream(attachmentFile);
						// A failed file only records its message in mErrorMsg; the loop goes on
						// and success is unchanged. index counts every file, failed ones included.
						try {
							mDbxClient.files().download(remotePath).download(outputStream);
						}
						catch (DbxException e) {
							mErrorMsg = e.getMessage();
							Log.d("nb", "file 1");
						} catch (IOException e) {
							mErrorMsg = e.getMessage();
							Log.d("nb", "file 2");
						}
						outputStream.close();
						
						index++;
					}
				}
			}
			catch (DbxException e) {
				mErrorMsg = e.getMessage();
			} catch (IOException e) {
				mErrorMsg = e.getMessage();
			}

			return success;

		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread with the text passed to publishProgress, replacing the
			// progress message while the dialog is showing.
			super.onProgressUpdate(values);
			if(mDialog != null && mDialog.isShowing())
				mDialog.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(mDialog != null && mDialog.isShowing())
				mDialog.dismiss();

			// Cleared so that the next onResume does not start this Dropbox operation again.
			mIsDropboxBR = false;
			if (result)
			{
				// success!!
				// tell android that there is a change - b/coz preferences changed
				android.app.backup.BackupManager.dataChanged(getPackageName());

				setRestored();
				
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), 
						getString(R.string.restore_success_dropbox));
			}
			else
			{

				// error saving file
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error),
						mErrorMsg);
			}
		}
	}
	
	public class DropboxUploadTask extends AsyncTask<Void, String, Boolean>
	{
		private final DbxClientV2 mDbxClient;
		private final ProgressDialog    mDialog;
		private DropboxAPI.UploadRequest mRequest;
		private String mErrorMsg;
		private String mPath;
		private java.io.File mFile;
		private long mFileLen;
		public DropboxUploadTask(DbxClientV2 dbxClient, String path, java.io.File file)
		{
			mFileLen = file.length();

			mDbxClient = dbxClient;
			mPath = path;
			mFile = file;

			mDialog = new ProgressDialog(BackupRestoreActivity.this);
			mDialog.setCancelable(false);
			mDialog.setMessage(getString(R.string.backup_progress_dropbox));
			mDialog.show();
		}

		/**
		 * Deletes every entry under /attachments whose file name matches no current attachment;
		 * only names are compared. For example, local a.jpg and b.png against remote a.jpg and
		 * c.gif deletes c.gif. DbxException is printed and the cleanup stops.
		 */
		void removeUnwantedAttachments(ArrayList<String> validAttachments)
		{
			try {
				// search for backup
				Utils.log("searching for backup...");
				ListFolderResult result = mDbxClient.files().listFolder("/attachments");
				List<Metadata> files = result.getEntries();
				Utils.log("file count : "+files.size()+" validAttachments : "+validAttachments.size());
				ArrayList<String> names = new ArrayList<>();
				for(String path : validAttachments)
				{
					java.io.File f = new java.io.File(path);
					names.add(f.getName());
				}
				String path = "";
				for (Metadata file : files) {
					if(!names.contains(file.getName()))
					{
						path = "/attachments/"+file.getName();
						deleteFile(path);
					}
				}
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;
			if(mFile != null)
			{
				// delete older backup
				deleteFile("/"+mFile.getName());

				try {
					FileInputStream inputStream = new FileInputStream(mFile);
					mDbxClient.files().uploadBuilder( "/"+mFile.getName())
							.withMode(WriteMode.OVERWRITE)
							.uploadAndFinish(inputStream);
					inputStream.close();
					result = true;
				} catch (DbxException | IOException e)
				{
					mErrorMsg = e.getMessage();
				}

				// The attachment list is built even when attachments are not being uploaded,
				// because removeUnwantedAttachments needs it for the cleanup.
				ArrayList<String> validAttachments = getAllAttachments();
				Log.d("nb", "attachments : "+validAttachments.size());
				if(mIsIncludeAttachment)
				{
					int total = validAttachments.size();
					int index = 1;

					for(String path : validAttachments)
					{
						java.io.File actualPath = new java.io.File(path);
						// A file of the same name in mAttachmentFolder is preferred over the
						// stored path. Files found in neither place are skipped without a message.
						java.io.File attachmentFile = new java.io.File(mAttachmentFolder, actualPath.getName());
						if(attachmentFile.exists())
							actualPath = attachmentFile;
						if(actualPath.exists()){
							try {
								String remotePath = "/attachments/"+actualPath.getName();
								FileInputStream inputStream = new FileInputStream(actualPath);
								deleteFile(remotePath);
								Utils.log("uploading file : "+actualPath.getAbsolutePath());
								publishProgress("Uploading attachments: "+index+"/"+total+"\n\n"+actualPath.getName());
								mDbxClient.files().uploadBuilder( remotePath)
										.withMode(WriteMode.OVERWRITE)
										.uploadAndFinish(inputStream);
								inputStream.close();
								// index advances only after a successful upload. For example, if
								// the second of three files fails, the third is shown as 2/3.
								index++;
							} catch (DbxException e) {
								mErrorMsg = e.getMessage();
								Utils.log("attachments : "+mErrorMsg);
							} catch (IOException e) {
								mErrorMsg = e.getMessage();
								Utils.log("attachments 1 : "+mErrorMsg);
							}
						}

					}
				}
				// Runs whether or not attachments were included, so remote attachments that no
				// longer belong to any page are pruned on every backup.
				removeUnwantedAttachments(validAttachments);
			}
			return result;

		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			String msg = values[0];
			if(mDialog != null && mDialog.isShowing())
				mDialog.setMessage(msg);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(mDialog != null && mDialog.isShowing())
				mDialog.dismiss();

			mIsDropboxBR = false;
			if (result)
			{
				SharedPreferences preference = getSharedPreferences("notebooks", Context.MODE_PRIVATE);
				preference.edit().putLong(BACKUP_DATE, System.currentTimeMillis()).commit();
				android.app.backup.BackupManager.dataChanged(getPackageName());

				// success!!
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), 
						getString(R.string.backup_success_dropbox));
			}
			else
			{

				// error saving file
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error),
						mErrorMsg);
			}
		}

		/**
		 * Every failure is logged or printed and then ignored, including a path that does not
		 * exist, so callers go on with the upload.
		 */
		private void deleteFile(String remotePath)
		{
			try {
				mDbxClient.files().delete(remotePath);
				Utils.log("deleted dropbox file : "+remotePath);
			} catch (DeleteErrorException e)
			{
				Utils.log("delete error : "+e.getMessage()+" - "+remotePath);
				e.printStackTrace();
			}
			catch (DbxException e1)
			{
				e1.printStackTrace();
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// After PKCE sign-in, the SDK holds the new access token and credential. All three values
		// are persisted only when the token, refresh token and expiry are all present.
		String accessToken = Auth.getOAuth2Token();
		DbxCredential credential = Auth.getDbxCredential();
		String refresh_token = null;
		Long expires_at = null;
		if(credential != null)
		{
			refresh_token = credential.getRefreshToken();
			expires_at = credential.getExpiresAt();
		}

		if(!TextUtils.isEmpty(accessToken)
			&& !TextUtils.isEmpty(refresh_token)
			&& expires_at != null && expires_at != -1){
			saveKey(ACCESS_TOKEN, accessToken);
			// credential is non-null here, because refresh_token could only be non-empty if it
			// came from the credential.
			saveKey(EXPIRES_AT, credential != null ? credential.getExpiresAt() : -1);
			saveKey(REFRESH_TOKEN, credential != null ? credential.getRefreshToken() : "");

		}
		else {
			// launch access token refresh
			Utils.log("Launching token refresh....");
			// Any resume without a fresh sign-in result, the first open included, goes to the
			// refresh task. That task checks the stored token and continues the operation itself,
			// so this method returns here.
			new DropboxTokenRefreshTask().execute();
			return;
		}

		// Builds the client only when none exists, then starts the operation chosen before
		// sign-in, if Dropbox was the target.
		initDropBoxClient(accessToken, refresh_token, expires_at);
		if(!TextUtils.isEmpty(accessToken) && mIsDropboxBR){
			if(mIsBackup)
			{
				backToDropBox();
			}
			else
			{
				restoreFromDropbox();
			}
		}
	}
	
	private AndroidAuthSession buildSession()
	{
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session;

		String[] stored = getKeys();
		if (stored != null)
		{
			AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
		}
		else
		{
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}

		return session;

	}
	
	private String[] getKeys()
	{
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		if (key != null && secret != null)
		{
			String[] res = new String[2];
			res[0] = key;
			res[1] = secret;
			
			return res;
		}
		else
		{
			return null;
		}
	}
	
	private void clearKeys()
	{
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
	}
	
	/**
	 * Each attachment value from the store is a "|"-separated list of paths; "a.jpg|b.png" gives
	 * two entries. An empty value makes nextToken throw, which ends that value's loop. Every page
	 * drawing path is then appended.
	 */
	private ArrayList<String> getAllAttachments()
	{
		DiaryStore store = new DiaryStore(this);
		ArrayList<String> all = new ArrayList<>();
		ArrayList<String> attachments = store.getAllAttachments();
		StringTokenizer tok = null;
		for(String attachment : attachments)
		{
			tok = new StringTokenizer(attachment, "|");

			while(true)
			{
				try
				{
					String file = tok.nextToken();
					all.add(file);
				}
				catch(Exception e)
				{
					break;
				}
				if(!tok.hasMoreTokens())
					break;

			}
		}
		// get all drawings
		all.addAll(store.getAllPageDrawings());

		return all;
	}
	
	/**
	 * Either button records the choice in mIsIncludeAttachment, then starts authorization for the
	 * target in mIsDropboxBR. An exception while building or showing the dialog is printed, and
	 * nothing further happens.
	 */
	private void showIncludeAttachmentAlert(boolean isBackup)
	{
		try
		{
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
			String backup = isBackup ? getString(R.string.backup) : getString(R.string.restore);
			String upload = isBackup ? getString(R.string.uploading) : getString(R.string.downloading);
			builder.setTitle(getString(R.string.include_attachments));
			builder.setMessage(getString(R.string.include_attachments_msg_part1) + " "+backup+".\n\n"+
					upload+" "+getString(R.string.include_attachments_msg_part2));

			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsIncludeAttachment = true;
					dialog.dismiss();
					if(mIsDropboxBR){
						reqAuthToDropbox();
					}
					else {
						reqAuthToGoogleDrive();
					}
				}
			});
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mIsIncludeAttachment = false;
					dialog.dismiss();

					if(mIsDropboxBR){
						reqAuthToDropbox();
					}
					else {
						reqAuthToGoogleDrive();
					}

				}
			});

			builder.show();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * commit writes synchronously, so the value is stored before the next step reads it.
	 */
	private void saveKey(String key, String value)
	{
		
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		
		edit.putString(key, value);
		
		edit.commit();
	}

	/**
	 * Stores a long, as for EXPIRES_AT; getKey reads strings only, so long entries are read
	 * through SharedPreferences.getLong.
	 */
	private void saveKey(String key, long value)
	{
		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		edit.putLong(key, value);

		edit.commit();
	}

	/**
	 * Returns "" for a missing key, which callers test with TextUtils.isEmpty.
	 */
	private String getKey(String key)
	{

		SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);

		return prefs.getString(key, "");
	}

	private Long getLongKey(String key)
	{
		SharedPreferences prefs = getSharedPreferences("tos_prefs", Context.MODE_PRIVATE);
		return prefs.getLong(key, -1);
	}
	
	// initialize the client object
	private void initDropBoxClient(String token, String refresh_token, Long expiresAt)
	{
		// Builds the client only once. With a refresh token and a positive expiry, a DbxCredential
		// lets refreshAccessToken work; otherwise a bare access token is used. expiresAt is
		// unboxed only when refresh_token is non-empty, so a null expiry is tolerated in the
		// bare-token case.
		if(sDbxClient == null)
		{
			DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
					.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
					.build();

			if(!TextUtils.isEmpty(refresh_token) && expiresAt > 0)
			{
				DbxCredential credential= new DbxCredential(token, expiresAt, refresh_token, APP_KEY);
				sDbxClient = new DbxClientV2(requestConfig, credential);
			}
			else {
				sDbxClient = new DbxClientV2(requestConfig, token);
			}
		}
	}

	public static DbxClientV2 getClient()
	{
		// Dropbox tasks get the client through here, so onResume or the refresh task must have
		// built it first.
		if (sDbxClient == null)
		{
			throw new IllegalStateException("Client not initialized.");
		}
		return sDbxClient;
	}
	private InputStream downloadFile(Drive service, File fileId) {
		return null;
	}

	private class GDriveBackupTask extends AsyncTask<Void, String, DriveResponse> {
		ProgressDialog progress;
		@Override
		protected void onPreExecute() {
			// The dialog shows before the background work starts and cannot be cancelled, so the
			// user waits for the result.
			progress = new ProgressDialog(BackupRestoreActivity.this);
			progress.setMessage(getString(R.string.checking_google_drive_access));
			progress.show();
			progress.setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String value = values[0];
			if(progress != null && progress.isShowing())
				progress.setMessage(value);

			super.onProgressUpdate(values);
		}

		@Override
		protected DriveResponse doInBackground(Void... voids) {
			DriveResponse response = new DriveResponse();
			try {

				publishProgress(getString(R.string.backup_progress));

				ArrayList<File> existingFiles = listFilesInGoogleDrive(service, null);
				Utils.log("Total files in Drive : "+existingFiles.size());
				String id = null;

				File existingDatabase = null;
				// The last file named "database" is kept and its id is passed on, so the upload
				// updates it in place rather than adding another copy. With none found, the id
				// stays null and the file is created.
				for(File f : existingFiles)
				{
					Utils.log("Drive file - "+f.getName());
					if(TextUtils.equals(f.getName(), "database"))
					{
						existingDatabase = f;
						id = f.getId();
					}
				}
				// Taking the database out of the list keeps it from the cleanup at the end;
				// remove(null) leaves the list unchanged.
				existingFiles.remove(existingDatabase);
				File uploadedDatabase = insertFileInApplicationDataFolder(service, "database", "Notebooks database", "application/x-sqlite3", getDBPath(), id);

				if(uploadedDatabase != null)
				{
					response.mState = DriveResponse.STATE_SUCCESS;
				}
				else{
					response.mState = DriveResponse.STATE_FAILURE;
				}

				// insert attachments if it is checked

				ArrayList<String> attachments = getAllAttachments();
				int total = attachments.size();
				int index = 1;
				// The loop runs even when attachments are not uploaded, so each remote file that
				// still matches a current attachment name leaves existingFiles and survives the
				// cleanup.
				for(String path : attachments)
				{
					java.io.File fsPath = new java.io.File(path);
					java.io.File attachmentFile = new java.io.File(mAttachmentFolder, fsPath.getName());
					if(attachmentFile.exists())
						fsPath = attachmentFile;
					if(fsPath.exists()){
						String filename = fsPath.getName();
						String mimetype = DiaryActivity.getMimeType(fsPath.getAbsolutePath());
						// find an already existing file with the same name (eventhough it will look duplicate) -  b coz
						// we dont store the file name locally but the path - path may change but we need not upload the file

						id = null;
						File duplicate = null;
						for(File f : existingFiles)
						{
							if(TextUtils.equals(f.getName(), fsPath.getName()))
							{
								duplicate = f;
								id = f.getId();
								break;
							}
						}
						if(mIsIncludeAttachment)
						{
							try {
								publishProgress("Uploading attachments: "+index+"/"+total+"\n\n"+fsPath.getName());
								Utils.log("Uploading attch: "+filename+" mimeType: "+mimetype);
								insertFileInApplicationDataFolder(service, filename, "Norebooks attachment file", mimetype, fsPath.getAbsolutePath(), id);
								index++;
							} catch (IOException e) {
								Utils.log("Problem uploading attachment to Gdrive "+path+" "+e.getMessage());

								e.printStackTrace();
							}
						}
						existingFiles.remove(duplicate);
					}
					else
					{
						Utils.log("Missing attachment : "+fsPath.getAbsolutePath());
					}
				}
				// remove old existing files
				for(File f : existingFiles)
				{
					Utils.log("removing unwanted attachment : "+f.getName());
					service.files().delete(f.getId()).execute();
				}

			} catch (UserRecoverableAuthIOException e) {
				e.printStackTrace();
				// The exception carries the Google consent intent. onPostExecute launches it with
				// REQUEST_AUTHORIZATION, and onActivityResult runs the task again.
				response.mState = DriveResponse.STATE_AUTH_REQ;
				response.mIntent = e.getIntent();
			} catch (IOException e) {
				e.printStackTrace();
				response.mState = DriveResponse.STATE_FAILURE;
			}
			return response;
		}

		@Override
		protected void onPostExecute(DriveResponse response) {
			super.onPostExecute(response);

			if(progress != null && progress.isShowing())
				progress.dismiss();

			// mIsBackup is cleared only on success or failure. After the consent screen,
			// onActivityResult still knows to rerun the backup.
			if(response.mState == DriveResponse.STATE_SUCCESS)
			{
				// tell android that there is a change - b/coz preferences changed

				SharedPreferences preference = getSharedPreferences("notebooks", Context.MODE_PRIVATE);
				preference.edit().putLong(BACKUP_DATE, System.currentTimeMillis()).commit();

				android.app.backup.BackupManager.dataChanged(getPackageName());
				mIsBackup = false;
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), getString(R.string.backup_success));
				// success!!
			}
			else if(response.mState == DriveResponse.STATE_FAILURE)
			{
				mIsBackup = false;
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error), getString(R.string.backup_failure));
			}
			else if(response.mState == DriveResponse.STATE_AUTH_REQ )
			{
				safedk_BackupRestoreActivity_startActivityForResult(BackupRestoreActivity.this, response.mIntent, REQUEST_AUTHORIZATION);
			}
		}
	}

	/**
	 * Result passed from doInBackground to onPostExecute: the state, plus the recovery intent when
	 * state is STATE_AUTH_REQ. The state starts as success, and each task sets it after the
	 * database step.
	 */
	private class DriveResponse{
		public static final int STATE_SUCCESS = 0;
		public static final int STATE_FAILURE = 1;
		public static final int STATE_AUTH_REQ = 2;
		public int mState = STATE_SUCCESS;
		public Intent mIntent;
	}
	private class GDriveRestoreTask extends AsyncTask<Void, String, DriveResponse> {
		ProgressDialog progress;
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(BackupRestoreActivity.this);
			progress.setCancelable(false);
			progress.setMessage(getString(R.string.checking_google_drive_access));
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			String value = values[0];
			if(progress != null && progress.isShowing())
				progress.setMessage(value);

			super.onProgressUpdate(values);
		}

		@Override
		protected DriveResponse doInBackground(Void... voids) {
			DriveResponse response = new DriveResponse();
			try {
				publishProgress(getString(R.string.restore_progress));
				ArrayList<File> existingFiles = listFilesInGoogleDrive(service, null);
				Utils.log("Total files in Drive : "+existingFiles.size());

				File existingDatabase = null;
				// When several files are named "database", the last one listed is downloaded.
				for(File f : existingFiles)
				{
					Utils.log("Drive file - "+f.getName());
					if("database".equals(f.getName()))
					{
						existingDatabase = f;
					}
				}

				if(existingDatabase != null)
				{
					// Downloaded straight over the live database file; unlike startRestore, there
					// is no verification or decryption step.
					newDownloadFile(service, existingDatabase.getId(), getDBPath());
					response.mState = DriveResponse.STATE_SUCCESS;
				}
				else
				{
					response.mState = DriveResponse.STATE_FAILURE;
				}

				Utils.log("Drive response : "+response.mState);
				Utils.log("Restore gdrive attachments : "+mIsIncludeAttachment);

				// Attachments come from the database just downloaded. Only files missing from
				// mAttachmentFolder are fetched, matched by name against the files listed before,
				// with the last match winning.
				if(mIsIncludeAttachment && response.mState == DriveResponse.STATE_SUCCESS)
				{
					ArrayList<String> attachments = getAllAttachments();
					Utils.log("attachment count : "+attachments.size());
					int total = attachments.size();
					int index = 1;
					for(String path : attachments)
					{
						java.io.File fsPath = new java.io.File(path);
						java.io.File attachmentFile = new java.io.File(mAttachmentFolder, fsPath.getName());
						String filePath = attachmentFile.getAbsolutePath();
						String fileName = attachmentFile.getName();
						if(!attachmentFile.exists()){
							try
							{
								File existingAttachment = null;
								for(File f : existingFiles)
								{
									if(fsPath.getName().equals(f.getName()))
									{
										existingAttachment = f;
									}
								}
								if(existingAttachment != null){
									publishProgress("Restoring attachment: "+index+"/"+total+"\n\n"+fileName);
									newDownloadFile(service, existingAttachment.getId(), filePath);
									Utils.log("Google Drive download attachment success");
									// index counts only files actually downloaded, so the shown
									// count can stay below the total.
									index++;
								}
								else
								{
									Utils.log("Could not find in Google Drive : "+fileName);
								}
							}
							catch (Exception e)
							{
								Utils.log("download exception : "+e.getMessage());
								e.printStackTrace();
							}
							
						}
						else{
							Utils.log("File present : "+filePath);
						}
					}
				}


			} catch (UserRecoverableAuthIOException e) {
				e.printStackTrace();
				response.mState = DriveResponse.STATE_AUTH_REQ;
				response.mIntent = e.getIntent();
				Utils.log("download exception 1: "+e.getMessage());

			} catch (IOException e) {
				e.printStackTrace();
				response.mState = DriveResponse.STATE_FAILURE;
				Utils.log("download exception 2: "+e.getMessage());
			}
			return response;
		}

		@Override
		protected void onPostExecute(DriveResponse response) {
			super.onPostExecute(response);

			if(progress != null && progress.isShowing())
				progress.dismiss();

			// A successful restore notifies the backup service and marks the activity result
			// through setRestored before the success alert.
			if(response.mState == DriveResponse.STATE_SUCCESS)
			{
				// tell android that there is a change - b/coz preferences changed
				android.app.backup.BackupManager.dataChanged(getPackageName());

				setRestored();
				// success!!
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.success), getString(R.string.restore_success));
			}
			else if(response.mState == DriveResponse.STATE_FAILURE)
			{
				DialogHelper.showAlert(BackupRestoreActivity.this, getString(R.string.error), getString(R.string.restore_failure));
			}
			else if(response.mState == DriveResponse.STATE_AUTH_REQ )
			{
				safedk_BackupRestoreActivity_startActivityForResult(BackupRestoreActivity.this, response.mIntent, REQUEST_AUTHORIZATION);
			}
		}

		/**
		 * Opens and truncates the target file before the request runs, and closes it through
		 * try-with-resources. Errors are printed here and not passed on to the caller.
		 */
		void newDownloadFile(Drive service, String fileId, String path){
			try (FileOutputStream stream = new FileOutputStream(path)) {
				Drive.Files.Get files = service.files().get(fileId);
				files.executeMediaAndDownloadTo(stream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
