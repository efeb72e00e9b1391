/*
 * Stand-in for the Wi-Fi Direct radio: a Robolectric shadow of WifiP2pManager. It adds what the
 * service calls and Robolectric's own shadow lacks: discovery, the peer list that the radio sees,
 * listening, the external approver that an incoming request is handed to, and the group that the
 * radio is in. Each request of the app is recorded in Platform's events.
 */
package com.sec.android.directconnect.stubs;

import android.net.MacAddress;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {
	/** The devices that the radio sees now. */
	static volatile List<WifiP2pDevice> peers = new ArrayList<>();
	/** The group that the radio is in, or null. */
	static volatile WifiP2pGroup group;
	static volatile WifiP2pManager.ExternalApproverRequestListener approver;

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@Implementation
	protected void discoverPeers(Channel c, ActionListener listener) {
		Platform.event("radio: discover peers");
		post(listener::onSuccess);
	}

	@Implementation
	protected void requestPeers(Channel c, WifiP2pManager.PeerListListener listener) {
		WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
		post(() -> listener.onPeersAvailable(list));
	}

	@Implementation
	protected void startListening(Channel c, ActionListener listener) {
		Platform.event("radio: listen");
		post(listener::onSuccess);
	}

	@Implementation
	protected void addExternalApprover(Channel c, MacAddress address,
			WifiP2pManager.ExternalApproverRequestListener listener) {
		approver = listener;
	}

	@Implementation
	protected void removeExternalApprover(Channel c, MacAddress address, ActionListener listener) {
		approver = null;
	}

	@Implementation
	@Override
	protected void connect(Channel c, WifiP2pConfig config, ActionListener listener) {
		Platform.event("radio: connect " + config.deviceAddress);
		super.connect(c, config, listener);
	}

	@Implementation
	@Override
	protected void removeGroup(Channel c, ActionListener listener) {
		Platform.event("radio: remove group");
		super.removeGroup(c, listener);
	}

	@Implementation
	@Override
	protected void requestGroupInfo(Channel c, WifiP2pManager.GroupInfoListener listener) {
		WifiP2pGroup g = group;
		post(() -> listener.onGroupInfoAvailable(g));
	}

	public static void reset() {
		ShadowWifiP2pManager.reset();
		peers = new ArrayList<>();
		group = null;
		approver = null;
	}
}
