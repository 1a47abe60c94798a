/*
 * Mutable settings and negotiation results for one connection, shared by the stream thread and
 * each stream state. The thread fills in the login fields, and the states read and update the
 * rest.
 */
package sasl;

import org.w3c.dom.Document;

public class ConnectionConfig {
	public String username;
	public String password;
	public String domain;
	public String resource;
	public boolean smEnabled;
	/**
	 * While this is non-null, the thread passes it to the current state's processDocument instead
	 * of reading more XML.
	 */
	public Document document;
	public int clientVersionMajor = -1;
	public int clientVersionMinor = -1;
	public String resumeId;
	public int resumeCount;
	public String streamJid;
	public String authzid;
	public IdGenerator features;
	/**
	 * Text built up by a state; the thread writes it out as UTF-8 when a step returns
	 * DataAvailable.
	 */
	public StringBuilder outgoingBuffer = new StringBuilder();
	public String host;
	public boolean useTls;
	public boolean useCompression;
	public boolean useSasl;
	public String language;
	public String authMechanism;
	public boolean bindRequired;
	public String streamVersion;
	public String bindName;
	public boolean tlsActive;
	public boolean compressed;
}
