/*
 * Drives sign-in in two steps. The Facebook dialog yields auth values that LoginManager stores,
 * and then the API "me" request fills in the account; only a stored "me" result ends the screen
 * with RESULT_OK. A saved Facebook auth skips straight to the second step. The start button and
 * spinner mirror whether the "me" request is running, and failures re-enable the button so the
 * user can try again.
 */
package com.dorranor.telephony.banter.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.FbLoginDialog;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenApplication;
import com.dorranor.telephony.banter.util.UIUtilities;

import org.json.JSONObject;

/**
 * Started by HomeActivity for a result while there is no "me" response. Signs in through the
 * Facebook dialog, makes the "me" request and returns RESULT_OK once it has been applied. Back
 * returns RESULT_CANCELED, which finishes HomeActivity too.
 */
public class LoginActivity extends Activity {
	
	private static final String LOG_TAG = "LoginActivity";
	
	/** The message HomeActivity.logout passes, shown when the screen opens. */
	public static final String EXTRA_REASON = "reason";
	
	/**
	 * Requested from Facebook when the login dialog opens.
	 */
	private static final String[] FACEBOOK_PERMISSIONS = new String[] {"offline_access", "user_groups"};
	
	private LoginManager mLoginManager;
	private Button mStartButton;
	private ProgressBar mSpinner;
	private FbLoginDialog mLoginDialog;
	private BanterApiRequest mMeRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		// A rotation would recreate the screen and lose the open dialog or request.
		if (!SeenApplication.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mLoginManager = LoginManager.getInstance();
		mStartButton = (Button)findViewById(R.id.login_start_button);
		mSpinner = (ProgressBar)findViewById(R.id.login_progress_spinner);
		mSpinner.setVisibility(View.GONE);
		
		String reason = getIntent().getStringExtra(EXTRA_REASON);
		// Shown once on creation; without a reason there is no alert.
		if (reason != null) {
			UIUtilities.showAlert(this, "Seen", reason);
		}
		
		// A saved token only needs the "me" request.
		if (mLoginManager.getHasFacebookAuth()) {
			// Runs before the user can press the button, which doMeRequest disables.
			doMeRequest();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Another login screen, started on top of this one, may have completed the login already.
		if (mLoginManager.getHasMeRequest()) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled so its listener does not call finish or show an alert on a destroyed screen.
		if (mMeRequest != null) {
			mMeRequest.cancel();
		}
		// A dialog still showing is dismissed so it does not outlive the activity's window.
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
	}
	
	public void onLoginClick(View v) {
		// Each press creates and shows a new dialog, replacing the reference to any earlier one.
		mLoginDialog = new FbLoginDialog(this, FACEBOOK_PERMISSIONS, new FbLoginDialog.FacebookLoginDialogListener() {
			// The dialog may call back from the page's JavaScript thread.
			@Override
			public void onComplete(final Bundle values) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The order matters: the auth values are stored before the flag is set and
						// before doMeRequest reads the access token.
						mLoginManager.updateFromFacebookAuth(LoginActivity.this, values);
						mLoginManager.setHasFacebookAuth(true);
						doMeRequest();
					}
				});
			}
			
			@Override
			public void onError(int errorCode, final String errorMessage) {
				Log.w(LOG_TAG, "Facebook login error: " + errorCode + " : " + errorMessage);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The alert is shown on the UI thread, and the button stays enabled for
						// another try.
						UIUtilities.showAlert(LoginActivity.this, "Error!", errorMessage);
					}
				});
			}
		});
		mLoginDialog.show();
	}
	
	/**
	 * The "me" request as HomeActivity makes it. The button stays disabled while it runs.
	 */
	private void doMeRequest() {
		mStartButton.setEnabled(false);
		mSpinner.setVisibility(View.VISIBLE);
		
		Bundle getParams = new Bundle();
		getParams.putString("access_token", mLoginManager.getAccessToken());
		mMeRequest = new BanterApiRequest(this, "https://api.example/me", getParams, null, new BanterApiRequest.RequestListener() {
			@Override
			public void onComplete(JSONObject response) {
				Log.i(LOG_TAG, "onComplete doMeRequest");
				mMeRequest = null;
				// The answer is applied first; getHasMeRequest then tells whether it held enough
				// to finish.
				mLoginManager.updateFromMeRequest(LoginActivity.this, response);
				if (mLoginManager.getHasMeRequest()) {
					setResult(RESULT_OK);
					finish();
				} else {
					// A successful reply that LoginManager did not accept is treated like a
					// failure.
					onMeRequestFailed("The Seen server did not return your account details. Please try again.");
				}
			}
			
			@Override
			public void onBanterApiException(BanterApiException e) {
				Log.w(LOG_TAG, "Banter API exception: " + e);
				mMeRequest = null;
				onMeRequestFailed(e.getMessage());
			}
		});
		mMeRequest.start();
	}
	
	/**
	 * Undoes doMeRequest's button and spinner state, then reports the message.
	 */
	private void onMeRequestFailed(String message) {
		mSpinner.setVisibility(View.GONE);
		mStartButton.setEnabled(true);
		UIUtilities.showAlert(this, "Banter API Error!", message);
	}
}
