/*
 * Client-side scenarios: a tag carrying the owner's MAC starts the service, and the Platform plays
 * Wi-Fi Direct, the NFC link, peers and the connection while the tests check the dialogs and radio
 * requests in EVENTS. The helpers build the usual path in order: discovering reads the tag with
 * Wi-Fi Direct off, enables it and drops the link; connecting then reports peers and lets 1000 ms
 * pass so the app connects. Other tests start from an existing connection, the hotspot dialog, a
 * cancel button or a timeout.
 */
package com.sec.android.directconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.sec.android.directconnect.stubs.Platform;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

/** The client joins the owner whose MAC the tag gave. */
public class DirectConnectClientTest extends AppRun {
	/** Tag read with Wi-Fi Direct off; it reports enabled and the NFC link drops. */
	private void discovering() {
		tag(OWNER, false);
		p.wifiDirect(true);
		p.nfc(false);
	}

	/** Tag read with the mobile hotspot on; the NFC link drops, and dialog hotspot asks. */
	private void hotspotAsked() {
		p.hotspot(true);
		tag(OWNER, false);
		p.nfc(false);
	}

	private void connecting() {
		discovering();
		p.peers(OTHER, OWNER);
		// The connect to OWNER is expected only after this 1000 ms step.
		p.advance(1000);
	}

