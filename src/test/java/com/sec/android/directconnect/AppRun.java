/*
 * Gives each scenario test a fresh Platform before it runs, then lets it drive the app through
 * tag, click and the Platform's calls and check the recorded EVENTS with assertEvents,
 * assertStopped and awaitStopped. dialog builds the same line that Platform records for a shown
 * dialog, so tests compare strings, not views. Each new Platform clears the static EVENTS, so a
 * test that calls platform() again checks a second run on its own.
 */
package com.sec.android.directconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Application;

import com.sec.android.directconnect.stubs.Platform;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Runs the app on the stand-in platform and radio of stubs/, with what its tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	static final String OWNER = "02:11:22:33:44:55";
	static final String CLIENT = "02:66:77:88:99:aa";
	static final String OTHER = "02:00:00:00:00:09";
	static final String O_START = Platform.PACKAGE + ".DIRECTCONNECT_O_START_ACTION";
	final Application context = RuntimeEnvironment.getApplication();
	Platform p;

	@Before
	public void platform() {
		p = new Platform();
	}

	void tag(String mac, boolean ownerWfdOn) {
		// The JSON carries wfdStatus as a quoted string, e.g. {"mac": "02:11:22:33:44:55",
		// "wfdStatus": "false"}.
		p.tag("{\"mac\": \"" + mac + "\", \"wfdStatus\": \"" + ownerWfdOn + "\"}");
	}

	String dialog(int text, Object... more) {
		// Only the first extra is used, after a space, so dialog(R.string.hotspot_popup, "(10)")
		// ends in the hotspot text and " (10)".
		return "dialog: " + context.getString(R.string.popup_label) + ": "
				+ context.getString(text) + (more.length > 0 ? " " + more[0] : "");
	}

	static AlertDialog shown() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void click(int button) {
		shown().getButton(button).performClick();
		// Settling after the click lets the dialog's result reach the service before the next
		// check.
		p.settle();
	}

	/** The events happened in this order, others between them. */
	static void assertEvents(String... expected) {
		int at = 0;
		for (String e : Platform.EVENTS) {
			// Matches a subsequence: at moves on only when the next expected string comes, so
			// events [a, x, b] pass (a, b) but not (b, a), and a repeated expected string needs
			// two events.
			if (at < expected.length && e.equals(expected[at]))
				at++;
		}
		if (at < expected.length)
			fail("missing " + expected[at] + " in order " + Arrays.asList(expected) + "; events: "
					+ Platform.EVENTS);
	}

	static void assertStopped(Platform p) {
		assertNull(p.service());
		// The stop must be the last event, so nothing recorded after it goes unseen.
		assertEquals("service stopped", Platform.EVENTS.get(Platform.EVENTS.size() - 1));
	}

	/** Lets the app's socket threads run until the service stops, in real time. */
	void awaitStopped() throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s, before the check fails.
		for (int k = 0; k < 250 && p.service() != null; k++) {
			Thread.sleep(20);
			p.settle();
		}
		assertStopped(p);
	}
}
