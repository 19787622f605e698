/*
 * Boots the launcher activity under Robolectric and follows each start hand-off until an activity
 * stays open. It then prints the visible text views and web views of that last screen, one line
 * each. start drives the chain of activities; print walks the final decor view.
 */
package com.cyveno.notebooks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host would: the launcher activity, then each activity it hands on to,
 * and prints what the last screen shows. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(NotesGridActivity.class).setup().get();
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		// The chain goes on only while the current activity has finished and has started another.
		// One that stays open, or finishes without starting anything, ends the loop.
		while (activity.isFinishing() && next != null) {
			// The next class is resolved by reflection from the intent's component name. The
			// intent itself is passed in so its extras reach the new activity.
			ActivityController<?> controller = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			activity = (Activity) controller.setup().get();
			next = Shadows.shadowOf(activity).getNextStartedActivity();
		}
		// Runs the work posted to the main looper, such as the billing and ad callbacks, so the
		// screen shows its results before it is printed.
		ShadowLooper.idleMainLooper();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	static void print(View view, String indent) {
		// A view that is gone or invisible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty text views print nothing. A WebView prints the last URL it loaded, taken from its
		// Robolectric shadow.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (view instanceof android.webkit.WebView)
			System.out.println(indent + "WebView: " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
