package com.cyveno.notebooks;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Shows a plain alert with a title, a message and an OK button.
 */
public class DialogHelper {

	public static void showAlert(Activity activity, String title, String message) {
		if (activity.isFinishing())
			return;
		new MaterialAlertDialogBuilder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
