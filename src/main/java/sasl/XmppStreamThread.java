package sasl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLSocketFactory;

import parser.XmlReaderFactory;
import net.jalvovia.ChunkedInputStream;
import util.StringUtils;
import unnamed.Log2;
import xml.XmlParseException;
import xml.XmlPullReader;

/**
 * Negotiates the stream on this thread, then runs the write loop. StreamReader reads on its own
 * thread and posts Runnables to tasks. Stanza handling, acks and listener events for received data
 * therefore run on this thread, one at a time.
 */
class XmppStreamThread extends Thread implements StreamReader.Listener {
	/**Callback interface for responding to events about this thread*/
	public interface SocketListener {
		void onConnectionFailed(XmppStreamThread xmppStreamThread, int errorCode, String message);
		void onDisconnected(XmppStreamThread xmppStreamThread, int countHandledIncomingStanzas);
		void onConnected(XmppStreamThread entry, String streamId, String streamJid, boolean emulateResume, String resourceId);
		void onConnecting(XmppStreamThread entry);
		void onStanza(EncodedPair value);
		void onStanzaSent(XmppStreamThread xmppStreamThread, StanzaEntry next);
		void onResumed(XmppStreamThread xmppStreamThread, String streamId, int handledCount);
		boolean onVersionCheck(XmppStreamThread xmppStreamThread, int major, int minor);
		void onStanzaConfirmed(XmppStreamThread xmppStreamThread, StanzaEntry stanza);
	}
	
	private final String host;
	private final int port;
	private final SSLSocketFactory socketFactory;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private XmlPullReader reader;
	/**
	 * false means the current state's start must run next. Every stream restart sets it back.
	 */
	private boolean negotiating = false;
	private StreamState state;
	private final ConnectionConfig config;
	private final Object lock = new Object();
	private final LinkedList<Runnable> tasks;
	private Queue<EncodedPair> incoming;
	private WeakReference<SocketListener> listener;
	private StanzaQueue outgoing;
	private int handledCount;
	/**
	 * Cleared only by the task posted from onStreamEnd.
	 */
	private boolean sending;

	/**
	 * Create an XMPP Thread to perform XMPP-specific steps on an open connection
	 * 
	 * @param hostName the host name to connect to
	 * @param port the port on the host to connect to
	 * @param username - the localPart part of a JID to use for the login
	 * @param password - the current password for the user
	 * @param domain - the domain to log in to
	 * @param resourceId - a resource part of the JID to identify the connection 
	 */
	public XmppStreamThread(String hostName, int port, 
			String username, String password, String domain, String resourceId, 
			boolean wantSSL, boolean wantCompression, boolean plaintext, SSLSocketFactory sslSocketFactory) {
		
		setName("XMPP-Thread");
		this.host = hostName;
		this.port = port;
		if(sslSocketFactory == null) {
			socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		} else {
			socketFactory = sslSocketFactory;
		}
		this.socket = new Socket();
		this.tasks = new LinkedList<Runnable>();
		this.config = new ConnectionConfig();
		this.config.host = hostName;
		this.config.username = username;
		this.config.password = password;
		this.config.domain = domain;
		this.config.resource = StringUtils.pad(resourceId);
		
		this.config.useTls = wantSSL;
		this.config.useCompression = wantCompression;
		this.config.useSasl = plaintext;
		
		this.listener = new WeakReference<SocketListener>(null);
		this.state = new StartingStreamState();
	}
	
