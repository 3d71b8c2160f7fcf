/*
 * Shows a login page inside a dialog and hands its outcome to a FacebookLoginDialogListener. The
 * constructor builds the authorize URL, and onCreate builds a title bar and a WebView that loads
 * that URL. FbWebViewClient controls which pages may load and shows or hides a spinner. When a
 * page under HANDBACK_URL finishes loading, it injects script that reads four hidden fields and
 * calls passData on the object registered as HANDBACK. That leads to finishWithData, which
 * dismisses the dialog and calls onComplete or onError; cancelling, a load error and a
 * page-reported error all end in onError.
 */
package com.dorranor.telephony.banter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorranor.telephony.banter.util.NetworkUtilities;

public class FbLoginDialog extends Dialog {

	static final int FB_BLUE = 0xFF6D84B4;
	/**
	 * Amounts in dp taken off the display's width (index 0) and height (index 1) so the dialog
	 * leaves a border; landscape leaves less at the sides than portrait.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
    static final int PADDING = 2;
    private String mUrl;
    private FacebookLoginDialogListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private LinearLayout mContent;
    private TextView mTitle;
    /**
     * Shared params that make the WebView fill the space left in mContent under the title.
     */
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    private static final String LOG_TAG = "FacebookDialog";
    static final int MARGIN = 4;
    // The page that hands the login result back; it is reached over TLS so the token is not sent in clear.
    static final String HANDBACK_URL = "https://handback.example/auth";

