package com.cyveno.notebooks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Logging, attachment-field and file helpers shared by the screens.
 */
public class Utils {

	private static final String TAG = "Notebooks";

	/**
	 * Set from the "log_enabled" preference; log() is silent while it is false.
	 */
	public static boolean LOG_ENABLED = false;

	/**
	 * Images whose longer side is above this many pixels are stored as a smaller copy.
	 */
	static final int MAX_IMAGE_SIDE = 1600;

	static final String[] EXIF_TAGS = { ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME,
			ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
			ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_FLASH,
			ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_EXPOSURE_TIME };

	public static void log(String message) {
		if (LOG_ENABLED)
			Log.d(TAG, message);
	}

	/**
	 * Always logged, whatever LOG_ENABLED says.
	 */
	public static void cLog(String message) {
		Log.i(TAG, message);
	}

	/**
	 * Splits a "|"-separated attachment field, dropping empty pieces and the literal "null", as
	 * Page.getAttachments does. A null or empty field gives an empty list.
	 */
	public static ArrayList<String> getAttachments(String attachment) {
		ArrayList<String> attachments = new ArrayList<String>();
		if (!TextUtils.isEmpty(attachment)) {
			for (String f : attachment.split("\\|")) {
				if (!TextUtils.isEmpty(f) && !f.equals("null"))
					attachments.add(f);
			}
		}
		return attachments;
	}

	/**
	 * A random six-digit key for the recovery e-mail.
	 */
	public static String getRandomPIN() {
		return String.valueOf(100000 + new SecureRandom().nextInt(900000));
	}

	public static void copyFile(String from, String to) throws IOException {
		InputStream in = new FileInputStream(from);
		OutputStream out = new FileOutputStream(to, false);
		try {
			copyStream(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Copies all that is left of in to out; closes neither.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}

	/**
	 * Copies the source's tags that are set onto the destination and saves the destination.
	 */
	public static void copyExif(ExifInterface source, ExifInterface destination) throws IOException {
		for (String tag : EXIF_TAGS) {
			String value = source.getAttribute(tag);
			if (value != null)
				destination.setAttribute(tag, value);
		}
		destination.saveAttributes();
	}

	/**
	 * Returns a smaller JPEG copy, in the cache folder, of an image whose longer side is above
	 * MAX_IMAGE_SIDE; returns null when the original should be copied as it is (small enough, or
	 * not an image that decodes).
	 */
	public static File resizeImage(File image, Context context) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		if (longer <= MAX_IMAGE_SIDE)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
		if (bitmap == null)
			return null;
		try {
			File resized = File.createTempFile("resized", ".jpg", context.getCacheDir());
			OutputStream out = new FileOutputStream(resized);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return resized;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			bitmap.recycle();
		}
	}
}
