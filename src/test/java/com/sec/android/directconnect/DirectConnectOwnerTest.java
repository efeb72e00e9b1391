/*
 * Owner-side scenarios, where another app starts the service with O_START instead of a tag: the
 * app listens, approves a client's join request and stops once the group reports that client.
 * waiting is the usual opening with Wi-Fi Direct off; other tests start from an existing group as
 * owner or client, a full group, the 15 s listen timeout or the cancel button. count gives how
 * often one event was recorded, for the retry check.
 */
package com.sec.android.directconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.sec.android.directconnect.stubs.Platform;

import org.junit.Test;

import java.io.IOException;
import java.net.Socket;

/** The owner side, started by another app. */
public class DirectConnectOwnerTest extends AppRun {
	/**
	 * This phone's MAC as owner of the groups that the tests report.
	 */
	private static final String THIS = "02:00:00:00:00:01";

	/** Wi-Fi Direct off at start; it reports enabled and the NFC link drops. */
	private void waiting() {
		p.send(O_START);
		p.wifiDirect(true);
		p.nfc(false);
	}

	private long count(String event) {
		return Platform.EVENTS.stream().filter(event::equals).count();
	}

	@Test
	public void acceptsTheRequestOfTheClientAndFinishesWhenItJoins() {
		waiting();
		// Platform hands the request only to an approver the app registered, so the connect to
		// CLIENT follows only if the app did register one.
		p.joinRequest(CLIENT);
		assertTrue(Platform.EVENTS.contains(
				"notification: " + context.getString(R.string.n_incoming)));
		assertEvents("radio: Wi-Fi on", dialog(R.string.separate), "radio: listen", dialog(R.string.connecting),
				"radio: connect " + CLIENT);
		assertNotNull(p.service());
		// A group owned by this phone with CLIENT in it is reported, and the service stops.
		p.connected(true, THIS, CLIENT);
		assertStopped(p);
	}

	@Test
	public void alreadyOwnerServesTcpOnTheGroupOwnerAddress() throws Exception {
		p.connected(true, THIS, OTHER);
		p.send(O_START);
		p.nfc(false);
		assertEvents(dialog(R.string.separate), "radio: listen", dialog(R.string.connecting));
		// Tries to connect every 20 ms, up to about 3 s, until the app's server accepts on port
		// 50001.
		for (int k = 0; k < 150; k++) {
			try (Socket client = new Socket(Platform.OWNER_ADDRESS, 50001)) {
				break;
			} catch (IOException notYet) {
				Thread.sleep(20);
			}
		}
		awaitStopped();
	}

	@Test
	public void fiveClientsStopItAndFourDoNot() {
		// With five clients already in the group the app stops at once without listening; with
		// four it listens and keeps running.
		p.connected(true, THIS, "02:00:00:00:00:11", "02:00:00:00:00:12", "02:00:00:00:00:13",
				"02:00:00:00:00:14", "02:00:00:00:00:15");
		p.send(O_START);
		p.nfc(false);
		assertStopped(p);
		assertFalse(Platform.EVENTS.contains("radio: listen"));

		platform();
		p.connected(true, THIS, "02:00:00:00:00:11", "02:00:00:00:00:12", "02:00:00:00:00:13",
				"02:00:00:00:00:14");
		p.send(O_START);
		p.nfc(false);
		assertEvents("radio: listen");
		assertNotNull(p.service());
	}

	@Test
	public void alreadyClientRemovesTheGroupAndStartsAgain() {
		p.connected(false, OTHER);
		p.send(O_START);
		p.nfc(false);
		assertEvents("radio: remove group");
		assertFalse(Platform.EVENTS.contains("radio: listen"));
		p.disconnected();
		assertEvents("radio: remove group", dialog(R.string.connecting), "radio: listen");
	}

	@Test
	public void becomingClientWhileWaitingGivesConnectErrorAndWifiDirectOff() {
		waiting();
		// Being reported as a client while waiting to own a group ends in the connect error, with
		// Wi-Fi switched off first.
		p.connected(false, OTHER);
		assertEvents("radio: listen", "radio: Wi-Fi off", dialog(R.string.connect_fail),
				"service stopped");
	}

	@Test
	public void noClientIn15sRetriesOnceThenFinishes() {
		waiting();
		// The listen is repeated once at 15000 ms; a second 15000 ms without a client stops the
		// service.
		p.advance(14000);
		assertEquals(1, count("radio: listen"));
		p.advance(1000);
		assertEquals(2, count("radio: listen"));
		p.advance(14000);
		assertNotNull(p.service());
		p.advance(1000);
		assertStopped(p);
	}

	@Test
	public void connectingCancelledLeavesWifiDirectOnOnlyWhenConnected() {
		// Cancel inside a connected group keeps Wi-Fi Direct on; from waiting with no group the
		// second run shows it switches Wi-Fi off.
		p.connected(true, THIS, OTHER);
		p.send(O_START);
		p.nfc(false);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertStopped(p);
		assertFalse(Platform.EVENTS.contains("radio: Wi-Fi off"));

		platform();
		waiting();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEvents("radio: Wi-Fi off", "service stopped");
	}
}
