/*
 * Static helpers for HTTP and web views: encodeUrl builds a URL-encoded query string from a Bundle
 * through the private encode, and clearCookies empties the web view cookie store. The class holds
 * no state and cannot be instantiated.
 */
package com.dorranor.telephony.banter.util;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetworkUtilities {

	/**
	 * Private constructor to prevent instantiation.
	 */
	private NetworkUtilities(){}

	/**
	 * Joins the parameters as "key=value&key=value", each part URL-encoded in UTF-8. A null value
	 * is sent empty.
	 */
	@SuppressWarnings("deprecation")
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Pairs follow the Bundle's key set order, which promises no insertion order; a Bundle
		// holding q = "a b" gives "q=a+b".
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(key)).append('=').append(encode(value == null ? "" : String.valueOf(value)));
		}
		return sb.toString();
	}

	/**
	 * Removes every cookie the web views hold, such as the Facebook session of the login dialog.
	 */
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context) {
		// createInstance has to run first, because CookieSyncManager.getInstance throws when no
		// instance was created.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
