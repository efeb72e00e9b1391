/*
 * Handles an NFC NDEF launch: it reads the first record of the first NDEF message as text, parses
 * it as JSON and passes its mac and wfdStatus values to this package's service in a start intent.
 * For such a launch, onCreate does this hand-off and finishes at once, so no UI is shown; the
 * other lifecycle callbacks only log.
 */
package com.sec.android.directconnect;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectConnectActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DirectConnectActivity", " onCreate ");
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only an NDEF_DISCOVERED launch is processed and finished here.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			processIntent(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("DirectConnectActivity", " onDestroy ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("DirectConnectActivity", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("DirectConnectActivity", "onPause");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("DirectConnectActivity", "onNewIntent");
	}

	private void processIntent(Intent intent) {
		Log.d("DirectConnectActivity", "processIntent");
		String payload = parseNdefMsg(intent);
		if (payload == null)
			return;

		// A payload that is not valid JSON leaves every field null, which skips the service start;
		// valid JSON without a mac key gives an empty string, not null, and the service is still
		// started.
		MessageFormat msgFormat = new MessageFormat(payload);
		if (msgFormat.mac != null) {
			Intent triggerService = new Intent(
					"com.sec.android.directconnect.DIRECTCONNECT_C_START_ACTION");
			triggerService.putExtra("mac", msgFormat.getMac());
			triggerService
					.putExtra("wfdStatus", msgFormat.getWfdStatus());
			// Setting the package makes the service intent resolve only to components of this
			// application.
			triggerService
					.setPackage("com.sec.android.directconnect");
			startService(triggerService);
		}

	}

	private String parseNdefMsg(Intent intent) {
		Parcelable[] ndefMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		String msg = null;
		// The payload bytes are decoded with the platform default charset. A missing or empty
		// extra returns null, which processIntent treats as nothing to do.
		if (ndefMsgs != null && ndefMsgs.length > 0) {
			NdefMessage ndefMsg = (NdefMessage) ndefMsgs[0];
			msg = new String(ndefMsg.getRecords()[0].getPayload());
		}

		return msg;
	}

	private static class MessageFormat {
		private String mac;
		private String mimeType;
		private String wfdStatus;

		public MessageFormat(String payload) {
			try {
				JSONObject json = new JSONObject(payload);
				mac = json.optString("mac");
				mimeType = json.optString("mimeType");
				wfdStatus = json.optString("wfdStatus");
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}
		}

		public String getMac() {
			return mac;
		}

		public String getWfdStatus() {
			return wfdStatus;
		}
	}

}
