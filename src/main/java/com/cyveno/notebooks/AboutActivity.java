/*
 * Runs the about screen. It appends the installed package's version name to the text already in
 * the version label, turns the email and website text into links, and makes the back control close
 * the screen. When an interstitial is loaded, pressing back goes to the interstitial path instead
 * of the default handling. The activity starts intents through a static helper that ignores a null
 * intent.
 */
package com.cyveno.notebooks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.safedk.android.utils.Logger;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        addInset(findViewById(R.id.topPadding), 0, null);

        findViewById(R.id.back).setOnClickListener(this);

        TextView version = findViewById(R.id.version);
        // The label text from the layout is read before it is replaced, so the version name is
        // added to it with one space between, for example the label text then a space then the
        // version name.
        String versionTxt = version.getText().toString();

        Linkify.addLinks((TextView) findViewById(R.id.email), Linkify.ALL);
        Linkify.addLinks((TextView) findViewById(R.id.website), Linkify.ALL);

        PackageInfo pinfo;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(versionTxt + " " + pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, the label is hidden so it does not show a caption
            // with no version after it.
            version.setVisibility(View.GONE);
            e.printStackTrace();
        }

        loadInterstitialAd();
    }

    @Override
    public void onClick(View v) {
        // Only the back and website ids do anything here; a click on any other view is ignored.
        int id = v.getId();
        switch (id) {
            case R.id.back:
                finish();
                break;

            case R.id.website:
                launchBrowser();
                break;
        }
    }

    /**
     * Builds a send intent with one recipient in EXTRA_EMAIL. If no activity can handle it, the
     * exception is only logged and the screen stays open.
     */
    private void launchEmailClient() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
            "contact@app-maker.example"
        });

        try {
            safedk_AboutActivity_startActivity(this, intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * If no browser can handle the view intent, the ActivityNotFoundException is only printed and
     * the user stays on this screen.
     */
    private void launchBrowser() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-maker.example"));
        try {
            safedk_AboutActivity_startActivity(this, i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // When an interstitial is loaded, prepareInterstitialBase runs in place of
        // super.onBackPressed, so the activity is not finished here.
        if (isInterstitialLoaded()) {
            prepareInterstitialBase();
        } else {
            super.onBackPressed();
        }
    }

    private void loadInterstitialAd() {
    }

    /**
     * Logs a fixed message and then starts the intent from the given activity. A null intent
     * returns before anything is started.
     */
    public static void safedk_AboutActivity_startActivity(AboutActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cyveno/notebooks/AboutActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
