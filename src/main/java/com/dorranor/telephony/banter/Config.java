/*
 * Holds build-time constants only; the private constructor keeps the class from being
 * instantiated.
 */
package com.dorranor.telephony.banter;

/**
 * Build-time switches. A debug build keeps the phone's logs in their default place instead of the
 * app's log directory.
 */
public final class Config {

	public static final boolean DEBUG = false;

	private Config() {}
}
