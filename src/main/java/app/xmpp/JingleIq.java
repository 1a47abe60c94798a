/*
 * Represents a Jingle IQ stanza as a set of fields, which static factories fill differently for
 * each session action. Calls carry payload types and a candidate list. File offers carry a
 * description, content name, responder, transfer object and a priority-ordered candidate set.
 * Terminate and info stanzas carry a reason, ssrc, reason text or hash attributes. The superclass
 * holds the stanza addressing, while this class keeps separate Jingle-level from and to fields;
 * the nested Action, PayloadType and Reason classes map protocol strings to shared constants and
 * back.
 */
package app.xmpp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import otr.CryptoUtil;
import sasl.Jid;
import unnamed.FileTransfer;
import util.StringUtils;

public class JingleIq extends ContactPacket {

    private String sessionId;
    private Action action;
    private String initiator;
    /**
     * These are free-form strings; the factories store fixed labels such as "voice",
     * "a-file-offer" or "ex" without any validation.
     */
    private String senders;
    private String creator;
    private String name;
    /**
     * Both lists start empty, so addPayloadType, addCandidate and hasContent work on a fresh
     * instance. setPayloadTypes and setCandidates replace the lists outright, and passing null
     * makes those calls throw.
     */
    private List<PayloadType> payloadTypes = new ArrayList<PayloadType>();
    private List<IceCandidate> candidates = new ArrayList<IceCandidate>();

    private List<String> features = new ArrayList<String>();
    private String media;
    private String descriptionNamespace;
    private String transportNamespace;
    private Reason reason;
    private String sessionInfo;
    /**
     * Set only by createTransportReplace and createTransportAccept; otherwise it stays 0.
     */
    private int ssrc;
    /**
     * Either may be null: several factories set only from, and the two file-offer factories store
     * their to argument in from.
     */
    private Jid from;
    private Jid to;
    private String reasonText;

    private String description;
    private String contentName;
    private String responder;
    private FileTransfer transport;
    /**
     * Ordered by descending priority. The file-offer factories replace this set with the caller's
     * own, so addSortedCandidate then changes the caller's set as well.
     */
    private TreeSet<IceCandidate> sortedCandidates = new TreeSet<IceCandidate>(new IceCandidate.CandidatePriorityComparator());
    /**
     * True for file-offer initiate and transport-replace stanzas, and false for every other
     * factory.
     */
    private boolean fileOffer;
    private String alternativeSession;
    /**
     * Only createContentAdd sets this flag.
     */
    private boolean initiated;

    /**
     * createSessionInfo keys this map by lowercased hash algorithm names. putAttribute overwrites
     * a value already stored under the same key.
     */
    private HashMap<String, String> attributes = new HashMap<String, String>();

    /**
     * -1 means no timestamp; only createFileOfferInitiate sets one.
     */
    private long timestamp = -1;

    /**
     * Passes every argument straight to ContactPacket. The to parameter becomes the superclass
     * stanza address, which getStanzaTo and getPeer read, and is not this class's to field.
     */
    public JingleIq(Jid archiveJid, String id, Jid to, StanzaKind type,
                    boolean requiresServerAck) {
        super(archiveJid, id, to, type, requiresServerAck);
    }

    /**
     * Builds a call offer that requires a server acknowledgement, with a null archive JID and
     * archiveJid as the superclass address. The candidate list is copied, so later changes to the
     * caller's list do not reach the stanza. payloadTypes, however, is stored as given, so
     * addPayloadType changes the caller's list.
     */
    public static JingleIq createSessionInitiate(String id, Jid archiveJid, Jid from, Jid to, String sessionId, List<PayloadType> payloadTypes,
                                                 List<IceCandidate> candidates, String descriptionNamespace,
                                                 String transportNamespace, String sessionInfo) {
        JingleIq iq = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        iq.setAction(Action.SESSION_INITIATE);
        iq.setFrom(from);
        iq.setTo(to);
        iq.setPayloadTypes(payloadTypes);
        iq.setSessionId(sessionId);
        iq.setCandidates(new ArrayList<IceCandidate>(candidates));
        iq.setDescriptionNamespace(descriptionNamespace);
        iq.setTransportNamespace(transportNamespace);
        iq.setInitiator("initiator");
        iq.setSenders("voice");
        iq.setMedia("audio");
        iq.setSessionInfo(sessionInfo);
        return iq;
    }

