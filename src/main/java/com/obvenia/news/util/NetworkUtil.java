/*
 * Asks the connectivity service about the active network. One check reports whether the network is
 * usable; the other classifies it as Wi-Fi or a mobile generation using the constants below. Both
 * return the negative answer (false or NETWORK_UNKNOWN) when the service or the active network is
 * missing.
 */
package com.obvenia.news.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obvenia.news.system.MyApplication;

public class NetworkUtil {

	public static boolean isNetworkAvailable() {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) MyApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != manager) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			// Requires a fully established connection, which is stricter than getNetworkType,
			// since that method also accepts a network that is still connecting.
			if (info != null && info.isAvailable() && info.isConnected()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Return codes of getNetworkType. A value of 0 covers no network, an unclassified network type
	 * and any unlisted mobile subtype.
	 */
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;
	public static final int NETWORK_UNKNOWN = 0;

	public static int getNetworkType() {
		int networkType = NETWORK_UNKNOWN;
		ConnectivityManager manager = (ConnectivityManager) MyApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == manager)
			return networkType;

		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null)
			return networkType;

		if (!info.isAvailable() || !info.isConnectedOrConnecting())
			return networkType;

		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			networkType = NETWORK_WIFI;
			return networkType;
		}

		// Only Wi-Fi and mobile are classified; any other active type falls through and returns
		// NETWORK_UNKNOWN.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			int subtype = info.getSubtype();
			// Maps the radio subtype to a generation; for example, NETWORK_TYPE_HSPAP counts as 3G
			// and LTE as 4G. Subtypes not listed here come back as unknown.
			switch (subtype) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkType = NETWORK_2G;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkType = NETWORK_3G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = NETWORK_4G;
				break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				networkType = NETWORK_UNKNOWN;
				break;
			}
		}
		return networkType;
	}
}
