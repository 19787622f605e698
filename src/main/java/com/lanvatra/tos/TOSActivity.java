/*
 * Shows the bundled terms page in a WebView and records acceptance as a boolean in private shared
 * preferences. Other code can call isTOSAccepted to gate entry. While the terms are unaccepted,
 * the screen offers only the accept button, whose click stores the flag, optionally opens the
 * notes grid, and closes the screen.
 */
package com.lanvatra.tos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import com.safedk.android.utils.Logger;
import com.cyveno.notebooks.BaseActivity;
import com.cyveno.notebooks.NotesGridActivity;
import com.cyveno.notebooks.R;

public class TOSActivity extends BaseActivity implements OnClickListener {

	public static final String PREFS_FILE_NAME = "tos_prefs";
	public static final String PREFS_TOS_ACCEPTED = "accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos);

        init();
        addInset(findViewById(R.id.topPadding), 0, findViewById(R.id.topPadding), 0, null, 0);
    }

	void init() {
        WebView webView = findViewById(R.id.tos_web_view);
        webView.loadUrl("file:///android_asset/tos_nbf.html");

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// Before acceptance the back button is hidden, so accepting is the only on-screen way out.
		// Afterwards the page is read-only and the accept button is hidden.
		if(!isTOSAccepted(this)) {
			findViewById(R.id.accept_tos).setOnClickListener(
					this);
			findViewById(R.id.back).setVisibility(View.GONE);
		} else {
			findViewById(R.id.back).setVisibility(View.VISIBLE);
			findViewById(R.id.accept_tos).setVisibility(View.GONE);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
		if (v.getId() == R.id.accept_tos) {
			SharedPreferences pref = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
			// commit writes synchronously, so a later isTOSAccepted check sees true.
			pref.edit().putBoolean(PREFS_TOS_ACCEPTED, true).commit();

			// The extra defaults to false, so only callers that set fromlaunch are forwarded to
			// the notes grid.
			if(getIntent().getBooleanExtra("fromlaunch", false)) {
				launchCardsActivity();
			}

			finish();
		}
	}

	public static boolean isTOSAccepted(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		// A missing file or key reads as false, meaning the terms are not yet accepted.
		return pref.getBoolean(PREFS_TOS_ACCEPTED, false);
	}

	private void launchCardsActivity() {
		Intent intent = new Intent(this, NotesGridActivity.class);
		safedk_TOSActivity_startActivity(this, intent);
	}

	public static void safedk_TOSActivity_startActivity(TOSActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/lanvatra/tos/TOSActivity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is dropped without starting anything.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
}
