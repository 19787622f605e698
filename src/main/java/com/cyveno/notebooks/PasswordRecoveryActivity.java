/*
 * Lets the user pick an e-mail address, sends a random verification key to it through a web
 * request, and confirms the address when the user types the key back. The e-mail field is filled
 * only from an account chooser, a device account list, or the address already held by DiaryStore.
 * On a reply containing "SUCCESS", sendEmail stores the address, marks it unverified and saves the
 * key in default shared preferences under "verifyKey". verifyKey later compares the typed key
 * against that saved key, marks the address verified and returns RESULT_OK with the incoming
 * "set_password" flag.
 */
package com.cyveno.notebooks;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.safedk.android.utils.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PasswordRecoveryActivity extends BaseActivity {
	// The system property "notebooks.email_server" points it at another server (such as the
	// stand-in on this machine).
	private String SERVER_URL = System.getProperty("notebooks.email_server", "https://www.notebooks.example/webserver/nbookspswdreset.php?command=emailVerify&email=%s&key=%s");

	private ProgressDialog mProgressDlg;
	EditText mEmail;
	EditText mKey;
	/**
	 * Read once from the launching intent and passed back unchanged in the result intent after a
	 * successful verification.
	 */
	boolean mSetpassword = false;
	TextView mVerificationStatus;

	DiaryStore mStore;
	/**
	 * True between onResume and onPause; showAlert skips its dialog while this is false, so alerts
	 * from network callbacks that arrive while paused are dropped.
	 */
	boolean mIsActivityActive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_recovery);
		init();

		addInset();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		mIsActivityActive = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		mIsActivityActive = false;
		super.onPause();
	}

	private void init() {
		mProgressDlg = new ProgressDialog(this);
		mProgressDlg.setMessage(getString(R.string.sending_code));

		mEmail = findViewById(R.id.email);
		// Disabled so the address normally comes from a picker; it is enabled again only when no
		// usable account exists or the chosen account is rejected.
		mEmail.setEnabled(false);
		mKey = findViewById(R.id.key);
		mSetpassword = getIntent()
				.getBooleanExtra("set_password", false);
		mVerificationStatus = findViewById(R.id.verification_status);

		findViewById(R.id.send_email).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(TextUtils.isEmpty(mEmail.getText())){
							Toast.makeText(PasswordRecoveryActivity.this,
									"Select email...", Toast.LENGTH_SHORT)
									.show();
							return;
						}

						String emailStr = mEmail.getText().toString();

						// The Patterns check runs on the raw text, so stray spaces make the
						// address invalid.
						if ((Patterns.EMAIL_ADDRESS.matcher(emailStr)
								.matches()) == false) {
							showError(getString(R.string.enter_valid_email),
									null);
							return;
						}

						proceedForVerification(mEmail.getText().toString());
					}
				});

		findViewById(R.id.confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						verifyKey();
					}
				});

		findViewById(R.id.select_email)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// API 23 and later use the system account chooser, whose result arrives in
						// onActivityResult; older versions read device accounts directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							createAccountPicker();
						} else {
							mEmails = getAccountEmails();
							if (mEmails.size() > 0) {
								createEmailPicker(mEmails);
							} else {
								mEmail.setEnabled(true);
								mEmail.requestFocus();
								showError(
										getString(R.string.enter_valid_email),
										null);
							}
						}
					}
				});

		mStore = new DiaryStore(this);
		updateVerificationStatus();
	}

	ArrayList<String> mEmails;

	/**
	 * The click handler reads from mEmails, not from options, so callers must pass mEmails itself
	 * or the chosen index can point at a different address.
	 */
	void createEmailPicker(final ArrayList<String> options) {
		final ArrayAdapter arrayAdapter = new ArrayAdapter(this,
				android.R.layout.select_dialog_multichoice);
		for (String option : options) {
			arrayAdapter.add(option);
		}
		MaterialAlertDialogBuilder builderSingle = new MaterialAlertDialogBuilder(
				PasswordRecoveryActivity.this);
		builderSingle.setTitle(getString(R.string.select_email));
		builderSingle.setAdapter(arrayAdapter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mEmail.setText(mEmails.get(which));
					}
				});
		builderSingle.show();
	}

	private void verifyKey() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(PasswordRecoveryActivity.this);
		String vKey = prefs.getString("verifyKey", "");
		// An empty stored key never matches, so confirming before any successful send always shows
		// the invalid key toast.
		if(!TextUtils.isEmpty(vKey) && TextUtils.equals(mKey.getText().toString(), vKey) == true) {
			mStore.setEmailVerificationStatus(true);
			updateVerificationStatus();

			// The result is set only when the dialog's button is pressed, so the activity stays
			// open until then.
			showError(getString(R.string.email_verified),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent();
							data.putExtra("set_password", mSetpassword);
							setResult(RESULT_OK, data);
							finish();
						}
					});
		} else {
			Toast.makeText(PasswordRecoveryActivity.this, getString(R.string.invalid_key), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Overwrites the e-mail field with the stored address, so any unsent selection is replaced; an
	 * empty stored address hides the status label.
	 */
	private void updateVerificationStatus() {
		String storedEmail = mStore.getPasswordEmail();
		mEmail.setText(storedEmail);

		Log.d("DiaryStore", "email : " + storedEmail);
		if (TextUtils.isEmpty(storedEmail) == false) {
			// email (s) are present in the diary.
			mVerificationStatus.setVisibility(View.VISIBLE);
			if (mStore.getEmailVerificationStatus() == true) {
				// verified email
				mVerificationStatus.setText(R.string.email_verified);
				mVerificationStatus.setTextColor(getResources().getColor(
						R.color.header_dark));
			} else {
				// unverified email(s)
				mVerificationStatus.setText(R.string.email_not_verified);
				mVerificationStatus.setTextColor(Color.RED);
			}
		} else {
			// No Email in the diary
			mVerificationStatus.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Wi-Fi is checked first; if it is down, the mobile network's state decides, and with no
	 * mobile info the result is false (connected is already false there).
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean connected = info != null && info.isConnected();
			if (connected) {
				return true;
			}

			info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info != null) {
				return info.isConnected();
			}
			return connected;
		}
		return false;
	}

	private void proceedForVerification(final String email) {
		if (isNetworkAvailable()) {
			// A new key is made for every send; the previously saved key stays valid until a
			// successful reply overwrites it.
			final String verifyKey = Utils.getRandomPIN();
			sendEmail(email, verifyKey);
		} else {
			showAlert(
					"No Internet",
					"Please check your internet settings.\nInternet connection is required to send the key to your e-mail address.",
					false, android.R.drawable.ic_dialog_alert);
		}
	}
	/**
	 * The finish flag closes the activity when OK is pressed; the dialog cannot be cancelled, so
	 * OK is the only way out.
	 */
	private void showAlert(String title, String msg, final boolean finish,
			int icon) {

		if (mIsActivityActive) {
			AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									if (finish) {
										PasswordRecoveryActivity.this.finish();
									}
								}
							});
			if (!TextUtils.isEmpty(title)) {
				builder.setTitle(title);
			}
			builder.setIcon(icon);
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void saveEmailVerificationKey(String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(PasswordRecoveryActivity.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("verifyKey", key);
		// commit writes synchronously, so the key is stored before the success dialog appears and
		// before the user can confirm.
		editor.commit();
	}

	private void sendEmail(final String email, final String verifyKey) {
		mProgressDlg.show();
		// URLEncoder encodes reserved characters, so a "+" in the address is sent as "%2B" and
		// cannot be read by the server as a space.
		final String url = String.format(SERVER_URL,
				URLEncoder.encode(email), URLEncoder.encode(verifyKey));
		SingletonRequestQueue queue = SingletonRequestQueue.getInstance(getApplication());
		StringRequest getRequest = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						if (mProgressDlg != null) {
							mProgressDlg.dismiss();
						}
						// An empty reply only dismisses the progress dialog and shows no message.
						if (!TextUtils.isEmpty(response)) {
							// Any reply that contains the substring counts as success, wherever it
							// appears.
							boolean success = response.contains("SUCCESS");
							if (success) {
								// Persisting the address and resetting its status before saving
								// the key means a previously verified address drops back to
								// unverified until the new key is confirmed.
								mStore.persistEmail(email);
								mStore.setEmailVerificationStatus(false);
								saveEmailVerificationKey(verifyKey);

								showAlert(
										"Success",
										"Verification key has been sent to your e-mail address. Please check your e-mail.",
										false, android.R.drawable.ic_dialog_email);
								updateVerificationStatus();
								mKey.requestFocus();
							} else {
								showAlert(
										"Failure",
										"Could not send verification key to your e-mail address!",
										false, android.R.drawable.ic_dialog_alert);
							}

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (mProgressDlg != null) {
							mProgressDlg.dismiss();
						}
						// Passing true closes the activity once the user acknowledges the error.
						showAlert(
								"Sorry",
								"Could not send new password to your e-mail! Please try again later",
								true, android.R.drawable.ic_dialog_alert);
					}
				});
		// One 180000 ms (180 second) attempt with zero retries; the backoff multiplier of 1 has no
		// effect because nothing is retried.
		getRequest.setRetryPolicy(new DefaultRetryPolicy(180000, 0 /* no retries */, 1f));
		queue.addToRequestQueue(getRequest);
	}

	private boolean hasPermissions() {
		return (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
	}

	public static final int PERMISSION_CONTACTS = 1;

	/**
	 * Returns true only when a permission request was launched, whose outcome arrives in
	 * onRequestPermissionsResult.
	 */
	private boolean requestPermission(int requestCode) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
			return false;
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.GET_ACCOUNTS },
					requestCode);
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Starts true, so an empty grantResults array, as when the request is interrupted, is
		// treated as granted.
		boolean granted = true;
		for (int grantResult:grantResults) {
			if(grantResult != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}

		switch (requestCode) {
			case PERMISSION_CONTACTS:
				if (granted) {
					Toast.makeText(this, getString(R.string.continue_after_permission), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this,  getString(R.string.provide_permissions_backup), Toast.LENGTH_SHORT).show();
					// Denying the accounts permission closes the activity.
					finish();
				}
				break;
		}
	}

	public static final int PERMISSION_ACCOUNT_PICK = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_ACCOUNT_PICK:
				if(resultCode == RESULT_OK && (data != null && data.getExtras() != null)) {
					// "authAccount" and "accountType" are the keys AccountManager uses for the
					// chosen account's name and type.
					String email = data.getStringExtra("authAccount");
					Utils.log("account type : " + data.getStringExtra("accountType"));
					Pattern emailPattern = Patterns.EMAIL_ADDRESS;

					// Disabled first so a valid pick stays read-only; the rejected branch enables
					// typing again.
					mEmail.setEnabled(false);
					if (emailPattern.matcher(email).matches()) {
						mEmail.setText(email);
					} else {
						mDestroyed = false;
						mEmail.setEnabled(true);
						showError(getString(R.string.select_valid_email), null);
					}
				}  else {
					mDestroyed = false;
					mEmail.setEnabled(true);
					showError(getString(R.string.select_valid_email), null);
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	void createAccountPicker() {
		// com.google - Google accounts, including gmail
		// com.dropbox.android.account - dropbox
		// com.evernote - evernote
		String[] allowableAccountTypes = {"com.google", "com.dropbox.android.account", "com.evernote", "com.dropbox.android.account"};
		// Only the account type filter is set; the other null arguments leave no preselected
		// account and default texts and options for adding an account.
		Intent intent = AccountManager.newChooseAccountIntent(null,null, allowableAccountTypes, null, null, null, null);
		safedk_PasswordRecoveryActivity_startActivityForResult(this, intent, PERMISSION_ACCOUNT_PICK);
	}

	/**
	 * Keeps only account names that match the e-mail pattern, so accounts named by something other
	 * than an address are dropped and the list may be empty.
	 */
	ArrayList<String> getAccountEmails() {
		ArrayList<String> emails = new ArrayList<>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccounts();
		Utils.log("Account size : " + accounts.length);
		for (Account account : accounts) {
			Utils.log("email : " + account.name);
			if (emailPattern.matcher(account.name).matches()) {
				emails.add(account.name);
			}
		}
		return emails;
	}

	/**
	 * Logs the call, then starts the intent for a result; a null intent is ignored and no result
	 * will follow.
	 */
	public static void safedk_PasswordRecoveryActivity_startActivityForResult(PasswordRecoveryActivity activity,
			Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cyveno/notebooks/PasswordRecoveryActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}
}