    /**
     * Unlike the call factories, this one passes archiveJid as the archive argument and from as
     * the superclass address, then stores to in the Jingle-level from field. The candidate set is
     * kept by reference.
     */
    public static JingleIq createFileOfferInitiate(String id, Jid archiveJid, Jid from, Jid to, String sessionId, String description, String contentName,
                                                   TreeSet<IceCandidate> candidates, String responder, FileTransfer transport, String sessionInfo, long timestamp) {
        JingleIq iq = new JingleIq(archiveJid, id, from, StanzaKind.IQ, true);
        iq.setAction(Action.SESSION_INITIATE);
        iq.setFrom(to);
        iq.setSessionId(sessionId);
        iq.setDescription(description);
        iq.setSenders("a-file-offer");
        iq.setContentName(contentName);
        iq.setInitiator("initiator");
        iq.setResponder(responder);
        iq.sortedCandidates = candidates;
        iq.setTransport(transport);
        iq.fileOffer = true;
        iq.setSessionInfo(sessionInfo);
        iq.setTimestamp(timestamp);
        return iq;
    }

    /**
     * Carries only a content name and ssrc under the file-offer senders label; payload types and
     * both candidate collections stay empty.
     */
    public static JingleIq createTransportReplace(String id, Jid archiveJid, Jid from, String sessionId, String contentName, int ssrc) {
        JingleIq iq = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        iq.setAction(Action.TRANSPORT_REPLACE);
        iq.setFrom(from);
        iq.setSessionId(sessionId);
        iq.setSenders("a-file-offer");
        iq.setContentName(contentName);
        iq.setInitiator("initiator");
        iq.setSsrc(ssrc);
        iq.fileOffer = true;
        return iq;
    }

    /**
     * The answer to createSessionInitiate: it has the same payload and namespace fields, but sets
     * no candidates, initiator or senders.
     */
    public static JingleIq createSessionAccept(String id, Jid archiveJid, Jid from, Jid to, String sessionId, List<PayloadType> payloadTypes,
                                               String descriptionNamespace, String transportNamespace) {
        JingleIq iq = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        iq.setAction(Action.SESSION_ACCEPT);
        iq.setFrom(from);
        iq.setTo(to);
        iq.setSessionId(sessionId);
        iq.setPayloadTypes(payloadTypes);
        iq.setDescriptionNamespace(descriptionNamespace);
        iq.setTransportNamespace(transportNamespace);
        iq.setMedia("audio");
        return iq;
    }

    /**
     * Uses the same address layout as createFileOfferInitiate and likewise shares the caller's
     * candidate set. No timestamp is set, so getTimestamp returns -1.
     */
    public static JingleIq createFileOfferAccept(String id, Jid archiveJid, Jid from, Jid to, String sessionId, String description, String contentName,
                                                 TreeSet<IceCandidate> candidates, String responder, FileTransfer transport) {
        JingleIq iq = new JingleIq(archiveJid, id, from, StanzaKind.IQ, true);
        iq.setAction(Action.SESSION_ACCEPT);
        iq.setFrom(to);
        iq.setSessionId(sessionId);
        iq.setDescription(description);
        iq.setSenders("a-file-offer");
        iq.setContentName(contentName);
        iq.setInitiator("initiator");
        iq.setResponder(responder);
        iq.sortedCandidates = candidates;
        iq.setTransport(transport);
        iq.fileOffer = false;
        return iq;
    }

    /**
     * Uses from both as the superclass address and as the Jingle-level from field; no separate
     * archive JID is taken.
     */
    public static JingleIq createTransportAccept(String id, Jid from, String sessionId, int ssrc, String contentName) {
        JingleIq iq = new JingleIq(null, id, from, StanzaKind.IQ, true);
        iq.setFrom(from);
        iq.setAction(Action.TRANSPORT_ACCEPT);
        iq.setInitiator("initiator");
        iq.setSenders("a-file-offer");
        iq.setContentName(contentName);
        iq.setSessionId(sessionId);
        iq.setSsrc(ssrc);
        iq.fileOffer = false;
        return iq;
    }

