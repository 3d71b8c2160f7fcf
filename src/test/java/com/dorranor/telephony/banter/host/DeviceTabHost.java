package com.dorranor.telephony.banter.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: tabs are made by the framework's own TabHost, as on a device, instead of
 * Robolectric's shadow, which only records them.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

	/** The framework's own tab specs, whose indicators and contents the TabHost makes. */
	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}
}
