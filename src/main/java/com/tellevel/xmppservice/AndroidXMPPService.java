/*
 * Keeps one XMPP connection per account and runs all session bookkeeping on a single background
 * executor thread. add/update build or refresh a ClientSession that holds the connection settings,
 * its queues and a weak listener reference, then call reconnectClients. XmppConnection callbacks
 * are re-posted onto the executor, matched to their session by connection identity, and forwarded
 * to the listener. Reconnects come from connectivity broadcasts, disconnects and a back-off table,
 * while a repeating timer pings connected sessions and drops any whose previous ping went
 * unanswered. Notifications report Wi-Fi sign-in pages, authorization failures and required or
 * recommended upgrades.
 */
package com.tellevel.xmppservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melreno.astrachat.AppResources;

import app.services.ConfigProvider;

import util.ArgsBundle;
import util.StringUtils;

import app.ui.helpers.NotificationChannels;
import app.ui.helpers.StanzaCodec;


import ca.RadixFormatter;

import app.xmpp.ContactPacket;
import app.xmpp.Query;
import app.xmpp.DiscoIq;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import sasl.EncodedPair;
import sasl.IdGenerator;
import sasl.SerialExecutor;
import sasl.StanzaEntry;
import sasl.StanzaQueue;
import sasl.XmppConnection;
import sasl.XmppConnection.ConnectionListener;

import com.tellevel.mangga.MainActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import config.TrustStoreProvider;

import unnamed.Account2;
import unnamed.AppConfig;
import unnamed.ConnectionManager;
import unnamed.Log2;
import unnamed.PacketSender;
import unnamed.PacketSender.PacketListener;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.ServiceContainer;
import unnamed.TimerScheduler;
import app.xmpp.VCardPacket;

public class AndroidXMPPService extends Service implements ConnectionListener, PacketSender {

	/**
	 * Notification ids; cancelAllNotification clears the can't-connect, not-trusted,
	 * not-authorized and foreground ones, but not the sign-in or upgrade ones.
	 */
	protected static final int FOREGROUND_NOTIFICATION_ID = 281580996;
	private static final int CANT_CONNECT_NOTIFICATION_ID = 4234234;
	private static final int NOT_TRUSTED_NOTIFICATION_ID = 2342;
	private static final int NOT_AUTHORIZED_NOTIFICATION_ID = 12314;
	private static final int REQUIRED_WIFI_SIGN_IN_NOTIFICATION_ID = 12315;
	private static final int UPGRADE_NOTIFICATION_ID = 13794;
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, so a ping round runs every thirty minutes and an unanswered
	 * ping is only noticed on the next round.
	 */
	private static final int PING_INTERVAL_MILLIS = 1000 * 60 * 30;
	/** page fetched on each reconnect to detect a Wi-Fi sign-in redirect (tests point it at this machine) */
	public static String captivePortalProbeUrl = System.getProperty("astrachat.probe.url", "http://www.vendor.example");

	/**
	 * The one thread on which session state is read and written; submitRequired compares the
	 * current thread with it.
	 */
	private SerialExecutor executor;
	/**
	 * Created once per service instance with a random prefix and shared by every session, so
	 * stanza ids stay unique across accounts.
	 */
	private IdGenerator stanzaIdGenerator;
	/**
	 * Sessions keyed by account key; it stays null until onStartCommand runs, and the methods that
	 * use it expect that to have happened.
	 */
	private Map<Integer, ClientSession> clients;

	/**
	 * Broadcasts arrive on the main thread, so the reconnect is handed to the executor rather than
	 * run here.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				submit(new Runnable() {
					@Override
					public void run() {
						Log2.log("XMPP", "detect network change");
						reconnectClients();
					}
				});

			}
		}
	};
	/**
	 * Set first in onDestroy; every executor-side handler checks it and returns, so any queued
	 * task that still runs afterwards does nothing.
	 */
	private boolean destroyed = false;

	/**
	 * A random int formatted in base 16 and padded to eight characters with '0', used as the
	 * prefix of every generated stanza id.
	 */
	private static String generatePrefixForSession() {
		return StringUtils.pad(RadixFormatter.toRadix(new Random().nextInt(), 16), 8, '0');
	}