    /**
     * Copies the candidate list like createSessionInitiate, so the stanza keeps a snapshot of the
     * candidates as they were at the call.
     */
    public static JingleIq createTransportInfo(String id, Jid archiveJid, Jid from, Jid to, String sessionId, List<IceCandidate> candidates,
                                               String descriptionNamespace, String transportNamespace) {
        JingleIq iq = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        iq.setAction(Action.TRANSPORT_INFO);
        iq.setFrom(from);
        iq.setTo(to);
        iq.setSessionId(sessionId);
        iq.setCandidates(new ArrayList<IceCandidate>(candidates));
        iq.setDescriptionNamespace(descriptionNamespace);
        iq.setTransportNamespace(transportNamespace);
        return iq;
    }

    /**
     * Requests a server acknowledgement, whereas createSessionTerminateReply builds a terminate
     * with that flag false.
     */
    public static JingleIq createSessionTerminate(String id, Jid archiveJid, Jid from, Jid to, String sessionId, Reason reason) {
        JingleIq iq = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        iq.setAction(Action.SESSION_TERMINATE);
        iq.setFrom(from);
        iq.setTo(to);
        iq.setSessionId(sessionId);
        iq.setReason(reason);
        return iq;
    }

    /**
     * Each hash is added only when it is non-null, so the stanza carries zero, one or two
     * attributes. Creator and name are set instead of initiator and senders, so hasContent returns
     * false for this stanza.
     */
    public static JingleIq createSessionInfo(String id, Jid archiveJid, Jid from, String sessionId, String sha, String md5) {
        JingleIq iq = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        iq.setAction(Action.SESSION_INFO);
        if (sha != null) {
            iq.putAttribute(CryptoUtil.Algorithms.SHA1_NAME.toLowerCase(), sha);
        }
        if (md5 != null) {
            iq.putAttribute(CryptoUtil.Algorithms.MD5_NAME.toLowerCase(), md5);
        }
        iq.setSessionId(sessionId);
        iq.setFrom(from);
        iq.setCreator("initiator");
        iq.setName("a-file-offer");
        return iq;
    }

    /**
     * Delegates with kind RESULT. The result is a plain ContactPacket, not a JingleIq, addressed
     * to from and built without requiring a server acknowledgement.
     */
    public static ContactPacket createDefaultStanza(String id, Jid from) {
        List<BaseTransferManager> transferMans = new ArrayList<BaseTransferManager>();
        transferMans.add(BaseTransferManager.PRIMARY);
        transferMans.add(BaseTransferManager.SECONDARY);

        return createDefaultStanza(id, from, StanzaKind.RESULT, transferMans);
    }

    // the acknowledgement of a received transfer stanza: its id, back to its sender
    public static ContactPacket createDefaultStanza(String id, Jid to, StanzaKind kind, List<BaseTransferManager> transferManagers) {
        return new ContactPacket(null, id, to, kind, false);
    }

    /**
     * Uses the transport-info action and sets the initiated flag, which createContentModify leaves
     * false. createContentModify instead sets an alternative session and a description.
     */
    public static JingleIq createContentAdd(String id, Jid archiveJid, String sessionId, String contentName, Jid from) {
        JingleIq ret = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        ret.setInitiated(true);
        ret.setSessionId(sessionId);
        ret.setAction(Action.TRANSPORT_INFO);
        ret.setInitiator("initiator");
        ret.setSenders("a-file-offer");
        ret.setFrom(from);
        ret.setContentName(contentName);

        return ret;
    }

    public static JingleIq createContentModify(String id, Jid archiveJid, String sessionId, String contentName, String altSession,
                                               Jid from, String description) {
        JingleIq ret = new JingleIq(null, id, archiveJid, StanzaKind.IQ, true);
        ret.setAlternativeSession(altSession);
        ret.setSessionId(sessionId);
        ret.setFrom(from);
        ret.setDescription(description);
        ret.setAction(Action.TRANSPORT_INFO);
        ret.setInitiator("initiator");
        ret.setSenders("a-file-offer");
        ret.setContentName(contentName);

        return ret;
    }

