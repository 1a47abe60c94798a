package sasl;

import java.lang.ref.WeakReference;
import java.util.Queue;

import javax.net.ssl.SSLSocketFactory;

import encoding.StringEncoder;
import unnamed.Log2;

/**
 * Manages an XMPP connection and integrates with XMPP-specific features like
 * pings while accepting data from callers
 */
public class XmppConnection implements XmppStreamThread.SocketListener {	
	/**Callback interface for receiving connection events*/
	public interface ConnectionListener {
		void connected(XmppConnection connection, boolean emulateResume, String resourceId);
		void connectionFailed(XmppConnection connnection, int errorCode, String message);
		void disconnected(XmppConnection connection);
		void connecting(XmppConnection connnection);
		void receivedStanza(XmppConnection connnection, EncodedPair receivedValue);
		void outgoingStanzaConfirmedByServer(XmppConnection connection, StanzaEntry stanza);
		void outgoingStanzaSent(XmppConnection connection, StanzaEntry stanza);
		void resumed(XmppConnection connection);
		boolean clientVersionCheck(XmppConnection xmppConnection, int major, int minor);
	}
	
	
	private int resumeCount;
	private IdGenerator features;
	public Queue<EncodedPair> incoming;
	public StanzaQueue outgoing;
	private String jid;
	/**
	 * Held weakly: once the listener is collected, events are dropped. Callers must keep their own
	 * strong reference.
	 */
	private WeakReference<ConnectionListener> listener;
	private final Object lock = new Object();
	private XmppStreamThread thread;
	/**
	 * Passed to each new stream thread as the resume id. onConnected and onResumed replace it so
	 * the next connect can resume.
	 */
	private String streamId = "";

	{
		listener = new WeakReference<ConnectionListener>(null);
	}
	
	/**
	 * Set id generator for generating stanza ids
	 * @param generator the id generator
	 */
	public void setIdGenerator(IdGenerator generator) {
		this.features = generator;
	}

	/**
	 * Set the queue to push incoming stanzas into
	 * when no ConnectionListener is listening
	 * @param queue the queue to add incoming stanzas to
	 */
	public void setIncomingQueue(Queue<EncodedPair> queue) {
		this.incoming = queue;
	}
	
	/**
	 * Set the outgoing queue into which to offer stanzas that
	 * should be sent to the server side
	 * @param outgoing the queue to for outgoing stanzas
	 */
	public void setOutgoingQueue(StanzaQueue outgoing) {
		this.outgoing = outgoing;
	}

	/**
	 * Set the listener to receive events about this connection
	 * @param listener the listening object interested in being notified about connection state
	 */
	public void setListener(ConnectionListener listener) {
		this.listener = new WeakReference<ConnectionListener>(listener);
	}
	
	/**Connect to an XMPP server* 
	 * @param username - the localPart part of a JID to use for the login
	 * @param password - the current password for the user
	 * @param domain - the domain to log in to
	 * @param resourceId - a resource part of the JID to identify the connection 
	 * */
	public void connect(String hostName, int port, 
			String username, String password, String domain, String resourceId, 
			boolean wantSSL, boolean wantCompression, boolean plaintext, SSLSocketFactory sslSocketFactory) {
			
		// Only one stream thread exists at a time. A connect while one is running is ignored.
		synchronized(lock) {
			if(thread != null) return;
			thread = new XmppStreamThread(hostName, port, username, password, domain, 
					resourceId, wantSSL, wantCompression, plaintext, sslSocketFactory);
		}
		// Only the username is kept. disconnect addresses its ping to it.
		this.jid = username;
		// Resume from the stream id and incoming count recorded on the previous connection.
		thread.setResumeState(streamId, resumeCount);
		thread.setFeatures(this.features);
		thread.setIncomingQueue(this.incoming);
		thread.setOutgoingQueue(this.outgoing);
		thread.setListener(this);
		thread.start();
	}

