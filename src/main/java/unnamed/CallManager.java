/*
 * Runs at most one voice call over Jingle signaling, using an integer state in which 0 means idle.
 * Outgoing calls run: startCall builds an OtrSession and gathers local candidates,
 * onContactsChanged sends disco queries, and notifyUpdated answers capable peers with
 * session-initiate, then handles accept, terminate and transport-info packets. Incoming
 * session-initiate packets create a session, ring in state 6, and wait for confirmCall. Most entry
 * points re-post themselves onto the engine queue when it reports submitRequired, so state changes
 * run there. resetCall reports the outcome through session.showCallStatus, clears the session, and
 * returns the state to 0.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import sasl.Jid;
import app.xmpp.ContactPacket;
import app.xmpp.ContactPacket.StanzaKind;
import app.xmpp.DiscoIq;
import app.xmpp.JingleIq;
import app.xmpp.JingleIq.PayloadType;
import app.xmpp.JingleIq.Action;
import app.xmpp.JingleIq.Reason;
import app.xmpp.IceCandidate;
import app.xmpp.Packet;
import unnamed.Flags;
import app.ui.helpers.StanzaCodec;

public class CallManager extends TaskQueueBase implements VoipManagerListener {

	/**
	 * Each change to a non-zero value is pushed to listeners by setState. resetCall passes through
	 * 11 before returning silently to 0.
	 */
	private int state;
	/**
	 * Weak references let listeners that are no longer used elsewhere drop out; cleared entries
	 * are pruned during every notify loop and in removeListener.
	 */
	private List<WeakReference<CallListener>> listeners = new ArrayList<WeakReference<CallListener>>();
	/**
	 * One id shared by every session-initiate sent for this call. A RESULT carrying it triggers
	 * the transport-info update.
	 */
	private String requestPacketId;
	/**
	 * Ids of outstanding disco info queries; any disco reply whose id is not listed here is
	 * ignored.
	 */
	private List<String> pendingPacketIds = new ArrayList<String>();
	/**
	 * Id of the session-accept sent by confirmCall; its RESULT resumes audio capture.
	 */
	private String startPacketId;
	private OtrSession session;
	private VoipManager callInfo = new VoipManager();
	private Account2 connection;
	private boolean onHold;
	/**
	 * Long.MAX_VALUE until onCallReset records the connect time; resetCall then reports
	 * Long.MAX_VALUE as the total time.
	 */
	private long startTime = Long.MAX_VALUE;
	private String logTag = "call manager";
	/**
	 * No-answer timer. A cancelled java.util.Timer rejects new tasks, so resetCall cancels it and
	 * replaces it with a fresh one before the next call schedules on it.
	 */
	private Timer timer;
	/**
	 * One Timer per invited participant, armed by sendInvitations. A disco RESULT or terminateCall
	 * cancels it; if it fires, the participant is dropped after 10 s.
	 */
	private Map<Jid, Timer> timeoutTimers = new HashMap<Jid, Timer>();

	/**
	 * setState(0) matches the default value, so no listener is notified. The manager becomes the
	 * VoipManager's listener so candidate, failure and connect events come back here.
	 */
	public CallManager(Account2 connection) {
		this.connection = connection;
		setState(0);
		callInfo.setListener(this);
		this.timer = new Timer();
	}

	public void addListener(final CallListener listener) {
		if (listener == null)
			throw new NullPointerException(getClass().getName() + " . add listener");

		// Null is rejected before queuing so the error reaches the caller. When queuing is needed,
		// the add runs on top of the queue; otherwise the new listener first receives the current
		// state, even 0.
		if (isSubmitReady()) {
			submitTaskOnTop(new Runnable() {
				@Override
				public void run() {
					addListener(listener);
				}
			});
			return;
		}

		listener.onStateChanged(state);
		listeners.add(new WeakReference<CallListener>(listener));
	}

	public void removeListener(final CallListener listener) {
		if (isSubmitReady()) {
			submitTask(new Runnable() {
				@Override
				public void run() {
					removeListener(listener);
				}
			});
			return;
		}
		// The index advances only when nothing is removed. Every entry equal to the listener goes,
		// along with any cleared reference.
		for (int i = 0; i < listeners.size(); ) {
			CallListener target = listeners.get(i).get();
			if (target == null || target.equals(listener))
				listeners.remove(i);
			else
				i++;
		}
	}

	/**
	 * Start call
	 * @param participants list of contact
	 * @param chat chat
	 */
	public void startCall(final List<Jid> participants, final Contact2 chat) {
		if (isSubmitReady()) {
			submitTask(new Runnable() {
				@Override
				public void run() {
					startCall(participants, chat);
				}
			});
			return;
		}
		// Only an idle manager starts a call, so an existing session is never overwritten.
		if (state != 0)
			return;
		callInfo.useEarpiece();
		session = new OtrSession(engine, chat, connection);
		session.knownContacts = new ArrayList<Jid>(participants);
		// In debugMode a session without active OTR fails with state 12. Outside debugMode
		// otrActive is forced false, so callInfo.setEncrypted later receives false.
		if (!session.otrActive && AppConfig.debugMode) {
			failNoOtr();
			return;
		}
		if (!AppConfig.debugMode) {
			session.otrActive = false;
		}
		// When local candidates are already known (pendingMessages set), disco queries go out at
		// once. Otherwise gathering starts in state 1, and onContactsChanged continues the call
		// once the candidates arrive.
		if (session.pendingMessages != null) {
			sendInvitations();
		} else {
			callInfo.setServerHost(connection.getServer());
			callInfo.setEncrypted(session.otrActive);
			callInfo.setKey(session.getSessionKey());
			callInfo.gatherCandidates();
			// Set state is get contact list
			setState(1);
		}
		// Marks this session as the calling side. onContactsChanged, the SESSION_TERMINATE
		// handling, the mic-mute value and the status codes in resetCall all branch on it.
		session.encrypted = true;
		notifyParticipantAdded(chat.getJid(), chat.getDisplayName());
	}

	/**
	 * Send request to invite contact
	 */
	private void sendInvitations() {
		// Sends one disco info query per known contact and arms a 10000 ms timer for each. For
		// example, with three participants and two silent ones, both silent ones are removed after
		// 10 s. The call only moves to state 3 if the list empties before a session id exists.
		if (engine.submitRequired()) {
			engine.submitOnTop(new Runnable() {
				@Override
				public void run() {
					sendInvitations();
				}
			});
			return;
		}
		for (final Jid participant : session.knownContacts) {
			String id = engine.nextPacketId();
			String xml = StanzaCodec.serializeDisco(DiscoIq.newInfoQuery(id, participant));
			engine.send(connection, id, xml, false);
			pendingPacketIds.add(id);
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					removeParticipant(participant);
				}
			}, 10000);
			// Keyed by Jid, so a duplicate participant replaces the earlier timer entry.
			timeoutTimers.put(participant, timer);
		}
		setState(2);
	}

	/**
	 * Confirm to accept call (accept incoming call)
	 */
	public void confirmCall() {
		if (engine.submitRequired()) {
			engine.submitOnTop(new Runnable() {
				@Override
				public void run() {
					confirmCall();
				}
			});
			return;
		}
		// Has effect only in state 6, the incoming ring; in other states this is a no-op. It sends
		// session-accept under startPacketId, switches audio to the earpiece and loads the
		// caller's transport data.
		if (state == 6) {
			startPacketId = engine.nextPacketId();
			JingleIq packet = JingleIq.createSessionAccept(startPacketId, session.peer, session.localContact, session.remoteContact, session.sessionId, defaultOptions(), session.fingerprintText, session.publicKeyText);
			engine.send(connection, startPacketId, StanzaCodec.serializeJingle(packet), false);
			callInfo.stopRingtone();
			callInfo.useEarpiece();
			// These maps were filled by TRANSPORT_INFO handling: candidates go to setContactList,
			// the description namespace to sendCommand, and the transport namespace to addContact.
			callInfo.setContactList(session.messagesByContact.get(session.peer));
			callInfo.sendCommand(session.statusTexts.get(session.peer));
			callInfo.addContact(session.displayNames.get(session.peer));
			callInfo.setEncrypted(session.otrActive);
			callInfo.setKey(session.getSessionKey());
			callInfo.setMicMuted(session.encrypted);
			setState(8);
		}
	}

	/**
	 * Hang up when already call
	 */
	public void hangUp() {
		if (engine.submitRequired()) {
			engine.submitOnTop(new Runnable() {
				@Override
				public void run() {
					hangUp();
				}
			});
			return;
		}
		Log2.log("terminate ");
		terminateCall(Reason.SUCCESS);
	}

	/**
	 * Reject call
	 */
	public void rejectCall() {
		if (engine.submitRequired()) {
			engine.submitOnTop(new Runnable() {
				@Override
				public void run() {
					rejectCall();
				}
			});
			return;
		}
		// State 13 is set before terminating so resetCall reports status 6 for a rejected call.
		setState(13);
		terminateCall(Reason.DECLINE);
	}

	/**
	 * Remove a participant from call
	 * @param contact
	 */
	private void removeParticipant(Jid contact) {
		// Unknown Jids are ignored. State 3 is set only when nobody is left and no
		// session-initiate has allocated a session id.
		if (session != null && session.knownContacts.contains(contact)) {
			session.knownContacts.remove(contact);
			if (session.knownContacts.size() == 0 && session.sessionId == null)
				setState(3);
		}
	}

	/**
	 * Send request for terminate call to contact
	 * @param reason
	 */
	private void terminateCall(final Reason reason) {
		if (engine.submitRequired()) {
			engine.submitOnTop(new Runnable() {
				@Override
				public void run() {
					terminateCall(reason);
				}
			});
			return;
		}

		// Does nothing when idle. Otherwise it sends session-terminate to every known contact,
		// cancelling their disco timers, and to the peer when remoteContact is set. A
		// NullPointerException from a partly built or null session is caught, so the reset below
		// still runs.
		if (state == 0)
			return;
		Log2.log(logTag, "terminate start");
		try
		{
			if (session.knownContacts != null) {
				for (Jid participant : session.knownContacts) {
					if (timeoutTimers.containsKey(participant)) {
						Timer timer = timeoutTimers.get(participant);
						timer.cancel();
						timer.purge();
						timeoutTimers.remove(participant);
					}
					String id = engine.nextPacketId();
					JingleIq packet = JingleIq.createSessionTerminate(id, participant, session.localContact, session.remoteContact, session.sessionId, reason);
					engine.send(connection, id, StanzaCodec.serializeJingle(packet), false);
				}
			}
			if (session.remoteContact != null) {
				String id = engine.nextPacketId();
				JingleIq packet = JingleIq.createSessionTerminate(id, session.peer, session.localContact, session.remoteContact, session.sessionId, reason);
				engine.send(connection, id, StanzaCodec.serializeJingle(packet), false);
			}
		} catch (NullPointerException e) {
			Log2.error(" Call NullPointerException when terminate");
		}
		// Stops the no-answer timer; resetCall installs a replacement.
		timer.cancel();
		resetCall();
		Log2.log(logTag, "terminate stop");
	}

	/**
	 * Reset call
	 */
	private void resetCall() {
		// Shows the call outcome, then tears down. setState(11) notifies listeners before the
		// fields are cleared; the final setState(0) is silent, so listeners see 11 last.
		if (engine.submitRequired()) {
			engine.submitOnTop(new Runnable() {
				@Override
				public void run() {
					resetCall();
				}
			});
			return;
		}

		Log2.log(logTag, "reset attribute start");
		// Example: startTime 1000 and now 61000 give 60000 ms. A call that never connected keeps
		// Long.MAX_VALUE.
		long totalTime = startTime == Long.MAX_VALUE ? Long.MAX_VALUE : (System.currentTimeMillis() - startTime);
		try
		{
			// Status codes by state: 9 gives 3 or 2 depending on encrypted, 7 gives 5, 13 gives 6,
			// and any other state below 9 gives 4 or 1. States 10, 11 and 12 show no status.
			if (state == 9) {
				if (session.encrypted) {
					session.showCallStatus(3, totalTime, true);
				} else {
					session.showCallStatus(2, totalTime, false);
				}
			} else if (state == 7) {
				session.showCallStatus(5, totalTime, session.encrypted);
			} else if (state == 13) {
				session.showCallStatus(6, totalTime, session.encrypted);
			} else if (state < 9) {
				if (session.encrypted) {
					session.showCallStatus(4, totalTime, true);
				} else {
					session.showCallStatus(1, totalTime, false);
				}
			}
		} catch (NullPointerException e) {
			Log2.error(" Call NullPointerException when reset attribute");
		}
		// End
		setState(11);
		// Stop call info
		this.callInfo.stopAll();
		// Reset all attribute
		pendingPacketIds = new ArrayList<String>();
		startPacketId = null;
		session = null;
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = new Timer();
		}
		setState(0);
		Log2.log(logTag, "reset attribut stop");
	}

	/**
	 * Set state for call
	 * @param newState
	 */
	private void setState(int newState) {
		// Setting the same value twice sends no event, and 0 is never announced.
		if (state != newState) {
			state = newState;
			if (newState != 0)
				notifyStateChanged(newState);
		}
	}

	private void notifyStateChanged(int newState) {
		// Uses the same pruning loop as removeListener; the participant notifiers below do the
		// same.
		for (int i = 0; i < listeners.size(); ) {
			CallListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onStateChanged(newState);
				i++;
			} else
				listeners.remove(i);
		}
	}

	private void notifyParticipantAdded(Jid participant, String name) {
		for (int i = 0; i < listeners.size(); ) {
			CallListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onParticipantAdded(participant, name, connection);
				i++;
			} else
				listeners.remove(i);
		}
	}

	private void notifyParticipantUpdated(Jid participant, String name) {
		for (int i = 0; i < listeners.size(); ) {
			CallListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onParticipantUpdated(participant, name, connection);
				i++;
			} else
				listeners.remove(i);
		}
	}

	private void notifyParticipantLeft(Jid participant, String name) {
		for (int i = 0; i < listeners.size(); ) {
			CallListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onParticipantLeft(participant, name, connection);
				i++;
			} else
				listeners.remove(i);
		}
	}

	@Override
	public void notifyAdded(PacketSender network, Account2 connection) {
		super.notifyAdded(network, connection);
	}

	@Override
	public void notifyPaused(PacketSender network, Account2 connection) {
		// A paused connection ends any call locally through resetCall without sending terminate
		// packets.
		if (state != 0)
			resetCall();
	}

	@Override
	public void notifyEnded(PacketSender network, Account2 connection) {
	}

	@Override
	public void notifyRemoved(PacketSender network, Account2 connection) {

	}

	@Override
	public void notifyChanged(PacketSender network, Account2 connection, boolean success) {
	}

	@Override
	public void notifyEvent(PacketSender network, Account2 connection, Object packet) {
	}

	@Override
	public void notifyStatus(PacketSender network, Account2 connection, Object packet) {
	}

	/**
	 * Dispatches on packet type: disco replies, Jingle actions, other packets from the peer, and
	 * plain IQ results or errors.
	 */
	@Override
	public void notifyUpdated(PacketSender network, Account2 connection, Object packet) {
		if (packet instanceof DiscoIq) {
			final DiscoIq msg = (DiscoIq) packet;
			// Only replies to this manager's own disco queries are handled.
			if (!pendingPacketIds.contains(msg.getId()))
				return;
			// A RESULT cancels that participant's 10 s timer. Other reply types leave the id
			// pending, so the timer still removes the participant.
			if (msg.getType() == StanzaKind.RESULT) {
				if (timeoutTimers.containsKey(msg.getFrom())) {
					Timer timer = timeoutTimers.get(msg.getFrom());
					timer.cancel();
					timer.purge();
					timeoutTimers.remove(msg.getFrom());
				}
				if (!pendingPacketIds.contains(msg.getId()))
					return;
				pendingPacketIds.remove(msg.getId());
				// Every Jingle-capable participant receives a session-initiate with the same
				// requestPacketId and session id. The fingerprint and token are generated on the
				// first capable reply and handed to callInfo. Each capable reply schedules its own
				// 30000 ms no-answer task, so two capable participants mean two tasks.
				if (msg.supportsJingle()) {
					if (state == 2 || state == 4) {
						if (requestPacketId == null)
							requestPacketId = engine.nextPacketId();
						if (session.sessionId == null)
							session.sessionId = engine.nextPacketId();
						if (session.fingerprintText == null) {
							session.fingerprintText = JingleIq.generateSid();
							callInfo.removeContact(session.fingerprintText);
						}
						if (session.publicKeyText == null) {
							session.publicKeyText = JingleIq.generateToken();
							callInfo.updateContact(session.publicKeyText);
						}
						// The OTR fingerprint is included only while OTR is active.
						String messages = session.otrActive ? session.getFingerprint() : null;
						JingleIq packet2 = JingleIq.createSessionInitiate(requestPacketId, msg.getFrom(), Jid.nullJid(), msg.getFrom(), session.sessionId, defaultOptions(), new ArrayList(), session.fingerprintText, session.publicKeyText, messages);
						engine.send(connection, requestPacketId, StanzaCodec.serializeJingle(packet2), false);
						setState(4);
						callInfo.startOutgoingRing();
						// Give up the call if no answer arrives in time
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								failNoAnswer();
							}
						}, 30000);
					}
				} else {
					// Participants without Jingle support are dropped like timed-out ones.
					removeParticipant(msg.getFrom());
				}
			}
		} else if (packet instanceof JingleIq) {
			final JingleIq msg = (JingleIq) packet;
			// Jingle traffic for a different session while one exists is only acknowledged and
			// otherwise ignored.
			if (session != null && session.sessionId != null && !session.sessionId.equals(msg.getSessionId())) {
				ContactPacket ack = ContactPacket.createResult(msg.getId(), msg.getPeer());
				engine.send(connection, msg.getId(), StanzaCodec.serializeContactPacket(ack), false);
				return;
			}
			// Session initiate when receive request and others => Reject
			if (msg.getPayloadTypes().size() > 0 && msg.getAction() == Action.SESSION_INITIATE) {
				// A second call arriving while busy gets a BUSY terminate built from its own
				// fields; the current call is not touched.
				if (state != 0) {
					final String id = engine.nextPacketId();
					JingleIq packet2 = JingleIq.createSessionTerminate(id, msg.getParticipant(), msg.getFrom(), msg.getTo(), msg.getSessionId(), Reason.BUSY);
					engine.send(connection, id, StanzaCodec.serializeJingle(packet2), false);
				} else {
					// Leaving state 0 first means the terminateCall failures below are not skipped
					// by its idle check.
					setState(4);
					// If there is no any valid options => Reject
					List<PayloadType> options = filterValidOptions(msg.getPayloadTypes());
					if (options == null) {
						terminateCall(Reason.UNSUPPORTED_APPLICATIONS);
						return;
					}

					Contact ctx = ConnectionManager.getSettings(connection).openSession(msg.getFrom());
					if (ctx == null) {
						terminateCall(Reason.INCOMPATIBLE_PARAMETERS);
						return;
					}

					session = new OtrSession(engine, ctx, this.connection);
					session.localContact = msg.getFrom();
					session.remoteContact = msg.getTo();
					session.peer = msg.getFrom();
					session.sessionId = msg.getSessionId();
					String messages = msg.getSessionInfo();
					// When session info is present but cannot be imported as the session key, the
					// call is refused.
					if (messages != null && !session.importSessionKey(messages)) {
						terminateCall(Reason.INCOMPATIBLE_PARAMETERS);
						return;
					}
					sendReply(msg.getId(), msg.getPeer());

					// When local candidates are known, transport-info goes back and the phone
					// rings on the speaker in state 6. Otherwise gathering runs in state 1, and
					// onContactsChanged performs the ringing step later.
					if (session.pendingMessages != null) {
						sendUpdate(engine.nextPacketId(), msg.getFrom(), msg.getFrom(), msg.getTo());
						// Wait for the user to accept the call
						setState(6);
						callInfo.useSpeaker();
						callInfo.startIncomingRing();
						notifyParticipantUpdated(msg.getPeer(), ctx.getDisplayName());
					} else {
						callInfo.setServerHost(this.connection.getServer());
						callInfo.gatherCandidates();
						setState(1);
					}
				}
				// Response for session initiate (accept or reject)
			} else if (msg.getPayloadTypes().size() > 0 && msg.getAction() == Action.SESSION_ACCEPT) {
				// An accept is valid only in state 4 or 5. In any other state the sender gets a
				// SUCCESS terminate.
				if (state != 4 && state != 5) {
					// Reject if not waiting for accept
					final String id = engine.nextPacketId();
					JingleIq packet2 = JingleIq.createSessionTerminate(id, msg.getPeer(), Jid.nullJid(), msg.getTo(), msg.getSessionId(), Reason.SUCCESS);
					engine.send(connection, id, StanzaCodec.serializeJingle(packet2), false);
				} else {
					if (session == null) {
						Log2.error(logTag + " : Call NullPointerException in session accept");
						terminateCall(Reason.FAILED_TRANSPORT);
						return;
					}
					// The first accepter wins. Everyone else invited gets a terminate, the list is
					// cleared, and the no-answer timer is stopped.
					session.knownContacts.remove(msg.getPeer());
					for (final Jid participant : session.knownContacts) {
						final String id = engine.nextPacketId();
						JingleIq packet2 = JingleIq.createSessionTerminate(id, participant, Jid.nullJid(), participant, session.sessionId, Reason.SUCCESS);
						engine.send(connection, id, StanzaCodec.serializeJingle(packet2), false);
					}
					session.knownContacts = new ArrayList<Jid>();
					timer.cancel();
					List<PayloadType> options = filterValidOptions(msg.getPayloadTypes());
					// The call is ended if the accept offers no payload type this side knows.
					if (options == null || options.size() == 0) {
						terminateCall(Reason.UNSUPPORTED_APPLICATIONS);
						return;
					}
					// The accepter becomes both peer and remoteContact, and localContact is taken
					// from the packet's participant.
					session.remoteContact = msg.getPeer();
					session.peer = msg.getPeer();
					session.localContact = msg.getParticipant();
					callInfo.stopRing();
					callInfo.setContactList(session.messagesByContact.get(msg.getPeer()));
					callInfo.sendCommand(session.statusTexts.get(msg.getPeer()));
					callInfo.addContact(session.displayNames.get(msg.getPeer()));
					callInfo.setMicMuted(session.encrypted);
					sendReply(msg.getId(), msg.getPeer());
					callInfo.resumeCapture();
					setState(8);
				}
				// Receive end call request
			} else if (msg.getAction() == Action.SESSION_TERMINATE) {
				// A terminate is ignored when idle or when it names another session; otherwise it
				// is acknowledged. In states 8 and 9 only the connected peer can end the call.
				if (state == 0)
					return;
				if (!session.sessionId.equals(msg.getSessionId()))
					return;
				sendReply(msg.getId(), msg.getPeer());
				if((state == 9 || state == 8) && !session.peer.equals(msg.getPeer()))
					return;
					
				// A decline from one invitee ends the invitation for all: the others get a
				// terminate, and state 7 makes resetCall show status 5.
				if (msg.getReason() == Reason.DECLINE) {
					session.knownContacts.remove(msg.getPeer());
					for (final Jid participant : session.knownContacts) {
						final String id = engine.nextPacketId();
						JingleIq packet2 = JingleIq.createSessionTerminate(id, participant, Jid.nullJid(), participant, session.sessionId, Reason.SUCCESS);
						engine.send(connection, id, StanzaCodec.serializeJingle(packet2), false);
					}
					setState(7);
					// before the reset, which makes the next call's timer
					timer.cancel();
					resetCall();
				} else if (msg.getReason() == Reason.SUCCESS && state != 8 && state != 9 && !session.encrypted) {
					Contact ctx = ConnectionManager.getSettings(connection).openSession(session.localContact);
					notifyParticipantLeft(session.localContact, ctx.getDisplayName());
					resetCall();
				} else {
					// Example: calling A and B in state 4, a BUSY terminate from A removes only A.
					// The reset waits until B also ends, because remoteContact is still null.
					session.knownContacts.remove(msg.getPeer());
					if (msg.getPeer().equals(session.remoteContact) || session.knownContacts.size() == 0) {
						resetCall();
					}
				}
			} else if (msg.getAction() == Action.TRANSPORT_INFO) {
				// Stores the sender's candidates and namespaces by Jid. confirmCall and the accept
				// handling later pass them to callInfo.
				if (state == 0 || state == 11)
					return;
				if (session == null) {
					Log2.error(logTag + " : Call NullPointerException when get transport info");
					return;
				}
				session.messagesByContact.put(msg.getPeer(), msg.getCandidates());
				session.displayNames.put(msg.getPeer(), msg.getTransportNamespace());
				session.statusTexts.put(msg.getPeer(), msg.getDescriptionNamespace());
			}
		} else if (packet instanceof Packet) {
			Packet caps = (Packet) packet;
			// Any non-error packet of this kind from the current peer ends the call.
			if (!caps.isError() && session != null && caps.getFrom().equals(session.peer)) {
				resetCall();
			}
		} else if (packet instanceof ContactPacket) {
			ContactPacket response = (ContactPacket) packet;
			// A RESULT for startPacketId resumes capture, and one for requestPacketId sends
			// transport-info. An ERROR resets only when it carries both HANGUP and ENDED.
			if (response.getType() == StanzaKind.RESULT) {
				if (response.getId().equals(startPacketId)) {
					callInfo.resumeCapture();
				} else if (response.getId().equals(requestPacketId)) {
					sendUpdate(engine.nextPacketId(), response.getFrom(), Jid.nullJid(), session.remoteContact);
				}
			} else if (response.getType() == StanzaKind.ERROR) {
				if (response.getFlags().contains(Flags.HANGUP)) {
					if (response.getFlags().contains(Flags.ENDED)) {
						resetCall();
					}
				}
			}
		}
	}

	/**
	 * Sends this side's gathered candidates with the session's fingerprint and token. It needs a
	 * live session with its id set.
	 */
	private void sendUpdate(String id, Jid to, Jid initiator, Jid responder) {
		JingleIq packet = JingleIq.createTransportInfo(id, to, initiator, responder, session.sessionId, session.pendingMessages, session.fingerprintText, session.publicKeyText);
		engine.send(connection, id, StanzaCodec.serializeJingle(packet), false);
	}

	/**
	 * Acknowledges the IQ with the given id by sending an empty result.
	 */
	private void sendReply(String id, Jid to) {
		ContactPacket ack = ContactPacket.createResult(id, to);
		engine.send(connection, id, StanzaCodec.serializeContactPacket(ack), false);
	}

	/**
	 * Event when the local transport candidates are known
	 */
	@Override
	public void onContactsChanged(final List<IceCandidate> newAddresses) {
		// Queued with submit rather than submitOnTop, so it runs after tasks already waiting.
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					onContactsChanged(newAddresses);
				}
			});
			return;
		}
		// Candidates that arrive after the call ended or during reset are dropped.
		if (state == 0 || state == 11)
			return;
		session.pendingMessages = newAddresses;
		if (session.encrypted) {
			sendInvitations();
		} else {
			// On the incoming side, gathering finishes by creating the fingerprint and token,
			// sending transport-info to the caller, and ringing in state 6.
			session.fingerprintText = JingleIq.generateSid();
			callInfo.removeContact(session.fingerprintText);
			session.publicKeyText = JingleIq.generateToken();
			callInfo.updateContact(session.publicKeyText);
			Contact ctx = ConnectionManager.getSettings(connection).openSession(session.localContact);
			notifyParticipantUpdated(session.localContact, ctx.getDisplayName());
			sendUpdate(engine.nextPacketId(), session.localContact, session.localContact, session.remoteContact);
			setState(6);
			callInfo.startIncomingRing();
		}
	}

	/**
	 * Event when call failed
	 */
	@Override
	public void onCallFailed() {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					onCallFailed();
				}
			});
			return;
		}
		// A media failure ends the call with FAILED_TRANSPORT; resetCall then shows the status for
		// whatever state was current.
		terminateCall(Reason.FAILED_TRANSPORT);
	}

	/**
	 * Event when call reset
	 */
	@Override
	public void onCallReset() {
		if (engine.submitRequired()) {
			engine.submit(new Runnable() {
				@Override
				public void run() {
					onCallReset();
				}
			});
			return;
		}
		// Connection time starts here, and state 9 selects the connected status codes in
		// resetCall.
		startTime = System.currentTimeMillis();
		setState(9);
	}

	/**
	 * Speex is the only payload type offered in session-initiate and session-accept.
	 */
	public static List<PayloadType> defaultOptions() {
		List<PayloadType> result = new ArrayList<PayloadType>();
		result.add(PayloadType.PAYLOAD_SPEEX);
		return result;
	}

	/**
	 * Maps each offered payload by name and clock rate to a known PayloadType and drops unknown
	 * ones. The result may be empty but is never null.
	 */
	private List<PayloadType> filterValidOptions(List<PayloadType> options) {
		List<PayloadType> valid = new ArrayList<PayloadType>();
		for (PayloadType option : options) {
			PayloadType known = PayloadType.fromNameAndRate(option.getName(), option.getClockRate());
			if (known != null)
				valid.add(known);
		}
		return valid;
	}

	/**
	 * The four audio hooks map to earpiece, speaker, pausing capture and resuming recording, in
	 * that order.
	 */
	public void prepareCallInfo() {
		callInfo.useEarpiece();
	}

	public void beginCallInfo() {
		callInfo.useSpeaker();
	}

	public void endCallInfo() {
		callInfo.pauseCapture();
	}

	public void finishCallInfo() {
		callInfo.resumeRecording();
	}

	/**
	 * Fail when OTR is not active
	 */
	private void failNoOtr() {
		Log2.log("Call no otr");
		// State 12 is set before terminating, and resetCall shows no status for it.
		setState(12);
		terminateCall(Reason.SUCCESS);
	}

	/**
	 * Fail when no answer
	 */
	private void failNoAnswer() {
		Log2.log("Call no answer");
		// Called by the 30 s task; state 7 makes resetCall show status 5.
		setState(7);
		terminateCall(Reason.SUCCESS);
	}

	@Override
	public void onKeepAliveLost() {
		Log2.log("Call dropped - timeout");
		// State 10 shows no status in resetCall, and terminateCall moves the teardown onto the
		// queue if needed.
		setState(10);
		terminateCall(Reason.SUCCESS);
	}

	public long getStartTime() {
		return startTime;
	}

	public void setOnHold(boolean onHold) {
		this.onHold = onHold;
	}

	public boolean isOnHold() {
		return onHold;
	}

	public String getRemoteId() {
		// Needs a live session, because resetCall sets session to null.
		return session.getKeyString();
	}
}
