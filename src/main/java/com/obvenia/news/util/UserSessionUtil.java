/*
 * Reads and clears login state kept in app preferences. A user counts as logged in only when the
 * current user is not the temporary account and both the stored password and token are non-empty.
 * Clearing blanks all three values, so isLoggedIn then returns false.
 */
package com.obvenia.news.util;

import com.obvenia.news.prefs.AppPreferences;

public class UserSessionUtil {
	public static boolean isTempUser() {
		return AppPreferences.getCurrentUser().equals("temp_user");
	}

	public static void clearUserInfo() {
		AppPreferences.setCurrentUser("");
		AppPreferences.setUserPassword("");
		AppPreferences.setUserToken("");
	}

	public static boolean isLoggedIn() {
		boolean isLoggedIn = true;
		String pwd = AppPreferences.getUserPassword();
		String token = AppPreferences.getUserToken();
		if (UserSessionUtil.isTempUser() || DeviceUtil.isEmpty(pwd) || DeviceUtil.isEmpty(token)) {
			isLoggedIn = false;
		}
		return isLoggedIn;
	}
}
