/*
 * Runs one account's file transfers over XMPP in two ways: Jingle file-transfer sessions carried
 * over SOCKS5 bytestreams or in-band blocks, and HTTP upload and download through the server's
 * upload service. A send starts with disco#info queries to each online resource of the contact.
 * Replies come back through notifyUpdated and handleIqResult, and a Jingle session-initiate goes
 * out once a resource lists both the file-transfer and s5b features. Each outgoing stanza's packet
 * id is stored in a pending set or map, so the reply to one step finds its session and triggers
 * the next step. TransferSession objects are indexed by session id, request and content name, and
 * removeTransfer clears those indexes. Most senders first re-post themselves through the engine's
 * submit queue before they touch the shared maps.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import unnamed.Log2;

import javax.crypto.spec.SecretKeySpec;

import files.FileHandle;
import app.net.Socks5Base;
import app.services.ZipProvider;
import app.services.StorageProvider;
import tasks.AsyncTask2;
import tasks.TaskCallback;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;
import progress.ProgressReporter;
import app.ui.helpers.ByteUtils2;
import app.ui.helpers.NameIncrementer;
import app.ui.helpers.StanzaCodec;
import util.StringUtils;
import app.xmpp.DiscoIq;
import app.xmpp.IceCandidate;
import app.xmpp.JingleIq;
import app.xmpp.ProxyActivation;
import app.xmpp.SequenceElement;
import app.xmpp.StreamElement;
import app.xmpp.UploadSlot;
import app.xmpp.Envelope;
import app.xmpp.ContactPacket;
import app.xmpp.Description;
import app.xmpp.Transport;
import filetransfer.FileTransfer;
import filetransfer.TransferSession;
import net.jalvovia.Url;
import otr.CryptoUtil;
import otr.OtrHost;
import otr.OtrSession2;
import sasl.Jid;

/**
 * Besides sending stanzas, it registers itself as listener on every FileTransfer it creates, so
 * stream-level events (onMessage, onStateChange, onStatus, onEvent, onNotification) come back here
 * and turn into Jingle stanzas.
 */
public class JingleFileTransferManager extends TaskQueueBase implements ChatEventSink {
	private static final String TAG = JingleFileTransferManager.class.getSimpleName();
	/**
	 * Set when a disco#info reply advertises HTTP upload; hasUploadService and requestUpload
	 * depend on it being non-null.
	 */
	private Jid uploadServiceJid;
	/**
	 * Ids of disco#info queries, both the per-resource queries from sendSessionInitiate and the
	 * server query from notifyChanged; each id is removed when its reply is handled, so a reply is
	 * processed once.
	 */
	private Set<String> pendingInfoIds = new HashSet<String>();
	/**
	 * Ids of disco#info queries sent to the items of a disco#items reply.
	 */
	private Set<String> pendingItemIds = new HashSet<String>();
	/**
	 * Ids of disco#items queries, sent when an info reply lists disco#items and nothing else in it
	 * was acted on.
	 */
	private Set<String> pendingDiscoIds = new HashSet<String>();
	/**
	 * Ids of bytestream queries sent to entities that report a proxy.
	 */
	private Set<String> pendingProxyIds = new HashSet<String>();
	/**
	 * Proxy candidates learned from bytestream replies; buildCandidates adds all of them to every
	 * candidate set, and the first one the iterator yields is the proxy connected to.
	 */
	private Set<IceCandidate> streamHosts = new HashSet<IceCandidate>();
	/**
	 * Maps a per-resource info query id to its outgoing session; queries from notifyChanged and
	 * item queries add no entry, so their lookup yields null.
	 */
	private HashMap<String, TransferSession> transfersByPacketId = new HashMap<String, TransferSession>();
	/**
	 * Despite the name, keyed by the packet id of the session-accept IQ from startSession; when
	 * its result arrives the stream's session id is set to its file name.
	 */
	private HashMap<String, FileTransfer> sessionsBySid = new HashMap<String, FileTransfer>();
	/**
	 * Content-modify packet id to session id; its result sets that session's blockSize to 1.
	 */
	private HashMap<String, String> pendingAcceptIds = new HashMap<String, String>();
	/**
	 * Content-add packet id to session id; its result sets blockSize to 2.
	 */
	private HashMap<String, String> pendingRedirectIds = new HashMap<String, String>();
	/**
	 * Sessions keyed by content name, registered when a Jingle IQ carries an ssrc above zero;
	 * in-band stream and block packets are matched through it.
	 */
	private HashMap<String, TransferSession> transfersByHash = new HashMap<String, TransferSession>();
	/**
	 * Packet id of a data request or data block to its content name; the result of each one sends
	 * the next block.
	 */
	private HashMap<String, String> pendingDataIds = new HashMap<String, String>();
	private HashMap<FileTransferModel, TransferSession> transfersByRequest = new HashMap<FileTransferModel, TransferSession>();
	/**
	 * Proxy activation packet id to session id; its result leads to the transport-info from
	 * sendDataRequestAck.
	 */
	private HashMap<String, String> pendingCandidateIds = new HashMap<String, String>();
	/**
	 * Transport-info packet id to session id; its result starts the transfer.
	 */
	private HashMap<String, String> pendingCloseIds = new HashMap<String, String>();
	/**
	 * The main index of Jingle sessions; keys are Jingle session ids, and removeTransfer is the
	 * one place that takes entries out.
	 */
	private HashMap<String, TransferSession> transfersBySid = new HashMap<String, TransferSession>();
	/**
	 * Upload-slot request id to its request, so the Envelope reply with the same id finds the file
	 * to upload.
	 */
	private HashMap<String, FileTransferModel> uploadRequests = new HashMap<String, FileTransferModel>();
	private Account2 connection;
	/**
	 * No limit until a max-file-size field arrives with the upload service's disco reply.
	 */
	private long maxFileSize = Long.MAX_VALUE;
	/**
	 * The three upload maps are keyed by the request and emptied in the task callback's finally
	 * block.
	 */
	private Map<FileTransferModel, ProgressReporter> uploadStates = new HashMap<FileTransferModel, ProgressReporter>();
	private Map<FileTransferModel, AsyncTask2> uploadTasks = new HashMap<FileTransferModel, AsyncTask2>();
	private Map<FileTransferModel, ChatSession> uploadContexts = new HashMap<FileTransferModel, ChatSession>();
	
	public JingleFileTransferManager(Account2 connection) {
		super();
		this.connection = connection;
	}

	/**
	 * While any Jingle transfer is registered the lookup goes only to transfersByRequest;
	 * uploadStates is consulted only when that map is empty.
	 */
	ProgressReporter findState(FileTransferModel request) {
		if (transfersByRequest.size() > 0) {
			TransferSession session = transfersByRequest.get(request);
			return session != null ? session.status : null;
		}
		else {
			return uploadStates.get(request);
		}
	}
	
