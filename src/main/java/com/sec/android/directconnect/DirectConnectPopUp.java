/*
 * Shows one confirmation or status dialog over a translucent activity, chosen by the POPUP_TYPE
 * extra of a start intent, and reports the user's choice back to this package's service. Start
 * intents reach startPopUp through onCreate or onNewIntent; startPopUp builds the message, buttons
 * and any frame animation, then shows the dialog. The wfdisplay and hotspot dialogs also run a
 * one-second countdown on mPop_up_Handler. sendAction sends 1000 for OK and 1001 for cancel, Back
 * or timeout under an action picked by the current type, and stop intents clear the type and
 * dismiss or finish.
 */
package com.sec.android.directconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DirectConnectPopUp extends Activity {

	private String mAlert_Message;
	/**
	 * Type of the dialog now shown. The empty string means none, so a later start of any type
	 * builds a new dialog.
	 */
	private String mPopup_type = "";
	private AlertDialog m_PopUp = null;
	private AlertDialog.Builder mPopupBuilder = null;
	private TextView textView_Message;
	/**
	 * Seconds left on the wfdisplay and hotspot countdowns. startPopUp sets it back to 10 for each
	 * dialog that it builds.
	 */
	private int mCount_down = 10;
	private AnimationDrawable pairing_frameAnimation;
	private AnimationDrawable pairing_progressbar_frameAnimation;
	/**
	 * Starts at 100, becomes 200 once onCreate has started a popup, and is read only by the stop
	 * log.
	 */
	private int test = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DirectConnectPopUp", " onCreate ");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A launch that has neither of the two start actions finishes straight away.
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals(
					"com.sec.android.directconnect.DIRECTCONNECT_POPUP_START_ACTION")) {
				startPopUp(getIntent());
				test = 200;
			} else if (getIntent().getAction()
					.equals("com.sec.android.directconnect.DIRECTCONNECT_SEP_UI_START_ACTION")) {
				startPopUp(getIntent());
				test = 200;
			} else
				finish();
		} else
			finish();
	}

	private void startPopUp(Intent intent) {
		// The previous type is kept so that a repeated start of the type already on screen returns
		// early instead of rebuilding the dialog and restarting its countdown.
		String oldPopupType = mPopup_type;
		mPopup_type = intent.getStringExtra("POPUP_TYPE");
		Log.d("DirectConnectPopUp", " mPopup_type  = " + mPopup_type + ", old:"
				+ oldPopupType);
		// A start intent without POPUP_TYPE finishes the activity, and so does an unknown type
		// further down.
		if (mPopup_type == null) {
			finish();
			return;
		} else if (mPopup_type.equals(oldPopupType) && m_PopUp != null
				&& m_PopUp.isShowing()) {
			Log.d("DirectConnectPopUp", "pop up already shown");
			return;
		}

		// A new dialog starts its own countdown: ticks left from the one before are dropped.
		mCount_down = 10;
		mPop_up_Handler.removeMessages(1);
		mPop_up_Handler.removeMessages(2);
		if ("wfdisplay".equals(mPopup_type)) {
			mAlert_Message = getString(R.string.wfdisplay_popup)
					+ " "
					+ String.format(
							getString(R.string.popup_time_count),
							mCount_down);
		} else if ("hotspot".equals(mPopup_type)) {
			mAlert_Message = getString(R.string.hotspot_popup)
					+ " "
					+ String.format(
							getString(R.string.popup_time_count),
							mCount_down);
		} else if ("connecterror".equals(mPopup_type)) {
			mAlert_Message = getString(R.string.connect_fail);
		} else if ("busy".equals(mPopup_type)) {
			mAlert_Message = getString(R.string.busy);
		} else if ("connecting".equals(mPopup_type)) {
			mAlert_Message = getString(R.string.connecting);
		} else if ("separate".equals(mPopup_type)) {
			mAlert_Message = getString(R.string.separate);
		} else {
			finish();
			return;
		}
		// Only one dialog is kept: a dialog that is still showing is dismissed before its
		// replacement is built.
		if (m_PopUp != null && m_PopUp.isShowing())
			m_PopUp.dismiss();

		// The dialog theme is set only while the builder is constructed, so the builder takes it
		// from this context. The activity then goes back to a translucent theme, which leaves only
		// the dialog visible.
		setTheme(android.R.style.Theme_DeviceDefault_Dialog);
		mPopupBuilder = new AlertDialog.Builder(DirectConnectPopUp.this);
		setTheme(android.R.style.Theme_Translucent);
		mPopupBuilder.setTitle(R.string.popup_label);
		mPopupBuilder.setView(setAnimationDrawable(mPopup_type, mAlert_Message));

		if ("wfdisplay".equals(mPopup_type)
				|| "hotspot".equals(mPopup_type)) {
			mPopupBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel reports 1001 for the current type and closes the activity.
							sendAction(1001);
							finish();
						}
					});
			mPopupBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendAction(1000);
							finish();
						}
					});
		} else if ("connecterror".equals(mPopup_type)
				|| "busy".equals(mPopup_type)) {
			mPopupBuilder.setNegativeButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else if ("connecting".equals(mPopup_type)) {
			mPopupBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendAction(1001);
							finish();
						}
					});
		} else if ("separate".equals(mPopup_type)) {
			// The listener is empty, so OK only dismisses the dialog and the activity stays open
			// until a stop intent arrives.
			mPopupBuilder.setNegativeButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		}
		m_PopUp = mPopupBuilder.create();

		// Touching outside does not close the dialog, which leaves the buttons, Back, the
		// countdown and stop intents as the ways out.
		m_PopUp.setCanceledOnTouchOutside(false);
		m_PopUp.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent keyEvent) {
				// Back is handled on key release and reports 1001 before finishing. Returning
				// false also passes the event on to the dialog's default handling.
				if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						sendAction(1001);
						finish();
					}
				}
				return false;
			}
		});

		// If show throws, the exception is dropped and no countdown is scheduled.
		try {
			Log.d("DirectConnectPopUp", " PopUp show ");
			m_PopUp.show();

			if ("wfdisplay".equals(mPopup_type)) {
				// The first tick is posted one second after the dialog appears.
				mPop_up_Handler.sendEmptyMessageDelayed(1, 1000);
			} else if ("hotspot".equals(mPopup_type)) {
				mPop_up_Handler.sendEmptyMessageDelayed(2, 1000);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Restarts each frame animation that is not running after the configuration change.
		if (pairing_frameAnimation != null) {
			if (pairing_frameAnimation.isRunning() == false) {
				pairing_frameAnimation.start();
			}
		}
		if (pairing_progressbar_frameAnimation != null) {
			if (pairing_progressbar_frameAnimation.isRunning() == false) {
				pairing_progressbar_frameAnimation.start();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("DirectConnectPopUp", "onNewIntent = [ " + intent.getAction()
				+ " ]");
		if (intent.getAction()
				.equals("com.sec.android.directconnect.DIRECTCONNECT_POPUP_STOP_ACTION")) {
			Log.d("DirectConnectPopUp", "stop... test:" + test);
			// Clearing the type makes later sendAction calls send nothing, and lets the next start
			// rebuild a dialog of the same type.
			mPopup_type = "";
			finish();
		} else if (intent
				.getAction()
				.equals("com.sec.android.directconnect.DIRECTCONNECT_POPUP_START_ACTION")) {
			startPopUp(intent);
		} else if (intent
				.getAction()
				.equals("com.sec.android.directconnect.DIRECTCONNECT_SEP_UI_START_ACTION")) {
			startPopUp(intent);
		} else if (intent
				.getAction()
				.equals("com.sec.android.directconnect.DIRECTCONNECT_SEP_UI_STOP_ACTION")) {
			// The dialog is always dismissed, but the activity finishes only when STOP_ACTIVITY is
			// true; otherwise it stays open with no dialog, ready for the next start.
			mPopup_type = "";
			if (m_PopUp != null)
				m_PopUp.dismiss();
			boolean stopActivity = intent
					.getBooleanExtra("STOP_ACTIVITY", false);
			if (stopActivity) {
				Log.d("DirectConnectPopUp", "Finishing activity");
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("DirectConnectPopUp", " onDestroy ");
		if (m_PopUp != null)
			m_PopUp.dismiss();

		// Animations are stopped only on a real finish, not on a destroy for recreation, and each
		// field is cleared only if its animation was still running.
		if (isFinishing()) {
			if (pairing_frameAnimation != null) {
				if (pairing_frameAnimation.isRunning()) {
					pairing_frameAnimation.stop();
					pairing_frameAnimation = null;
				}
			}

			if (pairing_progressbar_frameAnimation != null) {
				if (pairing_progressbar_frameAnimation.isRunning()) {
					pairing_progressbar_frameAnimation.stop();
					pairing_progressbar_frameAnimation = null;
				}
			}
		}
	}

	/**
	 * Busy, connecterror, separate and the empty type have no result action, so a call with any of
	 * them sends nothing.
	 */
	private void sendAction(int result) {
		Intent triggerService = null;

		if ("wfdisplay".equals(mPopup_type)) {
			triggerService = new Intent(
					"com.sec.android.directconnect.DIRECTCONNECT_POPUP_RESULT_WFDISPLAY_ACTION");
			triggerService
					.setPackage("com.sec.android.directconnect");
			triggerService.putExtra("result", result);
			startService(triggerService);
		} else if ("hotspot".equals(mPopup_type)) {
			Log.d("DirectConnectPopUp", "sendAction result:" + result);
			triggerService = new Intent(
					"com.sec.android.directconnect.DIRECTCONNECT_POPUP_RESULT_HOTSPOT_ACTION");
			triggerService
					.setPackage("com.sec.android.directconnect");
			triggerService.putExtra("result", result);
			startService(triggerService);
		} else if ("connecting".equals(mPopup_type)) {
			Log.d("DirectConnectPopUp", "sendAction result:" + result);
			triggerService = new Intent(
					"com.sec.android.directconnect.DIRECTCONNECT_POPUP_RESULT_CONNECTING_ACTION");
			triggerService
					.setPackage("com.sec.android.directconnect");
			triggerService.putExtra("result", result);
			startService(triggerService);
		}
	}

	/**
	 * Connecting and separate use the animated layout and keep their AnimationDrawable in fields,
	 * so onConfigurationChanged and onDestroy can restart or stop them; only connecting also shows
	 * the progress animation. All other types use the plain layout and store its text view in
	 * textView_Message, which the countdown rewrites.
	 */
	private LinearLayout setAnimationDrawable(String popupType, String message) {
		LinearLayout linear;
		if ("connecting".equals(popupType)) {
			ImageView pairing_progressbar;
			linear = (LinearLayout) View.inflate(this,
					R.layout.animation_popup, null);
			TextView textview = linear
					.findViewById(R.id.popup_type_text);
			textview.setText(message);
			ImageView top_ImageView = linear
					.findViewById(R.id.top_image);
			top_ImageView.setBackgroundResource(R.anim.paring);
			pairing_frameAnimation = (AnimationDrawable) top_ImageView
					.getBackground();
			pairing_frameAnimation.start();
			pairing_progressbar = linear
					.findViewById(R.id.progress_image);
			pairing_progressbar.setVisibility(View.VISIBLE);
			pairing_progressbar.setBackgroundResource(R.anim.paring_progressbar);
			pairing_progressbar_frameAnimation = (AnimationDrawable) pairing_progressbar
					.getBackground();
			pairing_progressbar_frameAnimation.start();
		} else if ("separate".equals(popupType)) {
			linear = (LinearLayout) View.inflate(this,
					R.layout.animation_popup, null);
			TextView textview = linear
					.findViewById(R.id.popup_type_text);
			textview.setText(message);
			ImageView top_ImageView = linear
					.findViewById(R.id.top_image);
			top_ImageView.setBackgroundResource(R.anim.separate);
			pairing_frameAnimation = (AnimationDrawable) top_ImageView
					.getBackground();
			pairing_frameAnimation.start();
		} else {
			linear = (LinearLayout) View.inflate(this, R.layout.popup, null);
			textView_Message = linear.findViewById(R.id.txt_popup);
			textView_Message.setText(message);
		}

		return linear;
	}

	/**
	 * The handler is created on the thread that builds the activity, so its ticks run there and
	 * can update the views. Message 1 counts down the wfdisplay dialog and message 2 the hotspot
	 * dialog.
	 */
	Handler mPop_up_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// Trace: the count starts at 10, and the ticks at 1 s through 9 s lower it to 9
				// through 1. The tick at 10 s finds 1, reports 1001 and finishes. A dialog that is
				// no longer showing ends the chain without reporting.
				if (mCount_down > 1 && m_PopUp.isShowing()) {
					mCount_down--;
					textView_Message.setText(getString(R.string.wfdisplay_popup) + " "
							+ String.format(getString(R.string.popup_time_count),
									mCount_down));
					mPop_up_Handler.sendEmptyMessageDelayed(1, 1000);
				} else {
					if (m_PopUp != null) {
						if (m_PopUp.isShowing()) {
							sendAction(1001);
							finish();
						}
					}
				}
			} else if (msg.what == 2) {
				// Same countdown as message 1, but the text and the result go out as hotspot.
				if (mCount_down > 1 && m_PopUp.isShowing()) {
					mCount_down--;
					textView_Message.setText(getString(R.string.hotspot_popup) + " "
							+ String.format(getString(R.string.popup_time_count),
									mCount_down));
					mPop_up_Handler.sendEmptyMessageDelayed(2, 1000);
				} else {
					if (m_PopUp != null) {
						if (m_PopUp.isShowing()) {
							sendAction(1001);
							finish();
						}
					}
				}
			}
		}
	};
}
