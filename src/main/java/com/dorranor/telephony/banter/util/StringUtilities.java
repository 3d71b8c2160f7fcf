/*
 * Hashes strings to MD5 hex and stores or reads string pairs in one private shared-preferences
 * file.
 */
package com.dorranor.telephony.banter.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtilities {

	private static final String SHARED_PREFERENCES_NAME = "shared_prefs";
	
	/**
	 * Private constructor to prevent instantiation.
	 */
	private StringUtilities(){}

	public static String md5Sum(String ip) {

		if (ip == null){
			return null;
		}

		String md5;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so for non-ASCII input the hash depends
			// on it.
			byte[] messageDigest = md.digest(ip.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			// toString(16) drops leading zeros, and the signum of 1 avoids a minus sign; a digest
			// starting with byte 0x0f gives 31 digits, padded back to 32.
			md5 = number.toString(16);
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
		} catch (NoSuchAlgorithmException e) {
			md5 = null;
		}
		return md5;
	}
	
	public static void savePair(Context context, String tag, String val) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor;
    	editor = sharedPrefs.edit();
        editor.putString(tag, val);
        // commit writes synchronously before returning.
        editor.commit();
    }

	public static String getPair(Context context, String tag, String val) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// val is the default returned when tag is absent.
    	return sharedPrefs.getString(tag, val);    	
    }

}
