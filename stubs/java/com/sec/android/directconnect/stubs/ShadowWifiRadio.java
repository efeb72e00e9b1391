/*
 * Stand-in for the Wi-Fi and hotspot radio: a Robolectric shadow of WifiManager. It records Wi-Fi
 * switched on and off in Platform's events and keeps the mobile hotspot state, disabled unless a
 * run sets it, which Robolectric's own shadow does not answer.
 */
package com.sec.android.directconnect.stubs;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {
	static volatile int apState = WifiManager.WIFI_AP_STATE_DISABLED;

	@Implementation
	@Override
	protected boolean setWifiEnabled(boolean enabled) {
		Platform.event("radio: Wi-Fi " + (enabled ? "on" : "off"));
		return super.setWifiEnabled(enabled);
	}

	@Implementation
	protected int getWifiApState() {
		return apState;
	}

	@Implementation
	protected boolean stopSoftAp() {
		Platform.event("radio: hotspot off");
		apState = WifiManager.WIFI_AP_STATE_DISABLED;
		return true;
	}

	public static void reset() {
		apState = WifiManager.WIFI_AP_STATE_DISABLED;
	}
}