	/**
	 * The executor is started before the connectivity receiver is registered and before the ping
	 * timer is set, because both of those submit work to it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForegrounServiceNotification();
		stanzaIdGenerator = new IdGenerator(generatePrefixForSession());
		executor = new SerialExecutor();
		executor.setPriority(Thread.MIN_PRIORITY);
		executor.setName("ExecutorThread");
		executor.start();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, intentFilter);
		schedulePing();
	}

	/**
	 * Only the first start creates the session map; later start commands keep the existing
	 * sessions, and START_STICKY asks the system to restart the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// below line is to prevent multiple start up of the service
		if(clients != null){
			return START_STICKY;
		}
		Log2.log("XMPP", "Service started");

		clients = new LinkedHashMap<Integer, ClientSession>();
		hideService();
		return START_STICKY;
	}

	/**
	 * The flag is raised before anything else so tasks still in the queue bail out; each
	 * connection gets a disconnect(1000) before the map is dropped.
	 */
	@Override
	public void onDestroy() {
		destroyed = true;
		unregisterReceiver(connectivityReceiver);
		executor.shutdown();

		if (clients != null) {
			for (ClientSession client : clients.values()) {
				client.connection.disconnect(1000);
				Log2.log("disconnected because android xmpp service was destroy");
			}
			clients = null;
		}
		cancelAllNotification();
		super.onDestroy();
	}

	/**
	 * Each bind gets a new LocalBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		hideService();
		Log2.log("XMPP", "Service bound");
		return new LocalBinder(this);
	}

	/**
	 * True on any thread other than the executor; each public entry point uses it to re-post
	 * itself instead of touching sessions directly.
	 */
	@Override
	public boolean submitRequired() {
		return !Thread.currentThread().equals(executor);
	}

	@Override
	public void submit(Runnable action) {
		executor.execute(action);
	}

	/**
	 * Unlike submit, the action is queued ahead of the work already waiting.
	 */
	@Override
	public void submitOnTop(Runnable action) {
		executor.executeFirst(action);
	}

	@Override
	public String nextPacketId() {
		return stanzaIdGenerator.nextId();
	}

	/**
	 * Re-posts itself onto the executor; the stanza is dropped with no error if the service is
	 * destroyed or the account has no session.
	 */
	@Override
	public void send(final Account2 account, final String id, final String stanza, final boolean onTop) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					send(account, id, stanza, onTop);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		ClientSession client = clients.get(account.getAccountKey());
		if (client == null) {
			return;
		}

