/*
 * Presents the app's settings screen from an XML preference resource and wires its entries to
 * behaviour. The version entry shows the installed versionName and versionCode, and the licence
 * entry opens a web page. The privacy and push entries send each change to a remote service before
 * the stored value changes. Both change listeners return false so Android leaves the preference
 * untouched, show a progress dialog, and write the new value only from the success callback. A
 * failure shows an alert and leaves the old value in place, and the push entry can be used only
 * once a push registration id exists.
 */
package com.dorranor.telephony.banter.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Window;

import com.google.android.gcm.GCMRegistrar;
import com.dorranor.telephony.banter.BanterApiException;
import com.dorranor.telephony.banter.BanterApiRequest;
import com.dorranor.telephony.banter.LoginManager;
import com.dorranor.telephony.banter.R;
import com.dorranor.telephony.banter.util.UIUtilities;

import org.json.JSONObject;

public class SettingsActivity extends PreferenceActivity
{
    /**
     * Keys passed to findPreference. Each must match a key in the preferences resource, or the
     * lookup returns null.
     */
    public static final String KEY_SEEN_VERSION = "seen_version";
    public static final String KEY_EULA = "seen_eula";
    public static final String KEY_PRIVACY = "privacy";
    public static final String KEY_PUSH = "alert_push";
    public static final String KEY_SUBMIT_LOGS = "submit_call_logs";
    public static final String KEY_CAMERA_ORIENTATION = "camera_orientation";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
               
        /* Text field */ 
        final Preference seenVersionPref = findPreference(KEY_SEEN_VERSION);
        
        // Shown when the package lookup fails, because the empty catch block below leaves this
        // value unchanged.
        String versionString = "unknown";
        
        final PackageManager packageManager = getPackageManager();
        
        try
        {
            String packageName = getPackageName();
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            // Produces text such as "2.1 (42)", which is versionName followed by versionCode in
            // parentheses.
            versionString = info.versionName + " (" + info.versionCode + ")"; 
        }
        catch(PackageManager.NameNotFoundException e)
        {
        }
                
        seenVersionPref.setSummary(versionString);
        
        /* EULA button */
        Preference eulaPref = findPreference(KEY_EULA);
        