	/**
	 * Disconnect from the host and release resources
	 * @param blockTimeoutMs time to block before returning to caller
	 */
	public void disconnect(int blockTimeoutMs) {
		XmppStreamThread existing;
		synchronized(lock) {
			if(thread == null) return;
			existing = thread;
			thread = null;
		}
		// features must be set before disconnect. The write loop drains the outgoing queue before
		// it runs queued tasks, so the ping is written before closeStream's closing tag.
		String id = features.nextId();
		String template = "<iq from='4f31162e3bcb29c5cc5841bbc4ecc4f4' to='%s' id='%s' type='get'><ping xmlns='urn:xmpp:ping'/></iq>";
		String data = String.format(template, StringEncoder.getInstance().encode(jid), id);
		existing.sendStanza(id, data, false);
		existing.closeStream(); // will flush data and exit thread
		
		// Polls every 10 ms for up to blockTimeoutMs. Then interrupt also closes the socket so
		// blocked I/O returns.
		long finish = System.currentTimeMillis() + blockTimeoutMs;
		
		while(finish > System.currentTimeMillis() && existing.isAlive()) {
			try { Thread.sleep(10); }
			catch (InterruptedException e) { }
		}
		
		if(existing.isAlive()) {
			existing.interrupt();
		}
		
		// This join has no time limit.
		try { existing.join(); }
		catch (InterruptedException e) { }
	}
		
	/**Send a supplied stanza to the connected server
	 * @param stanzaId the id to set for the outgoing stanza
	 * @param stanza the data to send to the server */
	public void sendStanza(String stanzaId, String stanza, boolean replaceResource) {
		// With no thread, stanzas stay in outgoing, which the next connect hands to the new
		// thread.
		synchronized(lock) {
			if(thread != null) {
				thread.sendStanza(stanzaId, stanza, replaceResource);
			} 
			else {
				outgoing.add(stanzaId, stanza, replaceResource);
			}
		}
	}

	@Override
	public void onConnecting(XmppStreamThread entry) {
		ConnectionListener l = listener.get();
		if(l != null) {
			l.connecting(this);
		}
	}

	@Override
	public void onConnectionFailed(XmppStreamThread entry, int errorCode, String message) {
		System.out.println("Connection failed: " + errorCode );
		ConnectionListener l = listener.get();
		if(l != null) {
			l.connectionFailed(this, errorCode, message);
		}
	}

	/**
	 * Runs on the stream thread. The stream id is kept for a later resume.
	 */
	@Override
	public void onConnected(XmppStreamThread sender, String streamId, String streamJid, boolean emulateResume,
			String resourceId) {
		System.out.println("Connected");
		this.streamId = streamId;
		ConnectionListener l = listener.get();
		if(l != null) {
			l.connected(this, emulateResume, resourceId);
		}
	}
	
	@Override
	public void onResumed(XmppStreamThread sender, String streamId, int handledCount) {
		System.out.println("Resumed");
		this.streamId = streamId;
		ConnectionListener l = listener.get();
		if(l != null) {
			l.resumed(this);
		}
	}

	@Override
	public void onDisconnected(XmppStreamThread sender, int countHandledIncomingStanzas) {
		// Clearing thread lets connect start a new one. The count becomes the resume count for it.
		synchronized(lock) {
			thread = null;
			resumeCount = countHandledIncomingStanzas;
		}
		
		ConnectionListener l = listener.get();
		if(l != null)
		{
			l.disconnected(this);
			Log2.log("disconnect because was terminate");
		}
	}	

	@Override
	public void onStanza(EncodedPair stanzaResult) {
		ConnectionListener l = listener.get();
		if(l != null) {
			l.receivedStanza(this, stanzaResult);
		} 
	}	
	
	@Override
	public void onStanzaConfirmed(XmppStreamThread sender, StanzaEntry next) {
		ConnectionListener l = listener.get();
		if(l != null) {
			l.outgoingStanzaConfirmedByServer(this, next);
		}
	}

	@Override
	public void onStanzaSent(XmppStreamThread sender, StanzaEntry next) {		
		ConnectionListener l = listener.get();
		if(l != null) {
			l.outgoingStanzaSent(this, next);
		} 
	}

	@Override
	public boolean onVersionCheck(XmppStreamThread xmppStreamThread, int major, int minor) {
		ConnectionListener l = listener.get();
		if(l != null) {
			return l.clientVersionCheck(this, major, minor);
		}
		
		// Without a listener any client version is accepted.
		return true;
	}
}
