/*
 * Static helpers: a network check, blank-string tests that also treat the text "null" as empty,
 * and an external-storage directory chain (storage root, then "dxy", then "cache") that creates
 * folders as needed and returns null when storage is not mounted. It also reads UTF-8 text and
 * gives lenient JSON getters that return a default instead of throwing. Rounding, toast and
 * progress-dialog helpers finish the set.
 */
package cn.sylatec.sso.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

	/**
	 * True only when an active network exists and reports itself available; any exception along
	 * the way gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isEmpty(String s) {
		// Blank or literal "null" text counts as empty, e.g. "  null " returns true.
		return (s == null || s.trim().length() == 0 || s.trim().equals("null"));
	}

	@SuppressWarnings("deprecation")
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * get the SD Card path
	 */
	public static String getSdCardPath() {
		if (isExternalStorageMounted()) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			return sdCardDir.toString();
		} else {
			return null;
		}
	}

	/**
	 * get the app path
	 */
	public static String getAppDirectory() {
		String sdCardPath = AppUtil.getSdCardPath();
		if (sdCardPath == null) {
			return null;
		}
		// Creates the folder when missing; the returned absolute path drops the trailing slash.
		String directoryPath = sdCardPath + "/dxy/";
		File directory = new File(directoryPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory.getAbsolutePath();
	}

	public static String getCacheDirectory() {
		String appDirectory = AppUtil.getAppDirectory();
		if (appDirectory == null) {
			return null;
		}
		// Builds <storage>/dxy/cache; a null from an unmounted storage passes straight through.
		String directoryPath = appDirectory + File.separator
				+ "cache";
		File directory = new File(directoryPath);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory.getAbsolutePath();
	}

	public static String readStream(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		BufferedReader reader = new BufferedReader(isr);
		String line = null;
		StringBuffer sb = new StringBuffer();
		while ((line = reader.readLine()) != null) {
			// Each line gets "\n" appended, so "\r\n" endings become "\n" and the result always
			// ends with a newline when any line was read.
			sb = sb.append(line.toString() + "\n");
		}
		// Closing the reader closes the caller's stream as well.
		isr.close();
		reader.close();
		return sb.toString();
	}

	public static String readFile(String path) throws IOException {
		FileInputStream is = new FileInputStream(path);
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		BufferedReader reader = new BufferedReader(isr);
		String line = null;
		StringBuffer sb = new StringBuffer();
		// The finally block closes the file even when reading fails partway.
		try {
			while ((line = reader.readLine()) != null) {
				sb = sb.append(line.toString() + "\n");
			}
		} finally {
			is.close();
			isr.close();
			reader.close();
		}
		return sb.toString();
	}

	public static String optString(JSONObject json, String key) {
		return optString(json, key, "");
	}

	/**
	 * Missing key, null json or any exception gives def, but a present value of "null" (including
	 * JSON null) gives "" rather than def; values are trimmed, e.g. " abc " gives "abc".
	 */
	public static String optString(JSONObject json, String key, String def) {
		try {
			if (json != null && json.has(key)) {
				String ret = (json.getString(key)).trim();
				if (ret.equals("null"))
					return "";
				else
					return ret;
			}
		} catch (Exception ex) {
		}
		return def;
	}

	public static int optInt(JSONObject json, String key) {
		return optInt(json, key, 0);
	}

	/**
	 * getInt also accepts numeric strings, e.g. "12" gives 12; non-numeric values fall back to
	 * def.
	 */
	public static int optInt(JSONObject json, String key, int def) {
		try {
			if (json != null && json.has(key)) {
				return json.getInt(key);
			}
		} catch (Exception ex) {
		}
		return def;
	}

	public static boolean optBoolean(JSONObject json, String key, boolean def) {
		try {
			if (json != null && json.has(key)) {
				return json.getBoolean(key);
			}
		} catch (Exception ex) {
		}
		return def;
	}

	public static Long optLong(JSONObject json, String key) {
		return optLong(json, key, 0L);
	}

	/**
	 * Returns a boxed Long, so a null def comes back as null.
	 */
	public static Long optLong(JSONObject json, String key, Long def) {
		try {
			if (json != null && json.has(key)) {
				return json.getLong(key);
			}
		} catch (Exception ex) {
		}

		return def;
	}

	/**
	 * Never returns null: a missing key gives an empty array, and a non-array value logs the whole
	 * object and also gives an empty array.
	 */
	public static JSONArray optJSONArray(JSONObject json, String key) {
		try {
			if (json != null && json.has(key)) {
				return json.getJSONArray(key);
			}
		} catch (Exception ex) {
			AppUtil.logError("test", json.toString());
			return new JSONArray();
		}
		return new JSONArray();
	}

	/**
	 * Null for a null array, an index outside 0..length-1, or an element that is not an object.
	 */
	public static JSONObject getJsonObject(JSONArray arr, int index) {
		if (arr == null || index < 0) {
			return null;
		}
		JSONObject obj = null;
		try {
			if (index < arr.length()) {
				obj = arr.getJSONObject(index);
			}
		} catch (JSONException e) {
		}
		return obj;
	}


	/**
	 * Truncates to two decimals rather than rounding, e.g. 1536 gives 153600/1024 = 150, then
	 * 1.5KB, and 2621440 gives 2.5M.
	 */
	public static String formatFileSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		if (size < 1024 * 1024 && size >= 1024) {
			return (int) (size * 100L / 1024) / (double) 100 + "KB";
		}
		if (size >= 1024 * 1024) {
			return (int) (size * 100L / (1024 * 1024)) / (double) 100 + "M";
		}
		return "";
	}

	public static CharSequence fromHtml(String sourceStr) {
               // Uses isEmpty, so the text "null" renders as an empty string.
               return AppUtil.isNotEmpty(sourceStr) ? Html.fromHtml(sourceStr) : "";
	}


	/**
	 * Null or empty text shows nothing, so callers may pass optional messages directly.
	 */
	public static void showShortToast(Context context, CharSequence text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, CharSequence text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static ProgressDialog showProgressDialog(Activity context) {
		return showProgressDialog(context, "  请稍候...");
	}

	public static ProgressDialog showProgressDialog(Activity context,
			String message) {
		// Climbs up to two parent levels so the dialog is shown from the outermost activity of a
		// nested activity.
		if (context.getParent() != null) {
			context = context.getParent();
			if (context.getParent() != null) {
				context = context.getParent();
			}
		}
		ProgressDialog dialog = ProgressDialog.show(context, "", message);
		dialog.getWindow().setGravity(Gravity.CENTER);
		// Cancelable by the back key; the cancel listener gets the same resolved activity the
		// dialog was shown from.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogCancelListener(context));
		return dialog;
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}
}
