/*
 * Takes a free-text bug report and posts it in one request. The text is sent with the logged-in
 * user, the device model, the SDK level, the GCM registration state and the app version. The debug
 * log files and logcat are gzipped and attached as byte arrays. onCreate binds the text box and
 * the button, and onSendClick builds the parameters and starts the request. Either outcome of the
 * request closes the activity.
 */
package com.dorranor.telephony.banter.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gcm.GCMRegistrar;
import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.SeenUser;
import com.dorranor.telephony.banter.util.LogUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class BugreportActivity extends Activity {
	
	/**
	 * Both fields are set in onCreate; onSendClick uses them, so it works only after onCreate has
	 * run.
	 */
	private Button mSubmitButton;
	private EditText mReportText;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bugreport);
		
		mSubmitButton = (Button)findViewById(R.id.bugreport_submit_button);
		mReportText = (EditText)findViewById(R.id.bugreport_report_text);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Shows the spinner, hides the text box and disables the button before sending, so the button
	 * cannot be pressed again while the request is pending.
	 */
	public void onSendClick(View v) {
		ProgressBar spinning = (ProgressBar)findViewById(R.id.bugreport_progressbar);
		spinning.setVisibility(View.VISIBLE);
		
		mReportText.setVisibility(View.GONE);
		mSubmitButton.setEnabled(false);
		
		LoginManager loginManager = LoginManager.getInstance();
		SeenUser currentUser = loginManager.getUser();
		
		String currentUserDescription;
		// With no logged-in user the header still appears, as "Current user: <null>".
		if (currentUser != null) {
			currentUserDescription = currentUser.getDescription();
		} else {
			currentUserDescription = "<null>";
		}
		
		String reportText = mReportText.getText().toString();
		// The layout is a user line, a blank line, the user's text, another blank line, and then
		// one "Key:value" line per device fact, e.g. "Device Android Version:19".
		String report =
		"Current user: " + currentUserDescription + "\n" +
		"\n" +
		reportText + "\n" +
		"\n" +
		"Device Model:" + Build.MODEL + "\n" +
		"Device Android Version:" + Build.VERSION.SDK_INT + "\n" +
		"GCM Registered:" + GCMRegistrar.isRegistered(this) + "\n";
	
		Bundle postParams = new Bundle();
		postParams.putString("report", report);
		
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			// The version code goes out as a decimal string, e.g. 12 becomes "12", and the name
			// gets a suffix, e.g. "1.4 Android"; if the package lookup fails, both keys are left
			// out.
			postParams.putString("version", String.format("%d", packageInfo.versionCode));
			postParams.putString("short-version", packageInfo.versionName + " Android");
		} catch (PackageManager.NameNotFoundException e1) {}
		
		// Each debug file becomes its own bundle entry named after the file plus ".gz", e.g.
		// "app.log" becomes "app.log.gz"; an IOException drops only that file.
		List<File> logFiles = LogUtilities.getInstance().getDebugFiles();
		for (File file : logFiles) {
			try {
				FileInputStream is = new FileInputStream(file);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(os);
				
				long len = file.length();
				// The buffer is sized from the file's length at this moment, and the loop below
				// fills at most that many bytes.
				byte[] fileBytes = new byte[(int)len];

				// Read the whole file into the byte array
				int offset = 0;
				int numRead = 0;
				try {
					// read may return fewer bytes than asked for, so the loop advances offset
					// until the buffer is full or read returns -1 at the end of the stream.
					while (offset < fileBytes.length
							&& (numRead=is.read(fileBytes, offset, fileBytes.length-offset)) >= 0) {
						offset += numRead;
					}
				} finally {
					// Closing in finally releases the file even when read throws.
					is.close();
				}
			
				gzip.write(fileBytes);
				// finish() writes the gzip trailer into os; without it toByteArray would return an
				// incomplete stream.
				gzip.finish();
				
				postParams.putByteArray(file.getName() + ".gz", os.toByteArray());
			} catch (IOException e) {}
		}
		
		// Logcat is attached as "logcat.gz" only when getLogCat returns non-null text.
		String logCat = LogUtilities.getInstance().getLogCat();
		if (logCat != null) {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(os);
				gzip.write(logCat.getBytes());
				gzip.finish();
				postParams.putByteArray("logcat.gz", os.toByteArray());
			} catch (IOException e) {}
		}
		
		// Both listener callbacks call finish(), so the screen closes after success and after an
		// API error alike.
		BanterApiRequest request = new BanterApiRequest(this, "https://api.example/bugreport", null, postParams,
				new BanterApiRequest.RequestListener() {
					
					public void onComplete(JSONObject response) {
						BugreportActivity.this.finish();
					}
					
					public void onBanterApiException(BanterApiException e) {
						BugreportActivity.this.finish();
					}
					
				});
		request.start();
	}
	
}
