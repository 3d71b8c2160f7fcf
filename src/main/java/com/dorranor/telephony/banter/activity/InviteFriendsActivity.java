/*
 * Loads Facebook's app-request dialog in a WebView, passing the app id, invite message, redirect
 * URL, access token and touch display as query parameters, plus a "to" recipient when the intent
 * names one. finishOnRedirect checks navigations from three callbacks, so reaching the redirect
 * URL closes the screen whether it is intercepted, started or fails to load.
 */
package com.dorranor.telephony.banter.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.util.NetworkUtilities;

/**
 * Shows Facebook's app request page, addressed to one friend when EXTRA_UID is given. The screen
 * closes when the page reaches the redirect URL, whether the requests were sent or skipped.
 */
public class InviteFriendsActivity extends Activity {
	
	private static final String LOG_TAG = "InviteFriendsActivity";
	
	public static final String EXTRA_UID = "com.dorranor.telephony.banter.uid";
	
	private static final String FACEBOOK_APP_REQUESTS_URL = "https://m.facebook.com/dialog/apprequests";
	
	private WebView mWebView;
	private ProgressBar mSpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitefriends);
		
		mSpinner = (ProgressBar)findViewById(R.id.invitefriends_progress_spinner);
		mWebView = (WebView)findViewById(R.id.invitefriends_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new InviteWebViewClient());
		
		Bundle params = new Bundle();
		params.putString("app_id", LoginManager.FACEBOOK_APP_ID);
		params.putString("message", LoginManager.BANTER_INVITE_MESSAGE);
		params.putString("redirect_uri", LoginManager.FACEBOOK_REDIRECT_URL);
		params.putString("access_token", LoginManager.getInstance().getAccessToken());
		params.putString("display", "touch");
		
		// Without the extra, no "to" parameter is sent.
		String uid = getIntent().getStringExtra(EXTRA_UID);
		if (uid != null) {
			params.putString("to", uid);
		}
		
		mSpinner.setVisibility(View.VISIBLE);
		mWebView.loadUrl(FACEBOOK_APP_REQUESTS_URL + "?" + NetworkUtilities.encodeUrl(params));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any page still loading once the screen is gone.
		mWebView.stopLoading();
	}
	
	/**
	 * Finishes the screen when the URL is the redirect URL, which the WebView itself cannot load.
	 */
	private boolean finishOnRedirect(String url) {
		// A prefix match, so the redirect URL with a query appended still counts.
		if (url != null && url.startsWith(LoginManager.FACEBOOK_REDIRECT_URL)) {
			finish();
			return true;
		}
		return false;
	}
	
	private class InviteWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the redirect; any other URL loads in
			// place.
			return finishOnRedirect(url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(LOG_TAG, "Loading URL: " + url);
			// Repeats the check for loads that do not pass through shouldOverrideUrlLoading, such
			// as the first loadUrl; the spinner shows only when the screen stays open.
			if (!finishOnRedirect(url)) {
				mSpinner.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.w(LOG_TAG, "onReceivedError: Code " + errorCode + " Desc:" + description + " Failed URL:" + failingUrl);
			mSpinner.setVisibility(View.GONE);
			// A failed load of the redirect URL still closes the screen; any other failure leaves
			// the page up with the spinner hidden.
			finishOnRedirect(failingUrl);
		}
	}
}
