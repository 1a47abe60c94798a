/*
 * Background task that makes one XMPP connection attempt and reports the outcome as a
 * ConnectResult. run sets this task as the connection listener and connects through an SSL socket
 * factory from ConfigProvider. It then polls every 10 ms until a callback has stored a result or
 * the task is cancelled, and finally detaches and disconnects. connected and resumed store code 0,
 * and connectionFailed stores its error code unless a result already exists.
 */
package unnamed;

import config.TrustStoreProvider;
import java.util.LinkedList;
import javax.net.ssl.SSLSocketFactory;
import sasl.EncodedPair;
import sasl.IdGenerator;
import sasl.StanzaEntry;
import sasl.StanzaQueue;
import sasl.XmppConnection;
import sasl.XmppConnection.ConnectionListener;
import app.services.ConfigProvider;
import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

public class XmppConnectTask extends AsyncTask2
	implements ConnectionListener
{
	public XmppConnectTask(String username, String password, String realm, String server, int port, String id,
		boolean isCompressed, boolean isEncrypted, boolean isSecure)
	{
		this.username = username;
		this.password = password;
		
		this.serverName = realm;
		this.host = server;
		this.port = port;
		this.resource = id;
		// The three trailing flags are stored by position: the first into useSsl, the second into
		// useCompression, the third into autoReconnect.
		this.useSsl = isCompressed;
		this.useCompression = isEncrypted;
		this.autoReconnect = isSecure;
	}
	
	@Override
	protected void run() throws Throwable
	{
		XmppConnection connection = new XmppConnection();
		connection.setListener(this);
		connection.setIncomingQueue(new LinkedList());
		connection.setOutgoingQueue(new StanzaQueue());
		connection.setIdGenerator(new IdGenerator("test"));
		
		SSLSocketFactory factory = (SSLSocketFactory) ConfigProvider.get().connect(host, port,
			TrustStoreProvider.getInstance());
		
		connection.connect(host, port, serverName, username, password, resource, useSsl,
			useCompression, autoReconnect, factory);
		
		// Blocks this task's thread while listener callbacks write result. Cancellation ends the
		// wait with result possibly still null, which getResult then returns.
		while (result == null && !cancelled)
			Thread.sleep(10);
		
		connection.setListener(null);
		connection.disconnect(1000);
	}

	@Override
	public Object getResult() throws TaskFailedException, TaskCancelledException,
		TaskInterruptedException
	{
		checkResult();
		return result;
	}

	@Override
	public void connecting(XmppConnection instance)
	{
	}

	@Override
	public void connected(XmppConnection instance, boolean resumedStream, String sessionId)
	{
		result = new ConnectResult(0, "");
	}

	@Override
	public void disconnected(XmppConnection instance)
	{
	}

	@Override
	public void receivedStanza(XmppConnection instance, EncodedPair stanza)
	{	
	}
	
	@Override
	public void outgoingStanzaSent(XmppConnection c, StanzaEntry stanza)
	{	
	}
	
	@Override
	public void outgoingStanzaConfirmedByServer(XmppConnection instance, StanzaEntry pendingStanza)
	{
	}

	@Override
	public void resumed(XmppConnection instance)
	{
		result = new ConnectResult(0, "");
	}

	@Override
	public void connectionFailed(XmppConnection instance, int errorCode, String errorMessage)
	{
		// A failure reported with code 0 is stored as 10, so it is not read as the success code 0.
		// For example, (0, "timeout") becomes ConnectResult(10, "timeout"). A result already
		// stored, such as a success, is kept.
		if (errorCode == 0)
			errorCode = 10;
		
		if (result == null)
			result = new ConnectResult(errorCode, errorMessage);
	}
	
	@Override
	public boolean clientVersionCheck(XmppConnection instance, int majorVersion, int minorVersion)
	{
		// Accepts any server version.
		return true;
	}
	
	/**
	 * Code 0 means connected or resumed; any other code is a failure code from connectionFailed.
	 */
	public static class ConnectResult
	{
		public int code;
		public String message;
		
		public ConnectResult(int errorCode, String errorMessage)
		{
			this.code = errorCode;
			this.message = errorMessage;
		}
	}
	
	private String username;
	private String password;
	private String serverName;
	private String host;
	private int port;
	private String resource;
	private boolean useSsl;
	private boolean useCompression;
	private boolean autoReconnect;
	private ConnectResult result;
}
