/*
 * Checks DirectConnectPopUp on its own. Each test opens it with a POPUP_START or SEP_UI_START
 * intent whose POPUP_TYPE extra picks the dialog, then reads the shown AlertDialog's view and the
 * result the activity sends back. A result arrives as a service start with action
 * DIRECTCONNECT_POPUP_RESULT_<TYPE>_ACTION and an int extra result: 1000 for OK, 1001 for cancel,
 * back or the countdown running out. The main looper's clock drives the 10 s countdown, and later
 * intents go through newIntent to test replacing, ignoring and stopping dialogs.
 */
package com.sec.android.directconnect;

import static com.sec.android.directconnect.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DirectConnectPopUpTest {
	private static final String PKG = "com.sec.android.directconnect.";
	private final Application app = RuntimeEnvironment.getApplication();

	private static Intent intent(String action, String type) {
		// Built as DIRECTCONNECT_<action>_ACTION, e.g. POPUP_START gives
		// com.sec.android.directconnect.DIRECTCONNECT_POPUP_START_ACTION; a null type leaves
		// POPUP_TYPE out.
		Intent i = new Intent(PKG + "DIRECTCONNECT_" + action + "_ACTION");
		return type == null ? i : i.putExtra("POPUP_TYPE", type);
	}

	private static ActivityController<DirectConnectPopUp> open(String action, String type) {
		return Robolectric.buildActivity(DirectConnectPopUp.class, intent(action, type)).setup();
	}

	private static View view() {
		return ((ShadowAlertDialog) shadowOf(shown())).getView();
	}

	private static String text() {
		// The text is looked for in txt_popup first, then in popup_type_text, because the dialogs
		// use different layouts.
		View v = view().findViewById(R.id.txt_popup);
		if (v == null)
			v = view().findViewById(R.id.popup_type_text);
		return ((TextView) v).getText().toString();
	}

	private static void click(int button) {
		shown().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The result that the dialog sent to the service, or null. */
	private Integer result(String type) {
		// Null when nothing was sent yet; a sent result must carry the type's action and the
		// package, and a missing extra reads as 0.
		Intent sent = shadowOf(app).getNextStartedService();
		if (sent == null)
			return null;
		assertEquals(PKG + "DIRECTCONNECT_POPUP_RESULT_" + type + "_ACTION", sent.getAction());
		assertEquals("com.sec.android.directconnect", sent.getPackage());
		return sent.getIntExtra("result", 0);
	}

	private static void seconds(int s) {
		// Idling the main looper for s seconds moves its clock that far and runs the countdown's
		// ticks on the way.
		ShadowLooper.idleMainLooper(s * 1000L, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void countdownShowsTheSecondsLeftAndSends1001WhenItRunsOut() {
		Activity a = open("POPUP_START", "hotspot").get();
		String base = app.getString(R.string.hotspot_popup);
		// The seconds left follow the text after a space: (10) at start, (9) after 1 s, (1) after
		// 9 s; the tenth second finishes the activity and sends 1001.
		assertEquals(base + " (10)", text());
		seconds(1);
		assertEquals(base + " (9)", text());
		seconds(8);
		assertEquals(base + " (1)", text());
		assertFalse(a.isFinishing());
		assertNull(result("HOTSPOT"));
		seconds(1);
		assertTrue(a.isFinishing());
		assertEquals(1001, (int) result("HOTSPOT"));
	}

	@Test
	public void eachNewDialogStartsItsOwnCountdownAt10() {
		ActivityController<DirectConnectPopUp> c = open("POPUP_START", "hotspot");
		seconds(5);
		// After 5 s of the hotspot countdown the connecting dialog replaces it; 5 s more would
		// have ended the old countdown, yet nothing is sent and the activity stays.
		c.newIntent(intent("POPUP_START", "connecting"));
		seconds(5);
		assertNull(result("CONNECTING"));
		assertFalse(c.get().isFinishing());
		// A third dialog starts at (10) again and shows (9) one second later.
		c.newIntent(intent("POPUP_START", "wfdisplay"));
		String base = app.getString(R.string.wfdisplay_popup);
		assertEquals(base + " (10)", text());
		seconds(1);
		assertEquals(base + " (9)", text());
	}

	@Test
	public void okSends1000AndCancelAndBackSend1001() {
		Activity a = open("POPUP_START", "wfdisplay").get();
		assertEquals(app.getString(R.string.wfdisplay_popup) + " (10)", text());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1000, (int) result("WFDISPLAY"));
		assertTrue(a.isFinishing());

		open("POPUP_START", "hotspot");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1001, (int) result("HOTSPOT"));

		a = open("POPUP_START", "hotspot").get();
		// The back key sends 1001 like cancel and finishes the activity.
		shown().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1001, (int) result("HOTSPOT"));
		assertTrue(a.isFinishing());

		open("POPUP_START", "connecting");
		// The connecting dialog shows its text with no countdown after it.
		assertEquals(app.getString(R.string.connecting), text());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1001, (int) result("CONNECTING"));
	}

	@Test
	public void errorDialogsCloseOnOkAndSeparateOkOnlyDismisses() {
		for (String type : new String[] { "connecterror", "busy" }) {
			Activity a = open("POPUP_START", type).get();
			assertEquals(app.getString(type.equals("busy") ? R.string.busy : R.string.connect_fail),
					text());
			// Error dialogs label their negative button OK, and that button closes the activity.
			assertEquals(app.getString(R.string.btn_ok),
					shown().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			click(DialogInterface.BUTTON_NEGATIVE);
			assertTrue(a.isFinishing());
		}
		Activity a = open("SEP_UI_START", "separate").get();
		assertEquals(app.getString(R.string.separate), text());
		// The separate dialog's button only dismisses it: the activity stays open and no result
		// goes to the service.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(shown().isShowing());
		assertFalse(a.isFinishing());
		assertNull(result("CONNECTING"));
	}

	@Test
	public void connectingAndSeparateUseTheAnimatedLayout() {
		open("POPUP_START", "connecting");
		// Connecting and separate use a layout whose top image is an AnimationDrawable; busy has
		// no top_image at all.
		assertTrue(view().findViewById(R.id.top_image).getBackground() instanceof AnimationDrawable);
		assertEquals(View.VISIBLE, view().findViewById(R.id.progress_image).getVisibility());
		open("SEP_UI_START", "separate");
		assertTrue(view().findViewById(R.id.top_image).getBackground() instanceof AnimationDrawable);
		open("POPUP_START", "busy");
		assertNull(view().findViewById(R.id.top_image));
	}

	@Test
	public void missingOrUnknownTypeFinishesAtOnce() {
		// A missing or unknown POPUP_TYPE finishes the activity without showing any dialog.
		assertTrue(open("POPUP_START", null).get().isFinishing());
		assertTrue(open("POPUP_START", "other").get().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void sameTypeAgainWhileShownIsIgnored() {
		ActivityController<DirectConnectPopUp> c = open("POPUP_START", "connecting");
		AlertDialog first = shown();
		// Another intent of the type already shown keeps the same dialog up; a different type
		// dismisses it and shows a new one.
		c.newIntent(intent("POPUP_START", "connecting"));
		assertSame(first, shown());
		assertTrue(first.isShowing());
		c.newIntent(intent("POPUP_START", "connecterror"));
		assertNotSame(first, shown());
		assertFalse(first.isShowing());
	}

	@Test
	public void stopActions() {
		ActivityController<DirectConnectPopUp> c = open("POPUP_START", "connecting");
		// POPUP_STOP finishes the activity; SEP_UI_STOP only hides the separate dialog unless
		// STOP_ACTIVITY is true, and a new SEP_UI_START shows it again.
		c.newIntent(intent("POPUP_STOP", "connecting"));
		assertTrue(c.get().isFinishing());

		c = open("SEP_UI_START", "separate");
		c.newIntent(intent("SEP_UI_STOP", "separate"));
		assertFalse(shown().isShowing());
		assertFalse(c.get().isFinishing());
		c.newIntent(intent("SEP_UI_START", "separate"));
		assertTrue(shown().isShowing());
		c.newIntent(intent("SEP_UI_STOP", "separate").putExtra("STOP_ACTIVITY", true));
		assertTrue(c.get().isFinishing());
	}
}