	/**
	 * Set the features generator to allow ids to be generated for stanzas in
	 * some cases when assigning ids
	 * @param features the generator to call for new ids
	 */
	public void setFeatures(IdGenerator features) {
		config.features = features;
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
	 * Sets the previous id used for this stream and the last-received acknowledgment value
	 * received for the resume, allowing the older outgoing queue to have acknowledgments
	 * received before the resume request is made
	 * @param streamId the id of the stream before resumption should be attempted
	 * @param acknowledgedCount the number of acknowledged stanzas so far for the resume
	 */
	public void setResumeState(String streamId, int acknowledgedCount) {
		config.resumeId = streamId;
		config.resumeCount = acknowledgedCount;
		// Incoming stanzas keep counting from the resumed value. run resets the count to 0 after a
		// fresh bind.
		handledCount = acknowledgedCount;
	}
	
	@Override
	public void interrupt() {
		super.interrupt();

		try { socket.close(); }
		catch (IOException e) { }
	}
		
	/**Set the callback object with methods to call for state updates */
	public void setListener(SocketListener listener) {
		this.listener = new WeakReference<SocketListener>(listener);
	}
	
	@Override
	public void run() {
		try {
			SocketListener l = listener.get();
			if(l != null) {
				l.onConnecting(this);
			}
			
			// No connect timeout is given. On failure, code 10 is reported, and the finally block
			// still sends onDisconnected.
			try { socket.connect(new InetSocketAddress(host, port)); }
			catch (IOException e) { 
				if(l != null) {
					l.onConnectionFailed(this, 10, "");
				}
				return;
			}
			readStream();
			// The state left by negotiation decides what follows. Only resumed and bound streams
			// enter the write loop, and any other non-error state ends quietly.
			if(state instanceof ResumedState) {
				if(l != null)
					l.onResumed(this, config.resumeId, config.resumeCount);
				writeLoop();
			}
			else if(state instanceof BoundState) {
				// A new session counts incoming stanzas from zero.
				handledCount = 0;
				if(l != null)
					l.onConnected(this, config.resumeId, config.streamJid, config.smEnabled, config.resource);
				writeLoop();
			}
			else if(state instanceof ErrorState){
				// negotiation failed; report the state's error
				if(l != null)
					l.onConnectionFailed(this, state.getErrorCode(), state.getErrorMessage());
			}
		}
		catch(InterruptedException ex) {
			// expected for intentional close
		} finally {
			try { socket.close(); }
			catch (IOException e) { }
			// Always reported, after success or failure, with the current incoming count.
			SocketListener l = listener.get();
			if(l != null)
				l.onDisconnected(this, handledCount);
		}
	}

	private void readStream() {
		try {
			input = socket.getInputStream();
			if(port == 10777){
				// this port carries an encoded stream
				input = new ChunkedInputStream(input, false);
			}
			output = socket.getOutputStream();
			
			// Runs until processInput returns false, i.e. negotiation finished or failed. I/O and
			// parse errors end in ErrorState, which run reports.
			while(!interrupted() && socket.isConnected())
			{
				if(!processInput()) 
					break;
			}
		} catch(IOException ex) {
			state = new ErrorState();
			Log2.error("IO stream ", ex);
		} catch (XmlParseException e) {
			state = new ErrorState();
			Log2.error("XML stream ", e);
		}
	}
	
	private void writeLoop() throws InterruptedException {
		// Reuses the negotiation reader, so any data it has already buffered is not lost.
		StreamReader streamReader = new StreamReader(socket, reader);
		streamReader.setListener(this);
		streamReader.start();
		sending = true;
		// Each pass sends every queued stanza, then runs one task or waits for one.
		while(!isInterrupted() && sending) {
			
			try {
				try {
					while(true) {
						StanzaEntry next = outgoing.takeNext();
						if(next == null) break;
						next.replaceToken(config.resource);
						Log2.log("XMPP", "Sent: " + next.getDecodedData());
						output.write(next.data.getBytes("utf-8"));
						SocketListener l = this.listener.get();
						if(l != null)
							l.onStanzaSent(this, next);
						// When stream management is on, an ack request follows every stanza.
						if(config.smEnabled) {
							String smAckRequest = "<r xmlns='urn:xmpp:sm:3'/>";
							Log2.log("XMPP", "Sent: " + smAckRequest);
							output.write(smAckRequest.getBytes());
						}
						output.flush();
					}
				} catch (IOException e) {
					// A failed write stops the reader and leaves the loop; the join below waits
					// for it.
					streamReader.interrupt();
					break;
				}

				Runnable task;
				// The wait happens under the same lock that posters hold while adding and
				// notifying, so a wakeup cannot be missed. sendStanza queues before it posts, so a
				// stanza added after the drain still wakes the loop.
				synchronized(lock) {
					task = tasks.poll();
					if(task == null) {
						lock.wait();
					}
				}
				if(task != null) {
					// Runs outside the lock so posting threads are not blocked.
					task.run();
				}
			} catch (InterruptedException e) {
				// close the stream politely before stopping the reader
				try {
					// An interrupt ends the stream with a closing tag before the reader is
					// stopped.
					if(socket.isConnected()) {
						output.write("</stream:stream>".getBytes());
						output.flush();
					}
				} catch (IOException e1) { }
				streamReader.interrupt();
				break;
			}
		}
		streamReader.join();
	}
	
	private boolean processInput() throws XmlParseException, IOException {
		// Runs state.start once after each (re)start, so the new state can write its opening.
		if(!negotiating) {
			negotiating = true;
			return applyResult(state.start(config));
		}
		else if(config.document != null) {
			try { return applyResult(state.processDocument(config, config.document)); }
			catch (Exception e) { 
				// Any failure while processing the document becomes error code 2.
				state.setErrorCode(2); 
				return applyResult(StepResult.Error); 
			}
		}


		// Created lazily so the reader wraps the current input, which may now be TLS or
		// compressed.
		if( reader == null){
			XmlReaderFactory xmlReaderFactory = new XmlReaderFactory();
			reader = xmlReaderFactory.create(input);
		}
		
		StepResult result = StepResult.NeedMoreData;
		
		// Pulls events until the state returns anything other than NeedMoreData.
		while(reader.hasNext() && result == StepResult.NeedMoreData) { 
			switch(this.reader.next()) {
			case 4: // text
				int length = this.reader.getTextLength();
				int startIndex = this.reader.getTextStart();
				char[] characters = this.reader.getTextCharacters();
				
				result = state.onText(config, characters, startIndex, length);
				break;
			case 1: // start element
				result = state.onStartElement(config, 
						this.reader.getText(), 
						this.reader.getNamespace(), 
						this.reader.getName(), 
						attributesToMap(reader));
				break;
			case 2: // end element
				result = state.onEndElement(config,
						this.reader.getText(), 
						this.reader.getNamespace(), 
						this.reader.getName());
				break;
			default:
				break;
			}
		}
		
		return applyResult(result);
	}

	private boolean applyResult(StepResult result) throws IOException,
			XmlParseException {
		// true keeps negotiating; false ends readStream's loop.
		switch(result){
		case DataAvailable:
			Log2.log("XMPP", "sent:" +StringUtils.toLogString( config.outgoingBuffer.toString()) );
			// Writes the whole buffer. Clearing it is left to the states.
			output.write(config.outgoingBuffer.toString().getBytes("utf-8"));
			output.flush();
			return true;
		case CheckClientVersion:
			SocketListener l = this.listener.get();
			if(l != null) {
				// A rejected version raises IOException, which ends negotiation in ErrorState.
				if( !l.onVersionCheck(this,  config.clientVersionMajor,  config.clientVersionMinor)){
					throw new IOException();
				}
			}			
			return true;
		case NeedMoreData:
			return true;
		case TransitionStartTLS: {
			// TLS is layered over the existing socket on the same port
			try {
				// autoClose is true, so closing the TLS socket also closes the plain one.
				socket = socketFactory.createSocket(socket, host, port, true);
				((javax.net.ssl.SSLSocket) socket).startHandshake(); // an untrusted certificate fails here
				input = socket.getInputStream();
				output = socket.getOutputStream();
			}catch(IOException e){
				SocketListener l1 = this.listener.get();
				if(l1 != null) {
					// Reports code 11. The rethrow also ends readStream in ErrorState.
					l1.onConnectionFailed(this, 11, "");
				}
				throw e;
			}
								
			if(isInterrupted() || socket.isClosed()) 
				return false; // exit with no exception - intentional close
			
			// The old reader is dropped. A new one is created over the TLS streams on the next
			// call.
			reader.skip();
			reader = null;
			state = new StartingStreamState();
			negotiating = false;
		}
		return true;
		case TransitionStartStream: {
			// restart the stream with a fresh reader
			reader.skip();
			reader = null;
			state = new StartingStreamState();
			negotiating = false;
		}
		return true;
		case TransitionStreamCompression:{
			// Sync flush makes flush() emit compressed data at once, so each stanza is sent
			// without waiting for more input.
			input = new InflaterInputStream(input);
			output = new DeflaterOutputStream(output, true);
			reader.skip();
			reader = null;
			state = new StartingStreamState();
			negotiating = false;
		}
		return true;
		case TransitionStreamStarted:
			state = new StreamStartedState();
			negotiating = false;
			return true;
		case TransitionResumed:
			// Queued stanzas covered by the resume count are acknowledged before data exchange
			// starts.
			outgoing.acknowledge(config.resumeCount, true);
			state = new ResumedState();
			negotiating = false;
			return false; // negotiation done - data exchange will begin
		case TransitionBound:
			// A fresh bind starts a new session for the outgoing queue.
			outgoing.reset();
			state = new BoundState();
			negotiating = false;
			return false; // negotiation done - data exchange will begin
		default:
			// Carries the failed state's code and message into ErrorState so run can report them.
			int errorCode = state.getErrorCode();
			String errorMessage = state.getErrorMessage();
			state = new ErrorState();
			state.setErrorCode(errorCode);
			state.setErrorMessage(errorMessage);
			negotiating = false;
			return false; // exit without error
		}
	}

	private Map<String, String> attributesToMap(XmlPullReader reader2) {
		// Keeps attribute order. For a repeated name, the last value wins.
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for(int i = 0; i < reader2.getAttributeCount(); i++) {
			ret.put(reader2.getAttributeName(i), reader2.getAttributeValue(i));
		}
		return ret;
	}

	@Override
	public void onStreamEnd(StreamReader source) {
		Runnable task = new Runnable() { 
			@Override
			public void run() {
				// Ends the write loop after the tasks queued before it.
				sending = false;
			}
		};
		
		synchronized(lock) {
			tasks.add(task);
			lock.notify();
		}
	}

	@Override
	public void onStanzaComplete(StreamReader streamReader,
			final String stanzaElement, final String id) {
		Runnable task = new Runnable() { 
			@Override
			public void run() {
				EncodedPair result = new EncodedPair(stanzaElement, id);
				Log2.log("XMPP", "Received: " + result.getDecodedValue());
				SocketListener l = listener.get();
				if(l != null) {
					l.onStanza(result);
				} else {
					incoming.add(result);
				}
				// Counted only on this thread, so ack replies read a consistent value.
				handledCount++;
			}
		};
		
		synchronized(lock) {
			tasks.add(task);
			lock.notify();
		}
	}

	@Override
	public void onIqResult(StreamReader streamReader, final String id) {
		Runnable task = new Runnable() { 
			@Override
			public void run() {
				List<StanzaEntry> confirmed  = outgoing.acknowledgeById(id);
				SocketListener l = listener.get();
				for(StanzaEntry next : confirmed) {
					Log2.log("XMPP", "Confirmed Sent: " + next.stanzaId);
					if(l != null) {
						l.onStanzaConfirmed(XmppStreamThread.this, next);
					}
				}
			}
		};
		
		synchronized(lock) {
			tasks.add(task);
			lock.notify();
		}
	}

	@Override
	public void onResumeRequest(StreamReader streamReader) {
		Runnable task = new Runnable() { 
			@Override
			public void run() {
				try {
					Log2.log("XMPP", "Received: <r xmlns='urn:xmpp:sm:3'/>");
					// h is the number of incoming stanzas handled so far, resumed count included.
					String response = String.format("<a xmlns='urn:xmpp:sm:3' h='%d'/>", handledCount);
					Log2.log("XMPP", "Sent: " + response);
					output.write( response.getBytes("utf-8") );
					output.flush();
				} catch (IOException e) {
					// The exception leaves writeLoop and run. run's finally still closes the
					// socket and reports the disconnect.
					throw new RuntimeException("Failed to send XEP-0198 acknowledgement", e);
				}
			}
		}; 
		
		synchronized(lock) {
			tasks.add(task);
			lock.notify();
		}		
	}

	@Override
	public void onAck(StreamReader streamReader, final int handled) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Log2.log("XMPP", String.format("Received: <a xmlns='urn:xmpp:sm:3' h='%d'/>", handled));
				List<StanzaEntry> confirmed = outgoing.acknowledge(handled, false);
				SocketListener l = listener.get();
				for(StanzaEntry next : confirmed) {
					Log2.log("XMPP", "Confirmed Sent: " + next.stanzaId);
					if(l != null) {
						l.onStanzaConfirmed(XmppStreamThread.this, next);
					}
				}
			}
		};
		
		synchronized(lock) {
			tasks.add(task);
			lock.notify();
		}
	}
	
	public void sendStanza(String stanzaId, String stanza, boolean applyResourceToken) {
		outgoing.add(stanzaId, stanza, applyResourceToken);
		
		// wakes the write loop so the queued stanza is sent
		Runnable task = new Runnable() { 
			@Override public void run() {
			}
		};
		
		synchronized(lock) {
			tasks.add(task);
			lock.notify();
		}
	}
	
	public void closeStream() {
		// Runs after the stanzas already queued. The write loop keeps running until the server
		// ends the stream or the thread is interrupted.
		Runnable task = new Runnable() { 
			@Override public void run() {
				try { 
					output.write("</stream:stream>".getBytes());
					output.flush();
				} catch (IOException e) { }
			}
		};
		
		synchronized(lock) {
			tasks.add(task);
			lock.notify();
		}
	}
}