    /**
     * The URL is fixed here, before onCreate runs; every exit path calls the listener without a
     * null check, so it must not be null.
     */
    public FbLoginDialog(Context context, String[] permissions, FacebookLoginDialogListener listener) {
        super(context);
        mUrl = authoriseUrlWithPermissions(permissions);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A back-press cancel, and a cancel relayed from the spinner, both end here and report
        // code 400.
        setOnCancelListener(new OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
                 mListener.onError(400, "Login Cancelled");
             }
        });
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");
        // Cancelling the spinner while a page loads cancels the whole login, which reaches the 400
        // handler above.
        mSpinner.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                FbLoginDialog.this.cancel();
            }
        });
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // mContent must exist before these run, because both add views to it; the title is added
        // first so it sits above the web view. setUpTitle also requests the no-title window
        // feature, which has to happen before addContentView below.
        setUpTitle();
        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions;
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	dimensions = DIMENSIONS_DIFF_LANDSCAPE;
        } else {
        	dimensions = DIMENSIONS_DIFF_PORTRAIT;
        }
        // Each dp margin is converted to pixels and rounded. In portrait at density 1.5,
        // 40*1.5+0.5 = 60.5 gives 60 and 60*1.5+0.5 = 90.5 gives 90, so a 480x800 display gets a
        // 420x710 content area.
        addContentView(mContent, new LinearLayout.LayoutParams(display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)), display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
    }
    
    /**
     * The client is detached first so that no later onPageFinished or onReceivedError call reaches
     * the dialog while it closes; the spinner is closed too, since it is a separate window.
     */
    public void dismiss() {
        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
        mSpinner.dismiss();
        super.dismiss();
    }
    
    /**
     * Joins the permissions with commas into scope, so {"email","user_likes"} gives
     * "email,user_likes", then encodes all four parameters onto the authorize endpoint with
     * NetworkUtilities.encodeUrl. redirect_uri is HANDBACK_URL, which is how the flow ends on the
     * page that onPageFinished watches for.
     */
    private String authoriseUrlWithPermissions(String[] permissions) {
        Bundle params = new Bundle();
        String scope = TextUtils.join(",", permissions);
        params.putString("scope", scope);
        params.putString("client_id", "YOUR_FACEBOOK_APP_ID");
        params.putString("redirect_uri", HANDBACK_URL);
        params.putString("display", "touch");
        String url = "https://graph.facebook.com/oauth/authorize" + "?" + NetworkUtilities.encodeUrl(params);
        return url;
    }
    
    private void setUpTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTitle = new TextView(getContext());
        mTitle.setText("Facebook");
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setBackgroundColor(FB_BLUE);
        // Left padding is MARGIN + PADDING = 6; the other sides get 4.
        mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
        mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
        mContent.addView(mTitle);
    }
    
    //Custom JS Interface for Facebook page to call to return URL params
    private class FbWebViewJsInterface {
    	
    	/**
    	 * Called by the injected script on the thread the WebView uses for JavaScript calls, not
    	 * the UI thread. It only forwards the four field values, each of which is an empty string
    	 * when its element was missing.
    	 */
    	public void passData(String token, String uid, String errorCode, String errorMessage) {
    		finishWithData(token, uid, errorCode, errorMessage);
    	}
    }
    
    private class FbWebViewClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Only Facebook's pages and the handback page load here, as they alone may call HANDBACK.
        	Uri uri = Uri.parse(url);
        	String host = uri.getHost();
        	return !(url.startsWith(HANDBACK_URL) || ("https".equals(uri.getScheme()) && host != null
        			&& (host.equals("facebook.com") || host.endsWith(".facebook.com"))));
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(LOG_TAG, "onReceivedError: Code " + errorCode + " Desc:" + description + " Failed URL:" + failingUrl);
            // Closes the dialog before reporting, and passes the WebView's own error code (one of
            // the negative WebViewClient.ERROR_* values) straight to onError.
            dismiss();
            FbLoginDialog.this.mListener.onError(errorCode, description);
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.d(LOG_TAG, "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Shown on every navigation, including redirects, and hidden again in onPageFinished
            // or dismiss.
            FbLoginDialog.this.mSpinner.show();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // An empty or missing page title leaves the title bar text as it was.
            String title = FbLoginDialog.this.mWebView.getTitle();
            if (title != null && title.length() > 0) {
            	FbLoginDialog.this.mTitle.setText(title);
            	Log.d(LOG_TAG, "Title: " + title + " for url: " + url);
            }
            FbLoginDialog.this.mSpinner.dismiss();
            // This is a prefix match, so the handback URL with a query string or fragment still
            // counts. The script relies on JavaScript being enabled in setUpWebView, and it maps
            // each absent element to an empty string, which finishWithData reads as no error.
            if (url.startsWith(HANDBACK_URL)) {
            	//Read the result fields from the page and hand them back through the JS interface
            	FbLoginDialog.this.mWebView.loadUrl(
            			"javascript:" +
            			"var tokenId = document.getElementById('token');" +
            			"var token = (tokenId !== null) ? tokenId.value : '';" +
            			"var uidId = document.getElementById('uid');" +
            			"var uid = (uidId !== null) ? uidId.value : '';" +
            			"var errorCodeId = document.getElementById('error_code');" +
            			"var errorCode = (errorCodeId !== null) ? errorCodeId.value : '';" +
            			"var errorMessageId = document.getElementById('error_message');" +
            			"var errorMessage = (errorMessageId !== null) ? errorMessageId.value : '';" +
            			"window.HANDBACK.passData(token, uid, errorCode, errorMessage);");
            }
        }
    }
    
    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The client is set before the first loadUrl so that the start page already goes through
        // the URL filter and the spinner handling.
        mWebView.setWebViewClient(new FbWebViewClient());
        // Needed both by the login pages and by the javascript: URL injected at the handback page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        // The injected script calls this object as window.HANDBACK.
        mWebView.addJavascriptInterface(new FbWebViewJsInterface(), "HANDBACK");
        mContent.addView(mWebView);
    }
    
    /**
     * The dismiss is only posted, so the listener below may be called before the dialog has
     * closed. Success needs both errorCode and errorMessage to be empty. Otherwise the code is
     * parsed: "190" gives 190, while an empty or non-numeric code such as "OAuthException" keeps
     * 500.
     */
    private void finishWithData(String token, String uid, String errorCode, String errorMessage) {
    	// The page's script has run: the dialog closes now, on the web view's thread.
    	mWebView.post(new Runnable() {
    		public void run() {
    			dismiss();
    		}
    	});
    	// Bundle our parameters up and pass the result on to the original class
    	if (errorCode.equalsIgnoreCase("") && errorMessage.equalsIgnoreCase("")) {
    		Bundle values = new Bundle();
    		values.putString("access_token", token);
    		values.putString("uid", uid);
    		mListener.onComplete(values);
    	} else {
    		Log.d("Seen", "Error: " + errorCode + " : " + errorMessage);
    		int code = 500;
    		try {
	    		code = Integer.parseInt(errorCode);
    		} catch(NumberFormatException ex) {
    			//nothing, keep default
    		}
    		mListener.onError(code, errorMessage);
    	}
    }
    
    /**
     * onComplete gets a Bundle with "access_token" and "uid". onError gets 400 on cancel, a
     * WebView error code on a load failure, or the page's code (500 when it can't be parsed)
     * together with its message.
     */
    public interface FacebookLoginDialogListener {
    	void onComplete(Bundle bundle);
    	void onError(int errorCode, String errorMessage);
    }
}
