package com.dorranor.telephony.banter.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Host setting: getTabHost returns the TabHost of the content view, as on a device, instead of
 * a detached one.
 */
@Implements(TabActivity.class)
public class DeviceTabActivity extends ShadowActivityGroup {
}