    /**
     * Takes sessionId before archiveJid, unlike createSessionTerminate. No server acknowledgement
     * is requested, and no Jingle-level to is set.
     */
    public static JingleIq createSessionTerminateReply(String id, String sessionId, Jid archiveJid, Jid from, Reason reason) {
        JingleIq response = new JingleIq(null, id, archiveJid, StanzaKind.IQ, false);
        response.setSessionId(sessionId);
        response.setFrom(from);
        response.setAction(Action.SESSION_TERMINATE);
        response.setReason(reason);
        return response;
    }

    /**
     * Labels the senders "ex" and carries the given reason text; no server acknowledgement is
     * requested.
     */
    public static JingleIq createTransportInfoEx(String id, Jid archiveJid, String sessionId, Jid from, String contentName, String reasonText) {
        JingleIq response = new JingleIq(null, id, archiveJid, StanzaKind.IQ, false);
        response.setSessionId(sessionId);
        response.setSessionId(sessionId);
        response.setFrom(from);
        response.setAction(Action.TRANSPORT_INFO);
        response.setInitiator("initiator");
        response.setSenders("ex");
        response.setContentName(contentName);
        response.setReasonText(reasonText);
        return response;
    }


    /** The other end of the IQ: its sender when received, its addressee when sent. */
    public Jid getPeer() {
        return super.getFrom() != null ? super.getFrom() : super.getTo();
    }

    /** The sender of a received IQ. */
    public Jid getParticipant() {
        return super.getFrom();
    }

