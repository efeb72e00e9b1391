/*
 * Checks how DirectConnectActivity handles an NFC intent. Each test builds the intent with one
 * application/json NDEF record, starts the activity through setup(), then reads the service start
 * that the application recorded. A JSON payload under NDEF_DISCOVERED yields the client start with
 * its mac and wfdStatus extras; a payload that is not JSON starts nothing but still finishes the
 * activity; another action neither starts anything nor finishes it.
 */
package com.sec.android.directconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An NFC tag starts the client. */
@RunWith(RobolectricTestRunner.class)
public class DirectConnectActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Robolectric records startService calls instead of running them, so getNextStartedService
	 * returns what the activity asked for, or null when it asked for nothing.
	 */
	private Activity read(String action, String payload) {
		Intent tag = new Intent(action);
		tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(
				NdefRecord.createMime("application/json", payload.getBytes())) });
		return Robolectric.buildActivity(DirectConnectActivity.class, tag).setup().get();
	}

	@Test
	public void jsonTagStartsTheClientWithMacAndWfdStatus() {
		Activity a = read(NfcAdapter.ACTION_NDEF_DISCOVERED,
				"{\"mac\": \"02:11:22:33:44:55\", \"wfdStatus\": \"true\"}");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.sec.android.directconnect.DIRECTCONNECT_C_START_ACTION",
				started.getAction());
		assertEquals("com.sec.android.directconnect", started.getPackage());
		assertEquals("02:11:22:33:44:55", started.getStringExtra("mac"));
		assertEquals("true", started.getStringExtra("wfdStatus"));
		// The activity closes itself once it has handed the tag on.
		assertTrue(a.isFinishing());
	}

	@Test
	public void payloadThatIsNotJsonStartsNothing() {
		Activity a = read(NfcAdapter.ACTION_NDEF_DISCOVERED, "mac=02:11:22:33:44:55");
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(a.isFinishing());
	}

	@Test
	public void anotherActionLeavesTheActivityOpenAndStartsNothing() {
		// The payload is still JSON, so only the action differs from the first test.
		Activity a = read(NfcAdapter.ACTION_TAG_DISCOVERED, "{\"mac\": \"02:11:22:33:44:55\"}");
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(a.isFinishing());
	}
}
