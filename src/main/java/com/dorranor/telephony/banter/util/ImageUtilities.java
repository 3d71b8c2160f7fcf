package com.dorranor.telephony.banter.util;

/**
 * Has no members and cannot be instantiated.
 */
public class ImageUtilities {

	/**
	 * Private to prevent instantiation.
	 */
	private ImageUtilities() { }
}
