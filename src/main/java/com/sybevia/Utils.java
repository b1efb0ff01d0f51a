package com.sybevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * Helpers shared by the screens.
 */
public class Utils {

	/* Longest side of an image prepared for upload */
	private static final int UPLOAD_MAX_SIZE = 960;

	public static boolean isEmptyOrNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean isNotEmptyOrNull(String value) {
		return !isEmptyOrNull(value);
	}

	/* Shows a long toast; may be called from any thread */
	public static void showErrorMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/* Shows a short toast; may be called from any thread */
	public static void showMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/* The GCM registration id stored by AsyncPushRegister, "" when there is none */
	public static String getRegistrationId() {
		return AppObject.appContext.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("registration_id", "");
	}

	public static void hideKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

	public static void vibrate(Context context, long ms) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(ms);
	}

	/* The file path behind a file or media uri, null when it cannot be found */
	public static String getRealPathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0) {
					return cursor.getString(column);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/* Largest power of two that keeps both sides at least the requested size */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/* Rotation stored in the EXIF data of a JPEG file, 0 when there is none */
	public static int getImageOrientationDegrees(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/*
	 * Decodes the image at path scaled down so its longer side is at most UPLOAD_MAX_SIZE pixels,
	 * turns it by degrees and writes it as a JPEG into the cache folder. Returns that file, or
	 * null on failure.
	 */
	public static File decodeImageFile(Context context, String path, int degrees) {
		try {
			Bitmap bitmap = decodeSampled(path, UPLOAD_MAX_SIZE);
			if (bitmap == null) {
				return null;
			}
			float scale = Math.min(1f, (float) UPLOAD_MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			if (scale < 1f || degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				matrix.postRotate(degrees);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			File file = File.createTempFile("upload_", ".jpg", context.getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Decodes the image file at path, sampled down by a power of two while both sides stay at
	 * least reqSize pixels; null if it is no image.
	 */
	static Bitmap decodeSampled(String path, int reqSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(path);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = calculateInSampleSize(options, reqSize, reqSize);
		in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/*
	 * Tidies a '#'-separated list (tags, or the user names and profile image paths of likes):
	 * drops blanks around the separators, collapses repeated '#' and a trailing '#'.
	 * A leading '#' is kept, so "#sunset##beach#" becomes "#sunset#beach". null gives "".
	 */
	public static String normalizeTags(String tags) {
		if (tags == null) {
			return "";
		}
		String normalized = tags.trim().replaceAll("\\s*#\\s*", "#").replaceAll("#{2,}", "#");
		if (normalized.length() > 1 && normalized.endsWith("#")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/* A Yes/No dialog; the listener gets BUTTON_POSITIVE on Yes */
	public static AlertDialog.Builder showDialogConfirm(Context context, String message, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("Yes", listener)
				.setNegativeButton("No", null);
	}
}
