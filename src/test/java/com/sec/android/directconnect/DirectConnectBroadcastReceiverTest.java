/*
 * Checks that DirectConnectBroadcastReceiver turns the NFC link's connect and disconnect
 * broadcasts into starts of the package's own service with matching actions, and ignores any other
 * action.
 */
package com.sec.android.directconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The NFC link's broadcasts reach the service. */
@RunWith(RobolectricTestRunner.class)
public class DirectConnectBroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// The receiver runs on the main looper, which must be idled before the recorded start can
		// be read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void linkBroadcastsStartTheServiceAndOthersAreIgnored() {
		Intent disconnect = broadcast("com.samsung.nfc.action.P2P_DISCONNECT");
		assertEquals("com.sec.android.directconnect.DIRECTCONNECT_NFC_DISCONNECT_ACTION",
				disconnect.getAction());
		assertEquals("com.sec.android.directconnect", disconnect.getPackage());
		assertEquals("com.sec.android.directconnect.DIRECTCONNECT_NFC_CONNECT_ACTION",
				broadcast("com.samsung.nfc.action.P2P_CONNECT").getAction());
		// Calling onReceive directly tests the receiver's own choice of actions, apart from which
		// broadcasts get delivered to it.
		new DirectConnectBroadcastReceiver().onReceive(app,
				new Intent("com.samsung.nfc.action.P2P_OTHER"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