        eulaPref.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener()
                {
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Hands the licence page to whatever app handles VIEW for an http URI.
                        // Returning true marks the click as handled.
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setData(Uri.parse("http://www.videochat.example/licenses.html"));
                        startActivity(i);
                        return true;
                    }
                }
        );
        
        /* Privacy Setting */
        final ListPreference privacyPref = (ListPreference)findPreference(KEY_PRIVACY);
        
        privacyPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener()
                {
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        // The list preference delivers the chosen entry value as a String.
                        final String newPrivacy = (String)newValue;
                        
                        LoginManager loginManager = LoginManager.getInstance();
                        // The request carries the access token and the proposed privacy value. The
                        // stored preference is not touched at this point.
                        Bundle getParams = new Bundle();
                        getParams.putString("access_token", loginManager.getAccessToken());
                        getParams.putString("privacy", newPrivacy);
                                  
                        /* Put up an indeterminate progress dialog */
                        final ProgressDialog spinner = new ProgressDialog(SettingsActivity.this);
                        // Window features must be requested before the dialog is shown, which
                        // happens further down.
                        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE); 
                        spinner.setMessage("Updating privacy setting...");
                      
                        final BanterApiRequest request;
                        
                        // The request is built before the cancel listener is attached, because
                        // that listener needs the final request reference in order to cancel it.
                        request = new BanterApiRequest(
                                SettingsActivity.this,
                                "https://api.videochat.example/privacy",
                                getParams,
                                null,
                                new BanterApiRequest.RequestListener()
                                {
                                    public void onComplete(JSONObject response) 
                                    {
                                        spinner.dismiss();
                                         
                                        /* Update the settings info */
                                        final SharedPreferences.Editor editor = privacyPref.getEditor();
                                        // Written by hand because returning false from this
                                        // listener kept Android from persisting the value.
                                        // setValue then updates the list's selected entry.
                                        editor.putString(privacyPref.getKey(), newPrivacy);
                                        editor.commit();
                                               
                                        privacyPref.setValue(newPrivacy);
                                    } 
                                  
                                    public void onBanterApiException(BanterApiException e) 
                                    {
                                        final String message = e.getMessage();
                                        
                                        // Posted to the UI thread so the alert and the dismissal
                                        // run there, whichever thread reports the error.
                                        SettingsActivity.this.runOnUiThread(
                                                new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        UIUtilities.showAlert(SettingsActivity.this, "Banter API Error!", message);
                                                        spinner.dismiss();
                                                    }
                                                }
                                        );
                                    }    
                                }
                        ); 
                        
                        spinner.setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // Backing out of the dialog cancels the pending request,
                                        // and the preference keeps its old value unless onComplete
                                        // has already run.
                                        request.cancel();
                                    }
                                }
                        ); 
                        
                        // The dialog is shown before the request starts so progress is visible for
                        // the whole call.
                        spinner.show();
                        request.start();
                         
                        // Returning false rejects the change for now. The new value is applied
                        // only in onComplete, after the server accepts it.
                        return false;
                    }
                }
        );
    
        final CheckBoxPreference pushPref = (CheckBoxPreference) findPreference(KEY_PUSH);
        
        final String deviceId = GCMRegistrar.getRegistrationId(this);
        
        // A null or empty registration id disables the checkbox and makes it unselectable. The
        // else branch re-enables it explicitly, so the state always follows the current id.
        if (deviceId == null || deviceId.equalsIgnoreCase(""))
        {
            pushPref.setEnabled(false);
            pushPref.setSelectable(false);
        }
        else
        {
            pushPref.setEnabled(true);
            pushPref.setSelectable(true);
        }
        
        pushPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener()
                {
                    public boolean onPreferenceChange(Preference preference, Object newValue)
                    {
                        // CheckBoxPreference passes its proposed checked state as a Boolean, which
                        // is unboxed here.
                        final boolean newPushOn = (Boolean)newValue;
                        
                        /* Put up an indeterminate progress dialog */
                        final ProgressDialog spinner = new ProgressDialog(SettingsActivity.this);
                        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE); 
                        spinner.setMessage("Updating push setting...");
                        // Shown before setGCMOn, which may fail at once and dismiss it.
                        spinner.show();
                      
                        LoginManager loginManager = LoginManager.getInstance();
                        // The outcome arrives through the listener. The checkbox flips only in
                        // onSettingChangeSuccessful, never directly from this method.
                        loginManager.setGCMOn(SettingsActivity.this, newPushOn, new LoginManager.GCMSettingChangedListener()
                                {
                                    public void onSettingChangeSuccessful()
                                    {
                                        spinner.dismiss();
                                        // Only setChecked is posted to the UI thread. The dismiss
                                        // before it runs on whichever thread delivered the
                                        // callback.
                                        SettingsActivity.this.runOnUiThread(
                                                new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        pushPref.setChecked(newPushOn);
                                                    }
                                                }
                                        );
                                    }
                                    
                                    public void onSettingChangeFailed(String error)
                                    {
                                        // Copied into a final local so the Runnable below can
                                        // capture it.
                                        final String errorMsg = error;
                                        
                                        SettingsActivity.this.runOnUiThread(
                                                new Runnable()
                                                {
                                                    public void run()
                                                    {
                                                        UIUtilities.showAlert(SettingsActivity.this, "Error!", errorMsg);
                                                        spinner.dismiss();
                                                    }
                                                }
                                        );
                                    }
                                }
                        );
                        
                        // Cancelling the dialog only hides it. setGCMOn keeps going, and a later
                        // success callback can still tick the checkbox.
                        spinner.setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // Nothing
                                    }
                                }
                        ); 
                         
                        // As with privacy, false keeps the old checked state until setGCMOn
                        // reports success.
                        return false;
                    }
                }
        );
    }
}