	/**
	 * Outgoing side, first step: registers the session under the chat entry's id and probes every
	 * online resource; the actual offer goes out later from handleTransferReply. With no resources
	 * online nothing is sent, yet the session stays registered.
	 */
	void sendSessionInitiate(final ChatSession chat, final FileTransferModel request) {
		// Calls off the engine's thread are queued and re-run there, so the maps below are touched
		// from one place.
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendSessionInitiate(chat, request);
				}
			});
			return;
		}
		List<Jid> addresses = ConnectionManager.getSettings(connection).getPresenceAddresses(new Jid(request.getEntry().getFrom().toBareJid()));
		String sid = request.getEntry().getId();
		String msgSid = sid;
		TransferSession session = new TransferSession(sid, chat);
		session.protocol = chat;
		session.status = new ProgressReporter(chat, request);
		transfersBySid.put(msgSid, session);
		transfersByRequest.put(request, session);
		// ask every online resource of the contact for its features
		for (Jid peerAddress : addresses) {
			String packetId = engine.nextPacketId();
			transfersByPacketId.put(packetId, session);
			pendingInfoIds.add(packetId);
			String stanza = StanzaCodec.serializeDisco(DiscoIq.newInfoQuery(packetId, peerAddress));
			engine.send(connection, packetId, stanza, false);
		}
	}
	
	/**
	 * Incoming side, after the user accepts: reuses the session that notifyUpdated created for the
	 * offer, or creates one if it is absent.
	 */
	void prepareReceive(ChatSession chat, FileTransferModel request) {
		TransferSession session = transfersBySid.get(request.getPayload().getSessionId());
		if (session == null) {
			session = new TransferSession(request.getPayload().getSessionId(), chat);
			transfersBySid.put(request.getPayload().getSessionId(), session);
		}
		transfersByRequest.put(request, session);
		unnamed.FileTransfer transfer = request.getContact();
		File attachmentsDir = ZipProvider.get().getFileFor(transfer.fileId);
		String filename = new File(transfer.name).getName();
		File file = new File(attachmentsDir.getAbsolutePath() + File.separator + filename);
		// pick a file name that is not taken yet
		while (file.exists()) {
			filename = NameIncrementer.incrementName(file.getName());
			file = new File(attachmentsDir.getAbsolutePath() + File.separator + filename);
		}
		// The transfer's name and target URL are rewritten so later writes go to the chosen free
		// file.
		transfer.name = filename;
		transfer.transferType = Url.parse("file://" + attachmentsDir + File.separator + filename);
		session.status = new ProgressReporter(chat, request);
		chat.setFileState(new FileTransferRoute(request), 12);
		startSession(request, session);
	}
	
	/**
	 * Builds the receiving FileTransfer, connects toward the initiator's candidates and sends the
	 * accept; its result is matched through sessionsBySid.
	 */
	private void startSession(final FileTransferModel request, final TransferSession session) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					startSession(request, session);
				}
			});
			return;
		}
		String packetId = engine.nextPacketId();
		Jid responder = request.getPayload().getTo();
		Jid sender = new Jid(connection.getUsername() + "/" + connection.getClientId());
		String sid = request.getPayload().getSessionId();
		String filename = request.getPayload().getContentName();
		String hash;
		try {
			// The stream key is derived from the session id and both full JIDs; if the hash
			// algorithm is missing the transfer goes on with a null key.
			hash = Socks5Base.sessionKey(sid, sender, responder);
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			hash = null;
		}
		Jid iqTo = request.getPayload().getStanzaTo();
		Jid fileTransferTarget = request.getPayload().getPeer();
		FileTransfer fileTransfer = new FileTransfer(request.getContact(), false, fileTransferTarget, iqTo, request.getPayload().getTo(), sid, request.getPayload().getDescription());
		fileTransfer.setSessionId(hash);
		// Our own candidates go into the accept so the initiator can try them too.
		TreeSet<IceCandidate> streamHosts = buildCandidates(fileTransfer.getHost(), fileTransfer.getPort(), fileTransfer.getLocalPort());
		fileTransfer.setPeers(streamHosts);
		fileTransfer.setPeerId(request.getPayload().getCreator());
		fileTransfer.setPeerId(request.getPayload().getContentName());
		fileTransfer.setFileName(filename);
		// With OTR on, the stream is encrypted with the AES key carried by the request.
		if (AppConfig.OTR_ENABLED) {
			fileTransfer.setEncrypted(true);
			fileTransfer.setSessionKey(new SecretKeySpec(request.getEncryptionKey(), "AES"));
		}
		JingleIq iq = JingleIq.createFileOfferAccept(packetId, iqTo, fileTransferTarget, request.getPayload().getTo(), sid, request.getPayload().getDescription(), filename, streamHosts, hash, request.getPayload().getTransport());
		fileTransfer.addListener(this);
		// Keyed by the accept's packet id, so the ContactPacket result can finish setting up this
		// stream.
		sessionsBySid.put(packetId, fileTransfer);
		session.addTransfer(fileTransferTarget.toString(), fileTransfer);
		session.setJid(fileTransferTarget);
		// HashSet order decides which known proxy is used; with none known this step is skipped.
		if (this.streamHosts.iterator().hasNext()) {
			IceCandidate socks5Proxy = this.streamHosts.iterator().next();
			fileTransfer.connectToProxy(socks5Proxy.getPassword(), socks5Proxy.getPort());
		}
		// try the initiator's stream hosts (XEP-0260 2.3)
		fileTransfer.connectToPeers(request.getPayload().getSortedCandidates());
		String stanza = StanzaCodec.serializeJingle(iq);
		engine.send(connection, packetId, stanza, false);
	}
	
	/**
	 * Exactly one branch runs, chosen by which pending set held the reply's id; remove both checks
	 * and clears it.
	 */
	private void handleIqResult(DiscoIq iq) {
		if (pendingInfoIds.remove(iq.getId())) {
			TransferSession session = transfersByPacketId.remove(iq.getId());
			boolean handled = handleTransferReply(iq, session);

			// An entity that is neither a usable peer, a proxy nor an upload service may still
			// have items, so its items are listed and each queried in turn.
			if (!handled) {
				Set<String> features = iq.getFeatures();
				if (features.contains("http://jabber.org/protocol/disco#items")) {
					String packetId = engine.nextPacketId();
					pendingDiscoIds.add(packetId);
					String stanza = StanzaCodec.serializeDisco(DiscoIq.newItemsQuery(packetId, iq.getFrom()));
					engine.send(connection, packetId, stanza, true);
				}
			}
		}
		else if (pendingItemIds.remove(iq.getId())) {
			TransferSession session = transfersByPacketId.remove(iq.getId());
			handleTransferReply(iq, session);

		}
		else if (pendingDiscoIds.remove(iq.getId())) {
			// Each item becomes a new info query whose reply comes back through the pendingItemIds
			// branch.
			for (Jid jid : iq.getItems()) {
				String packetId = engine.nextPacketId();
				pendingItemIds.add(packetId);
				String stanza = StanzaCodec.serializeDisco(DiscoIq.newInfoQuery(packetId, jid));
				engine.send(connection, packetId, stanza, true);
			}
		}
		else if (pendingProxyIds.remove(iq.getId())) {
			// Each bytestream item is turned into a proxy candidate, with the item's name taken as
			// host and its priority as port, and joins streamHosts for later candidate sets.
			if (iq.getDiscoItems().size() > 0) {
				for (DiscoIq.DiscoItem item : iq.getDiscoItems()) {
					String host = item.getName();
					int port = item.getPriority();
					Jid cid = item.getJid();
					IceCandidate streamHost = IceCandidate.createProxy(engine.nextPacketId(), host, cid, port);
					streamHosts.add(streamHost);
				}
			}
		}
	}

	/**
	 * Returns true when the reply was acted on. Checks run in order: a resource with both Jingle
	 * file-transfer and s5b gets the offer, then a proxy gets a bytestream query, then an upload
	 * service is recorded.
	 */
	private boolean handleTransferReply(DiscoIq iq, TransferSession session) {
		Set<String> features = iq.getFeatures(); 
		if (features.contains("urn:xmpp:jingle:apps:file-transfer:4")
				&& features.contains("urn:xmpp:jingle:transports:s5b:1")) {
			sendSessionInitiate(session.getName(), iq.getFrom(), session);
			return true;
		}
		if (iq.hasProxy()) {
			String packetId = engine.nextPacketId();
			pendingProxyIds.add(packetId);
			String stanza = StanzaCodec.serializeDisco(DiscoIq.newBytestreamsQuery(packetId, iq.getFrom()));
			engine.send(connection, packetId, stanza, true);
			return true;
		}
		if (iq.supportsHttpUpload()) {
			uploadServiceJid = iq.getFrom();
			DiscoIq.FeatureSet holder = iq.getHolder();
			if (holder != null) {
				for (ServerSettings field : holder.getFeatures()) {
					// Only a single-valued max-file-size field is used; for a value of "1048576",
					// maxFileSize becomes 1048576. The value is parsed as an int.
					if (field.getHost().equals("max-file-size") && field.getAliases().size() == 1) {
						maxFileSize = Integer.valueOf((String) field.getAliases().get(0));
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Sends the Jingle session-initiate to one resource; the sid is the session's name, which is
	 * the chat entry's id.
	 */
	private void sendSessionInitiate(final String sid, final Jid peer, final TransferSession session) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendSessionInitiate(sid, peer, session);
				}
			});
			return;
		}
		// The offer reuses the chat entry's id as its packet id, while the fresh id below names
		// the transfer and goes in the offer.
		String packetId = session.status.getRequest().getEntry().getId();
		Jid localJid = new Jid(connection.getUsername() + "/" + connection.getClientId());
		String id = engine.nextPacketId();
		String hash;
		try {
			hash = Socks5Base.sessionKey(sid, localJid, peer);
		}
		catch (NoSuchAlgorithmException e) {
			Log2.error(e.getClass().getName() + ": send SessionInitiate :" + e.getMessage());
			hash = null;
		}
		// Sender-side transfer, flagged true, with the peer's JID recorded as the key under which
		// the session holds it.
		FileTransfer transfer = new FileTransfer(session.status.getRequest().getContact(), true, peer, localJid, localJid, sid, "tcp");
		transfer.setSessionId(hash);
		TreeSet<IceCandidate> streamHosts = buildCandidates(transfer.getHost(), transfer.getPort(), transfer.getLocalPort());
		transfer.setPeers(streamHosts);
		transfer.setFileName(id);
		transfer.addListener(this);
		session.addTransfer(peer.toString(), transfer);
		session.setJid(localJid);
		unnamed.FileTransfer request = session.status.getRequest().getContact();
		long expiry = session.status.getRequest().getEntry().getExpiry();
		// With OTR on, the AES key is sent hex-encoded and encrypted in the session info, and the
		// file name is encrypted on a copy so the stored file info keeps its plain name.
		if (AppConfig.OTR_ENABLED) {
			SecretKeySpec spec = new SecretKeySpec(session.status.getRequest().getEncryptionKey(), "AES");
			transfer.setSessionKey(spec);
			transfer.setEncrypted(true);
			String newKey = StringUtils.toHex(spec.getEncoded()); // read back as hex (hexToBytes), as a call's key is
			String name = session.encrypt(newKey);
			unnamed.FileTransfer payload = new unnamed.FileTransfer(request);
			payload.setName(session.encrypt(request.getName()));
			String stanza = StanzaCodec.serializeJingle(JingleIq.createFileOfferInitiate(packetId, localJid, peer, localJid, sid, "tcp", id, streamHosts, hash, payload, name, expiry));
			engine.send(connection, packetId, stanza, true);
		}
		else { 
			String stanza = StanzaCodec.serializeJingle(JingleIq.createFileOfferInitiate(packetId, localJid, peer, localJid, sid, "tcp", id, streamHosts, hash, request, null, expiry));
			engine.send(connection, packetId, stanza, true);
		}
	}

	/**
	 * Candidates are ordered by priority: a direct one on the first local address and the p2p
	 * port, an assisted one when a host and a positive port are known, then every known proxy. At
	 * least one local address must exist.
	 */
	private TreeSet<IceCandidate> buildCandidates(String host, int port, int p2pPort) {
		TreeSet<IceCandidate> candidates = new TreeSet<IceCandidate>(new IceCandidate.CandidatePriorityComparator());
		String address = (String) IceService.getLocalAddresses().get(0);
		candidates.add(IceCandidate.createDirect(engine.nextPacketId(), address, new Jid(connection.getUsername() + "/" + connection.getClientId()), p2pPort));
		if (!StringUtils.isEmpty(host) && port > 0) {
			candidates.add(IceCandidate.createAssisted(engine.nextPacketId(), host, new Jid(connection.getUsername() + "/" + connection.getClientId()), port));
		}
		candidates.addAll(streamHosts);
		return candidates;
	}

	/**
	 * Passes straight through to the base class.
	 */
	@Override
	public void notifyAdded(PacketSender sender, Account2 account) {
		super.notifyAdded(sender, account);
	}

	/**
	 * Each change probes the server's features while no proxy is known; the reply arrives with no
	 * session mapped to it.
	 */
	@Override
	public void notifyChanged(PacketSender sender, Account2 account, boolean subscribed) {
		// look for proxies at the server until some are known
		if (streamHosts.size() < 1) {
			String packetId = engine.nextPacketId();
			pendingInfoIds.add(packetId);
			String stanza = StanzaCodec.serializeDisco(DiscoIq.newInfoQuery(packetId, new Jid(account.getServer())));
			engine.send(account, packetId, stanza, false);
		}
	}

	/**
	 * Dispatches incoming packets by type: disco replies, Jingle IQs, in-band stream opens and
	 * blocks, upload-slot envelopes, and results of our own IQs.
	 */
	@Override
	public void notifyUpdated(PacketSender sender, Account2 account, Object packet) {		
		if (packet instanceof DiscoIq) {
			handleIqResult((DiscoIq) packet);
		}
		else if (packet instanceof JingleIq) {
			JingleIq iq = (JingleIq) packet;
			// A session-initiate with a description is a new incoming offer: it is acknowledged,
			// registered under its session id and handed to the chat, which later calls
			// prepareReceive.
			if (iq.getAction() == JingleIq.Action.SESSION_INITIATE && iq.getDescription() != null) {
				sendCandidateUsed(iq.getId(), iq.getParticipant());
				Log2.log("File transfer", "incoming session initiate request");
				ChatSession chat = ConnectionManager.getProfile(account).getChat(new Jid(iq.getFrom().toBareJid()), account, false);
				TransferSession session = new TransferSession(iq.getSessionId(), chat);
				transfersBySid.put(iq.getSessionId(), session);
				ContactCrypto contact = chat.getChat().getId();
				byte[] realKey = null;
				if (AppConfig.OTR_ENABLED) {
					// With OTR on, an offer from a contact whose encoded message is not
					// "encrypted" is acknowledged and registered, but not passed on to the chat.
					if (!contact.getEncodedMessage().equals("encrypted")) {
						return;
					}
					// The host's callbacks do nothing; this OTR session is used only to decrypt
					// the offer's fields.
					OtrHost host = new OtrHost() {

						@Override
						public String encodeSignedMessage(String sessionId, String msg, byte[] secret, Object xtilde) {
							return null;
						}

						@Override
						public String encodeMessage(String sessionId, Object msg) {
							return null;
						}

						@Override
						public void notifySignedMessage(String arg0, String arg1, byte[] arg2, Object arg3) {
						}

						@Override
						public void notifyMessage(String sessionId, Object msg) {
						}
					};
					OtrSession2 chatContext = new OtrSession2(contact, host);
					chatContext.startOtr();
					// The session info holds the encrypted hex key written by the sending side,
					// which is turned back into AES key bytes.
					String ivPlus = chatContext.decrypt(iq.getSessionInfo());
					realKey = new SecretKeySpec(ByteUtils2.hexToBytes(ivPlus), "AES").getEncoded();

					// The transport name carries the encrypted stream hash; it is replaced in
					// place with the plain value.
					String decryptedHash = chatContext.decrypt(iq.getTransport().getName());
					iq.getTransport().setName(decryptedHash);
				}
				chat.sendFile(iq, realKey);
				return;
			}
			else if (!transfersBySid.containsKey(iq.getSessionId())) {
				return;
			}
			else {
				sendCandidateUsed(iq.getId(), iq.getParticipant());
			}
			// An ssrc above zero carries the block size for in-band transfer; it is stored per
			// content name, and the session becomes reachable by that name for stream and block
			// packets.
			if (iq.getSsrc() > 0) {
				TransferSession session = transfersBySid.get(iq.getSessionId());
				session.putLength(iq.getContentName(), iq.getSsrc());
				transfersByHash.put(iq.getContentName(), session);
				// A transport-replace from the sender is answered with a transport-accept; a
				// transport-accept at the sender opens its streams and sends the data request.
				if (iq.getAction().equals(JingleIq.Action.TRANSPORT_REPLACE)) {
					sendSessionInfo(iq.getFrom(), iq.getSessionId(), iq.getContentName(), iq.getSsrc());
				}
				else if (iq.getAction().equals(JingleIq.Action.TRANSPORT_ACCEPT)) {
					FileTransfer transfer = session.getFirstTransfer();
					try {
						transfer.openStreams();
						sendDataRequest(iq.getFrom(), iq.getSsrc(), iq.getContentName());
						session.status.setState(2);
						session.protocol.setFileState(new FileTransferRoute(session.status.getRequest()), 19);
					}
					catch (FileNotFoundException e) {
						Log2.error(e.getMessage());
					}
				}
			}
			else if (iq.getAction() == JingleIq.Action.SESSION_ACCEPT) {
				TransferSession session = transfersBySid.get(iq.getSessionId());
				ChatSession chat = session.protocol;
				FileTransferModel request = session.status.getRequest(); // the open chat's own item: the stored copy carries its row id, not the item's place in the chat
				chat.setFileState(new FileTransferRoute(request), 18);
				cancelPending(session.getTransfers(), iq.getSessionId(), iq.getTo(), iq.getFrom());
				FileTransfer transfer = session.getFirstTransfer();
				if (streamHosts.iterator().hasNext()) {
					IceCandidate socks5Proxy = streamHosts.iterator().next();
					transfer.connectToProxy(socks5Proxy.getPassword(), socks5Proxy.getPort());
				}
				transfer.setPeerId(iq.getCreator());
				transfer.setPeerId(iq.getContentName());
				transfer.setSessionId(iq.getContentName());
				transfer.localJid = iq.getFrom();
				transfer.connectToPeers(iq.getSortedCandidates());
			}
			else if (!StringUtils.isEmpty(iq.getAlternativeSession())) {
				TransferSession session = transfersBySid.get(iq.getSessionId());
				session.ownName = iq.getAlternativeSession();
				session.windowSize = 1;
				completeNegotiation(iq.getSessionId());
			}
			else if (iq.isInitiated()) {
				transfersBySid.get(iq.getSessionId()).windowSize = 2;
				completeNegotiation(iq.getSessionId());
			}
			else if (iq.getAttributes().size() > 0) {
				TransferSession session = transfersBySid.get(iq.getSessionId());
				FileTransfer transfer = session.getFirstTransfer();
				if (AppConfig.OTR_ENABLED) {
					String sha1Hash = session.decrypt((String) iq.getAttributes().get(CryptoUtil.Algorithms.SHA1_NAME.toLowerCase()));
					String md5Hash = session.decrypt((String) iq.getAttributes().get(CryptoUtil.Algorithms.MD5_NAME.toLowerCase()));
					iq.getAttributes().put(CryptoUtil.Algorithms.SHA1_NAME.toLowerCase(), sha1Hash);
					iq.getAttributes().put(CryptoUtil.Algorithms.MD5_NAME.toLowerCase(), md5Hash);
				}
				transfer.setExpectedHashes(iq.getAttributes(), session.status);
			}
			else if (iq.getReason() != null) {
				JingleIq.Reason code = iq.getReason();
				String sessionUid = iq.getSessionId();
				TransferSession session = transfersBySid.get(sessionUid);
				ChatSession chat = session != null ? session.protocol : null;
				if (session == null) {
					chat = ConnectionManager.getProfile(account).getChat(new Jid(iq.getFrom().toBareJid()), account, false);
				}
				FileTransferModel request = null;
				try {
					request = (FileTransferModel) ((MessageStore2) ServiceContainer.resolve(MessageStore2.class)).getMessage(chat.getChat(), iq.getSessionId());
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
				// When a session exists its request replaces the one read from the message store.
				if (session != null)
					request = session.status.getRequest(); // the open chat's own item, as SESSION_ACCEPT's
				removeTransfer(sessionUid, request);
				// When we were not the initiator the states are 22 or 15; as initiator a decline
				// maps to 23, success to 20 and other reasons to 21.
				if (!iq.getTo().toString().equals(iq.getInitiator().toString())) {
					if (code.equals(JingleIq.Reason.UNSUPPORTED_TRANSPORT)) {
						chat.setFileState(new FileTransferRoute(request), 22);
					}
					else {
						chat.setFileState(new FileTransferRoute(request), 15);
					}
				}
				else {
					if (code.equals(JingleIq.Reason.SUCCESS)) {
						chat.setFileState(new FileTransferRoute(request), 20);
					}
					else if (code.equals(JingleIq.Reason.UNSUPPORTED_TRANSPORT)) {
						chat.setFileState(new FileTransferRoute(request), 23);
					}
					else if (code.equals(JingleIq.Reason.DECLINE)) {
						chat.setFileState(new FileTransferRoute(request), 23);
					}
					else {
						chat.setFileState(new FileTransferRoute(request), 21);
					}
				}
			}
			else if (!StringUtils.isEmpty(iq.getReasonText())) {
				TransferSession session = transfersBySid.get(iq.getSessionId());
				FileTransfer transfer = session.getFirstTransfer();
				try {
					transfer.startTransfer(session.status);
				}
				catch (FileNotFoundException e) {
					Log2.error(e.getMessage());
				}
			}
		}
		else if (packet instanceof StreamElement) {
			StreamElement res = (StreamElement) packet;
			if (transfersByHash.containsKey(res.getPayload())) {
				TransferSession session = transfersByHash.get(res.getPayload());
				if (session.getLength(res.getPayload()) != res.getSequence()) {
					String stanza = StanzaCodec.serializeContactPacket(ContactPacket.createError(res.getId(), res.getFrom(), Transport.PROTOCOL_TYPE, Collections.singletonList(Description.ERROR_TYPE)));
					engine.send(account, res.getId(), stanza, true);
				}
				else {
					session.status.setState(2);
					FileTransfer transfer = session.getFirstTransfer();
					try {
						transfer.openStreams();
						sendCandidateUsed(res.getId(), res.getFrom());
						session.protocol.setFileState(new FileTransferRoute(session.status.getRequest()), 13);
					}
					catch (FileNotFoundException e) {
						Log2.error(e.getMessage());
					}
				}
			}
		}
		else if (packet instanceof SequenceElement) {
			SequenceElement response = (SequenceElement) packet;
			if (!transfersByHash.containsKey(response.getHash())) {
				return;
			}
			TransferSession session = transfersByHash.get(response.getHash());
			sendBlockAck(response, session);
		}
		else if (packet instanceof UploadSlot) {
		}
		else if (packet instanceof Envelope) {
			final Envelope envelope = (Envelope) packet;
			String id = envelope.getId();
			final FileTransferModel uploadRequest = uploadRequests.get(id);
			try {
				AccountStore store = (AccountStore) ServiceContainer.resolve(AccountStore.class);
				if (store == null) {
					return;
				}
				store.save(envelope, uploadRequest.getEntry().getFrom().toBareJid(), uploadRequest.getEntry().getId());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			final ChatSession chat = uploadContexts.get(uploadRequest);
			uploadFile(uploadRequest, envelope, chat);
		}
		else if (packet instanceof ContactPacket) {
			ContactPacket result = (ContactPacket) packet;
			if (pendingAcceptIds.containsKey(result.getId())) {
				String payloadUid = pendingAcceptIds.remove(result.getId());
				transfersBySid.get(payloadUid).blockSize = 1;
				completeNegotiation(payloadUid);
			}
			else if (pendingRedirectIds.containsKey(result.getId())) {
				String sid = pendingRedirectIds.remove(result.getId());
				transfersBySid.get(sid).blockSize = 2;
				completeNegotiation(sid);
			}
			else if (sessionsBySid.containsKey(result.getId())) {
				FileTransfer stream = sessionsBySid.remove(result.getId());
				stream.setSessionId(stream.getFileName());
			}
			else if (pendingCandidateIds.containsKey(result.getId())) {
				sendDataRequestAck(pendingCandidateIds.remove(result.getId()));
			}
			else if (pendingCloseIds.containsKey(result.getId())) {
				String sessionUid = pendingCloseIds.remove(result.getId());
				TransferSession session = transfersBySid.get(sessionUid);
				FileTransfer transfer = session.getFirstTransfer();
				try {
					transfer.startTransfer(session.status);
				}
				catch (FileNotFoundException e) {
					Log2.error(e.getMessage());
				}
			} 
			else if (pendingDataIds.containsKey(result.getId())) {
				String sessionUid = pendingDataIds.remove(result.getId());
				sendNextBlock(sessionUid);
			}
		}
	}
	
	/**
	 * Sends one block of at most the recorded length; the sink hands each chunk to
	 * sendBlockRequest, whose result comes back through pendingDataIds and calls this again, so
	 * one block is in flight at a time.
	 */
	private void sendNextBlock(final String hash) {
		final TransferSession session = transfersByHash.get(hash);
		if (session == null) {
			return;
		}
		FileTransfer transfer = session.getFirstTransfer();
		int length = session.getLength(hash);
		transfer.sendChunk(session.status, length, new ChatEventSink.ChatEventErrorSink() {
			@Override
			public void onError(String data, int sequence, Jid receiver) {
				sendBlockRequest(data, sequence, receiver, hash, session);
			}
		});
	}
	
	/**
	 * Receiving side of in-band data: acknowledges and writes a block that has the expected
	 * sequence.
	 */
	private void sendBlockAck(final SequenceElement block, final TransferSession session) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendBlockAck(block, session);
				}
			});
			return;
		}
		FileTransfer transfer = session.getFirstTransfer();
		// drop blocks that arrive out of order
		if (block.getSequence() != transfer.sequence % 65536) {
			return;
		}
		sendCandidateUsed(block.getId(), block.getFrom());
		String data = block.getPayload();
		// Encrypted sessions decrypt each block before it is written.
		if (session.isEncrypted()) {
			transfer.writeChunk(session.decrypt(data), session.status);
		}
		else {
			transfer.writeChunk(data, session.status);
		}
	}
	
	/**
	 * Under OTR the block data is encrypted; the id is recorded so the peer's result drives
	 * sendNextBlock.
	 */
	private void sendBlockRequest(final String data, final int sequence, final Jid receiver, final String hash, final TransferSession session) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendBlockRequest(data, sequence, receiver, hash, session);
				}
			});
			return;
		}
		String packetId = engine.nextPacketId();
		String stanza = StanzaCodec.serializeIbbOpen(AppConfig.OTR_ENABLED ? SequenceElement.create(packetId, receiver, sequence, session.encrypt(data), hash) : SequenceElement.create(packetId, receiver, sequence, data, hash));
		pendingDataIds.put(packetId, hash);
		engine.send(connection, packetId, stanza, true);
	}
	
	/**
	 * Opens in-band transfer with the given block size; the sid here is the content name, which
	 * transfersByHash is keyed by.
	 */
	private void sendDataRequest(final Jid target, final int blockSize, final String sid) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendDataRequest(target, blockSize, sid);
				}
			});
			return;
		}
		String packetId = engine.nextPacketId();
		pendingDataIds.put(packetId, sid);
		String payload = StanzaCodec.serializeIbbData(StreamElement.create(packetId, target, blockSize, sid, "iq"));
		engine.send(connection, packetId, payload, false);
	}
	
	/**
	 * Called after the proxy activation result: tells the peer which candidate is in use; the
	 * result of this transport-info starts the transfer.
	 */
	private void sendDataRequestAck(String sid) {
		FileTransfer transfer = transfersBySid.get(sid).getFirstTransfer();
		Jid mine = transfer.localJid;
		Jid from = transfer.getServiceJid();
		String transportFilename = transfer.getFileName();
		String transportId = transfer.getCurrentPeer().getUfrag();
		String packetId = engine.nextPacketId();
		pendingCloseIds.put(packetId, sid);
		String attachment = StanzaCodec.serializeJingle(JingleIq.createTransportInfoEx(packetId, mine, sid, from, transportFilename, transportId));
		engine.send(connection, packetId, attachment, false);
	}
	
	/**
	 * The stanza reuses the incoming packet's id, so it acts as the reply to that packet; unlike
	 * most senders it is not re-queued.
	 */
	private void sendCandidateUsed(String sid, Jid to) {
		String stanza = StanzaCodec.serializeContactPacket(JingleIq.createDefaultStanza(sid, to));
		engine.send(connection, sid, stanza, true);
	}
	
	/**
	 * Stream callback: sends a content-add; its result sets blockSize to 2.
	 */
	@Override
	public void onMessage(final String sid, final String filename, final Jid from, final Jid to) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					onMessage(sid, filename, from, to);
				}
			});
			return;
		}
		String id = engine.nextPacketId();
		pendingRedirectIds.put(id, sid);
		
		String stanza;
		stanza = StanzaCodec.serializeJingle(JingleIq.createContentAdd(id, from, sid, filename, to));
		engine.send(connection, id, stanza, false);
	}
	
	/**
	 * The host argument is the session key here, used for pendingAcceptIds and transfersBySid,
	 * while sid is stored as the session's peerName.
	 */
	@Override
	public void onStateChange(final String sid, final String host, final String path, final Jid from, final Jid to, final String socks5uid) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					onStateChange(sid, host, path, from, to, socks5uid);
				}
			});
			return;
		}
		String id = engine.nextPacketId();
		String stanza = StanzaCodec.serializeJingle(JingleIq.createContentModify(id, from, host, path, sid, to, socks5uid));
		pendingAcceptIds.put(id, host);
		transfersBySid.get(host).peerName = sid;
		engine.send(connection, id, stanza, false);
	}
	
	/**
	 * Combines two reports: blockSize from our stream (1 or 2, from content-modify or content-add)
	 * and windowSize from the peer (1 or 2). Either at 0 means a report is still missing, and both
	 * at 3 means it already ran.
	 */
	private synchronized void completeNegotiation(final String sid) {
		Log2.log("File transfer", "completing negotiation");
		if (transfersBySid.size() == 0) {
			return;
		}
		TransferSession result = transfersBySid.get(sid);
		if (result.windowSize == 3 && result.blockSize == 3) {
			return;
		}
		int o = result.blockSize;
		int localIndex = result.windowSize;
		if (o == 0 || localIndex == 0) return;
		FileTransfer transfer = result.getFirstTransfer();
		ChatSession chat = result.protocol;
		// Both sides failed on their candidates: only the sender asks to switch to in-band
		// transport.
		if (o == 2 && localIndex == 2) {
			if (transfer.isSender()) {
				sendCloseRequest(transfer.localJid, transfer.getServiceJid(), sid);
			}
			return;
		}
		// Marked done before the choice so later calls return early.
		result.blockSize = 3;
		result.windowSize = 3;
		IceCandidate local = o == 1 ? transfer.getCurrentPeer() : null;
		IceCandidate remote = null;
		if (localIndex == 1) {
			String cid = result.ownName;
			Iterator<IceCandidate> iterator = transfer.getPeers().iterator();
			while (iterator.hasNext()) {
				IceCandidate candidate = iterator.next();
				if (candidate.getUfrag().equals(cid)) {
					remote = candidate;
					break;
				}
			}
		}
		// prefer the candidate with the higher priority; on a tie the sender keeps its own
		if (local == null) {
			transfer.setConnectionType(1);
		}
		else if (remote == null) {
			transfer.setConnectionType(0);
			remote = local;
		}
		else if (local.getPriority() > remote.getPriority()) {
			transfer.setConnectionType(0);
			remote = local;
		}
		else if (remote.getPriority() > local.getPriority()) {
			transfer.setConnectionType(1);
		}
		else if (!transfer.isSender()) {
			transfer.setConnectionType(1);
		}
		else {
			transfer.setConnectionType(0);
			remote = local;
		}
		transfer.setCurrentPeer(remote);
		assert remote != null;
		// A proxy must be activated first: our own proxy needs no activation request (type 3),
		// while the peer's proxy is activated here and the flow goes on in sendDataRequestAck.
		if (remote.getType() == IceCandidate.CandidateType.PROXY) {
			if (remote == local) {
				transfer.setConnectionType(3);
			}
			else {
				transfer.setConnectionType(2);
				String packetId = engine.nextPacketId();
				pendingCandidateIds.put(packetId, sid);
				String stanza = StanzaCodec.serializeActivation(ProxyActivation.create(packetId, transfer.getStreamId(), remote.getJid(), transfer.localJid));
				engine.send(connection, packetId, stanza, false);
			}
			return;
		}
		FileTransferModel request = result.status.getRequest(); // the open chat's own item, as SESSION_ACCEPT's
		if (transfer.isSender()) {
			chat.setFileState(new FileTransferRoute(request), 19);
		}
		else {
			chat.setFileState(new FileTransferRoute(request), 13);
		}
		try {
			transfer.startTransfer(result.status);
		}
		catch (FileNotFoundException e) {
			Log2.error(e.getMessage());
		}
	}

	/**
	 * Runs on the caller's thread: sends a terminate with success or media-error, marks the chat
	 * state 14 or 15 and removes the session.
	 */
	@Override
	public void onStatus(final boolean success, final String sid, final Jid sender, final Jid from) {
		TransferSession session = transfersBySid.get(sid);
		ChatSession chat = session.protocol;
		FileTransferModel request = session.status.getRequest();
		transfersByRequest.remove(request);
		String stanza;
		String id = engine.nextPacketId();
		if (success) {
			stanza = StanzaCodec.serializeJingle(JingleIq.createSessionTerminate(id, sender, from, null, sid, JingleIq.Reason.SUCCESS));
			engine.send(connection, id, stanza, true);
			chat.setFileState(new FileTransferRoute(request), 14);
		}
		else {
			stanza = StanzaCodec.serializeJingle(JingleIq.createSessionTerminate(id, sender, from, null, sid, JingleIq.Reason.MEDIA_ERROR));
			engine.send(connection, id, stanza, true);
			chat.setFileState(new FileTransferRoute(request), 15);
		}
		removeTransfer(sid, request);
	}
	
	@Override
	public void onEvent(final String sid, final Jid sender, final Jid from) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					onEvent(sid, sender, from);
				}
			});
			return;
		}
		TransferSession session = transfersBySid.get(sid);
		ChatSession chat = session.protocol;
		FileTransferModel request = session.status.getRequest(); // the open chat's own item, as SESSION_ACCEPT's
		transfersByRequest.remove(request);
		chat.setFileState(new FileTransferRoute(request), 20);
		removeTransfer(sid, request);
	}
	
	@Override
	public void onNotification(final String firstHash, final String secondHash, final String sid, final Jid from, final Jid to) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					onNotification(firstHash, secondHash, sid, from, to);
				}
			});
			return;
		}
		TransferSession session = transfersBySid.get(sid);
		String packetId = engine.nextPacketId();
		if (AppConfig.OTR_ENABLED) {
			String stanza = StanzaCodec.serializeJingle(JingleIq.createSessionInfo(packetId, from, to, sid, session.encrypt(firstHash), session.encrypt(secondHash)));
			engine.send(connection, packetId, stanza, true);
		}
		else {
			String stanza = StanzaCodec.serializeJingle(JingleIq.createSessionInfo(packetId, from, to, sid, firstHash, secondHash));
			engine.send(connection, packetId, stanza, true);
		}
	}
	
	/**
	 * The entry's notified flag picks the chat and state: by recipient with 23, or by sender with
	 * 22. Then the session is removed and every transfer it offered is terminated.
	 */
	void cancelTransfer(final FileTransferModel request) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					cancelTransfer(request);
				}
			});
			return;
		}
		if (!request.getEntry().isNotified()) {
			ConnectionManager.getProfile(connection).getChat(request.getEntry().getTo(), connection, false).setFileState(new FileTransferRoute(request), 23);
		}
		else {
			ConnectionManager.getProfile(connection).getChat(request.getEntry().getFrom(), connection, false).setFileState(new FileTransferRoute(request), 22);
		}
		TransferSession session = transfersByRequest.get(request);
		if (session != null) {
			removeTransfer(session.getName(), request);
			cancelPending(session.getTransfers(), session.getName(), session.getJid(), null);
		}
	}
	
	void declineTransfer(final FileTransferModel request) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					declineTransfer(request);
				}
			});
			return;
		}
		sendDecline(request.getPayload().getFrom(), request.getPayload().getSessionId()); // the offer's initiator, the peer
		removeTransfer(request.getPayload().getSessionId(), request);
		if (!request.getEntry().isNotified()) { // an offer we received, filed under its sender
			ConnectionManager.getProfile(connection).getChat(request.getEntry().getTo(), connection, false).setFileState(new FileTransferRoute(request), 22);
		}
	}
	
	/**
	 * The same JID is passed for both addresses of the terminate.
	 */
	private void sendDecline(final Jid to, final String sid) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendDecline(to, sid);
				}
			});
			return;
		}
		String packetId = engine.nextPacketId();
		String stanza = StanzaCodec.serializeJingle(JingleIq.createSessionTerminateReply(packetId, sid, to, to, JingleIq.Reason.DECLINE));
		engine.send(connection, packetId, stanza, true);
	}
	
	/**
	 * Iterates a copy so entries can be removed from the session's own map during the loop. With
	 * from null every transfer is terminated, otherwise all but the one with that peer.
	 */
	private void cancelPending(final HashMap<String, FileTransfer> resumeSession, final String id, final Jid user, final Jid from) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					cancelPending(resumeSession, id, user, from);
				}
			});
			return;
		}
		HashMap<String, FileTransfer> sessions = new HashMap<String, FileTransfer>(resumeSession);
		// terminate every transfer except the one with the given peer
		for (Map.Entry<String, FileTransfer> entry : sessions.entrySet()) {
			if ((from == null) || (!from.toString().equals(entry.getKey()))) {
				String packetId = engine.nextPacketId();
				String stanza = StanzaCodec.serializeJingle(JingleIq.createSessionTerminateReply(packetId, id, new Jid(entry.getKey()), user, JingleIq.Reason.UNSUPPORTED_TRANSPORT));
				engine.send(connection, packetId, stanza, false);
				String address = entry.getKey();
				FileTransfer transfer = entry.getValue();
				transfer.close();
				resumeSession.remove(address);
			}
		}
	}
	
	/**
	 * Closes the first transfer and drops the session from every index; an unknown sid returns
	 * before transfersByRequest is touched.
	 */
	private void removeTransfer(String sid, FileTransferModel request) {
		TransferSession session = transfersBySid.remove(sid);
		if (session == null) {
			return;
		}
		FileTransfer transfer = session.getFirstTransfer();
		if (transfer != null) {
			transfer.close();
		}
		for (Map.Entry<String, Integer> length : session.getLengths().entrySet()) {
			String key = length.getKey();
			if (transfersByHash.containsKey(key)) {
				transfersByHash.remove(key);
			}
		}
		transfersByRequest.remove(request);
	}
	
	/**
	 * Asks to replace the transport with in-band data, using the transfer's buffer size; the
	 * peer's transport-accept comes back carrying it as ssrc.
	 */
	private void sendCloseRequest(final Jid self, final Jid from, final String sid) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendCloseRequest(self, from, sid);
				}
			});
			return;
		}
		String packetId = engine.nextPacketId();
		String stanza = StanzaCodec.serializeJingle(JingleIq.createTransportReplace(packetId, self, from, sid, engine.nextPacketId(), FileTransfer.bufferSize));
		engine.send(connection, packetId, stanza, false);
	}
	
	/**
	 * Despite the name, sends a transport-accept that echoes the block size for the content.
	 */
	private void sendSessionInfo(final Jid to, final String sid, final String uid, final int length) {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					sendSessionInfo(to, sid, uid, length);
				}
			});
			return;
		}
		String packetId = engine.nextPacketId();
		String payload = StanzaCodec.serializeJingle(JingleIq.createTransportAccept(packetId, to, sid, length, uid));
		engine.send(connection, packetId, payload, false);
	}
	
	public boolean hasUploadService() {
		return uploadServiceJid != null && !StringUtils.isEmpty(uploadServiceJid.toString());
    }
    
    /**
     * Strictly greater: a file exactly maxFileSize bytes long is allowed.
     */
    public boolean exceedsMaxSize(long size) {
    	return size > maxFileSize;
    }
    
    /**
     * When isSubmitReady is true the call is queued and re-run later. It throws if no upload
     * service is known or the file is too large, else it requests a slot whose Envelope reply
     * continues in notifyUpdated.
     */
    public void requestUpload(final FileTransferModel request, final ChatSession chat) {
		if (isSubmitReady()) {
			super.submitTask(new Runnable() {
				@Override
				public void run() {
					requestUpload(request, chat);
				}
			});		
			return;
		}
		long size = request.getContact().size;
		if (!hasUploadService()) {
			 throw new RuntimeException("doesn't support http file upload");
		}
		if (size > maxFileSize) {
			throw new RuntimeException("file exceed maximum");
		}
		String packetId = engine.nextPacketId();
		uploadRequests.put(packetId, request);
		ProgressReporter state = new ProgressReporter(chat, request);
		uploadStates.put(request, state);
		uploadContexts.put(request, chat);
		String stanza = StanzaCodec.serializeUploadRequest(UploadSlot.newUploadSlot(packetId, uploadServiceJid, request.getContact()));
		engine.send(connection, packetId, stanza, true);
	}

    /**
     * Reloads the slot envelope saved when its reply arrived and runs uploadFile with it again.
     */
    public void requestDownload(final FileTransferModel request, final ChatSession chat) {
    	if (isSubmitReady()) {
    		super.submitTask(new Runnable() {
    			@Override
    			public void run() {
    				requestDownload(request, chat);
    			}
    		});
    		return;
    	}
    	try {
			ProgressReporter state = new ProgressReporter(chat, request);
			uploadStates.put(request, state);
			AccountStore store = (AccountStore) ServiceContainer.resolve(AccountStore.class);
			Envelope envelope = store.load(request.getEntry().getId(), request.getEntry().getFrom().toBareJid());
			uploadFile(request, envelope, chat);
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
    }

    /**
     * Streams the local file to the slot's source address; on status 200 or 201 the chat gets the
     * target address and the link is sent. Any task outcome clears the three upload maps. If the
     * file cannot be opened, no state is set.
     */
    private void uploadFile(final FileTransferModel request, final Envelope envelope, final ChatSession chat) {
    	final Url url = request.getContact().transferType;
    	try {
    		final FileTransferRoute route = new FileTransferRoute(request); // the request's route (getSource is its file info)
			InputStream inputStream = ((FileHandle) StorageProvider.get().connect(url.toString())).openInputStream();
			final ProgressReporter state = uploadStates.get(request);
			state.setState(2);
			chat.setFileState(route, 1);
			final AsyncTask2 task = new FileUploadTask(inputStream, envelope.getAttributes(), envelope.getSourceAddress().toString(), request.getContact());
			task.setCallback(new TaskCallback() {
				
				@Override
				public void onComplete() {
					try {
						int result = (Integer) task.getResult();
						if (result != 201 && result != 200) {
							Log2.log("upload failed");
							chat.setFileState(route, 3);
							state.setState(6);
						}
						else {
							Log2.log("upload success");
							// The route's file name becomes the target address that goes out in
							// the message.
							route.setFileName(envelope.getTargetAddress().toString());
							chat.setFileState(route, 2);
							state.setState(4);
							sendUploadUrl(route);
						}
					} catch (TaskFailedException e) {
						chat.setFileState(route, 3);
						state.setState(6);
						e.printStackTrace();
					} catch (TaskCancelledException e) {
						chat.setFileState(route, 4);
						state.setState(3);
						e.printStackTrace();
					}
					catch (TaskInterruptedException e) {
						chat.setFileState(route, 3);
						route.setState(3);
						state.setState(5);
						e.printStackTrace();
					} finally {
						uploadStates.remove(request);
						uploadTasks.remove(request);
						uploadContexts.remove(request);
					}
				}

				@Override
				public void onProgress(int index, String progress) {
					try {
						// Progress arrives as text; values that are not integers are skipped.
						int p = Integer.parseInt(progress);
						state.setProgress((long) p);
					} catch(NumberFormatException ignored) {
					
					}
				}
			});
			task.start(0L);
			uploadTasks.put(request, task);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    public void cancelUpload(final FileTransferModel request, final ChatSession chat) {
    	if (isSubmitReady()) {
    		super.submitTask(new Runnable() {
    			@Override
    			public void run() {
    				cancelUpload(request, chat);
    			}
    		});
    		return;
    	}
        // A valid route marks state 4, otherwise 9; the running task, if any, is cancelled.
        FileTransferRoute route = new FileTransferRoute(request); // the request's route (getSource is its file info)
        uploadStates.remove(request);
        if (route.isValid()) {
        	chat.setFileState(route, 4);
        }
        else {
        	chat.setFileState(route, 9);
        }
        AsyncTask2 task = uploadTasks.remove(request);
        if (task != null) {
        	task.cancel();
        }
    }
    
    /**
     * Sends the message that carries the uploaded file.
     */
    private void sendUploadUrl(final FileTransferModel state) {
    	if (isSubmitReady()) {
    		super.submitTask(new Runnable() {
    			@Override
    			public void run() {
    				sendUploadUrl(state);
    			}
    		});
    		return;
    	}
    	// The stanza is sent with the chat entry's id as its packet id.
    	String stanza = StanzaCodec.serializeUploadSlot(state);
        engine.send(connection, state.getEntry().getId(), stanza, true);
    }

    /**
     * Downloads the file's URL into the local path stored in transferType and checks the result
     * against the expected size.
     */
    public void downloadFile(final FileTransferModel request, final ChatSession chat) {
    	if (isSubmitReady()) {
    		super.submitTask(new Runnable() {
    			@Override
    			public void run() {
    				downloadFile(request, chat);
    			}
    		});
    		return;
    	}
        final unnamed.FileTransfer sourceRef = request.getContact();
        if (sourceRef == null) return;
        final ProgressReporter state = new ProgressReporter(chat, request);
        uploadStates.put(request, state);
        state.setState(2);
        final FileTransferRoute route = new FileTransferRoute(request); // the request's route (getSource is its file info)
        chat.setFileState(route, 6);
        // strip the "file://" prefix
        File file = new File(sourceRef.transferType.toString().substring(7));
        try {
    		URL url = new URL(request.getFileName());
    		// The request's file name is used as the download URL.
    		final FileDownloadTask task = new FileDownloadTask(url, file, sourceRef.size);
    		task.setCallback(new TaskCallback() {
				
				@Override
				public void onComplete() {
					try {
						File downloaded = task.getFile();
						// The finally block below still runs on this return.
						if (downloaded == null) {
							return;
						}
						// Completeness is judged only by length: for an expected size of 5000, a
						// 4999-byte file gives state 8.
						if (downloaded.length() == sourceRef.size) {
							chat.setFileState(route, 7);
							state.setState(4);
						}
						else {
							chat.setFileState(route, 8);
							state.setState(6);
						}
					} catch (TaskFailedException e) {
						chat.setFileState(route, 8);
						state.setState(6);
						e.printStackTrace();
					} catch (TaskCancelledException e) {
						chat.setFileState(route, 9);
						state.setState(3);
						e.printStackTrace();
					}
					catch (TaskInterruptedException e) {
						chat.setFileState(route, 8);
						state.setState(5);
						e.printStackTrace();
					} finally {
						uploadStates.remove(request);
						uploadTasks.remove(request);
					}
				}

				@Override
				public void onProgress(int index, String progress) {
					try {
						int p = Integer.parseInt(progress);
						state.setProgress((long) p);
					} catch(NumberFormatException ignored) {
					
					}
				}
			});
			task.start(0L);
			uploadTasks.put(request, task);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fetches metadata for the URL with a 60000 ms limit and, when some comes back, accepts the
     * file into a fresh folder.
     */
    public void fetchUploadUrl(final FileTransferModel request) {
    	if (isSubmitReady()) {
    		super.submitTask(new Runnable() {
    			@Override
    			public void run() {
    			    fetchUploadUrl(request);
    			}
    		});
    		return;
    	}
        try {
    		URL url = new URL(request.getFileName());
			final AsyncTask2 task = new FileMetadataTask(url);
			task.setCallback(new TaskCallback() {
				
				@Override
				public void onComplete() {
	        		try {
						unnamed.FileTransfer fileTransfer = (unnamed.FileTransfer) task.getResult();
						ChatSession chat = ConnectionManager.getProfile(connection).getChat(request.getEntry().getTo(), connection, request.getEntry().getType() == Message.MessageType.CHAT);
						if (fileTransfer != null) {
							File attachmentsFolder = ZipProvider.get().getFileFor(fileTransfer.fileId);
							String uid = UUID.randomUUID().toString();
							// A random UUID subfolder keeps files with the same name apart.
							File incomingFolder = new File(attachmentsFolder.getAbsolutePath() + File.separator + uid);
							if (!incomingFolder.exists()) {
								incomingFolder.mkdir();
							}
							fileTransfer.transferType = Url.parse("file://" + new File(incomingFolder.getAbsolutePath() + File.separator + fileTransfer.name).getAbsolutePath());
                            chat.sendFileAccept(request, fileTransfer, true);
						}
					}
	        		catch (TaskFailedException e) {
	        			e.printStackTrace();
	        		} catch (TaskCancelledException e) {
						e.printStackTrace();
					} catch (TaskInterruptedException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onProgress(int index, String progress) {
				}
			});
			task.start(60000L);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
     }

	/**
	 * Pause, status, event, removal and end notifications need no handling here.
	 */
	@Override
	public void notifyPaused(PacketSender arg0, Account2 arg1) {
	}

	@Override
	public void notifyStatus(PacketSender arg0, Account2 arg1, Object arg2) {}

	@Override
	public void notifyEvent(PacketSender sender, Account2 account, Object packet) {
	}

	@Override
	public void notifyRemoved(PacketSender arg0, Account2 arg1) {
	}

	@Override
	public void notifyEnded(PacketSender arg0, Account2 arg1) {
	}
}
