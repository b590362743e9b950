/*
 * Static helpers for device identity, screen metrics, duration formatting and phone validation,
 * plus readers for an update configuration stored as a JSON string in preferences. The remote
 * getters all go through getConfigValue, which parses that JSON on every call.
 * isNewerVersionAvailable compares the version read this way with the installed one.
 */
package com.obvenia.news.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.obvenia.news.prefs.AppPreferences;
import com.obvenia.news.system.MyApplication;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import org.json.JSONObject;

public class DeviceUtil {

	/**
	 * Tries the build serial, then the telephony device id, then the Wi-Fi MAC, skipping null,
	 * empty and "unknown" values. The chosen value is prefixed with a tag naming its source, and
	 * an empty string is returned when none qualifies.
	 */
	public static String getDeviceUniqueId() {
		String id, prefix;
		if (!isEmpty(id = getSerial()) && !id.equals("unknown")) {
			prefix = "coserial";
		} else if (!isEmpty(id = getImei()) && !id.equals("unknown")) {
			prefix = "coimei";
		} else if (!isEmpty(id = getMacAddress()) && !id.equals("unknown")) {
			prefix = "comac";
		} else {
			id = "";
			prefix = "";
		}
		return prefix + id;
	}

	public static String getSerial() {
		return Build.SERIAL;
	}

	public static String getImei() {
		TelephonyManager manager = (TelephonyManager) MyApplication
				.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		String imei = manager.getDeviceId();
		if (imei == null) {
			imei = "";
		}
		return imei;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/**
	 * Runs cat on the wlan0 address file and keeps its first line, trimmed. Returns null if the
	 * file yields no line or the process fails with an IOException.
	 */
	public static String getMacAddress() {
		String macSerial = null;
		String str = "";
		try {

			StringBuilder cmdTxt = new StringBuilder();
			cmdTxt.append("cat").append(" ");
			cmdTxt.append("/sys/class/net/wlan0/address").append(" ");

			Process pp = Runtime.getRuntime().exec(cmdTxt.toString());
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			for (; null != str; ) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();// 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return macSerial;
	}

	/**
	 * No unit conversion happens here: the plain difference must lie in 0..configDays, so all
	 * three values must share a unit. For example, 100, 95 and 7 give a difference of 5 and return
	 * false, while a local time ahead of the server time gives a negative difference and returns
	 * true.
	 */
	public static boolean isTimeExpired(long servertime, long localTime,
			long configDays) {
		long days = (servertime - localTime);
		if (days < 0 || days > configDays) {
			return true;
		}
		return false;
	}

	/**
	 * Formats milliseconds as mm:ss, or as hh:mm:ss once there is at least one hour, padding each
	 * part to two digits. For example, 3725000 ms is 3725 s and gives 01:02:05, while 65000 ms
	 * gives 01:05.
	 */
	public static String formatDuration(int millis) {
		int secondLength = millis / 1000;
		int seconds = secondLength % 60;
		int minutes = secondLength / 60 % 60;
		int hours = secondLength / 3600;
		StringBuilder sb = new StringBuilder();
		if (hours >= 10) {
			sb.append(hours + ":");
		} else if (hours > 0) {
			sb.append("0" + hours + ":");
		}
		if (minutes >= 10) {
			sb.append(minutes + ":");
		} else {
			sb.append("0" + minutes + ":");
		}
		if (seconds >= 10) {
			sb.append(seconds);
		} else {
			sb.append("0" + seconds);
		}
		return sb.toString();
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getBuildDisplay() {
		return Build.DISPLAY;
	}

	public static int getScreenWidth() {
		WindowManager wm = (WindowManager) MyApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight() {
		WindowManager wm = (WindowManager) MyApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static float getScreenDensity() {
		WindowManager wm = (WindowManager) MyApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * True only for a landscape display (width greater than height) whose density is below 1.6.
	 */
	public static boolean isLowResLargeScreen() {
		int width = MyApplication.getInstance().getScreenWidth();
		int height = MyApplication.getInstance().getScreenHeight();
		float density = DeviceUtil.getScreenDensity();
		if (width > height && density < 1.6) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty(String value) {
		if (value == null) {
			return true;
		}
		if (value.equals("")) {
			return true;
		}
		return false;
	}

	public static boolean isNewerVersionAvailable() {
		boolean isAvailable = false;
		String newVersion = getRemoteVersion();
		if (!isEmpty(newVersion)) {
			String oldVersion = MyApplication.getInstance().getVersionName();
			try {
				// Only the last dotted segment of each version is compared: remote 1.0.12 against
				// installed 1.0.9 compares 12 with 9 and returns true. A non-numeric segment
				// throws, is caught, and leaves the result false.
				String[] newVersions = newVersion.split("\\.");
				String[] oldVersions = oldVersion.split("\\.");
				if (Integer.parseInt(newVersions[newVersions.length - 1]) > Integer
						.parseInt(oldVersions[oldVersions.length - 1])) {
					isAvailable = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isAvailable;
	}

	public static void installApk(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The new-task flag lets this start an activity from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + AppStorage.getApkPath()),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static boolean isValidPhone(String phone) {
		if (isEmpty(phone)) {
			return false;
		}
		// matches requires the whole string to fit the pattern: a 1 followed by exactly ten
		// digits, eleven digits in all.
		String re = "[1]\\d{10}";
		return phone.matches(re);
	}

	public static String buildVerifyPictureUrl(String phone) {
		return "http://server.example:8080/news/co_for_news/picture_verify?ver=1.0&mobile="
				+ phone + "&time=" + System.currentTimeMillis();
	}

	public static String getRemoteVersion() {
		return getConfigValue("vsn");
	}

	public static String getRemoteUrl() {
		return getConfigValue("url");
	}

	public static String getRemoteVerifyCode() {
		return getConfigValue("vrf");
	}

	public static boolean isInstallWithoutAsking() {
		// Only the value "2" counts; a missing key yields an empty string and so returns false.
		String value = getConfigValue("stl");
		if (!isEmpty(value) && value.equals("2")) {
			return true;
		}
		return false;
	}

	public static String getRemoteNotifyText() {
		return getConfigValue("nt");
	}

	public static boolean hasValue(JSONObject params, String key) {

		if (!params.has(key) || params.isNull(key)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when no JSON is stored or it fails to parse. Returns an empty string when the
	 * key is absent, because optString defaults to empty; callers using isEmpty treat both cases
	 * alike.
	 */
	private static String getConfigValue(String attr) {
		String result = null;
		if (!isEmpty(AppPreferences.getUpdateVersionJson())) {
			JSONObject json;
			try {
				json = new JSONObject(AppPreferences.getUpdateVersionJson());
				result = json.optString(attr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
