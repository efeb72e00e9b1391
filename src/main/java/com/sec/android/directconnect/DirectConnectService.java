/*
 * Runs a foreground service that links this device with one peer over Wi-Fi Direct, either as the
 * group owner that accepts connection requests or as a client that finds and joins the owner whose
 * MAC address it was given. Intents reaching onStartCommand create exactly one StateMachine,
 * OwnerStateMachine or ClientStateMachine, and keep it in mCurrentSM; later intents become
 * messages for that machine. WifiDirectBroadcastReceiver turns P2P system broadcasts and the peer
 * and group-info callbacks into further messages for the same machine. Each machine first clears a
 * running hotspot or display session, waits while the NFC link is still up, then connects, and a
 * short TCP exchange on port 50001 can confirm the link. Every path ends in cleanup(), which quits
 * the machine and stops the service.
 */
package com.sec.android.directconnect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class DirectConnectService extends Service {
	/**
	 * Set lazily by wFDInit or disableWFDirect and null until then; discoverPeers, callRemoveGroup
	 * and the receiver's request helpers return early while it or mManager is null.
	 */
	private WifiP2pManager.Channel mChannel = null;
	private WifiP2pManager mManager = null;
	/**
	 * Registered once by wFDInit and unregistered in onDestroy; wFDInit uses a non-null value as
	 * its sign that manager, channel and receiver already exist.
	 */
	private WifiDirectBroadcastReceiver mReceiver = null;
	/**
	 * Kept so cleanupServ can withdraw the DNS-SD request and the advertised service; both are
	 * only created when useServDisc is true.
	 */
	private WifiP2pDnsSdServiceRequest mServReq = null;
	private WifiP2pDnsSdServiceInfo mServInfo = null;
	private OwnerStateMachine mOStateMachine = null;
	private ClientStateMachine mCStateMachine = null;
	/**
	 * The machine now running, or null when none runs. onStartCommand uses it to choose between
	 * creating a machine and forwarding a message to it, and both cleanup methods reset it.
	 */
	private StateMachine mCurrentSM = null;
	private Notification mNotification = null;
	private int mNotificationId = 65261;
	/**
	 * Owner device address taken from the "mac" extra of the client start intent. Peer-list and
	 * DNS-SD matching compare device addresses against it with String.equals, so the case must
	 * match what the framework reports.
	 */
	private String ownerMac;
	/**
	 * Set from the matching peer's name in onPeersAvailable.
	 */
	private String ownerName = "";
	private final String TAG = "DirectConnectService";
	/**
	 * Milliseconds the client spends in DiscoveringOwnerState before it shows the error popup and
	 * finishes.
	 */
	private final int DISCOVER_OWNER_TIMEOUT = 20000;
	private final int SERVICE_DISCOVERY_TIMEOUT = 20000;
	/**
	 * A start action for the opposite role that arrives within 3000 ms after AllState was entered
	 * counts as both devices being touched at once, and the machine cancels itself.
	 */
	private final int NFC_DUPLEX_DELAY = 3000;
	/**
	 * Sixty seconds allowed for the NFC link to drop; when MSG_NFC_DISC_WAIT_TIMEOUT fires,
	 * AllState closes the separate UI and ends the service.
	 */
	private final int NFC_DISC_WAIT_TIMEOUT = (60 * 1000);

	/**
	 * Pause before the client retries a TCP connect that failed with an I/O error other than a
	 * timeout.
	 */
	private final int TCP_CLIENT_RETRY_DELAY = 200;
	private final int TCP_CLIENT_CONNECTION_TIMEOUT = 4000;
	private final int TCP_SERVER_CONNECTION_TIMEOUT = 4000;
	/**
	 * Pause before discoverPeers is retried after the framework answers BUSY.
	 */
	private final int DISCOVER_PEERS_RETRY_DELAY = 500;

	private WifiP2pDevice mThisDevice = null;
	/**
	 * True when the client start intent carries wfdStatus "true"; onPeersAvailable then waits
	 * instead of reporting an owner that already belongs to a group.
	 */
	private boolean isOwnerWfdOn = false;
	/**
	 * When true, the owner advertises a DNS-SD service, the client discovers services as well as
	 * peers, and only a DNS-SD response sends MSG_WFD_FOUND_OWNER.
	 */
	private boolean useServDisc = false;
	private boolean findPeers = true;
	/**
	 * Poll interval in milliseconds used by the DisablingHSState instances while waiting for the
	 * hotspot to report disabled.
	 */
	private final int HS_DISABLE_CHECK_TIME = 100;
	/**
	 * Starts as NFC_CONNECTED and is flipped by the NFC connect and disconnect intents; states
	 * read it to decide whether to show the separate UI and wait, or to go straight to the popup
	 * path.
	 */
	private int mNfcState = NFC_CONNECTED;
	/**
	 * Timestamps used only to log how long the start, the connect and the owner discovery took.
	 */
	private long connTime = 0, cStartTime = 0, ownerFoundT = 0;

	/**
	 * Message codes shared by both machines and the receiver; getMsgName maps them to names for
	 * logging.
	 */
	static final int START_O = 1;
	static final int START_C = 2;
	static final int MSG_WFD_DISABLED = 3;
	static final int MSG_WFD_ENABLED = 4;
	static final int MSG_WFD_DISCONNECTED = 5;
	static final int MSG_WFD_CONNECTED = 6;
	static final int MSG_WFD_REQ_TIMEOUT = 7;
	static final int MSG_WFD_FOUND_OWNER = 8;
	static final int MSG_WFD_FOUND_PEERS = 9;
	static final int MSG_HS_USER_ACTION = 10;
	static final int MSG_HS_DISABLE_TIMER = 11;
	static final int MSG_HS_DISABLED = 12;
	static final int MSG_WFDISPLAY_USER_ACTION = 13;
	static final int MSG_WFDISPLAY_DISABLED = 14;
	static final int MSG_CONNECT_TIMEOUT = 15;
	static final int MSG_REQ_NFC_TIMER = 16;
	static final int MSG_DISCOVER_OWNER_TIMEOUT = 17;
	// sent after a stale group has been removed to start the request again
	static final int MSG_RESTART_REQ = 18;
	static final int MSG_CANCEL = 19;
	static final int MSG_FINISH = 20;
	static final int MSG_CONNECT_FAIL = 21;
	static final int MSG_FINISH_CONNECTED = 22;
	static final int MSG_NEXT_REQ = 23;
	static final int MSG_CONNECTED_PEER = 24;
	static final int MSG_WFD_OWNER_INFO = 25;
	static final int MSG_CONNECT_RETRY = 26;
	static final int MSG_CLIENT_INFO = 27;
	static final int MSG_MAX_CLIENTS_REACHED = 28;
	static final int MSG_CANCEL_CONNECT_USER_ACTION = 29;
	static final int MSG_NFC_DISCONNECTED = 30;
	static final int MSG_NFC_DISC_WAIT_TIMEOUT = 31;
	static final int MSG_TCP_SERVER_CON_SUCCESS = 32;

	static final int MSG_TCP_CLIENT_FAIL = 33;
	static final int MSG_DISCOVER_OWNER_RETRY = 34;

	static final int MSG_SERVICE_DISCOVERY_TIMEOUT = 35;

	/**
	 * Values of mNfcState.
	 */
	static final int NFC_CONNECTED = 1;
	static final int NFC_DISCONNECTED = 2;

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d(TAG, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		// Only logs the package version name; Wi-Fi Direct objects are not created until a state
		// calls wFDInit.
		super.onCreate();
		String verName = getVersion();
		Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++");
		Log.i(TAG, "+++    DirectConnect : VER=[" + verName + "]     +++");
		Log.i(TAG, "+++    Update Date : 2013-01-22      +++");
		Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++");

		Log.d(TAG, " $$Entering onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();

			Log.d(TAG, "onStartCommand: action= " + action);

			if (action.equals("com.sec.android.directconnect.DIRECTCONNECT_C_START_ACTION")) {
				// getStringExtra returns null when the extra is missing, so the client start
				// intent is expected to carry wfdStatus.
				if (intent.getStringExtra("wfdStatus").equals("true")) {
					Log.d(TAG, "onStartCommand: wfd:" + intent.getStringExtra("wfdStatus"));

					isOwnerWfdOn = true;
				}
				Log.d(TAG, "WFD state:" + isWFDEnabled());
				// A second client start while a machine runs is only forwarded as START_C; in the
				// owner machine's AllState this is what detects a simultaneous touch.
				if (mCurrentSM != null) {
					mCurrentSM.sendMessage(START_C);
				} else {
					// Otherwise the start time and owner MAC are stored, the notification is
					// posted and the service is put in the foreground before the machine starts,
					// and START_C is then handled by whichever initial state the constructor
					// picked.
					cStartTime = System.currentTimeMillis();
					ownerMac = intent.getStringExtra("mac");
					Log.d(TAG, "onStartCommand: mac:" + ownerMac);
					startCNotification();
					startForeground(mNotificationId, mNotification);
					mCStateMachine = new ClientStateMachine(TAG);
					mCurrentSM = mCStateMachine;
					mCStateMachine.start();
					mCStateMachine.sendMessage(START_C);

				}
			} else if (action.equals("com.sec.android.directconnect.DIRECTCONNECT_O_START_ACTION")) {

				if (mCurrentSM != null) {
					mCurrentSM.sendMessage(START_O);
				} else {
					startONotification();
					startForeground(mNotificationId, mNotification);
					mOStateMachine = new OwnerStateMachine(TAG);
					mCurrentSM = mOStateMachine;
					mOStateMachine.start();
					mOStateMachine.sendMessage(START_O);
				}

			} else if (action
					.equals("com.sec.android.directconnect.DIRECTCONNECT_POPUP_RESULT_HOTSPOT_ACTION")) {
				// The default 1001 is not 1000, so a missing result extra is handled by the
				// WaitHSResultState instances as a declined popup and the machine finishes.
				int result = intent.getIntExtra("result", 1001);
				if (mCurrentSM != null) {
					mCurrentSM.sendMessage(mCurrentSM.obtainMessage(
							MSG_HS_USER_ACTION, result, 0));
				}
			} else if (action
					.equals("com.sec.android.directconnect.DIRECTCONNECT_POPUP_RESULT_WFDISPLAY_ACTION")) {
				int result = intent.getIntExtra("result", 1001);
				if (mCurrentSM != null) {
					mCurrentSM.sendMessage(mCurrentSM.obtainMessage(
							MSG_WFDISPLAY_USER_ACTION, result, 0));
				}
			} else if (action
					.equals("com.sec.android.directconnect.DIRECTCONNECT_POPUP_RESULT_CONNECTING_ACTION")) {
				if (mCurrentSM != null) {
					mCurrentSM.sendMessage(MSG_CANCEL_CONNECT_USER_ACTION);
				}
			} else if (action
					.equals("com.sec.android.directconnect.DIRECTCONNECT_NFC_DISCONNECT_ACTION")) {
				// The flag is set before forwarding so states entered later, or a machine created
				// later, see the link as already gone.
				mNfcState = NFC_DISCONNECTED;
				if (mCurrentSM != null) {
					mCurrentSM.sendMessage(MSG_NFC_DISCONNECTED);
				}
			} else if (action
					.equals("com.sec.android.directconnect.DIRECTCONNECT_NFC_CONNECT_ACTION")) {
				mNfcState = NFC_CONNECTED ;
			} else if (action
					.equals("com.sec.android.directconnect.DIRECTCONNECT_DISABLE_WIFI_DIRECT")) {
				// Wi-Fi is switched off even when no machine runs; with no machine the service
				// simply stops.
				disableWFDirect();
				if (mCurrentSM != null) {
					mCurrentSM.sendMessage(MSG_FINISH);
				} else {
					stopSelf();
				}
			}
		}
		// START_STICKY lets the system recreate the service with a null intent, which the check
		// above ignores.
		return START_STICKY;
	}
	/**
	 * Switches all of Wi-Fi off, which also takes P2P down; the manager and channel are created
	 * first when wFDInit has not run, and Wi-Fi is only turned off once both exist.
	 */
	private void disableWFDirect() {
		if (mManager == null) {
			mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
			mChannel = mManager.initialize(this, getMainLooper(), null);
		}
		if (mManager != null && mChannel != null)
			((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	/**
	 * Creates manager, channel and receiver only on the first call, guarded by mReceiver, so the
	 * many states that call it on entry never register a second receiver or channel. The platform
	 * sends the P2P state broadcast as sticky, so registering delivers the current state at once
	 * and can produce MSG_WFD_ENABLED right away.
	 */
	private void wFDInit() {
		Log.d(TAG, "wiFiDi_init");
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
		mIntentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
		mIntentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
		mIntentFilter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");

		if (mReceiver == null) {
			mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
			mChannel = mManager.initialize(this, getMainLooper(), null);
			mReceiver = new WifiDirectBroadcastReceiver();
			registerReceiver(mReceiver, mIntentFilter);
		}
	}

	/**
	 * Asks the framework to dissolve the current group. The callback is only logged; the machines
	 * wait in RemovingGrpState for MSG_WFD_DISCONNECTED from the receiver instead.
	 */
	private void callRemoveGroup() {
		if (mManager == null || mChannel == null) {
			return;
		}
		Log.d(TAG, "callRemoveGroup");
		mManager.removeGroup(mChannel, new ActionListener() {
			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "onFailure: removeGroup");
			}

			@Override
			public void onSuccess() {
				Log.d(TAG, "onSuccess: removeGroup");
			}
		});
	}

	/**
	 * Ends a session: withdraws DNS-SD items when used, quits the running machine, drops the
	 * broadcast external approver that autoConnect installed, cancels the notification, leaves the
	 * foreground and stops the service. The receiver stays registered until onDestroy.
	 */
	private void cleanup() {
		Log.d(TAG, "cleanup");
		if (useServDisc)
			cleanupServ();
		if (mCurrentSM != null) {
			// At most one of the two machine fields is set, since onStartCommand creates a machine
			// only while mCurrentSM is null.
			if (mOStateMachine != null) {
				mOStateMachine.exit();
				mOStateMachine = null;

				// Removes the approver added for MacAddress.BROADCAST_ADDRESS so later connection
				// requests are no longer accepted automatically.
				if (mManager != null)
					mManager.removeExternalApprover(mChannel,
							MacAddress.BROADCAST_ADDRESS, null);

			}
			if (mCStateMachine != null) {
				mCStateMachine.exit();
				mCStateMachine = null;
			}
			mCurrentSM = null;
		}
		stopNotification(mNotificationId);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Used when the 60 s NFC wait expires; besides quitting the machine and stopping the service
	 * it sends the separate-UI stop intent with STOP_ACTIVITY true so that screen closes too.
	 */
	private void cleanupAndCloseSeparateUi() {
		Log.d(TAG, "cleanupAndCloseSeparateUi");
		if (mCurrentSM != null) {
			if (mOStateMachine != null) {
				mOStateMachine.exit();
				mOStateMachine = null;

			}
			if (mCStateMachine != null) {
				mCStateMachine.exit();
				mCStateMachine = null;
			}
			mCurrentSM = null;
		}
		stopNotification(mNotificationId);
		stopForeground(true);
		stopSeparateUi(true);
		stopSelf();

	}

	/**
	 * Fields are set to null right after the asynchronous remove calls without waiting for their
	 * callbacks, so a second call does nothing.
	 */
	private void cleanupServ() {
		Log.d(TAG, "in cleanupServ");
		if ((mServReq != null) && (mManager != null)) {
			mManager.removeServiceRequest(mChannel, mServReq,
					new ActionListener() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure(int reason) {
							Log.e(TAG, "remove service request fail");
						}
					});
			mServReq = null;
		}
		if ((mServInfo != null) && (mManager != null)) {
			mManager.removeLocalService(mChannel, mServInfo,
					new ActionListener() {
						@Override
						public void onFailure(int reason) {
							Log.e(TAG, "remove service fail");
						}

						@Override
						public void onSuccess() {
						}
					});
			mServInfo = null;
		}
	}

	/**
	 * Builds an ongoing notification with a custom RemoteViews layout whose text is formatted with
	 * ownerMac, posts it under mNotificationId, and leaves it in mNotification for
	 * startForeground.
	 */
	void startCNotification() {
		Log.d(TAG, "startCNotification");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.when = System.currentTimeMillis();
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.icon = R.drawable.stat_notify_camera_auto_shareshot_connect;
		RemoteViews notificationView = new RemoteViews(getPackageName(),
				R.layout.notification);
		mNotification.contentView = notificationView;
		mNotification.contentView.setImageViewResource(R.id.image,
				R.drawable.stat_notify_camera_auto_shareshot_connect);
		mNotification.contentView.setTextViewText(R.id.n_txt,
				String.format(getString(R.string.n_con), ownerMac));
		notificationManager.notify(mNotificationId, mNotification);
	}

	/**
	 * Same as startCNotification, with the incoming-connection text and no MAC address.
	 */
	void startONotification() {
		Log.d(TAG, "startONotification");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.when = System.currentTimeMillis();
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.icon = R.drawable.stat_notify_camera_auto_shareshot_connect;
		RemoteViews notificationView = new RemoteViews(getPackageName(),
				R.layout.notification);
		mNotification.contentView = notificationView;
		mNotification.contentView.setImageViewResource(R.id.image,
				R.drawable.stat_notify_camera_auto_shareshot_connect);
		mNotification.contentView.setTextViewText(R.id.n_txt,
				getString(R.string.n_incoming));
		notificationManager.notify(mNotificationId, mNotification);
	}

	/**
	 * Starts a peer scan whose results return through PEERS_CHANGED, MSG_WFD_FOUND_PEERS,
	 * requestPeers and onPeersAvailable. A BUSY failure schedules MSG_DISCOVER_OWNER_RETRY after
	 * 500 ms, which DiscoveringOwnerState answers by calling discoverOwner again; other failure
	 * codes are only logged.
	 */
	private void discoverPeers() {
		if (mManager == null || mChannel == null) {
			return;
		}
		Log.d(TAG, "discoverPeers");
		mManager.discoverPeers(mChannel, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "onSuccess: discoverPeers");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "onFailure: discoverPeer:" + reason);
				if (reason == WifiP2pManager.BUSY && mCurrentSM != null) {
					mCurrentSM.sendMessageDelayed(MSG_DISCOVER_OWNER_RETRY,
							DISCOVER_PEERS_RETRY_DELAY);
				}
			}
		});
	}

	/**
	 * A peer scan runs in both cases; DNS-SD service discovery is added only when useServDisc is
	 * true.
	 */
	private void discoverOwner() {
		Log.d(TAG, "discoverOwner");
		if (!useServDisc) {
			discoverPeers();
		} else {
			discoverPeers();
			discoverService();
		}
	}

	/**
	 * Registers the DNS-SD response listener before adding the request and starting discovery, so
	 * a response that comes quickly still has a listener. Only an instance named "DConnect" whose
	 * source address equals ownerMac counts; arg1 of MSG_WFD_FOUND_OWNER is 1 when that device is
	 * already a group owner.
	 */
	private void discoverService() {
		Log.d(TAG, "in discoverService");
		mManager.setDnsSdResponseListeners(mChannel,
				new WifiP2pManager.DnsSdServiceResponseListener() {
					@Override
					public void onDnsSdServiceAvailable(String instanceName,
							String registrationType, WifiP2pDevice srcDevice) {
						Log.d(TAG, "Service found!");
						if (instanceName.equals("DConnect")
								&& srcDevice.deviceAddress.equals(ownerMac)
								&& mCurrentSM != null) {
							Log.d(TAG, "FOUND OWNER");
							Log.d(TAG, "reg type:" + registrationType);
							// ownerFoundT is set when the owner first shows up in the peer list; 0
							// means the service answered before the peer list did.
							if (ownerFoundT != 0) {
								Log.d(TAG, "Diff time:"
										+ (System.currentTimeMillis() - ownerFoundT));
							} else {
								Log.d(TAG, "Diff time: negative");
							}
							mCurrentSM.sendMessage(mCurrentSM.obtainMessage(
									MSG_WFD_FOUND_OWNER,
									srcDevice.isGroupOwner() ? 1 : 0, 0));
						} else {
							Log.d(TAG, "Not our service");
						}
					}
				}, null);
		// The request is kept in mServReq so cleanupServ can remove it.
		mServReq = WifiP2pDnsSdServiceRequest.newInstance();
		mManager.addServiceRequest(mChannel, mServReq, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "addServiceRequest success");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "addServiceRequest failed code:" + reason);
			}
		});
		mManager.discoverServices(mChannel, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "Discover service initiation success");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "Discover service initiation failure");
			}
		});
	}

	/**
	 * Owner side of the link: registers an approver for the broadcast address so a request from
	 * any peer is answered by connecting with the config that came with the request, then puts the
	 * device in listen mode so clients can find it. With useServDisc it also advertises the
	 * "DConnect" service. AutoConState calls it again on its first timeout.
	 */
	private void autoConnect() {
		Log.d(TAG, "autoConnect");
		// accept incoming connection requests without asking the user
		mManager.addExternalApprover(mChannel, MacAddress.BROADCAST_ADDRESS,
				new WifiP2pManager.ExternalApproverRequestListener() {
			public void onConnectionRequested(int requestType,
					WifiP2pConfig config, WifiP2pDevice device) {
				if (mManager != null) {
					// The config from the request is passed back unchanged, so the peer's WPS
					// method and address are used.
					mManager.connect(mChannel, config, new ActionListener() {
						@Override
						public void onSuccess() {
							Log.d(TAG, "connect success");
						}

						@Override
						public void onFailure(int reason) {
							Log.d(TAG, "connect fail " + reason);
						}
					});
				}
			}

			public void onAttached(MacAddress deviceAddress) {
			}

			public void onDetached(MacAddress deviceAddress, int reason) {
			}

			public void onPinGenerated(MacAddress deviceAddress, String pin) {
			}
		});
		// Listen mode keeps this device discoverable to a client's discoverPeers.
		mManager.startListening(mChannel, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "requestP2pListen success");
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "requestP2pListen fail " + reason);
			}
		});
		if (useServDisc)
			addService();
	}

	/**
	 * Advertises the instance name "DConnect" with type "_presence._tcp" and no TXT record;
	 * discoverService on the client matches on that instance name and on ownerMac. Kept in
	 * mServInfo for cleanupServ.
	 */
	private void addService() {
		mServInfo = WifiP2pDnsSdServiceInfo.newInstance("DConnect",
				"_presence._tcp", null);
		mManager.addLocalService(mChannel, mServInfo, new ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "Added Local Service");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(TAG, "Failed to add a service");
			}
		});
	}

	private void stopNotification(int id) {
		Log.d(TAG, "stopNotification");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	/**
	 * Starts the app's popup activity with a POPUP_TYPE extra; this file uses "connecting",
	 * "connecterror", "hotspot" and "wfdisplay". The user's choice comes back through the
	 * POPUP_RESULT actions in onStartCommand. FLAG_ACTIVITY_NEW_TASK is needed because the
	 * activity is started from a service context.
	 */
	private void startPopUp(String popupType) {
		Log.d(TAG, "startPopUp type:" + popupType);
		Intent popupIntent = new Intent(
				"com.sec.android.directconnect.DIRECTCONNECT_POPUP_START_ACTION");
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.putExtra("POPUP_TYPE", popupType);
		popupIntent.setPackage("com.sec.android.directconnect");
		startActivity(popupIntent);
	}

	/**
	 * Closing is also done by starting an activity, with the stop action and the same POPUP_TYPE,
	 * so the popup activity can tell which popup to dismiss.
	 */
	private void stopPopUp(String popupType) {
		Log.d(TAG, "stopPopUp");
		Intent popupIntent = new Intent(
				"com.sec.android.directconnect.DIRECTCONNECT_POPUP_STOP_ACTION");
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.putExtra("POPUP_TYPE", popupType);
		popupIntent.setPackage("com.sec.android.directconnect");
		startActivity(popupIntent);
	}

	/**
	 * Shown while the NFC link is still up; every state that calls this also schedules the 60 s
	 * MSG_NFC_DISC_WAIT_TIMEOUT, except WaitNfcDiscEnabledSepUiState, which inherits both from the
	 * enabling state before it.
	 */
	private void startSeparateUi() {
		Log.d(TAG, "startSeparateUi");
		Intent popupIntent = new Intent(
				"com.sec.android.directconnect.DIRECTCONNECT_SEP_UI_START_ACTION");
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.putExtra("POPUP_TYPE", "separate");
		popupIntent.setPackage("com.sec.android.directconnect");
		startActivity(popupIntent);
	}

	private void stopSeparateUi() {
		stopSeparateUi(false);
	}

	/**
	 * stopActivity is true when the whole flow is ending (cancel or timeout) and false when the
	 * flow moves on to a popup after the NFC link drops.
	 */
	private void stopSeparateUi(boolean stopActivity) {
		Log.d(TAG, "stopSeparateUi");
		Intent popupIntent = new Intent(
				"com.sec.android.directconnect.DIRECTCONNECT_SEP_UI_STOP_ACTION");
		popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		popupIntent.putExtra("POPUP_TYPE", "separate");
		popupIntent.putExtra("STOP_ACTIVITY", stopActivity);
		popupIntent.setPackage("com.sec.android.directconnect");
		startActivity(popupIntent);
	}

	/**
	 * Reads the availability of the TYPE_WIFI_P2P network; when no NetworkInfo is returned the
	 * NullPointerException is caught and the result is false.
	 */
	private boolean isWFDEnabled() {
		boolean available;
		try {
			NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
			available = netInfo.isAvailable();
		} catch (NullPointerException e) {
			Log.e(TAG, "isWFDEnabled - NullPointerException");
			available = false;
		}
		return available;
	}

	/**
	 * True only for DetailedState.CONNECTED; any other state or missing NetworkInfo gives false.
	 */
	private boolean isWFDConnected() {
		boolean connected = false;
		try {
			NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
			if (netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
				connected = true;
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "isWFDConnected - NullPointerException");
		}
		return connected;
	}

	/**
	 * Calls getWifiApState through reflection; any failure leaves WIFI_AP_STATE_DISABLED, so the
	 * hotspot is then treated as off and the constructors do not pick EnabledHSState.
	 */
	private int getHotSpotState() {
		int state = WifiManager.WIFI_AP_STATE_DISABLED;
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifi.getClass().getMethod("getWifiApState");
			state = (Integer) method.invoke(wifi);
		} catch (Exception e) {
			Log.w(TAG, "getWifiApState: errmsg=[" + e.getMessage() + "]");
		}
		return state;
	}

	/**
	 * Returns the boxed result of a reflective isGroupClient call on the device, or null when the
	 * method cannot be found or invoked.
	 */
	private Object isGroupClient(WifiP2pDevice device) {
		try {
			return device.getClass().getMethod("isGroupClient").invoke(device);
		} catch (Exception e) {
			Log.w(TAG, "isGroupClient: errmsg=[" + e.getMessage() + "]");
		}
		return null;
	}

	/**
	 * Failures are only logged; DisablingHSState then polls getHotSpotState until it reports
	 * disabled.
	 */
	private void disableHotSpot() {
		Log.d(TAG, "disableWifiAp");
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		try {
			wifi.stopSoftAp();
		} catch (Exception e) {
			Log.w(TAG, "disableWifiAp: errmsg=[" + e.getMessage() + "]");
		}
	}

	private boolean isWFDisplayEnabled() {
		return false;
	}

	/**
	 * Broadcasts a terminate request for the display session; the machine then waits in
	 * DisablingWFDisplayState for P2P to report disabled.
	 */
	private void disableWFDisplay() {
		Log.d(TAG, "disableWFDisplay");
		Intent i = new Intent("android.intent.action.WIFI_DISPLAY_REQ");
		i.putExtra("Control", "terminate");
		sendBroadcast(i);
	}

	/**
	 * Sends the same group-owner flag to two receiving packages named in the code; called on every
	 * connected change seen by the receiver, whichever machine runs.
	 */
	private void sendBroadcastIsGroupOwner(boolean isGroupOwner) {
		Log.d(TAG, " sendBroadcastIsGroupOwner ");
		Intent cameraIntent = new Intent(
				"com.sec.android.directconnect.DIRECT_CONNECT_IS_GROUP_OWNER");
		cameraIntent.putExtra("wifidirect_is_group_owner", isGroupOwner);
		cameraIntent.setPackage("com.sec.android.app.camera");
		sendBroadcast(cameraIntent);
		Intent shareShotIntent = new Intent(
				"com.sec.android.directconnect.DIRECT_CONNECT_IS_GROUP_OWNER");
		shareShotIntent.putExtra("wifidirect_is_group_owner", isGroupOwner);
		shareShotIntent.setPackage("com.samsung.shareshot");
		sendBroadcast(shareShotIntent);
	}

	/**
	 * Returns an empty string when the package lookup fails; used only for the startup log.
	 */
	private String getVersion() {
		String verName = "";
		try {
			verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("tag", e.getMessage());
		}
		return verName;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (mReceiver != null) {
			Log.d(TAG, "unregistering... ");
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Logging only; a code without a case is printed as its number, so the value 18 prints as
	 * "18".
	 */
	String getMsgName(int what) {
		String s;
		switch (what) {
		case START_O:
			s = "START_O";
			break;
		case START_C:
			s = "START_C";
			break;
		case MSG_WFD_DISABLED:
			s = "MSG_WFD_DISABLED";
			break;
		case MSG_WFD_ENABLED:
			s = "MSG_WFD_ENABLED";
			break;
		case MSG_WFD_DISCONNECTED:
			s = "MSG_WFD_DISCONNECTED";
			break;
		case MSG_WFD_CONNECTED:
			s = "MSG_WFD_CONNECTED";
			break;
		case MSG_WFD_REQ_TIMEOUT:
			s = "MSG_WFD_REQ_TIMEOUT";
			break;
		case MSG_WFD_FOUND_OWNER:
			s = "MSG_WFD_FOUND_OWNER";
			break;
		case MSG_WFD_FOUND_PEERS:
			s = "MSG_WFD_FOUND_PEERS";
			break;
		case MSG_HS_USER_ACTION:
			s = "MSG_HS_USER_ACTION";
			break;
		case MSG_HS_DISABLE_TIMER:
			s = "MSG_HS_DISABLE_TIMER";
			break;
		case MSG_HS_DISABLED:
			s = "MSG_HS_DISABLED";
			break;
		case MSG_WFDISPLAY_USER_ACTION:
			s = "MSG_WFDISPLAY_USER_ACTION";
			break;
		case MSG_WFDISPLAY_DISABLED:
			s = "MSG_WFDISPLAY_DISABLED";
			break;
		case MSG_CONNECT_TIMEOUT:
			s = "MSG_CONNECT_TIMEOUT";
			break;
		case MSG_REQ_NFC_TIMER:
			s = "MSG_REQ_NFC_TIMER";
			break;
		case MSG_DISCOVER_OWNER_TIMEOUT:
			s = "MSG_DISCOVER_OWNER_TIMEOUT";
			break;
		case MSG_CANCEL:
			s = "MSG_CANCEL";
			break;
		case MSG_FINISH:
			s = "MSG_FINISH";
			break;
		case MSG_CONNECT_FAIL:
			s = "MSG_CONNECT_FAIL";
			break;
		case MSG_FINISH_CONNECTED:
			s = "MSG_FINISH_CONNECTED";
			break;
		case MSG_NEXT_REQ:
			s = "MSG_NEXT_REQ";
			break;
		case MSG_CONNECTED_PEER:
			s = "MSG_CONNECTED_PEER";
			break;
		case MSG_WFD_OWNER_INFO:
			s = "MSG_WFD_OWNER_INFO";
			break;
		case MSG_CONNECT_RETRY:
			s = "MSG_CONNECT_RETRY";
			break;
		case MSG_CLIENT_INFO:
			s = "MSG_CLIENT_INFO";
			break;
		case MSG_MAX_CLIENTS_REACHED:
			s = "MSG_MAX_CLIENTS_REACHED";
			break;
		case MSG_CANCEL_CONNECT_USER_ACTION:
			s = "MSG_CANCEL_CONNECT_USER_ACTION";
			break;
		case MSG_NFC_DISCONNECTED:
			s = "MSG_NFC_DISCONNECTED";
			break;
		case MSG_NFC_DISC_WAIT_TIMEOUT:
			s = "MSG_NFC_DISC_WAIT_TIMEOUT";
			break;
		case MSG_TCP_SERVER_CON_SUCCESS:
			s = "MSG_TCP_SERVER_CON_SUCCESS";
			break;
		case MSG_TCP_CLIENT_FAIL:
			s = "MSG_TCP_CLIENT_FAIL";
			break;
		case MSG_DISCOVER_OWNER_RETRY:
			s = "MSG_DISCOVER_OWNER_RETRY";
			break;
		case MSG_SERVICE_DISCOVERY_TIMEOUT:
			s = "MSG_SERVICE_DISCOVERY_TIMEOUT";
			break;
		default:
			s = "" + what;
		}
		return s;
	}

	/**
	 * Wraps the client list so it can travel as Message.obj.
	 */
	class Clients {
		public ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
	}

	/**
	 * Converts P2P broadcasts and the peer-list and group-info callbacks into messages for
	 * mCurrentSM; messages are dropped when no machine runs.
	 */
	private class WifiDirectBroadcastReceiver extends BroadcastReceiver
			implements WifiP2pManager.GroupInfoListener,
			WifiP2pManager.PeerListListener {
		private String oAddress;
		private InetAddress oIPAddress;
		/**
		 * The same Clients object is cleared, refilled and sent on every group-info callback, so
		 * the owner machine copies its contents with copyList instead of keeping the reference.
		 */
		private Clients clientList = new Clients();

		/**
		 * Wraps obtainMessage and sendMessage with a null check on mCurrentSM so broadcasts
		 * arriving after cleanup are ignored.
		 */
		private void sendMessage(int msg, int arg1, int arg2, Object obj) {
			if (mCurrentSM != null) {
				mCurrentSM.sendMessage(mCurrentSM.obtainMessage(msg, arg1,
						arg2, obj));
			}
		}

		private void sendMessage(int msg) {
			if (mCurrentSM != null) {
				mCurrentSM.sendMessage(mCurrentSM.obtainMessage(msg));
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, " onReceive action:" + action);
			// Any value other than ENABLED, including the -1 default for a missing extra, is
			// reported as MSG_WFD_DISABLED.
			if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
				if (intent.getIntExtra("wifi_p2p_state", -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					Log.d(TAG, "state enabled");
					sendMessage(MSG_WFD_ENABLED);
				} else {
					Log.d(TAG, "state disabled");
					sendMessage(MSG_WFD_DISABLED);
				}
			} else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {
				// The stored device is only logged.
				mThisDevice = intent
						.getParcelableExtra("wifiP2pDevice");
				Log.d(TAG, "    da=[" + mThisDevice.deviceAddress + "]");
				Log.d(TAG, "    deviceName=[" + mThisDevice.deviceName + "]");
				Log.d(TAG, "    primaryDeviceType=["
						+ mThisDevice.primaryDeviceType + "]");
				Log.d(TAG, "    secondaryDeviceType=["
						+ mThisDevice.secondaryDeviceType + "]");
				Log.d(TAG, "    status=[" + mThisDevice.status + "]");
			} else if ("android.net.wifi.p2p.PEERS_CHANGED".equals(action)) {
				// Every peer change is reported, and DiscoveringOwnerState answers by requesting
				// the peer list.
				sendMessage(MSG_WFD_FOUND_PEERS);
				String connectedDevAddr = intent
						.getStringExtra("connectedDevAddress");
				WifiP2pGroup group = intent
						.getParcelableExtra("wifiP2pGroupInfo");
				// A connected device address plus a group this device owns means a client has just
				// joined; AutoConState answers MSG_CONNECTED_PEER by requesting group info.
				if (connectedDevAddr != null && group != null
						&& group.isGroupOwner()) {
					Log.d(TAG, "connectedDevAddr:" + connectedDevAddr);
					sendMessage(MSG_CONNECTED_PEER);
				}
			} else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
				WifiP2pInfo wifiP2pInfo = intent
						.getParcelableExtra("wifiP2pInfo");
				NetworkInfo networkInfo = intent
						.getParcelableExtra("networkInfo");
				String connectedDevAddr = intent
						.getStringExtra("connectedDevAddress");
				NetworkInfo.DetailedState detailState = networkInfo
						.getDetailedState();
				// The owner address is passed as obj of MSG_WFD_CONNECTED, with arg1 1 when this
				// device is the group owner and 0 when it is a client.
				oIPAddress = wifiP2pInfo.groupOwnerAddress;
				// Connection changes are forwarded only while the P2P network is available;
				// otherwise they are dropped.
				if (isWFDEnabled()) {
					if (detailState == NetworkInfo.DetailedState.CONNECTED) {
						Log.d(TAG, "connectedDevAddr:" + connectedDevAddr);
						sendMessage(MSG_WFD_CONNECTED,
								wifiP2pInfo.isGroupOwner ? 1 : 0, 0, oIPAddress);
						sendBroadcastIsGroupOwner(wifiP2pInfo.isGroupOwner);
					} else {
						Log.d(TAG, "Not connected");
						sendMessage(MSG_WFD_DISCONNECTED);
					}
				}
			}
		}

		/**
		 * Asynchronous; the result arrives in onPeersAvailable on the main looper.
		 */
		public void wFDRequestPeers() {
			if (mManager != null && mChannel != null) {
				Log.d(TAG, "requestPeers");
				mManager.requestPeers(mChannel, this);
			}
		}

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peerList) {
			ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
			Log.d(TAG, "onPeersAvailable");
			Log.d(TAG, "in onPeersAvailable ownerMac:" + ownerMac);
			peers.addAll(peerList.getDeviceList());
			Log.d(TAG, "in onPeersAvailable peer size:" + peers.size());
			for (int i = 0; i < peers.size(); i++) {
				WifiP2pDevice peerDev = peers.get(i);
				Log.d(TAG, "in onPeersAvailable peer:" + peerDev.deviceAddress);
				if (peerDev.deviceAddress.equals(ownerMac)) {
					Log.d(TAG, "found onwerMac!");
					ownerName = peerDev.deviceName;
					if (isOwnerWfdOn
							&& (peerDev.isGroupOwner() || isGroupClient(peerDev) != null)) {
						Log.d(TAG, "WAIT FOUND OWNER");
					} else if (isGroupClient(peerDev) == null) {
						Log.d(TAG, "FOUND OWNER");
						if (ownerFoundT == 0) {
							ownerFoundT = System.currentTimeMillis();
						}
						if (!useServDisc && mCurrentSM != null) {
							// Each peer change can queue another delayed message; after the first
							// one moves the machine to ConnectingState, later copies are not
							// handled there and fall through to AllState, which ignores them.
							mCurrentSM.sendMessageDelayed(mCurrentSM.obtainMessage(
									MSG_WFD_FOUND_OWNER,
									peerDev.isGroupOwner() ? 1 : 0, 0), 1000);
						}
					}
					break;
				}
			}
		}

		/**
		 * Asynchronous; the result arrives in onGroupInfoAvailable.
		 */
		public void wFDRequestGroupInfo() {
			if (mManager != null && mChannel != null) {
				Log.d(TAG, "wFDRequestGroupInfo");
				mManager.requestGroupInfo(mChannel, this);
			}
		}

		@Override
		public void onGroupInfoAvailable(WifiP2pGroup group) {
			Log.d(TAG, "onGroupInfoAvailable");
			if (group == null) {
				Log.w(TAG, "onGroupInfoAvailable: arg0 is null");
			} else if (mCurrentSM == null) {
				Log.w(TAG, "onGroupInfoAvailable: mCurrentSM is null");
			} else {
				oAddress = group.getOwner().deviceAddress;
				mCurrentSM.sendMessage(mCurrentSM.obtainMessage(
						MSG_WFD_OWNER_INFO, oAddress));
				if (group.getClientList() != null && group.isGroupOwner()) {
					clientList.list.clear();
					for (WifiP2pDevice client : group.getClientList()) {
						clientList.list.add(client);
					}
					mCurrentSM.sendMessage(mCurrentSM.obtainMessage(
							MSG_CLIENT_INFO, clientList));
				}
			}
		}
	}

	/**
	 * Owner side. Every state is a child of AllState, which handles cancel, finish and the NFC
	 * timeout for states that do not. The constructor picks the initial state from the current
	 * hotspot, display and P2P state, and the first START_O drives it from there. A usual path
	 * runs from DisabledWFDState through an enabling state and an NFC wait to AutoConState, and
	 * finishes once group info shows a client that was not seen before.
	 */
	private class OwnerStateMachine extends StateMachine {
		/**
		 * Group owner address from MSG_WFD_CONNECTED; TCPServerThread binds its socket to it.
		 */
		private InetAddress mOIPAddress = null;
		private AllState mAllState = new AllState();
		private EnabledWFDState mEnabledWFDState = new EnabledWFDState();
		private DisabledWFDState mDisabledWFDState = new DisabledWFDState();
		private EnablingWFDNfcConState mEnablingWFDNfcConState = new EnablingWFDNfcConState();
		private EnablingWFDNfcDisConState mEnablingWFDNfcDisConState = new EnablingWFDNfcDisConState();
		private ConnectedWFDState mConnectedWFDState = new ConnectedWFDState();
		private AutoConState mAutoConState = new AutoConState();
		private EnabledHSState mEnabledHSState = new EnabledHSState();
		private WaitHSResultState mWaitHSResultState = new WaitHSResultState();
		private DisablingHSState mDisablingHSState = new DisablingHSState();
		private EnabledWFDisplayState mEnabledWFDisplayState = new EnabledWFDisplayState();
		private WaitWFDisplayResultState mWaitWFDisplayResultState = new WaitWFDisplayResultState();
		private DisablingWFDisplayState mDisablingWFDisplayState = new DisablingWFDisplayState();
		private RemovingGrpState mRemovingGrpState = new RemovingGrpState();
		private WaitNfcDiscEnabledState mWaitNfcDiscEnabledState = new WaitNfcDiscEnabledState();
		private WaitNfcDiscEnabledSepUiState mWaitNfcDiscEnabledSepUiState = new WaitNfcDiscEnabledSepUiState();
		private WaitNfcDiscHSState mWaitNfcDiscHSState = new WaitNfcDiscHSState();
		private WaitNfcDiscWFDisplayState mWaitNfcDiscWFDisplayState = new WaitNfcDiscWFDisplayState();
		private WaitNfcDiscConState mWaitNfcDiscConState = new WaitNfcDiscConState();
		private MaxClientsReachedState mMaxClientsReachedState = new MaxClientsReachedState();
		/**
		 * Last known client list, compared against new group info to detect a client that just
		 * joined.
		 */
		private Clients mClientList = new Clients();
		private TCPServerThread mTCPServerThread = null;

		OwnerStateMachine(String name) {
			super(name);
			Log.d(TAG, "Creating State Machine");
			addState(mEnabledWFDState, mAllState);
			addState(mDisabledWFDState, mAllState);
			addState(mEnablingWFDNfcConState, mAllState);
			addState(mEnablingWFDNfcDisConState, mAllState);
			addState(mConnectedWFDState, mAllState);
			addState(mAutoConState, mAllState);
			addState(mEnabledHSState, mAllState);
			addState(mWaitHSResultState, mAllState);
			addState(mDisablingHSState, mAllState);
			addState(mEnabledWFDisplayState, mAllState);
			addState(mWaitWFDisplayResultState, mAllState);
			addState(mDisablingWFDisplayState, mAllState);
			addState(mRemovingGrpState, mAllState);
			addState(mWaitNfcDiscEnabledState, mAllState);
			addState(mWaitNfcDiscEnabledSepUiState, mAllState);
			addState(mWaitNfcDiscHSState, mAllState);
			addState(mWaitNfcDiscWFDisplayState, mAllState);
			addState(mWaitNfcDiscConState, mAllState);
			addState(mMaxClientsReachedState, mAllState);

			// Hotspot is checked first, then the display session, then P2P. Example: hotspot on
			// and P2P connected gives EnabledHSState, so the hotspot popup comes before anything
			// else.
			if (getHotSpotState() == WifiManager.WIFI_AP_STATE_ENABLED) {
				setInitialState(mEnabledHSState);
			} else if (isWFDisplayEnabled()) {
				setInitialState(mEnabledWFDisplayState);
			} else if (isWFDEnabled()) {
				if (isWFDConnected()) {
					setInitialState(mConnectedWFDState);
				} else {
					setInitialState(mEnabledWFDState);
				}
			} else {
				setInitialState(mDisabledWFDState);
			}
		}

		/**
		 * quit() takes effect when its message is handled on the machine's thread, so messages
		 * queued before it are still processed.
		 */
		public void exit() {
			quit();
		}

		/**
		 * Copies element by element so the receiver can clear and reuse its own Clients object.
		 */
		private void copyList(Clients clientNewList) {
			mClientList.list.clear();
			for (int i = 0; i < clientNewList.list.size(); i++) {
				mClientList.list.add(clientNewList.list.get(i));
			}
		}

		/**
		 * True when the saved list is empty or when any new address is missing from it; removals
		 * alone give false. Example: saved [A, B] with new [A] gives false, new [A, C] gives true,
		 * and an empty saved list gives true even when the new list is empty too.
		 */
		private boolean isNewDeviceFound(ArrayList<WifiP2pDevice> clientNewList) {
			Log.d(TAG, "New list size:" + clientNewList.size());
			if (mClientList.list.size() == 0) {
				Log.d(TAG, "isNewDeviceFound zero so true");
				return true;
			}
			for (int i = 0; i < clientNewList.size(); i++) {
				WifiP2pDevice d1 = clientNewList.get(i);
				if (findDevice(d1) == false) {
					Log.d(TAG, "isNewDeviceFound true");
					return true;
				}
			}
			Log.d(TAG, "isNewDeviceFound false");
			return false;
		}

		/**
		 * Matches on deviceAddress with String.equals, so case must match.
		 */
		private boolean findDevice(WifiP2pDevice dev) {
			Log.d(TAG, "Existing clientList size:" + mClientList.list.size());
			for (int i = 0; i < mClientList.list.size(); i++) {
				WifiP2pDevice d1 = mClientList.list.get(i);
				Log.d(TAG, "dev address:" + d1.deviceAddress);
				if (d1.deviceAddress.equals(dev.deviceAddress)) {
					return true;
				}
			}
			Log.d(TAG, "findDevice false");
			return false;
		}

		/**
		 * A new thread is created for each call and the field keeps only the latest.
		 */
		void startTCPServer() {
			mTCPServerThread = new TCPServerThread(this);
			mTCPServerThread.start();
		}

		/**
		 * Accepts at most one connection on port 50001 with backlog 5, waiting 4000 ms. A
		 * connection sends MSG_TCP_SERVER_CON_SUCCESS and is closed at once; a timeout or I/O
		 * error only logs, leaving AutoConState to its own 15 s timer. The server socket is closed
		 * in every case.
		 */
		class TCPServerThread extends Thread {
			ServerSocket serverSock;
			Socket clientSock = null;
			StateMachine sm = null;

			TCPServerThread(StateMachine s) {
				sm = s;
			}

			public void run() {
				super.run();
				Log.d(TAG, "Start TCP server");
				try {
					Log.d(TAG,
							"Open server socket on "
									+ String.valueOf(mOIPAddress));
					// A null mOIPAddress makes ServerSocket listen on all local addresses.
					serverSock = new ServerSocket(50001, 5,
							mOIPAddress);
					serverSock.setSoTimeout(TCP_SERVER_CONNECTION_TIMEOUT);
					Log.d(TAG, "Waiting for TCP connection");
					try {
						clientSock = serverSock.accept();
						if (clientSock != null) {
							Log.d(TAG, "TCP connection success");
							sm.sendMessage(MSG_TCP_SERVER_CON_SUCCESS);
							clientSock.close();
						}
					} catch (SocketTimeoutException e) {
						Log.d(TAG, "Server wait timeout");
					}
				} catch (IOException e) {
					Log.e(TAG, "Accept failed");
				} finally {
					try {
						Log.d(TAG, "Closing Server Socket");
						if (serverSock != null) {
							serverSock.close();
						}
					} catch (IOException e) {
						Log.w(TAG, "Could not close socket");
					}
				}
			}
		}

		/**
		 * Common parent of every owner state. Its enter runs once when the machine starts, since
		 * transitions between children never leave it, so startTime marks the machine start.
		 */
		class AllState extends State {
			private long startTime = 0;
			private int incoming_req = 0;

			public void enter() {
				Log.d(TAG, "Entering " + getName());
				startTime = System.currentTimeMillis();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
					break;
				case START_C:
					// Example: START_C 2500 ms after start queues MSG_CANCEL and the session ends;
					// at 3500 ms it is ignored.
					if ((System.currentTimeMillis() - startTime) < NFC_DUPLEX_DELAY) {
						Log.d(TAG, "Simultaneous touch");
						sendMessage(MSG_CANCEL);
					}
					break;
				case MSG_CANCEL:
					cleanup();
					break;
				// Wi-Fi is switched off only when no P2P connection exists, so a link already made
				// is left in place.
				case MSG_CANCEL_CONNECT_USER_ACTION:
					if (!isWFDConnected()) {
						disableWFDirect();
					}
					sendMessage(MSG_FINISH);
					break;
				case MSG_FINISH:
					cleanup();
					break;
				case MSG_FINISH_CONNECTED:
					cleanup();
					break;
				case MSG_NFC_DISC_WAIT_TIMEOUT:
					cleanupAndCloseSeparateUi();
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Entered when P2P is off. START_O, or the hotspot or display having just been turned off,
		 * turns Wi-Fi on and waits in an enabling state for MSG_WFD_ENABLED.
		 */
		class DisabledWFDState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				wFDInit();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
				case MSG_HS_DISABLED:
				case MSG_WFDISPLAY_DISABLED:
					((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
					// The NFC flag decides whether to show the separate UI and wait, or go
					// straight to the popup path.
					if (mNfcState == NFC_DISCONNECTED) {
						transitionTo(mEnablingWFDNfcDisConState);
					} else {
						transitionTo(mEnablingWFDNfcConState);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}

		}

		/**
		 * NFC still up while P2P comes on: starts the 60 s wait and the separate UI. When P2P is
		 * enabled it moves to WaitNfcDiscEnabledSepUiState, which does not restart the timer or
		 * the UI because both are already running.
		 */
		class EnablingWFDNfcConState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_ENABLED:
					transitionTo(mWaitNfcDiscEnabledSepUiState);
					break;
				case MSG_CANCEL:
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					stopSeparateUi(true);
					disableWFDirect();
					sendMessage(MSG_FINISH);
					break;
				// The NFC link dropped before P2P came up: the timer and separate UI are dropped
				// and the popup path takes over.
				case MSG_NFC_DISCONNECTED:
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					stopSeparateUi();
					transitionTo(mEnablingWFDNfcDisConState);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * NFC already gone: shows the connecting popup and calls autoConnect as soon as P2P is
		 * enabled.
		 */
		class EnablingWFDNfcDisConState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				startPopUp("connecting");
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_ENABLED:
					autoConnect();
					transitionTo(mAutoConState);
					break;
				case MSG_CANCEL:
					stopPopUp("connecting");
					disableWFDirect();
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * P2P already on. MSG_RESTART_REQ arrives from RemovingGrpState after a stale group is
		 * gone and is handled the same as START_O.
		 */
		class EnabledWFDState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				wFDInit();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
				case MSG_RESTART_REQ:
					if (mNfcState == NFC_DISCONNECTED) {
						startPopUp("connecting");
						autoConnect();
						transitionTo(mAutoConState);
					} else {
						transitionTo(mWaitNfcDiscEnabledState);
					}
					break;
				default:
					ret = false;

				}
				return ret;
			}
		}

		/**
		 * removeMessages before sendMessageDelayed keeps at most one NFC timeout pending. When NFC
		 * drops, the owner starts accepting connections and shows the connecting popup.
		 */
		class WaitNfcDiscEnabledState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					autoConnect();
					transitionTo(mAutoConState);
					startPopUp("connecting");
					break;
				case MSG_CANCEL:
					stopSeparateUi(true);
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Reached from EnablingWFDNfcConState, which already started the timer and separate UI, so
		 * enter does neither.
		 */
		class WaitNfcDiscEnabledSepUiState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					autoConnect();
					transitionTo(mAutoConState);
					startPopUp("connecting");
					break;
				case MSG_CANCEL:
					stopSeparateUi(true);
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Reached at start when P2P is already connected, or after AutoConState saw a new client.
		 * MSG_WFD_CONNECTED from the receiver leads to group info, and MSG_CLIENT_INFO then
		 * decides whether there is room for another client.
		 */
		class ConnectedWFDState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
					if (mNfcState == NFC_DISCONNECTED) {
						wFDInit();
						startPopUp("connecting");
					} else {
						transitionTo(mWaitNfcDiscConState);
					}
					break;
				case MSG_WFD_CONNECTED:
					// arg1 1 means this device owns the group; its address is stored for the TCP
					// server and group info is requested. arg1 0 means this device is a client in
					// some other group, which is removed before the request restarts.
					if (message.arg1 == 1) {
						mOIPAddress = (InetAddress) message.obj;
						mReceiver.wFDRequestGroupInfo();
					} else {
						Log.d(TAG,
								"Device connected but client. So disconnecting...");
						callRemoveGroup();
						transitionTo(mRemovingGrpState);
					}
					break;
				case MSG_WFD_OWNER_INFO:
					break;
				case MSG_NEXT_REQ:
					autoConnect();
					transitionTo(mAutoConState);
					break;
				case MSG_CLIENT_INFO: {
					Clients clientNewList = (Clients) message.obj;
					Log.d(TAG, "Updating initial client list");
					copyList(clientNewList);
					// Five clients is the limit. Example: 5 clients closes the popup and either
					// finishes or, with service discovery, waits in MaxClientsReachedState; 4
					// clients goes on to accept one more.
					if (mClientList.list.size() >= 5) {
						Log.e(TAG, "max clients " + mClientList.list.size()
								+ " reached");
						stopPopUp("connecting");
						if (useServDisc) {
							transitionTo(mMaxClientsReachedState);
						} else
							sendMessage(MSG_FINISH);
					} else {
						autoConnect();
						transitionTo(mAutoConState);
					}
					break;
				}
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * On NFC drop the machine returns to ConnectedWFDState, and wFDInit registers the receiver
		 * if not yet done; its broadcasts come in as later messages, so they are handled after the
		 * transition has taken effect.
		 */
		class WaitNfcDiscConState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					startPopUp("connecting");
					transitionTo(mConnectedWFDState);
					wFDInit();
					break;
				case MSG_CANCEL:
					stopSeparateUi(true);
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Waits up to 15 s for a client, calls autoConnect once more on the first timeout and
		 * finishes on the next. Entering while already connected starts the TCP server so a client
		 * can confirm the link.
		 */
		class AutoConState extends State {
			private int auto_conn_retry = 1;

			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_WFD_REQ_TIMEOUT);
				sendMessageDelayed(MSG_WFD_REQ_TIMEOUT, 15000);
				if (isWFDConnected()) {
					startTCPServer();
				}
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_CONNECTED:
					// arg1 0 means this device joined another group as a client instead of owning
					// one; Wi-Fi goes off and the error popup is shown.
					if (message.arg1 == 0) {
						Log.e(TAG,
								"this device should be owner but client.");
						disableWFDirect();
						removeMessages(MSG_WFD_REQ_TIMEOUT);
						startPopUp("connecterror");
						sendMessage(MSG_FINISH);
					}
					break;
				case MSG_TCP_SERVER_CON_SUCCESS:
					removeMessages(MSG_WFD_REQ_TIMEOUT);
					stopPopUp("connecting");
					sendMessage(MSG_FINISH);
					break;
				case MSG_CANCEL:
					removeMessages(MSG_WFD_REQ_TIMEOUT);
					stopPopUp("connecting");
					sendMessage(MSG_FINISH);
					break;
				case MSG_WFD_REQ_TIMEOUT:
					if (auto_conn_retry == 1) {
						auto_conn_retry++;
						autoConnect();
						sendMessageDelayed(MSG_WFD_REQ_TIMEOUT,
								15000);
					} else {
						stopPopUp("connecting");
						sendMessage(MSG_FINISH);
					}
					break;
				case MSG_CONNECTED_PEER:
					mReceiver.wFDRequestGroupInfo();
					break;
				case MSG_CLIENT_INFO: {
					Clients clientNewList = (Clients) message.obj;
					// MSG_FINISH_CONNECTED is queued before the transition, so AllState handles it
					// only once ConnectedWFDState is current, and cleanup then ends the session.
					if (isNewDeviceFound(clientNewList.list)) {
						stopPopUp("connecting");
						sendMessage(MSG_FINISH_CONNECTED);
						transitionTo(mConnectedWFDState);
						Log.d(TAG, "updating initial client list, size:"
								+ clientNewList.list.size());
						copyList(clientNewList);
					}
					break;
				}
				default:
					ret = false;
				}
				return ret;
			}

			/**
			 * Drops any pending timeout so it cannot reach the next state.
			 */
			public void exit() {
				Log.d(TAG, "Exiting " + getName());
				removeMessages(MSG_WFD_REQ_TIMEOUT);
			}
		}

		/**
		 * Waits for the receiver to report the old group gone, then restarts from EnabledWFDState;
		 * MSG_RESTART_REQ is queued behind the transition, so EnabledWFDState handles it.
		 */
		class RemovingGrpState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_DISCONNECTED:
					transitionTo(mEnabledWFDState);
					sendMessage(MSG_RESTART_REQ);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * The display session must end before P2P can be used; with NFC still up the popup waits
		 * until the link drops.
		 */
		class EnabledWFDisplayState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
					if (mNfcState == NFC_DISCONNECTED) {
						startPopUp("wfdisplay");
						transitionTo(mWaitWFDisplayResultState);
					} else {
						transitionTo(mWaitNfcDiscWFDisplayState);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * exit removes the timer; MSG_CANCEL is not handled here, so it reaches AllState and
		 * cleanup runs directly.
		 */
		class WaitNfcDiscWFDisplayState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {

				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					startPopUp("wfdisplay");
					transitionTo(mWaitWFDisplayResultState);
					break;
				default:
					ret = false;
				}
				return ret;
			}

			public void exit() {
				Log.d(TAG, "Exiting " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
			}
		}

		/**
		 * The popup result arrives as arg1 of MSG_WFDISPLAY_USER_ACTION.
		 */
		class WaitWFDisplayResultState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_CANCEL:
					stopPopUp("wfdisplay");
					sendMessage(MSG_FINISH);
					break;
				case MSG_WFDISPLAY_USER_ACTION:
					Log.d(TAG, "message arg1:" + message.arg1);
					if (message.arg1 == 1000) // positive popup result
					{
						// wFDInit runs first so the receiver exists to deliver MSG_WFD_DISABLED
						// into DisablingWFDisplayState.
						wFDInit();
						disableWFDisplay();
						transitionTo(mDisablingWFDisplayState);
					} else {
						sendMessage(MSG_FINISH);
					}

					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * When P2P reports disabled the machine moves to DisabledWFDState and sends
		 * MSG_WFDISPLAY_DISABLED, which that state handles like START_O by turning Wi-Fi back on.
		 */
		class DisablingWFDisplayState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				startPopUp("connecting");
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_DISABLED:
					transitionTo(mDisabledWFDState);
					sendMessage(MSG_WFDISPLAY_DISABLED);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * A running hotspot must be turned off before P2P can be used; the user is asked first
		 * through the hotspot popup.
		 */
		class EnabledHSState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
					if (mNfcState == NFC_DISCONNECTED) {
						startPopUp("hotspot");
						transitionTo(mWaitHSResultState);
					} else {
						transitionTo(mWaitNfcDiscHSState);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Same NFC wait as the display case, leading to the hotspot popup; exit removes the timer.
		 */
		class WaitNfcDiscHSState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					startPopUp("hotspot");
					transitionTo(mWaitHSResultState);
					break;
				default:
					ret = false;
				}
				return ret;
			}

			public void exit() {
				Log.d(TAG, "Exiting " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
			}
		}

		/**
		 * Only arg1 1000 turns the hotspot off; any other result, including the 1001 default, ends
		 * the session.
		 */
		class WaitHSResultState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_CANCEL:
					stopPopUp("hotspot");
					sendMessage(MSG_FINISH);
					break;
				case MSG_HS_USER_ACTION:
					Log.d(TAG, "message arg1:" + message.arg1);
					if (message.arg1 == 1000) // positive popup result
					{
						disableHotSpot();
						transitionTo(mDisablingHSState);
					} else {
						sendMessage(MSG_FINISH);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Polls every 100 ms with no upper bound. Example: an access point that needs 350 ms to
		 * stop is seen disabled at the fourth check, about 400 ms after entry, and then
		 * MSG_HS_DISABLED makes DisabledWFDState turn Wi-Fi on.
		 */
		class DisablingHSState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				sendMessageDelayed(MSG_HS_DISABLE_TIMER, HS_DISABLE_CHECK_TIME);
				startPopUp("connecting");
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_HS_DISABLE_TIMER:
					if (getHotSpotState() == WifiManager.WIFI_AP_STATE_DISABLED) {
						transitionTo(mDisabledWFDState);
						sendMessage(MSG_HS_DISABLED);
					} else {
						sendMessageDelayed(MSG_HS_DISABLE_TIMER,
								HS_DISABLE_CHECK_TIME);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Reached only with service discovery when five clients are connected: advertises the
		 * service and waits 20 s. A new START_O cancels the wait and rereads group info; a count
		 * still at five restarts the wait, while a lower count means a client left and connections
		 * are accepted again.
		 */
		class MaxClientsReachedState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				addService();
				removeMessages(MSG_SERVICE_DISCOVERY_TIMEOUT);
				sendMessageDelayed(MSG_SERVICE_DISCOVERY_TIMEOUT,
						SERVICE_DISCOVERY_TIMEOUT);
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
					removeMessages(MSG_SERVICE_DISCOVERY_TIMEOUT);
					mReceiver.wFDRequestGroupInfo();
					break;
				case MSG_CLIENT_INFO: {
					Log.d(TAG, "Updating initial client list");
					Clients clientNewList = (Clients) message.obj;
					copyList(clientNewList);
					if (mClientList.list.size() >= 5) {
						Log.e(TAG, "max clients " + mClientList.list.size()
								+ " reached");
						sendMessageDelayed(MSG_SERVICE_DISCOVERY_TIMEOUT,
								SERVICE_DISCOVERY_TIMEOUT);
					} else {
						Log.d(TAG, "oh, one of the clients disconnected");
						autoConnect();
						transitionTo(mAutoConState);
					}
					break;
				}
				case MSG_SERVICE_DISCOVERY_TIMEOUT: {
					sendMessage(MSG_FINISH);
					break;
				}
				default:
					ret = false;
				}
				return ret;
			}
		}

	}

	/**
	 * Client side. As in the owner machine, every state is a child of AllState, and the
	 * constructor picks the initial state from the hotspot, display and P2P state. A usual path
	 * runs from DisabledState or EnabledState through the NFC wait into DiscoveringOwnerState,
	 * then ConnectingState, and finishes once connected. When P2P is already connected,
	 * ConnectedState checks the group owner: ownerMac leads to a TCP check, any other owner to
	 * group removal and a fresh start.
	 */
	private class ClientStateMachine extends StateMachine {
		private AllState mAllState = new AllState();
		private DisabledState mDisabledWFDState = new DisabledState();
		private EnablingNfcConState mEnablingNfcConState = new EnablingNfcConState();
		private EnablingNfcDisConState mEnablingNfcDisConState = new EnablingNfcDisConState();
		private EnabledState mEnabledWFDState = new EnabledState();
		private DiscoveringOwnerState mDiscoveringOwnerState = new DiscoveringOwnerState();
		private ConnectingState mConnectingState = new ConnectingState();
		private EnabledHSState mEnabledHSState = new EnabledHSState();
		private WaitHSResultState mWaitHSResultState = new WaitHSResultState();
		private DisablingHSState mDisablingHSState = new DisablingHSState();
		private EnabledWFDisplayState mEnabledWFDisplayState = new EnabledWFDisplayState();
		private WaitWFDisplayResultState mWaitWFDisplayResultState = new WaitWFDisplayResultState();
		private DisablingWFDisplayState mDisablingWFDisplayState = new DisablingWFDisplayState();
		private RemovingGrpState mRemovingGrpState = new RemovingGrpState();
		private ConnectedState mConnectedState = new ConnectedState();
		private WaitNfcDiscEnabledState mWaitNfcDiscEnabledState = new WaitNfcDiscEnabledState();
		private WaitNfcDiscEnabledSepUiState mWaitNfcDiscEnabledSepUiState = new WaitNfcDiscEnabledSepUiState();
		private WaitNfcDiscHSState mWaitNfcDiscHSState = new WaitNfcDiscHSState();
		private WaitNfcDiscWFDisplayState mWaitNfcDiscWFDisplayState = new WaitNfcDiscWFDisplayState();
		private WaitNfcDiscConState mWaitNfcDiscConState = new WaitNfcDiscConState();
		private TCPClientState mTCPClientState = new TCPClientState();
		/**
		 * Owner address saved from MSG_WFD_CONNECTED while this device is a client; each
		 * TCPClientThread reads it when constructed.
		 */
		private InetAddress mOIPAddress = null;
		private TCPClientThread mTCPClientThread = null;

		ClientStateMachine(String name) {
			super(name);
			Log.d(TAG, "Creating State Machine");
			addState(mDisabledWFDState, mAllState);
			addState(mEnablingNfcConState, mAllState);
			addState(mEnablingNfcDisConState, mAllState);
			addState(mEnabledWFDState, mAllState);
			addState(mDiscoveringOwnerState, mAllState);
			addState(mConnectingState, mAllState);
			addState(mEnabledHSState, mAllState);
			addState(mWaitHSResultState, mAllState);
			addState(mDisablingHSState, mAllState);
			addState(mEnabledWFDisplayState, mAllState);
			addState(mWaitWFDisplayResultState, mAllState);
			addState(mDisablingWFDisplayState, mAllState);
			addState(mRemovingGrpState, mAllState);
			addState(mConnectedState, mAllState);
			addState(mWaitNfcDiscEnabledState, mAllState);
			addState(mWaitNfcDiscEnabledSepUiState, mAllState);
			addState(mWaitNfcDiscHSState, mAllState);
			addState(mWaitNfcDiscWFDisplayState, mAllState);
			addState(mWaitNfcDiscConState, mAllState);
			addState(mTCPClientState, mAllState);

			// Same order as the owner machine: hotspot, display, P2P off, P2P on but idle, then
			// already connected.
			if (getHotSpotState() == WifiManager.WIFI_AP_STATE_ENABLED) {
				setInitialState(mEnabledHSState);
			} else if (isWFDisplayEnabled()) {
				setInitialState(mEnabledWFDisplayState);
			} else if (!isWFDEnabled()) {
				setInitialState(mDisabledWFDState);
			} else if (isWFDEnabled() && !isWFDConnected()) {
				setInitialState(mEnabledWFDState);
			} else {
				setInitialState(mConnectedState);
			}
		}

		public void exit() {
			quit();
		}

		/**
		 * groupOwnerIntent 0 asks for the lowest preference to own the group, so the owner side
		 * becomes group owner, and push-button WPS needs no PIN; the owner's external approver
		 * accepts the request. A failed request becomes MSG_CONNECT_FAIL, which ConnectingState
		 * turns into the error popup.
		 */
		private void WFDConnect() {
			if (mManager == null || mChannel == null) {
				return;
			}

			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = ownerMac;
			config.groupOwnerIntent = 0;
			config.wps.setup = WpsInfo.PBC;
			Log.d(TAG, "connecting to owner");
			connTime = System.currentTimeMillis();
			mManager.connect(mChannel, config, new ActionListener() {
				@Override
				public void onSuccess() {
					Log.d(TAG, "Connect success");
				}

				@Override
				public void onFailure(int reason) {
					Log.e(TAG, "Connect to owner failed:" + reason);
					sendMessage(MSG_CONNECT_FAIL);
				}
			});
		}

		/**
		 * A new thread is created for each attempt; TCPClientState calls this again after every
		 * MSG_TCP_CLIENT_FAIL.
		 */
		void startTCPClient() {
			mTCPClientThread = new TCPClientThread(this);
			mTCPClientThread.start();
		}

		/**
		 * Field initializers run when the thread object is built, so serverAddr uses mOIPAddress
		 * as it was then. A connection within 4000 ms sends MSG_FINISH from the finally block; a
		 * timeout sends MSG_FINISH; any other I/O error sends MSG_TCP_CLIENT_FAIL after 200 ms so
		 * TCPClientState can retry. The socket is closed in every case.
		 */
		class TCPClientThread extends Thread {
			Socket clientSock = new Socket();
			SocketAddress serverAddr = new InetSocketAddress(mOIPAddress, 50001);
			StateMachine sm = null;

			TCPClientThread(StateMachine s) {
				sm = s;
			}

			public void run() {
				super.run();
				Log.d(TAG, "Start TCP client");
				try {
					Log.d(TAG, "TCP connecting to owner " + serverAddr);
					clientSock.connect(serverAddr,
							TCP_CLIENT_CONNECTION_TIMEOUT);
				} catch (SocketTimeoutException e) {
					Log.d(TAG,
							"client socket timeout, local Addr:"
									+ clientSock.getLocalAddress());
					sm.sendMessage(MSG_FINISH);
				} catch (IOException e) {
					Log.d(TAG, "client socket IO exception:" + e.getMessage());
					sm.sendMessageDelayed(MSG_TCP_CLIENT_FAIL,
							TCP_CLIENT_RETRY_DELAY);
				} finally {
					try {
						if (clientSock.isConnected()) {
							Log.d(TAG, "Connected!");
							sm.sendMessage(MSG_FINISH);
						}
						Log.d(TAG, "Closing Client Connection Socket");
						clientSock.close();
					} catch (IOException e) {
						Log.e(TAG, "Could not close client socket");
					}
				}
			}
		}

		/**
		 * Mirror of the owner's AllState: START_O within 3000 ms of machine start is a
		 * simultaneous touch and cancels. MSG_CANCEL_CONNECT_USER_ACTION switches Wi-Fi off
		 * without checking the connection state.
		 */
		class AllState extends State {
			private long startTime = 0;

			public void enter() {
				Log.d(TAG, "Entering " + getName());
				startTime = System.currentTimeMillis();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_O:
					if ((System.currentTimeMillis() - startTime) < NFC_DUPLEX_DELAY) {
						Log.d(TAG, "Simultaneous touch");
						sendMessage(MSG_CANCEL);
					}
					break;
				case START_C:
					break;
				case MSG_CANCEL:
					cleanup();
					break;
				case MSG_FINISH:
					cleanup();
					break;
				case MSG_CANCEL_CONNECT_USER_ACTION:
					disableWFDirect();
					sendMessage(MSG_FINISH);
					break;
				case MSG_NFC_DISC_WAIT_TIMEOUT:
					cleanupAndCloseSeparateUi();
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Turns Wi-Fi on when START_C arrives or once the hotspot or display has been turned off,
		 * then waits for P2P in an enabling state chosen by the NFC flag.
		 */
		class DisabledState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				wFDInit();
			}

			public boolean processMessage(Message message) {
				boolean ret = true;
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				switch (message.what) {
				case START_C:
				case MSG_HS_DISABLED:
				case MSG_WFDISPLAY_DISABLED:
					((WifiManager) getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
					if (mNfcState == NFC_DISCONNECTED) {
						transitionTo(mEnablingNfcDisConState);
					} else {
						transitionTo(mEnablingNfcConState);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}

		}

		/**
		 * NFC still up while P2P comes on: 60 s wait plus the separate UI, then
		 * WaitNfcDiscEnabledSepUiState once P2P is enabled. MSG_WFD_CONNECTED is not expected here
		 * and is only logged.
		 */
		class EnablingNfcConState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_CONNECTED:
					Log.w(TAG, "how did I come here ??");
					break;
				case MSG_WFD_ENABLED:
					transitionTo(mWaitNfcDiscEnabledSepUiState);
					break;
				case MSG_CANCEL:
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					stopSeparateUi(true);
					disableWFDirect();
					sendMessage(MSG_FINISH);
					break;
				case MSG_NFC_DISCONNECTED:
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					stopSeparateUi();
					transitionTo(mEnablingNfcDisConState);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * NFC already gone: connecting popup, then owner discovery as soon as P2P is enabled.
		 */
		class EnablingNfcDisConState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				startPopUp("connecting");
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_CONNECTED:
					Log.w(TAG, "how did I come here ??");
					break;
				case MSG_WFD_ENABLED:
					discoverOwner();
					transitionTo(mDiscoveringOwnerState);
					break;
				case MSG_CANCEL:
					stopPopUp("connecting");
					disableWFDirect();
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * P2P already on: discovery starts at once when NFC is gone, otherwise the machine waits
		 * for the drop. MSG_RESTART_REQ arrives here from RemovingGrpState.
		 */
		class EnabledState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				wFDInit();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_C:
				case MSG_RESTART_REQ:
					if (mNfcState == NFC_DISCONNECTED) {
						startPopUp("connecting");
						discoverOwner();
						transitionTo(mDiscoveringOwnerState);
					} else {
						transitionTo(mWaitNfcDiscEnabledState);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * When NFC drops, the separate UI closes and owner discovery starts behind the connecting
		 * popup.
		 */
		class WaitNfcDiscEnabledState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					discoverOwner();
					transitionTo(mDiscoveringOwnerState);
					startPopUp("connecting");
					break;
				case MSG_CANCEL:
					stopSeparateUi(true);
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}

		}

		/**
		 * Reached from EnablingNfcConState, which already scheduled the timeout and opened the
		 * separate UI.
		 */
		class WaitNfcDiscEnabledSepUiState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					discoverOwner();
					transitionTo(mDiscoveringOwnerState);
					startPopUp("connecting");
					break;
				case MSG_CANCEL:
					stopSeparateUi(true);
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * On NFC drop the display popup opens; exit removes the timer, and a cancel falls through
		 * to AllState.
		 */
		class WaitNfcDiscWFDisplayState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {

				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					startPopUp("wfdisplay");
					transitionTo(mWaitWFDisplayResultState);
					break;
				default:
					ret = false;
				}
				return ret;
			}

			public void exit() {
				Log.d(TAG, "Exiting " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
			}
		}

		/**
		 * On NFC drop the hotspot popup opens; exit removes the timer.
		 */
		class WaitNfcDiscHSState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {

				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					startPopUp("hotspot");
					transitionTo(mWaitHSResultState);
					break;
				default:
					ret = false;
				}
				return ret;
			}

			public void exit() {
				Log.d(TAG, "Exiting " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
			}
		}

		/**
		 * Already connected: on NFC drop the machine returns to ConnectedState and wFDInit
		 * registers the receiver, whose connection broadcast then reaches ConnectedState as
		 * MSG_WFD_CONNECTED.
		 */
		class WaitNfcDiscConState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
				sendMessageDelayed(MSG_NFC_DISC_WAIT_TIMEOUT,
						NFC_DISC_WAIT_TIMEOUT);
				startSeparateUi();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_NFC_DISCONNECTED:
					stopSeparateUi();
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					transitionTo(mConnectedState);
					wFDInit();
					break;
				case MSG_CANCEL:
					stopSeparateUi(true);
					removeMessages(MSG_NFC_DISC_WAIT_TIMEOUT);
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * The display session must end before P2P is used; the popup waits for the NFC drop if the
		 * link is still up.
		 */
		class EnabledWFDisplayState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_C:
					if (mNfcState == NFC_DISCONNECTED) {
						startPopUp("wfdisplay");
						transitionTo(mWaitWFDisplayResultState);
					} else {
						transitionTo(mWaitNfcDiscWFDisplayState);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		class WaitWFDisplayResultState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			/**
			 * Accepting calls wFDInit before ending the display session so MSG_WFD_DISABLED can
			 * reach DisablingWFDisplayState.
			 */
			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_CANCEL:
					stopPopUp("wfdisplay");
					sendMessage(MSG_FINISH);
					break;
				case MSG_WFDISPLAY_USER_ACTION:
					Log.d(TAG, "message arg1:" + message.arg1);
					if (message.arg1 == 1000) // positive popup result
					{
						wFDInit();
						disableWFDisplay();
						transitionTo(mDisablingWFDisplayState);
					} else {
						sendMessage(MSG_FINISH);
					}

					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * After P2P reports disabled, DisabledState receives MSG_WFDISPLAY_DISABLED and turns
		 * Wi-Fi on.
		 */
		class DisablingWFDisplayState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				startPopUp("connecting");
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_DISABLED:
					transitionTo(mDisabledWFDState);
					sendMessage(MSG_WFDISPLAY_DISABLED);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * A running hotspot blocks P2P; the user is asked before it is turned off.
		 */
		class EnabledHSState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_C:
					if (mNfcState == NFC_DISCONNECTED) {
						startPopUp("hotspot");
						transitionTo(mWaitHSResultState);
					} else {
						transitionTo(mWaitNfcDiscHSState);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Only arg1 1000 turns the hotspot off; any other result ends the session.
		 */
		class WaitHSResultState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_CANCEL:
					stopPopUp("hotspot");
					sendMessage(MSG_FINISH);
					break;
				case MSG_HS_USER_ACTION:
					if (message.arg1 == 1000) // positive popup result
					{
						disableHotSpot();
						transitionTo(mDisablingHSState);
					} else {
						sendMessage(MSG_FINISH);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Polls the hotspot state every 100 ms until it reports disabled, then DisabledState turns
		 * Wi-Fi on.
		 */
		class DisablingHSState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				sendMessageDelayed(MSG_HS_DISABLE_TIMER, HS_DISABLE_CHECK_TIME);
				startPopUp("connecting");
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_HS_DISABLE_TIMER:
					if (getHotSpotState() == WifiManager.WIFI_AP_STATE_DISABLED) {
						transitionTo(mDisabledWFDState);
						sendMessage(MSG_HS_DISABLED);
					} else {
						sendMessageDelayed(MSG_HS_DISABLE_TIMER,
								HS_DISABLE_CHECK_TIME);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Allows 20 s to find the owner. Each peer change asks for the peer list, and
		 * onPeersAvailable or the DNS-SD listener sends MSG_WFD_FOUND_OWNER, which stops the timer
		 * and sends the connect request.
		 */
		class DiscoveringOwnerState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_DISCOVER_OWNER_TIMEOUT);
				sendMessageDelayed(MSG_DISCOVER_OWNER_TIMEOUT,
						DISCOVER_OWNER_TIMEOUT);
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_DISCOVER_OWNER_TIMEOUT:
					startPopUp("connecterror");
					sendMessage(MSG_FINISH);
					break;
				case MSG_DISCOVER_OWNER_RETRY:
					discoverOwner();
					break;
				case MSG_WFD_FOUND_PEERS:
					mReceiver.wFDRequestPeers();
					break;
				case MSG_WFD_FOUND_OWNER:
					removeMessages(MSG_DISCOVER_OWNER_TIMEOUT);
					WFDConnect();
					transitionTo(mConnectingState);
					break;
				case MSG_CANCEL:
					stopPopUp("connecting");
					removeMessages(MSG_DISCOVER_OWNER_TIMEOUT);
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Allows 20 s for the P2P connection. MSG_WFD_CONNECTED ends the session either way: arg1
		 * 1 means this device became owner, so Wi-Fi goes off and the error popup shows; arg1 0
		 * closes the connecting popup.
		 */
		class ConnectingState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
				removeMessages(MSG_CONNECT_TIMEOUT);
				sendMessageDelayed(MSG_CONNECT_TIMEOUT, 20000);
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_CONNECT_TIMEOUT:
				case MSG_CONNECT_FAIL:
					startPopUp("connecterror");
					sendMessage(MSG_FINISH);
					break;
				case MSG_CONNECT_RETRY: // do nothing
					break;
				case MSG_WFD_CONNECTED:
					Log.d(TAG, "Connection time = "
							+ (System.currentTimeMillis() - connTime));
					Log.d(TAG, "Total time = "
							+ (System.currentTimeMillis() - cStartTime));

					if (message.arg1 == 1) {
						Log.e(TAG,
								"this should be client but owner, disconnect");
						disableWFDirect();
						startPopUp("connecterror");
					} else {
						stopPopUp("connecting");
					}
					removeMessages(MSG_CONNECT_TIMEOUT);
					removeMessages(MSG_CONNECT_RETRY);
					sendMessage(MSG_FINISH);
					break;
				case MSG_CANCEL:
					stopPopUp("connecting");
					disableWFDirect();
					sendMessage(MSG_FINISH);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Keeps starting client threads after I/O failures; a connection or a timeout inside the
		 * thread sends MSG_FINISH directly.
		 */
		class TCPClientState extends State {
			private int tcp_client_retry = 0;

			public void enter() {
				Log.d(TAG, "Entering " + getName());
				startTCPClient();
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_TCP_CLIENT_FAIL:
					tcp_client_retry++;
					// The count starts at 0 and rises on each failure. Example: failures 1 to 19
					// each start a new attempt, so 20 attempts run with a 200 ms pause after each
					// failure, about 4000 ms of pauses in total, and the 20th failure finishes.
					if (tcp_client_retry < 20) { // give upto 4 seconds
						startTCPClient();
					} else {
						sendMessage(MSG_FINISH);
					}
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Waits for the old group to go, then EnabledState handles the queued MSG_RESTART_REQ and
		 * discovery starts again.
		 */
		class RemovingGrpState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case MSG_WFD_DISCONNECTED:
					transitionTo(mEnabledWFDState);
					sendMessage(MSG_RESTART_REQ);
					break;
				default:
					ret = false;
				}
				return ret;
			}
		}

		/**
		 * Entered when P2P is already connected. MSG_WFD_CONNECTED stores the owner address when
		 * this device is a client and, in every case, requests group info, which returns as
		 * MSG_WFD_OWNER_INFO.
		 */
		class ConnectedState extends State {
			public void enter() {
				Log.d(TAG, "Entering " + getName());
			}

			public boolean processMessage(Message message) {
				Log.d(TAG, "Handling message " + getMsgName(message.what)
						+ " in " + getName());
				boolean ret = true;
				switch (message.what) {
				case START_C:
					// With NFC gone, wFDInit registers the receiver so the connection and
					// group-info messages start flowing.
					if (mNfcState == NFC_DISCONNECTED) {
						wFDInit();
					} else {
						transitionTo(mWaitNfcDiscConState);
					}
					break;
				case MSG_WFD_DISCONNECTED:
					Log.w(TAG, "unusual case");
					break;
				case MSG_WFD_CONNECTED:
					if (message.arg1 == 0) {
						mOIPAddress = (InetAddress) message.obj;
					}
					mReceiver.wFDRequestGroupInfo();
					break;
				case MSG_WFD_OWNER_INFO: {
					String oAddress = (String) message.obj;
					// String match against the MAC from the start intent. Equal means the right
					// group is already joined, so only the TCP check runs; otherwise the group is
					// removed and the request restarts through RemovingGrpState.
					if (oAddress.equals(ownerMac)) {
						Log.d(TAG, "client already connected. No action");
						transitionTo(mTCPClientState);
						stopSeparateUi(true);
					} else {
						startPopUp("connecting");
						callRemoveGroup();
						transitionTo(mRemovingGrpState);
					}
					break;
				}
				default:
					ret = false;
				}
				return ret;
			}
		}
	}

}
