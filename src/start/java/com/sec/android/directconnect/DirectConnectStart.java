/*
 * The start: runs the app as the platform would, under Robolectric with the radio of stubs/, and
 * prints what it shows and asks in order. The README gives the command:
 *   mvn -q test -Dtest=DirectConnectStart -Dtag='<NFC payload>' [-Drole=owner]
 * The client reads the tag; the owner gets another app's DIRECTCONNECT_O_START_ACTION instead.
 * Then the other phone and the radio play their part: Wi-Fi Direct reports enabled once Wi-Fi is
 * on, the NFC link drops, and the touched phone shows among the peers and the connection is
 * reported (client), or it asks to join and joins (owner).
 */
package com.sec.android.directconnect;

import com.sec.android.directconnect.stubs.Platform;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class DirectConnectStart {
	private static final String THIS_PHONE = "02:00:00:00:00:01";
	private static final String OTHER_PHONE = "02:00:00:00:00:02";

	@Test
	public void start() {
		String payload = System.getProperty("tag", "");
		boolean owner = "owner".equals(System.getProperty("role"));
		Platform.echo = System.out;
		// Robolectric prints each broadcast on stderr; only the app's events are shown.
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		Platform p = new Platform();
		if (owner) {
			p.send(Platform.PACKAGE + ".DIRECTCONNECT_O_START_ACTION");
		} else {
			p.tag(payload);
		}
		if (p.service() == null) {
			System.out.println("nothing was started");
			return;
		}
		String other = OTHER_PHONE;
		try {
			other = new JSONObject(payload).optString("mac", OTHER_PHONE);
		} catch (JSONException e) {
			// the owner needs no tag
		}
		if (p.wifiOn())
			p.wifiDirect(true);
		p.nfc(false);
		if (owner) {
			p.joinRequest(other);
			p.connected(true, THIS_PHONE, other);
		} else {
			p.peers(other);
			p.advance(1000);
			p.connected(false, other);
		}
		if (p.service() != null)
			System.out.println("service still running");
	}
}