	@Test
	public void wifiDirectOffSwitchesItOnAndJoinsTheOwnerAsClient() {
		connecting();
		p.connected(false, OWNER);
		// The notification is checked by content, not order, because Platform records it when it
		// handles a service start.
		assertTrue(Platform.EVENTS.contains(
				"notification: " + context.getString(R.string.n_con, OWNER)));
		assertEvents("radio: Wi-Fi on", dialog(R.string.separate), "radio: discover peers", dialog(R.string.connecting),
				"radio: connect " + OWNER, "service stopped");
		assertNull(p.activity(DirectConnectPopUp.class));
		// By the end no notification is left posted.
		assertEquals(0, shadowOf((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		for (String pkg : new String[] { "com.sec.android.app.camera", "com.samsung.shareshot" }) {
			// Each of the two packages gets exactly one group-owner broadcast whose flag is false;
			// the default of true makes a missing extra fail the filter.
			assertEquals(1, sent.stream().filter(i -> pkg.equals(i.getPackage())
					&& "com.sec.android.directconnect.DIRECT_CONNECT_IS_GROUP_OWNER"
							.equals(i.getAction())
					&& !i.getBooleanExtra("wifidirect_is_group_owner", true)).count());
		}
	}

	@Test
	public void linkDroppingBeforeWifiDirectIsOnWaitsForItThenDiscovers() {
		tag(OWNER, false);
		p.nfc(false);
		assertEvents(dialog(R.string.separate), dialog(R.string.connecting));
		// Discovery waits until Wi-Fi Direct reports enabled.
		assertFalse(Platform.EVENTS.contains("radio: discover peers"));
		p.wifiDirect(true);
		assertEvents("radio: discover peers");
	}

	@Test
	public void wifiDirectOnIsNotSwitchedOnAgain() {
		p.wifiDirect(true);
		tag(OWNER, false);
		assertEvents(dialog(R.string.separate));
		p.nfc(false);
		p.peers(OWNER);
		p.advance(1000);
		assertEvents(dialog(R.string.connecting), "radio: connect " + OWNER);
		// Wi-Fi Direct already reported on, so no request to switch Wi-Fi on is recorded.
		assertFalse(Platform.EVENTS.contains("radio: Wi-Fi on"));
	}

	@Test
	public void peersWithoutTheOwnerMacConnectToNothing() {
		discovering();
		// The second MAC differs from OWNER only in its last digit, so a partial match would
		// wrongly connect.
		p.peers(OTHER, "02:11:22:33:44:56");
		p.advance(1000);
		assertFalse(Platform.EVENTS.stream().anyMatch(e -> e.startsWith("radio: connect")));
		// With 20000 ms passed since the peers came, the connect error shows and the service
		// stops.
		p.advance(19000);
		assertEvents(dialog(R.string.connect_fail), "service stopped");
	}

	@Test
	public void connectFailureTimeoutAndGroupOwnerRoleGiveConnectError() {
		// The shadow makes the next radio action fail with ERROR, so the connect request is made
		// but fails.
		shadowOf((WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE))
				.setNextActionFailure(WifiP2pManager.ERROR);
		connecting();
		assertEvents("radio: connect " + OWNER, dialog(R.string.connect_fail), "service stopped");

		// The second run: 19000 ms after connecting the service still runs, and at 20000 ms the
		// connect error comes.
		platform();
		connecting();
		p.advance(19000);
		assertNotNull(p.service());
		p.advance(1000);
		assertEvents(dialog(R.string.connect_fail), "service stopped");

		platform();
		connecting();
		// The third run: being reported as group owner instead of client also ends in the connect
		// error.
		p.connected(true, OWNER);
		assertEvents(dialog(R.string.connect_fail), "service stopped");
	}

	@Test
	public void linkStillUpAfterOneMinuteClosesTheSeparateDialogAndFinishes() {
		tag(OWNER, false);
		p.wifiDirect(true);
		// The link never drops here: at 59000 ms the service is still up, at 60000 ms it stops.
		p.advance(59000);
		assertNotNull(p.service());
		p.advance(1000);
		assertStopped(p);
		assertNull(p.activity(DirectConnectPopUp.class));
	}

	@Test
	public void connectingCancelledSwitchesWifiDirectOffAndFinishes() {
		discovering();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEvents("radio: Wi-Fi off", "service stopped");
	}

	@Test
	public void alreadyConnectedToTheOwnerConnectsOverTcpAndFinishes() throws Exception {
		p.connected(false, OWNER);
		// A real server socket on OWNER_ADDRESS port 50001, the address that the Platform reports
		// as group owner, plays the owner; accept returns once the app's client thread connects,
		// within the 5 s timeout.
		try (ServerSocket owner = new ServerSocket(50001, 5,
				InetAddress.getByName(Platform.OWNER_ADDRESS))) {
			tag(OWNER, false);
			assertEvents(dialog(R.string.separate));
			p.nfc(false);
			owner.setSoTimeout(5000);
			owner.accept().close();
		}
		awaitStopped();
		// A group whose owner is the tagged MAC is kept.
		assertFalse(Platform.EVENTS.contains("radio: remove group"));
	}

	@Test
	public void tcpClientRetriesEvery200msTwentyTimes() throws Exception {
		p.connected(false, OWNER);
		tag(OWNER, false);
		p.nfc(false);
		// No server listens, so each attempt fails: the loop waits for the client thread to end
		// and moves 200 ms on, 19 times; after the 20th attempt the service still runs and stops
		// only 200 ms later.
		for (int k = 1; k < 20; k++) {
			awaitTcpClient();
			p.advance(200);
		}
		awaitTcpClient();
		assertNotNull(p.service());
		p.advance(200);
		assertStopped(p);
	}

	private static void awaitTcpClient() throws InterruptedException {
		// Waits up to about 5 s while any live thread's class name ends with TCPClientThread, then
		// 20 ms more.
		for (int k = 0; k < 250 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getName().endsWith("TCPClientThread")); k++)
			Thread.sleep(20);
		Thread.sleep(20);
	}

	@Test
	public void connectedToAnotherDeviceRemovesTheGroupAndStartsAgain() {
		// A group with another owner is removed; discovery comes only after the disconnection is
		// reported.
		p.connected(false, OTHER);
		tag(OWNER, false);
		p.nfc(false);
		assertEvents(dialog(R.string.connecting));
		assertTrue(Platform.EVENTS.contains("radio: remove group"));
		p.disconnected();
		p.peers(OWNER);
		p.advance(1000);
		assertEvents("radio: remove group", "radio: discover peers", "radio: connect " + OWNER);
	}

	@Test
	public void hotspotOkTurnsItOffThenJoinsAsWithWifiDirectOff() {
		hotspotAsked();
		// The hotspot dialog shows its countdown, starting at (10).
		assertEvents(dialog(R.string.separate), dialog(R.string.hotspot_popup, "(10)"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEvents("radio: hotspot off", dialog(R.string.connecting));
		// Right after OK no Wi-Fi on request is recorded; the final check expects it between the
		// hotspot off and discovery.
		assertFalse(Platform.EVENTS.contains("radio: Wi-Fi on"));
		p.advance(100);
		p.wifiDirect(true);
		p.peers(OWNER);
		p.advance(1000);
		assertEvents("radio: hotspot off", "radio: Wi-Fi on", "radio: discover peers",
				"radio: connect " + OWNER);
	}

	@Test
	public void hotspotOkThenConnectingCancelledSwitchesWifiDirectOffAndFinishes() {
		hotspotAsked();
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEvents("radio: hotspot off", "radio: Wi-Fi off", "service stopped");
	}

	@Test
	public void hotspotCancelFinishes() {
		hotspotAsked();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertStopped(p);
		// Cancel leaves the hotspot as it was.
		assertFalse(Platform.EVENTS.contains("radio: hotspot off"));
	}
}
