/*
 * Covers service intents besides a plain start, run through the Platform: the NFC link state
 * reported before the tag is read, the DISABLE intent with and without a session, and an owner
 * start and a client start arriving back to back.
 */
package com.sec.android.directconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sec.android.directconnect.stubs.Platform;

import org.junit.Test;

/** What the service does with the intents that are not a start. */
public class DirectConnectServiceTest extends AppRun {
	private static final String DISABLE = Platform.PACKAGE + ".DIRECTCONNECT_DISABLE_WIFI_DIRECT";

	@Test
	public void nfcLinkStateIsRecordedBeforeAStart() {
		// A link that drops before the tag skips the separate dialog and goes straight to
		// discovery; in the second run a link that comes back up before the tag brings the
		// separate dialog back and no discovery.
		p.wifiDirect(true);
		p.nfc(false);
		tag(OWNER, false);
		assertEvents("radio: discover peers", dialog(R.string.connecting));
		assertFalse(Platform.EVENTS.contains(dialog(R.string.separate)));

		platform();
		p.wifiDirect(true);
		p.nfc(false);
		p.nfc(true);
		tag(OWNER, false);
		assertEvents(dialog(R.string.separate));
		assertFalse(Platform.EVENTS.contains("radio: discover peers"));
	}

	@Test
	public void disableWifiDirectStopsTheServiceOrFinishesTheMachine() {
		// Without a session, disabling switches Wi-Fi off and stops; during a client start the
		// Wi-Fi on already asked for is followed by Wi-Fi off and the stop.
		p.send(DISABLE);
		assertEvents("radio: Wi-Fi off", "service stopped");

		platform();
		tag(OWNER, false);
		p.send(DISABLE);
		assertEvents("radio: Wi-Fi on", "radio: Wi-Fi off", "service stopped");
		assertStopped(p);
	}

	@Test
	public void ownerStartRightAfterClientStartCancels() {
		tag(OWNER, false);
		// A start of the other role right after the first switches Wi-Fi off, stops the service
		// and leaves no popup open.
		p.send(O_START);
		assertEvents("radio: Wi-Fi on", dialog(R.string.separate), "radio: Wi-Fi off",
				"service stopped");
		assertNull(p.activity(DirectConnectPopUp.class));
	}

	@Test
	public void clientStartRightAfterOwnerStartCancels() {
		p.send(O_START);
		tag(OWNER, false);
		assertEvents("radio: Wi-Fi on", dialog(R.string.separate), "radio: Wi-Fi off",
				"service stopped");
		assertNull(p.activity(DirectConnectPopUp.class));
	}
}
