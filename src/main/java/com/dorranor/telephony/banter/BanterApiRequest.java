/*
 * Performs one HTTP call to the API and reports the parsed JSON answer. start spawns a thread that
 * runs perform. perform builds the URL, redirects it to the banter.api.base override when that is
 * set, sends a multipart POST body when POST parameters exist, and parses the reply. Any JSON
 * carrying an error key, and any I/O or parse failure, becomes a BanterApiException. deliver then
 * hops to the main looper, where the cancel flag decides whether the listener hears of it, and the
 * two special error codes fire a broadcast either way.
 */
package com.dorranor.telephony.banter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorranor.telephony.banter.util.NetworkUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the Banter API. The GET parameters go in the query, the POST parameters (if any) as
 * a multipart/form-data body, byte arrays as files. The request runs on its own thread and the
 * listener is called on the main thread, unless the request was cancelled first.
 *
 * When the system property banter.api.base (e.g. http://127.0.0.1:8099) is set, the request goes
 * there instead of the scheme, host and port of its URL.
 */
public class BanterApiRequest {

	private static final String LOG_TAG = "Seen";

	public static final String PROPERTY_API_BASE = "banter.api.base";

	private final Context mContext;
	private final String mUrl;
	private final Bundle mGetParams;
	private final Bundle mPostParams;
	private final RequestListener mListener;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because it is set on the caller's thread and read in the main-thread runnable; once
	 * true it is never reset.
	 */
	private volatile boolean mCancelled = false;

	public interface RequestListener {
		public void onComplete(JSONObject response);
		public void onBanterApiException(BanterApiException e);
	}

	public BanterApiRequest(Context context, String url, Bundle getParams, Bundle postParams, RequestListener listener) {
		mContext = context;
		mUrl = url;
		mGetParams = getParams;
		mPostParams = postParams;
		mListener = listener;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject response = null;
				BanterApiException exception = null;
				try {
					response = perform();
					// Either key alone marks a failure: a missing error_code gives code 0, and a
					// missing message gives "Unknown error". The code comes from the body's
					// error_code, not from the HTTP status.
					if (response.has(LoginManager.KEY_ERROR_CODE) || response.has(LoginManager.KEY_ERROR_MESSAGE)) {
						exception = new BanterApiException(response.optString(LoginManager.KEY_ERROR_MESSAGE, "Unknown error"),
								response.optInt(LoginManager.KEY_ERROR_CODE, 0));
					}
				} catch (IOException e) {
					// Transport failures carry code 0 and so never trigger a broadcast; this
					// includes the "HTTP <status>" that perform throws for an unreadable error
					// reply.
					exception = new BanterApiException("Network error: " + e, 0);
				} catch (JSONException e) {
					exception = new BanterApiException("Invalid response: " + e.getMessage(), 0);
				}
				// Called on every path; when both values are set, the exception wins in deliver.
				deliver(response, exception);
			}
		}, "BanterApiRequest").start();
	}

	/**
	 * Neither callback is called after this, even when the answer has already arrived.
	 */
	public void cancel() {
		mCancelled = true;
	}

	private void deliver(final JSONObject response, final BanterApiException exception) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (exception != null) {
					Log.w(LOG_TAG, "BanterApiRequest " + path() + " failed: " + exception.getMessage());
					String action = null;
					// The broadcast action is chosen before the cancel check, so a cancelled
					// request still announces an invalid token or a too-old version.
					if (exception.getErrorCode() == BanterApiException.ERROR_INVALID_TOKEN) {
						action = LoginManager.ACTION_INVALID_TOKEN;
					} else if (exception.getErrorCode() == BanterApiException.ERROR_TOO_OLD_VERSION) {
						action = LoginManager.ACTION_TOO_OLD_VERSION;
					}
					// Read on the main thread at delivery time, so a cancel made after the worker
					// finished but before this runnable runs still suppresses the callback.
					if (!mCancelled && mListener != null) {
						mListener.onBanterApiException(exception);
					}
					if (action != null) {
						mContext.sendBroadcast(new Intent(action));
					}
				} else if (!mCancelled && mListener != null) {
					mListener.onComplete(response);
				}
			}
		});
	}

	private JSONObject perform() throws IOException, JSONException {
		String url = mUrl;
		if (mGetParams != null && !mGetParams.isEmpty()) {
			url += (url.indexOf('?') < 0 ? '?' : '&') + NetworkUtilities.encodeUrl(mGetParams);
		}
		String base = System.getProperty(PROPERTY_API_BASE);
		if (base != null && base.length() > 0) {
			// One trailing slash is dropped so that joining it with the path, which starts with
			// '/', does not double the slash.
			if (base.endsWith("/")) {
				base = base.substring(0, base.length() - 1);
			}
			url = base + new URL(url).getFile();
		}

		// The setting is multiplied by 1000 because both connection timeouts take milliseconds;
		// for example, 30 becomes 30000.
		int timeout = LoginManager.getInstance().getHttpTimeout() * 1000;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestProperty("User-Agent", userAgent());
			// A null POST bundle makes a GET; an empty but non-null bundle still makes a POST
			// whose body is only the closing boundary.
			if (mPostParams != null) {
				// A random boundary per request keeps it from matching any part's content by
				// chance.
				String boundary = "----BanterApi" + UUID.randomUUID().toString();
				byte[] body = multipartBody(mPostParams, boundary);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				// The length is known in advance, so the body streams with a Content-Length
				// instead of being buffered by the connection.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream os = connection.getOutputStream();
				os.write(body);
				os.close();
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, which is null when the
			// server sent no body.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + status);
			}
			String text = new String(readAll(in), "UTF-8");
			JSONObject response;
			try {
				response = new JSONObject(text);
			} catch (JSONException e) {
				// An error status with a non-JSON body is reported as a transport failure; a
				// success status with a non-JSON body is reported as an invalid response.
				if (status >= 400) {
					throw new IOException("HTTP " + status);
				}
				throw e;
			}
			return response;
		} finally {
			// Runs on every path, including the exceptions above.
			connection.disconnect();
		}
	}

	/**
	 * Names the app as HomeActivity.registerSip does for the phone, e.g.
	 * "com.dorranor.telephony.banter-12-1.2/Android/\"<fingerprint>\"".
	 */
	private String userAgent() {
		String packageName = mContext.getPackageName();
		String appFragment = packageName;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
			// When the package lookup fails, the name-and-version part falls back to the bare
			// package name.
			appFragment = packageName + "-" + packageInfo.versionCode + "-" + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(LOG_TAG, "Unable to find package name.");
		}
		return appFragment + "/Android" + "/\"" + Build.FINGERPRINT + "\"";
	}

	/**
	 * Builds the whole body in memory. Each key becomes one part opened by "--boundary": a byte
	 * array is sent as an octet-stream file named after the key, anything else as UTF-8 text via
	 * String.valueOf, and null as an empty string. Each part ends with CRLF and the body ends with
	 * "--boundary--". Bundle.get is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private static byte[] multipartBody(Bundle params, String boundary) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(key).append('"');
			if (value instanceof byte[]) {
				// The filename ends the disposition line here, while the text branch starts its
				// line break before Content-Type, so both branches close that line.
				head.append("; filename=\"").append(key).append("\"\r\n");
				head.append("Content-Type: application/octet-stream\r\n\r\n");
				os.write(head.toString().getBytes("UTF-8"));
				os.write((byte[]) value);
			} else {
				head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
				os.write(head.toString().getBytes("UTF-8"));
				os.write((value == null ? "" : String.valueOf(value)).getBytes("UTF-8"));
			}
			// Ends the part's content before the next boundary line.
			os.write("\r\n".getBytes("UTF-8"));
		}
		os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return os.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			// Reads until read returns -1; the stream is closed even if a read throws.
			while ((n = in.read(buffer)) >= 0) {
				os.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return os.toByteArray();
	}

	private String path() {
		// Strips any query already in the constructor URL so the warning logs only the path; GET
		// parameters are never part of mUrl.
		int query = mUrl.indexOf('?');
		return query < 0 ? mUrl : mUrl.substring(0, query);
	}
}
