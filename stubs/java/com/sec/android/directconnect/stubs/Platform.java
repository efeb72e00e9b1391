/*
 * Stand-in for the Android platform that hosts the app under Robolectric, and for the NFC link and
 * the Wi-Fi Direct radio around it. It hands each intent that the app sends (service and activity
 * starts) to the component that the manifest names, as Android would, and plays what the other
 * phone and the radio do: the NFC link, Wi-Fi Direct state, peers, the connection and its group,
 * a client asking to join. It takes no decision of the app's. What the app shows (dialogs, the
 * notification) and asks of the radio is recorded in order in EVENTS.
 */
package com.sec.android.directconnect.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Platform {
	public static final String PACKAGE = "com.sec.android.directconnect";
	/** The group owner's address that the radio reports. */
	public static final String OWNER_ADDRESS = "127.0.0.1";
	public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	/** Where each event is printed as it comes, or null. */
	public static volatile PrintStream echo;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
	private ServiceController<? extends Service> service;
	private Dialog shown;
	private int startId;

	public Platform() {
		EVENTS.clear();
		ShadowP2pRadio.reset();
		ShadowWifiRadio.reset();
	}

	static void event(String e) {
		EVENTS.add(e);
		PrintStream out = echo;
		if (out != null)
			out.println(e);
	}

	public Service service() {
		return service == null ? null : service.get();
	}

	public Activity activity(Class<? extends Activity> cls) {
		ActivityController<? extends Activity> c = activities.get(cls.getName());
		return c == null ? null : c.get();
	}

	/** An NFC tag read: its NDEF message goes to the activity that handles it. */
	public void tag(String payload) {
		NdefMessage msg = new NdefMessage(NdefRecord.createMime(
				"application/" + PACKAGE, payload.getBytes()));
		Intent i = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		i.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { msg });
		i.setPackage(PACKAGE);
		app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle();
	}

	/** An intent that another app sends to this package's service. */
	public void send(String action) {
		app.startService(new Intent(action).setPackage(PACKAGE));
		settle();
	}

	/** The NFC link between the two phones, as its broadcasts tell it. */
	public void nfc(boolean connected) {
		app.sendBroadcast(new Intent("com.samsung.nfc.action."
				+ (connected ? "P2P_CONNECT" : "P2P_DISCONNECT")));
		settle();
	}

	public void hotspot(boolean enabled) {
		ShadowWifiRadio.apState = enabled ? WifiManager.WIFI_AP_STATE_ENABLED
				: WifiManager.WIFI_AP_STATE_DISABLED;
	}

	public boolean wifiOn() {
		return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
	}

	/** Wi-Fi Direct switched on or off, as the network state and its broadcast tell it. */
	public void wifiDirect(boolean enabled) {
		network(enabled, false);
		Intent i = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		i.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, enabled ? WifiP2pManager.WIFI_P2P_STATE_ENABLED
				: WifiP2pManager.WIFI_P2P_STATE_DISABLED);
		app.sendStickyBroadcast(i);
		settle();
	}

	/** The devices that the radio sees; the peer list is reported changed. */
	public void peers(String... macs) {
		List<WifiP2pDevice> list = new CopyOnWriteArrayList<>();
		for (String mac : macs)
			list.add(device(mac));
		ShadowP2pRadio.peers = list;
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		settle();
	}

	/**
	 * This phone joined a group: as its owner with these clients, or as a client of ownerMac. The
	 * group and the connection are reported; an owner's clients are reported as peers connected.
	 */
	public void connected(boolean groupOwner, String ownerMac, String... clients) {
		WifiP2pGroup g = new WifiP2pGroup();
		g.setIsGroupOwner(groupOwner);
		g.setOwner(device(ownerMac));
		for (String mac : clients)
			g.addClient(mac);
		ShadowP2pRadio.group = g;
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.isGroupOwner = groupOwner;
		try {
			info.groupOwnerAddress = InetAddress.getByName(OWNER_ADDRESS);
		} catch (java.net.UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		connection(info, true);
		if (groupOwner && clients.length > 0) {
			Intent i = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			i.putExtra("connectedDevAddress", clients[clients.length - 1]);
			i.putExtra("wifiP2pGroupInfo", g);
			app.sendBroadcast(i);
		}
		settle();
	}

	/** The group is gone; Wi-Fi Direct stays on. */
	public void disconnected() {
		ShadowP2pRadio.group = null;
		connection(new WifiP2pInfo(), false);
		settle();
	}

	/** A device asks to join this phone's group; the app's approver, if any, is handed it. */
	public void joinRequest(String mac) {
		WifiP2pManager.ExternalApproverRequestListener approver = ShadowP2pRadio.approver;
		if (approver != null) {
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = mac;
			approver.onConnectionRequested(
					WifiP2pManager.ExternalApproverRequestListener.REQUEST_TYPE_NEGOTIATION,
					config, device(mac));
		}
		settle();
	}

	/** Time passes by the given milliseconds on the clock that the app's handlers follow. */
	public void advance(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		settle();
	}

	private static WifiP2pDevice device(String mac) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceAddress = mac;
		d.deviceName = "Phone " + mac;
		d.status = WifiP2pDevice.AVAILABLE;
		return d;
	}

	/** Sets the Wi-Fi Direct network that the app reads, and returns it. */
	private NetworkInfo network(boolean available, boolean connected) {
		NetworkInfo.DetailedState state = connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI_P2P, 0, available,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, info);
		return info;
	}

	private void connection(WifiP2pInfo info, boolean connected) {
		Intent i = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		i.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
		i.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network(true, connected));
		app.sendStickyBroadcast(i);
	}

	/**
	 * Runs the app until it is idle: its handlers, the state machine's thread, and each intent
	 * that it sent, handed to its component; finished activities and a service stopped by itself
	 * are destroyed.
	 */
	public void settle() {
		for (int round = 0; round < 10000; round++) {
			idle();
			// Robolectric hands out the started activities newest first.
			List<Intent> activities = new ArrayList<>();
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
				activities.add(0, i);
			List<Intent> services = new ArrayList<>();
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
				services.add(i);
			if (activities.isEmpty() && services.isEmpty() && !reap())
				return;
			activities.forEach(this::startActivity);
			services.forEach(this::startService);
		}
		throw new IllegalStateException("the app does not settle");
	}

	private void idle() {
		Looper main = Looper.getMainLooper();
		do {
			shadowOf(main).idle();
			for (Looper l : ShadowLooper.getAllLoopers()) {
				try {
					if (l != main && l.getThread().isAlive())
						shadowOf(l).idle();
				} catch (IllegalStateException quit) {
					// the state machine has quit its looper
				}
			}
			dialog();
		} while (!shadowOf(main).isIdle());
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent i) {
		ResolveInfo r = app.getPackageManager().resolveService(i, 0);
		if (r == null)
			throw new IllegalStateException("no service for " + i);
		if (service == null) {
			service = Robolectric.buildService(
					(Class<? extends Service>) load(r.serviceInfo.name), i).create();
		}
		service.withIntent(i).startCommand(0, ++startId);
		Notification n = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
				.stream().findFirst().orElse(null);
		String line = n == null || n.contentView == null ? null : "notification: " + text(n);
		if (line != null && !EVENTS.contains(line))
			event(line);
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent i) {
		ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
		if (r == null)
			throw new IllegalStateException("no activity for " + i);
		ActivityController<? extends Activity> c = activities.get(r.activityInfo.name);
		if (c != null && !c.get().isFinishing()) {
			c.newIntent(i);
		} else {
			Class<? extends Activity> cls = (Class<? extends Activity>) load(r.activityInfo.name);
			activities.put(r.activityInfo.name, Robolectric.buildActivity(cls, i).setup());
		}
	}

	private boolean reap() {
		for (Map.Entry<String, ActivityController<? extends Activity>> e : activities.entrySet()) {
			if (e.getValue().get().isFinishing()) {
				e.getValue().pause().stop().destroy();
				activities.remove(e.getKey());
				return true;
			}
		}
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
			event("service stopped");
			return true;
		}
		return false;
	}

	/** Records a dialog when it comes up. */
	private void dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d != shown && d.isShowing()) {
			shown = d;
			ShadowAlertDialog a = shadowOf((android.app.AlertDialog) d);
			event("dialog: " + a.getTitle() + ": " + text(a.getView()));
		}
	}

	private String text(Notification n) {
		return text(n.contentView.apply(app, null));
	}

	/** The texts of the views, joined. */
	private static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				String t = text(((ViewGroup) v).getChildAt(k));
				if (!t.isEmpty())
					s.append(s.length() > 0 ? " " : "").append(t);
			}
		}
		return s.toString();
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