    /** The addressee of the IQ stanza (getTo() is the Jingle responder). */
    public Jid getStanzaTo() {
        return super.getTo();
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public void setFrom(Jid from) {
        this.from = from;
    }

    public Jid getFrom() {
        return from;
    }

    public void setTo(Jid to) {
        this.to = to;
    }

    public Jid getTo() {
        return to;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setSenders(String senders) {
        this.senders = senders;
    }

    public String getSenders() {
        return senders;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreator() {
        return creator;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPayloadTypes(List<PayloadType> payloadTypes) {
        this.payloadTypes = payloadTypes;
    }

    public List<PayloadType> getPayloadTypes() {
        return payloadTypes;
    }

    /**
     * Stores the given list itself, with no copy; later addCandidate calls append to it.
     */
    public void setCandidates(List<IceCandidate> candidates) {
        this.candidates = candidates;
    }

    public List<IceCandidate> getCandidates() {
        return candidates;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMedia() {
        return media;
    }

    public void setDescriptionNamespace(String descriptionNamespace) {
        this.descriptionNamespace = descriptionNamespace;
    }

    public String getDescriptionNamespace() {
        return descriptionNamespace;
    }

    public void setTransportNamespace(String transportNamespace) {
        this.transportNamespace = transportNamespace;
    }

    public String getTransportNamespace() {
        return transportNamespace;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    public void setSessionInfo(String sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    public void setReasonText(String reasonText) {
        this.reasonText = reasonText;
    }

    public String getReasonText() {
        return reasonText;
    }

    public void setSsrc(int ssrc) {
        this.ssrc = ssrc;
    }

    public int getSsrc() {
        return ssrc;
    }

    /**
     * 22 characters from a 64-symbol alphabet give 22 * 6 = 132 random bits.
     */
    public static String generateSid() {
        return generateRandomString(22);
    }

    /**
     * 4 characters give 4 * 6 = 24 random bits.
     */
    public static String generateToken() {
        return generateRandomString(4);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Picks each character independently and uniformly from the 64-symbol alphabet using
     * SecureRandom.nextInt, with a new generator on each call. A len of zero or less returns the
     * empty string. The result grows by concatenation, which costs time quadratic in len;
     * generateSid and generateToken pass 22 and 4.
     */
    private static String generateRandomString(long len) {
        String ret = "";
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";

        Random rand = new SecureRandom();

        for (long i = 0; i < len; i++) {
            ret += chars.charAt(rand.nextInt(chars.length()));
        }

        return ret;
    }

    public void addCandidate(IceCandidate candidate) {
        candidates.add(candidate);
    }

    public TreeSet<IceCandidate> getSortedCandidates() {
        return sortedCandidates;
    }

    public String getDescription() {
        return description;
    }

    public String getResponder() {
        return responder;
    }

    public String getContentName() {
        return contentName;
    }

    public FileTransfer getTransport() {
        return transport;
    }

    public void addPayloadType(PayloadType type) {
        payloadTypes.add(type);
    }

    /**
     * True when senders or initiator is non-empty, or when either list has entries.
     * sortedCandidates, description and contentName are not checked, so a file offer counts only
     * through its senders and initiator labels.
     */
    public boolean hasContent() {
        return !StringUtils.isEmpty(getSenders()) || !StringUtils.isEmpty(getInitiator()) || candidates.size() > 0 || getPayloadTypes().size() > 0;
    }

    /**
     * Tests only for null, so an empty session-info string still counts as present.
     */
    public boolean hasSessionInfo() {
        return sessionInfo != null;
    }

    public void setTransport(FileTransfer transport) {
        this.transport = transport;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    /**
     * The candidate is placed by descending priority.
     */
    public void addSortedCandidate(IceCandidate candidate) {
        sortedCandidates.add(candidate);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }

    public void setAlternativeSession(String sessionId) {
        alternativeSession = sessionId;
    }

    public String getAlternativeSession() {
        return alternativeSession;
    }

    public void setInitiated(boolean initiated) {
        this.initiated = initiated;
    }

    public boolean isInitiated() {
        return initiated;
    }

    public void setResponder(String responder) {
        this.responder = responder;
    }

    public void putAttribute(String key, String val) {
        attributes.put(key, val);
    }

    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Shared instances compared by reference. The constructor is package-private, so new actions
     * can be created only within this package.
     */
    public final static class Action {
        public static final Action CONTENT_ACCEPT =
                new Action("content-accept");

        public static final Action CONTENT_MODIFY =
                new Action("content-modify");

        public static final Action CONTENT_ADD =
                new Action("content-add");

        public static final Action CONTENT_REJECT =
                new Action("content-reject");

        public static final Action CONTENT_REMOVE =
                new Action("content-remove");

        public static final Action DESCRIPTION_INFO =
                new Action("description-info");

        public static final Action SECURITY_INFO =
                new Action("security-info");

        public static final Action SESSION_ACCEPT =
                new Action("session-accept");

        public static final Action SESSION_INFO =
                new Action("session-info");

        public static final Action SESSION_INITIATE =
                new Action("session-initiate");

        public static final Action SESSION_TERMINATE =
                new Action("session-terminate");

        public static final Action TRANSPORT_ACCEPT =
                new Action("transport-accept");

        public static final Action TRANSPORT_INFO =
                new Action("transport-info");

        public static final Action TRANSPORT_REJECT =
                new Action("transport-reject");

        public static final Action TRANSPORT_REPLACE =
                new Action("transport-replace");

        public String value;

        Action(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match on the protocol string: "transport-info" returns
         * TRANSPORT_INFO, while "Transport-Info" returns null. Null or unrecognised input also
         * yields null, so callers must handle a null action.
         */
        public static Action fromString(String value) {
            if (value == null)
                return null;

            if (value.equals(CONTENT_ACCEPT.toString()))
                return CONTENT_ACCEPT;

            if (value.equals(CONTENT_MODIFY.toString()))
                return CONTENT_MODIFY;

            if (value.equals(CONTENT_ADD.toString()))
                return CONTENT_ADD;

            if (value.equals(CONTENT_REJECT.toString()))
                return CONTENT_REJECT;

            if (value.equals(CONTENT_REMOVE.toString()))
                return CONTENT_REMOVE;

            if (value.equals(DESCRIPTION_INFO.toString()))
                return DESCRIPTION_INFO;

            if (value.equals(SECURITY_INFO.toString()))
                return SECURITY_INFO;

            if (value.equals(SESSION_ACCEPT.toString()))
                return SESSION_ACCEPT;

            if (value.equals(SESSION_INITIATE.toString()))
                return SESSION_INITIATE;

            if (value.equals(SESSION_TERMINATE.toString()))
                return SESSION_TERMINATE;

            if (value.equals(TRANSPORT_ACCEPT.toString()))
                return TRANSPORT_ACCEPT;

            if (value.equals(TRANSPORT_INFO.toString()))
                return TRANSPORT_INFO;

            if (value.equals(TRANSPORT_REJECT.toString()))
                return TRANSPORT_REJECT;

            if (value.equals(TRANSPORT_REPLACE.toString()))
                return TRANSPORT_REPLACE;

            if (value.equals(SESSION_INFO.toString()))
                return SESSION_INFO;

            return null;
        }

        public String toString() {
            return value;
        }
    }

    /**
     * A codec's payload id, name and clock rate. Two constants are predefined, and other instances
     * can be made through the public constructor.
     */
    public final static class PayloadType {

        public static final PayloadType PAYLOAD_ILBC = new PayloadType("95", "iLBC", 8000);

        public static final PayloadType PAYLOAD_SPEEX = new PayloadType("101", "speex", 8000);

        private String id;
        private String name;
        private int clockRate;

        public String getId() {
            return id;
        }

        public int getClockRate() {
            return clockRate;
        }

        public String getName() {
            return name;
        }

        public PayloadType(String id, String name, int clockRate) {
            super();
            this.id = id;
            this.name = name;
            this.clockRate = clockRate;
        }

        /**
         * Returns a predefined constant only when the name and the rate both match: ("speex",
         * 8000) gives PAYLOAD_SPEEX, while ("speex", 16000) gives null. The name match is
         * case-sensitive, and a null name throws NullPointerException.
         */
        public static PayloadType fromNameAndRate(String name, int clockRate) {
            if (name.equals(PAYLOAD_ILBC.name) && clockRate == PAYLOAD_ILBC.clockRate) {
                return PAYLOAD_ILBC;
            } else if (name.equals(PAYLOAD_SPEEX.name)
                    && clockRate == PAYLOAD_SPEEX.clockRate) {
                return PAYLOAD_SPEEX;
            }

            return null;
        }
    }

    /**
     * The constructor is public, so a Reason can be made for any string, but fromString only ever
     * returns one of the eleven constants.
     */
    public final static class Reason {

        public static final Reason SUCCESS =
                new Reason("success");

        public static final Reason BUSY =
                new Reason("busy");

        public static final Reason DECLINE =
                new Reason("decline");

        public static final Reason ALTERNATIVE_SESSION =
                new Reason("alternative-session");

        public static final Reason UNSUPPORTED_TRANSPORT =
                new Reason("unsupported-transport");

        public static final Reason FAILED_TRANSPORT =
                new Reason("failed-transport");

        public static final Reason UNSUPPORTED_APPLICATIONS =
                new Reason("unsupported-applications");

        public static final Reason FAILED_APPLICATIONS =
                new Reason("failed-applications");

        public static final Reason INCOMPATIBLE_PARAMETERS =
                new Reason("incompatible-parameters");

        public static final Reason CANCEL = new Reason("cancel");

        public static final Reason MEDIA_ERROR = new Reason("media-error");

        private String value;

        public Reason(String value) {
            super();
            this.value = value;
        }

        public String toString() {
            return this.value;
        }

        /**
         * Null or unknown input gives null; otherwise it returns the shared constant whose string
         * matches exactly.
         */
        public static Reason fromString(String value) {
            if (value == null)
                return null;

            if (value.equals(SUCCESS.toString())) {
                return SUCCESS;
            } else if (value.equals(BUSY.toString())) {
                return BUSY;
            } else if (value.equals(DECLINE.toString())) {
                return DECLINE;
            } else if (value.equals(ALTERNATIVE_SESSION.toString())) {
                return ALTERNATIVE_SESSION;
            } else if (value.equals(UNSUPPORTED_TRANSPORT.toString())) {
                return UNSUPPORTED_TRANSPORT;
            } else if (value.equals(FAILED_TRANSPORT.toString())) {
                return FAILED_TRANSPORT;
            } else if (value.equals(UNSUPPORTED_APPLICATIONS.toString())) {
                return UNSUPPORTED_APPLICATIONS;
            } else if (value.equals(FAILED_APPLICATIONS.toString())) {
                return FAILED_APPLICATIONS;
            } else if (value.equals(INCOMPATIBLE_PARAMETERS.toString())) {
                return INCOMPATIBLE_PARAMETERS;
            } else if (value.equals(CANCEL.toString())) {
                return CANCEL;
            } else if (value.equals(MEDIA_ERROR.toString())) {
                return MEDIA_ERROR;
            }

            return null;
        }
    }

}