		client.connection.sendStanza(id, stanza, onTop);
	}

	/**
	 * Only the connection is closed; the session stays in the map, and the disconnected callback
	 * schedules a reconnect, so an enabled and authorized account comes back on a later round.
	 */
	@Override
	public void disconnect(final Account2 account) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					disconnect(account);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		ClientSession client = clients.get(account.getAccountKey());
		if (client == null) {
			return;
		}

		client.connection.disconnect(1000);
	}

	/**
	 * Same path as update; a new session is created when none exists for the account key.
	 */
	public void add(final Account2 account, final PacketListener listener) {
		update(account, listener);
	}

	/**
	 * Creates a session for an unknown account, or refreshes an existing one from the new account
	 * values, then stores the listener and tries to connect.
	 */
	public void update(final Account2 account, final PacketListener listener) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					update(account, listener);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		ClientSession client = clients.get(account.getAccountKey());
		if (client == null) {
			// The account values are copied into the session so a later update can compare old
			// against new.
			client = new ClientSession();
			client.account = account;
			client.state = ClientSession.ConnectionState.Disconnected;
			client.pendingStanzas = new LinkedList<EncodedPair>();
			client.stanzaProcessor = new StanzaQueue();
			client.idGenerator = stanzaIdGenerator;
			client.host = account.getEffectiveHost();
			client.port = account.getPort();
			client.serviceName = account.getServer();
			client.username = account.getUsername();
			client.password = account.getPassword();
			client.resource = account.getClientId();
			// These three flags are filled only when the session is created; the refresh branch
			// below does not reassign them.
			client.tlsRequired = account.isSslEnabled();
			client.compressionEnabled = account.isForceSecure();
			client.saslEnabled = account.isTrusted();
			client.enabled = account.isEnabled();
			client.pingId = "";

			// The connection is wired to the session's queues and id generator, and this service
			// receives its callbacks.
			XmppConnection connection = new XmppConnection();
			connection.setIncomingQueue(client.pendingStanzas);
			connection.setOutgoingQueue(client.stanzaProcessor);
			connection.setIdGenerator(client.idGenerator);
			connection.setListener(this);

			client.connection = connection;
			clients.put(account.getAccountKey(), client);

			listener.notifyAdded(this, account);
		} else {
			// The comparison uses the session's old snapshot, so it has to run before the fields
			// below are overwritten; the settings destroyed belong to the previous account object.
			if (doesAccountChangeNeedContactWipe(client, account)) {
				ConnectionManager.getSettings(client.account).destroy();
			}
			// A connection-affecting change on a session that is connecting or connected forces a
			// disconnect; a session already Disconnected just picks up the new values on the next
			// connect.
			if (doesAccountChangeAffectConnection(client, account) && client.state != ClientSession.ConnectionState.Disconnected) {
				client.connection.disconnect(1000);
				Log2.log("disconnect becauase credential have been altered");
			}
			// Clearing the authorization flag and the shared attempt counter lets reconnectClients
			// retry an account that failed before, with the back-off restarting from the first
			// slot.
			client.authorized = true;
			connectionAttempts = 0;
			client.account = account;
			client.pendingStanzas = new LinkedList<EncodedPair>();
			client.stanzaProcessor = new StanzaQueue();
			client.idGenerator = stanzaIdGenerator;
			client.host = account.getEffectiveHost();
			client.port = account.getPort();
			client.serviceName = account.getServer();
			client.username = account.getUsername();
			client.password = account.getPassword();
			client.resource = account.getClientId();
			client.enabled = account.isEnabled();
			client.pingId = "";
			// Only a live connection gets the edited profile pushed at once; otherwise the new
			// values are used on the next connect.
			if (client.state == ClientSession.ConnectionState.Connected) {
				// the edited profile goes to the server: the own vCard (nickname, avatar) and presence
				VCardPacket vcard = new VCardPacket(null, nextPacketId(), null, ContactPacket.StanzaKind.SET, true);
				vcard.setNickname(account.getDisplayName());
				// The photo is attached only when the key store holds data; it is Base64-encoded
				// with NO_WRAP so the element text has no line breaks.
				if (account.getKeyStore().getData().length > 0) {
					vcard.setPhotoType("image/png");
					vcard.setPhotoData(android.util.Base64.encodeToString(account.getKeyStore().getData(), android.util.Base64.NO_WRAP));
				}
				client.connection.sendStanza(vcard.getId(), StanzaCodec.serializeVCard(vcard), false);
				client.connection.sendStanza(nextPacketId(), StanzaCodec.serializePresence(account.getStatusInfo()), false);
			}
		}
		// A weak reference, so the service does not keep the listener alive; once it is collected,
		// every callback stops at its null check.
		client.listener = new WeakReference<PacketListener>(listener);
		reconnectClients();
	}

	/**
	 * Disconnects every session and empties the map, so later callbacks from those connections
	 * find no session in getContext.
	 */
	public void removeAll() {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					removeAll();
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}
		for (ClientSession client : clients.values()) {
			client.connection.disconnect(1000);
			Log2.log("disconnected because service disconnected");
		}
		clients.clear();
	}

	/**
	 * Counts an attempt, then connects every Disconnected, enabled and authorized session if a
	 * network is up, or falls back to the back-off schedule if none is.
	 */
	private void reconnectClients() {
		if (destroyed) {
			return;
		}
		// One counter is shared by all sessions; connected, resumed and update reset it to 0.
		connectionAttempts++;
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = null;
		if (connectionManager != null) {
			networkInfo = connectionManager.getActiveNetworkInfo();
		}
		if ((networkInfo != null && networkInfo.isConnected())) {
			// The sign-in probe does a blocking HTTP request on the executor thread, and every
			// queued session task waits for it.
			if(isWifiRequiredSignIn()){
				//prompt to sign in wifi
				NotificationCompat.Builder mBuilder = NotificationChannels.failureBuilder(this);

				Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse(captivePortalProbeUrl));
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				mBuilder.setContentTitle(getString(AppResources.StringIds.sign_in_wifi))
						.setContentText(getString(AppResources.StringIds.please_sign_in_your_wifi))
						.setTicker(getString(AppResources.StringIds.sign_in_wifi_ticker_text))
						.setSmallIcon(AppResources.DrawableIds.application_tag)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true);

				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if(notificationManager != null){
					notificationManager.notify(UPGRADE_NOTIFICATION_ID, mBuilder.build());
				}
				// After the sign-in notice a retry is scheduled, and the loop below still runs, so
				// sessions try to connect anyway.
				scheduleReconnect();
			}

			Log2.log("XMPP", "Start Reconnect all Client");
			for (ClientSession client : clients.values()) {
				if (client.state == ClientSession.ConnectionState.Disconnected && client.enabled && client.authorized) {
					// A socket factory is built per connect attempt from the configured provider
					// and the trust store for this host and port.
					TrustManagerSocketFactory sslSocketFactory = (TrustManagerSocketFactory) ConfigProvider.get().
							connect(client.host, client.port, TrustStoreProvider.getInstance());
					client.connection.connect(
							client.host,
							client.port,
							client.serviceName,
							client.username,
							client.password,
							client.resource,
							client.tlsRequired,
							client.compressionEnabled,
							client.saslEnabled,
							sslSocketFactory);
					// The state is set to Connecting straight away, so a second reconnect round
					// before the connection reports back skips this session.
					client.state = ClientSession.ConnectionState.Connecting;
				}
			}
			Log2.log("XMPP", "Finish Reconnect all Client");
		} else {

			Log2.log("XMPP", "No Mobile or Wifi connection");
			scheduleReconnect();
		}
	}

	/**
	 * Fetches the probe page; HttpURLConnection follows redirects within the same protocol, and
	 * getURL then gives the final address, so a different host means the page was redirected.
	 */
	private boolean isWifiRequiredSignIn(){
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(captivePortalProbeUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String hostFromWifi = url.getHost();
			String hostFromCampPage = urlConnection.getURL().getHost();
			// a redirect to another host means a captive portal
			if (!hostFromWifi.equals(hostFromCampPage)) {
				Log2.log("XMPP", "wifi required to sign in");
				return true;
			}
		} catch (IOException e) {
			Log2.log("XMPP", "failure connect to www.messenger.example but it doesn't prevent login to server");
			return false;
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return false;
	}
	/**
	 * Delays in seconds, indexed by connectionAttempts and clamped to the last slot, so retries
	 * settle at 120 seconds.
	 */
	private int[] delayBetweenConnectionAttempts = new int[] { 0, 0, 30, 60, 120 };
	/**
	 * The timer tick hands sendPing to the executor; if the scheduler cannot be resolved, the
	 * exception is swallowed and no pings are ever sent.
	 */
	private void schedulePing() {
		try {
			TimerScheduler timerScheduler = (TimerScheduler) ServiceContainer.resolve(TimerScheduler.class);
			timerScheduler.setRepeating(new Runnable() {
				@Override
				public void run() {
					submit(new Runnable() {
						@Override
						public void run() {
							// let's now ping connected clients
							sendPing();
						}
					});
				}
			}, PING_INTERVAL_MILLIS);

		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
	}

	/**
	 * For each Connected session, a pingId still set means the previous ping got no reply, so the
	 * connection is dropped; otherwise a new ping goes out and its id is stored. With a ping sent
	 * at 0 min and no stanza containing its id by 30 min, the session is disconnected.
	 */
	private void sendPing() {
		for (ClientSession client : clients.values()) {
			if (client.state == ClientSession.ConnectionState.Connected) {
				if (!StringUtils.isBlank(client.pingId)) {
					client.connection.disconnect(1000);
					Log2.log("disconnected because ping packet id was not null or white space");
					client.pingId = "";
					continue;
				}
				String pingId = client.idGenerator.nextId();
				// The iq carries the stored pingId as its id, which receivedStanza later looks for
				// in incoming stanzas.
				String pingPacket = String.format("<iq from='%s' to='%s' id='%s' type='get'><ping xmlns='urn:xmpp:ping'/></iq>",
                        "4f31162e3bcb29c5cc5841bbc4ecc4f4", client.serviceName, pingId);
				client.connection.sendStanza(pingId, pingPacket, false);
				client.pingId = pingId;
			}
		}
	}

	/**
	 * Drives the back-off index in scheduleReconnect.
	 */
	private int connectionAttempts = 0;
	@Override
	public void connecting(final XmppConnection connection) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					connecting(connection);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		ClientSession client = getContext(connection);
		if (client == null) {
			return;
		}

		client.state = ClientSession.ConnectionState.Connecting;
		client.pingId = "";

		PacketListener listener = client.listener.get();
		if (listener == null) {
			return;
		}

		listener.notifyRemoved(this, client.account);
		Log2.log("XMPP", "Client Connecting");
	}

	@Override
	public void connected(final XmppConnection connection, final boolean authorized, final String jid) {
		// The calling thread blocks until the executor has run the handler. The lock is held from
		// before submit until wait releases it, so the executor's notify cannot fire before the
		// wait begins. An interrupt ends the wait early.
		if (submitRequired()) {
			final Object lock = new Object();

			synchronized (lock) {
				submit(new Runnable() {
					@Override
					public void run() {
						try {
							connected(connection, authorized, jid);
						} finally {
							synchronized (lock) {
								lock.notify();
							}
						}
					}
				});

				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}

			return;
		}

		if (destroyed) {
			return;
		}

		Log2.log("XMPP", "Client connected");
		connectionAttempts = 0;

		ClientSession client = getContext(connection);
		if (client == null) {
			return;
		}

		client.state = ClientSession.ConnectionState.Connected;
		client.pingId = "";
		// The part after the first '/' of the bound JID; for "user@host/res1" that is "res1", and
		// with no '/' indexOf returns -1, so the whole JID is kept.
		client.resource = jid.substring(jid.indexOf('/') + 1);

		PacketListener listener = client.listener.get();
		if (listener == null) {
			return;
		}

		listener.notifyChanged(this, client.account, authorized);
		// the account's own presence goes out after the managers' roster requests
		client.connection.sendStanza(nextPacketId(), StanzaCodec.serializePresence(client.account.getStatusInfo()), false);
		// A successful connect clears the failure notices and the foreground notification.
		cancelAllNotification();
	}

	@Override
	public void resumed(final XmppConnection connection) {
		if (submitRequired()) {
			final Object lock = new Object();

			synchronized (lock) {
				submit(new Runnable() {
					@Override
					public void run() {
						try {
							resumed(connection);
						} finally {
							synchronized (lock) {
								lock.notify();
							}
						}
					}
				});

				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}

			return;
		}

		if (destroyed) {
			return;
		}

		Log2.log("XMPP", "Client resumed");
		connectionAttempts = 0;

		ClientSession client = getContext(connection);
		if (client == null) {
			return;
		}

		client.state = ClientSession.ConnectionState.Connected;
		client.pingId = "";

		PacketListener listener = client.listener.get();
		if (listener == null) {
			return;
		}

		listener.notifyEnded(this, client.account);
		cancelAllNotification();
	}

	@Override
	public void disconnected(final XmppConnection connection) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					disconnected(connection);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		Log2.log("XMPP", "Client disconnected");

		ClientSession client = getContext(connection);
		if (client == null) {
			return;
		}

		client.state = ClientSession.ConnectionState.Disconnected;
		client.pingId = "";

		PacketListener listener = client.listener.get();
		if (listener == null) {
			return;
		}

		listener.notifyPaused(this, client.account);

		// Try to reconnect
		scheduleReconnect();
	}

	@Override
	public void receivedStanza(final XmppConnection connection, final EncodedPair stanza) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					receivedStanza(connection, stanza);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		ClientSession client = getContext(connection);
		if (client == null) {
			return;
		}

		if (stanza.value.contains(client.pingId)) {
			client.pingId = "";
		}

		PacketListener listener = client.listener.get();
		if (listener == null) {
			return;
		}

		Object parsedObject = StanzaCodec.parseSent(stanza.value);
		if (parsedObject instanceof Query) {
			sendPong((Query) parsedObject, client);
		} else if (parsedObject instanceof DiscoIq && ((DiscoIq) parsedObject).getType() == ContactPacket.StanzaKind.GET
				&& stanza.value.contains(StanzaCodec.NS_DISCO_INFO)) {
			sendFeatures((DiscoIq) parsedObject, client);
		}
		listener.notifyUpdated(this, client.account, parsedObject);
	}

	/**
	 * The reply reuses the query's id and namespace, so the sender can match it to its request.
	 */
	public void sendPong(Query query, ClientSession client) {
		ContactPacket pong = ContactPacket.of(query.getId(), query.getNamespace());
		String pongStanza = StanzaCodec.serializeContactPacket(pong);
		client.connection.sendStanza(pong.getId(), pongStanza, false);
	}

	/** Answers a disco#info query with the features calls and file transfers need (CallManager and JingleFileTransferManager ask before their session-initiate). */
	public void sendFeatures(DiscoIq query, ClientSession client) {
		// The set is built on each call, and the result goes back to the query's sender under the
		// query's id.
		Set<String> features = new HashSet<String>(Arrays.asList("urn:xmpp:jingle:1", "urn:xmpp:jingle:apps:rtp:1", "urn:xmpp:jingle:apps:rtp:audio",
				"urn:xmpp:jingle:apps:file-transfer:4", "urn:xmpp:jingle:transports:s5b:1"));
		DiscoIq result = DiscoIq.newInfoQueryWithFeatures(query.getId(), query.getFrom(), features);
		client.connection.sendStanza(result.getId(), StanzaCodec.serializeDisco(result), false);
	}

	@Override
	public void outgoingStanzaConfirmedByServer(final XmppConnection connection, final StanzaEntry entry) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					outgoingStanzaConfirmedByServer(connection, entry);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		ClientSession client = getContext(connection);
		if (client == null) {
			return;
		}

		PacketListener listener = client.listener.get();
		if (listener == null) {
			return;
		}

		Object packet  = StanzaCodec.parseReceived(entry.data);
		listener.notifyEvent(this, client.account, packet);
	}

	@Override
	public void outgoingStanzaSent(final XmppConnection connection, final StanzaEntry entry) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					outgoingStanzaSent(connection, entry);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		ClientSession client = getContext(connection);
		if (client == null) {
			return;
		}

		PacketListener listener = client.listener.get();
		if (listener == null) {
			return;
		}

		Object packet  = StanzaCodec.parseReceived(entry.data);
		listener.notifyStatus(this, client.account, packet);
	}

	@Override
	public boolean clientVersionCheck(final XmppConnection connection, final int requiredVersion, final int recommendedVersion) {
		// Runs the check on the executor and waits for its answer in result[0]. If the inner call
		// throws, or the wait is interrupted, the version is treated as supported.
		if (submitRequired()) {
			final Object[] result = new Object[1];
			synchronized (result){
				submit(new Runnable() {
					@Override
					public void run() {
						boolean supported;
						try {
							supported = clientVersionCheck(connection, requiredVersion, recommendedVersion);
						} catch (Throwable t) {
							synchronized (result) {
								result[0] = true;
								result.notify();
							}
							throw t;
						}
						synchronized (result) {
							result[0] = supported;
							result.notify();
						}
					}
				});
				try {
					result.wait();
				} catch (InterruptedException e) {
					return true;
				}
				return (boolean)result[0];
			}
		}

		// A destroyed service or a connection with no session reports the version as unsupported.
		if (destroyed) {
			return false;
		}

		ClientSession client = getContext(connection);
		if (client == null) {
			return false;
		}

		try {
			PackageManager packageManager = getPackageManager();
			if (packageManager == null) {
				return true;
			}

			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			int version = packageInfo.versionCode;

			// Below the required version, the account is marked unauthorized, so reconnectClients
			// skips it until update resets the flag.
			if (version < requiredVersion) {
				showUpgradeNotification(
						getString(AppResources.StringIds.label_version_not_supported_title),
						getString(AppResources.StringIds.label_version_not_supported_content));

				client.authorized = false;

				return false;
			}

			// Below the recommended version, a notification is shown but the connection goes
			// ahead.
			if (version < recommendedVersion) {
				showUpgradeNotification(
						String.format(getResources().getString(AppResources.StringIds.new_version_notif_tile), AppConfig.appLabel),
						String.format(getResources().getString(AppResources.StringIds.new_version_notif_ticker), AppConfig.appLabel, AppConfig.appLabel)
				);
			}
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log2.error("Client version check failed", e);
			return true;
		}
	}

	@Override
	public void connectionFailed(final XmppConnection connection, final int reason, final String error) {
		if (submitRequired()) {
			submit(new Runnable() {
				@Override
				public void run() {
					connectionFailed(connection, reason, error);
				}
			});
			return;
		}

		if (destroyed) {
			return;
		}

		Log2.log("XMPP", "Connection Failed - " + reason);

		NetworkInfo activeNetwork = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetwork != null)
			Log2.log("XMPP", "Active Network : " + activeNetwork.getTypeName() + " is connected : " + activeNetwork.isConnected());
		else
			Log2.log("XMPP", "No active network");

		ClientSession client = getContext(connection);
		// 9: not authorized
		if (reason == 9) {

			if (client == null) {
				return;
			}
			// With this flag cleared, reconnectClients stops retrying the account until update is
			// called again.
			client.authorized = false;
			NotificationCompat.Builder mBuilder = NotificationChannels.failureBuilder(this);
			mBuilder.setContentTitle(String.format(getString(AppResources.StringIds.label_disconnected_notification_title), client.account.getUsername()))
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.application_tag))
					.setSmallIcon(AppResources.DrawableIds.application_tag)
					.setTicker(String.format(getString(AppResources.StringIds.label_disconnected_notification_title), client.account.getUsername()))
					.setOngoing(true)
					.setDefaults(-1);

			Intent notificationIntent = new Intent(this, AppConfig.lastActivityClass);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The notification opens the setup route for account type 3 and the preferences index
			// for any other type.
			if (client.account.getAccountType() == 3) {
				notificationIntent.setData(MainActivity.registerRoute(new RequestState(Routes.routePreferences, RouteIds.setupXmppAccountRoute, new ArgsBundle()), true));
				mBuilder.setContentText(String.format(getString(AppResources.StringIds.label_account_not_authorized_content), AppConfig.appLabel, AppConfig.appLabel));
			} else {
				notificationIntent.setData(MainActivity.registerRoute(new RequestState(Routes.routePreferences, RouteIds.indexRoute, null), true));
				mBuilder.setContentText(String.format(getString(AppResources.StringIds.label_account_not_authorized_content), AppConfig.appLabel, AppConfig.appLabel));
			}
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			mBuilder.setContentIntent(contentIntent);

			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Cancelling first replaces any notice already showing under the same id.
			manager.cancel(NOT_AUTHORIZED_NOTIFICATION_ID);
			manager.notify(NOT_AUTHORIZED_NOTIFICATION_ID, mBuilder.build());
			Log2.log("XMPP", "Account is disabled - not authorized");
		}

		if (client != null) {
			client.pingId = "";
		}
	}

	/**
	 * An ongoing notification that opens the upgrade address in a viewer and replaces any earlier
	 * upgrade notice.
	 */
	private void showUpgradeNotification(String title, String ticker){
		Notification notification = NotificationChannels.otherBuilder(this)
				.setContentIntent(PendingIntent.getActivity(
						this, 0,
						new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.upgradeUrl)), 0))
				.setContentTitle(title)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.DrawableIds.application_tag))
				.setContentText(getString(AppResources.StringIds.label_click_here_to_download))
				.setSmallIcon(AppResources.DrawableIds.application_tag)
				.setOngoing(true)
				.setDefaults(-1)
				.setTicker(ticker)
				.build();

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(UPGRADE_NOTIFICATION_ID);
		mNotificationManager.notify(UPGRADE_NOTIFICATION_ID, notification);
	}

	/**
	 * A linear scan that compares connections by reference; it returns null for connections whose
	 * session was removed.
	 */
	private ClientSession getContext(XmppConnection connection) {
		for (ClientSession client : clients.values()) {
			if (connection == client.connection) {
				return client;
			}
		}
		return null;
	}

	/**
	 * A password change, an enabled flip, or any change that also needs a wipe requires
	 * reconnecting.
	 */
	private boolean doesAccountChangeAffectConnection(ClientSession session, Account2 account){
		return !session.password.equals(account.getPassword()) ||
				session.enabled != account.isEnabled() || doesAccountChangeNeedContactWipe(session, account);
	}

	/**
	 * A different host, port, server or username means a different account identity, so its stored
	 * settings are destroyed.
	 */
	private boolean doesAccountChangeNeedContactWipe(ClientSession session, Account2 account){
		return !session.host.equals(account.getEffectiveHost()) ||
				session.port != account.getPort() ||
				!session.serviceName.equals(account.getServer()) ||
				!session.username.equals(account.getUsername());
	}

	/**
	 * With no network, the first reconnectClients raises the counter to 1, slot 1 is 0, so it
	 * retries at once and the counter becomes 2, giving a 30 s delay. Counter 3 gives 60 s, and 7
	 * clamps to slot 4, giving 120 s.
	 */
	private void scheduleReconnect() {
		int attemptIndex = Math.min(connectionAttempts, delayBetweenConnectionAttempts.length - 1);
		int delayBeforeRetry = delayBetweenConnectionAttempts[attemptIndex];
		if (delayBeforeRetry == 0) {
			Log2.log("XMPP", "After " + connectionAttempts + " attempts, scheduling immediate reconnect");
			reconnectClients();
		} else {
			Log2.log("XMPP", "After " + connectionAttempts + " attempts, scheduling reconnect in " + delayBeforeRetry + " seconds");
			try {
				TimerScheduler timerScheduler = (TimerScheduler) ServiceContainer.resolve(TimerScheduler.class);
				// When the timer fires, the reconnect is handed to the executor so it runs on the
				// session thread.
				timerScheduler.setOnce(new Runnable() {
					@Override
					public void run() {
						submit(new Runnable() {
							@Override
							public void run() {
								reconnectClients();
							}
						});
					}
				}, 1000 * delayBeforeRetry);
			} catch (IllegalAccessException e) {
				Log2.log("XMPP", "Failed to reschedule Reconnect " + e);
			} catch (InstantiationException e) {
				Log2.log("XMPP", "Failed to reschedule Reconnect " + e);
			}
		}
	}

	/**
	 * Also removes the foreground notification, which is why connected and resumed call it.
	 */
	private void cancelAllNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(CANT_CONNECT_NOTIFICATION_ID);
		mNotificationManager.cancel(NOT_TRUSTED_NOTIFICATION_ID);
		mNotificationManager.cancel(NOT_AUTHORIZED_NOTIFICATION_ID);
		mNotificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
	}

	/**
	 * Does nothing in this class; onStartCommand and onBind call it.
	 */
	protected void hideService() {
	}

	/**
	 * Does nothing in this class; onCreate calls it before any other setup.
	 */
	protected void startForegrounServiceNotification() {
	}
	/**
	 * Per-account connection state, read and written only from the executor thread.
	 */
	private static class ClientSession {
		public XmppConnection connection;
		public ConnectionState state;
		public IdGenerator idGenerator;
		/**
		 * Handed to the connection as its incoming queue when the session is created.
		 */
		public LinkedList<EncodedPair> pendingStanzas;
		public StanzaQueue stanzaProcessor;
		public Account2 account;
		public String host;
		public int port;
		public String serviceName;
		public String username;
		public String password;
		public boolean enabled;
		public WeakReference<PacketListener> listener;
		public String resource;
		/**
		 * An empty string means no ping is outstanding.
		 */
		public String pingId;
		public boolean tlsRequired;
		public boolean compressionEnabled;
		public boolean saslEnabled;
		/**
		 * Cleared by an authorization failure or a required upgrade; reconnectClients skips the
		 * session while it is false.
		 */
		public boolean authorized = true;
		public enum ConnectionState {
			Disconnected,
			Connecting,
			Connected
		}
	}
}
