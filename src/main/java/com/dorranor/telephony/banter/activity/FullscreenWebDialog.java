/*
 * Shows a URL in a full-screen dialog backed by a JavaScript-enabled WebView. Its client keeps
 * navigation inside the dialog and shows or hides a progress bar as pages start, finish or fail.
 * The WebView exists only from onCreate until terminateWebDialog, which tears it down.
 */
package com.dorranor.telephony.banter.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorranor.telephony.banter.R;

/**
 * Shows one web page, such as a Facebook profile, over the whole screen. Whoever shows it calls
 * terminateWebDialog when it is dismissed, which releases the WebView.
 */
public class FullscreenWebDialog extends Dialog {
	
	private static final String LOG_TAG = "FullscreenWebDialog";
	
	private String mUrl;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	
	public FullscreenWebDialog(Context context, String url) {
		// The system full-screen theme without a title bar is what makes the dialog cover the
		// screen.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mUrl = url;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreenweb);
		
		mProgressBar = (ProgressBar)findViewById(R.id.fullscreenweb_progressbar);
		mWebView = (WebView)findViewById(R.id.fullscreenweb_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new FullscreenWebViewClient());
		// Shown before loading starts; onPageStarted shows it again for each later page.
		mProgressBar.setVisibility(View.VISIBLE);
		mWebView.loadUrl(mUrl);
	}
	
	/**
	 * Stops the page and destroys the WebView. The dialog cannot load a page after this.
	 */
	public void terminateWebDialog() {
		// The null check makes a second call, or a call before onCreate, do nothing.
		if (mWebView != null) {
			mWebView.stopLoading();
			ViewGroup layout = (ViewGroup)findViewById(R.id.fullscreenweb_layout);
			// Detached from its parent before destroy, so the layout no longer holds a destroyed
			// view.
			layout.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
	}
	
	private class FullscreenWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links open in this dialog, not in the browser.
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(LOG_TAG, "Loading URL: " + url);
			// Shown again for each navigation, including links followed inside the dialog.
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.w(LOG_TAG, "onReceivedError: Code " + errorCode + " Desc:" + description + " Failed URL:" + failingUrl);
			// Hides the bar so a failed load does not leave it spinning.
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
