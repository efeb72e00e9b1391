/*
 * Turns the two NFC peer-to-peer connect and disconnect broadcasts into start requests for this
 * package's service, each with its own action; any other action is only logged.
 */
package com.sec.android.directconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DirectConnectBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Intent triggerService = null;

		Log.d("DirectConnectBroadcastReceiver", "onReceive: action:" + action);

		if ("com.samsung.nfc.action.P2P_DISCONNECT"
				.equals(action)) {
			triggerService = new Intent(
					"com.sec.android.directconnect.DIRECTCONNECT_NFC_DISCONNECT_ACTION");
			// The package restriction makes the service intent resolve only inside this
			// application.
			triggerService.setPackage("com.sec.android.directconnect");
			context.startService(triggerService);
		} else if ("com.samsung.nfc.action.P2P_CONNECT"
				.equals(action)) {
			triggerService = new Intent(
					"com.sec.android.directconnect.DIRECTCONNECT_NFC_CONNECT_ACTION");
			triggerService.setPackage("com.sec.android.directconnect");
			context.startService(triggerService);
		}
	}
}
