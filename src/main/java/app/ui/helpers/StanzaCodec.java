package app.ui.helpers;

import app.xmpp.ContactInfoPacket;
import app.xmpp.ContactPacket;
import app.xmpp.ContactPacket.StanzaKind;
import app.xmpp.Packet;
import app.xmpp.PrivacyListPacket;
import app.xmpp.Query;
import app.xmpp.RosterItemUpdate;
import app.xmpp.RosterUpdatePacket;
import app.xmpp.VCardPacket;
import app.xmpp.DataForm;
import app.xmpp.DiscoIq;
import app.xmpp.MucPresence;
import app.xmpp.Presence;
import app.groupchat.Affiliation;
import app.groupchat.EditableParticipant;
import app.groupchat.Role;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import sasl.Jid;
import unnamed.ChatItemModel;
import unnamed.ChatMessageAction;
import unnamed.ChatMessageModel;
import unnamed.ChatMessageModel2;
import unnamed.FileMessage;
import unnamed.VoiceChatEntry;
import unnamed.VoiceMessageEntry;
import codec.TextCodec;
import javax.crypto.spec.SecretKeySpec;
import otr.DataEncryptor;
import otr.EncryptedMessage;
import unnamed.DraftMessage;
import unnamed.Message;
import unnamed.MessageData;
import unnamed.MessageItem;
import unnamed.MessageState;
import unnamed.OutgoingMessage;
import unnamed.SecureStorage;
import unnamed.TextMessageRoute;
import xmpp.ArchiveQuery;

/**
 * The XML of every stanza: serializeXxx(model) writes a stanza, parseSent(xml) reads one
 * into its model (an IQ payload class, a Packet for a presence, a ChatMessageAction for a
 * message). Sections: parsing, IQ, presence, message, helpers.
 *
 * The message model keeps the addresses swapped: Message.getFrom() is the stanza's 'to'
 * (the peer of an outgoing message) and Message.getTo() the stanza's 'from'.
 */
public final class StanzaCodec {

    public static final String NS_CLIENT = "jabber:client";
    public static final String NS_PING = "urn:xmpp:ping";
    public static final String NS_CHATSTATES = "http://jabber.org/protocol/chatstates";
    public static final String NS_RECEIPTS = "urn:xmpp:receipts";
    public static final String NS_MARKERS = "urn:xmpp:chat-markers:0";
    public static final String NS_EXPIRE = "jabber:x:expire";
    public static final String NS_BURN = "urn:xmpp:astrachat:burn:0";
    /** A place sent from the chat (ChatSession.sendDocument): the PlaceInfo of its FileChatEntry. */
    public static final String NS_PLACE = "urn:xmpp:astrachat:place:0";
    public static final String NS_DELAY = "urn:xmpp:delay";
    public static final String NS_FORWARD = "urn:xmpp:forward:0";
    public static final String NS_RSM = "http://jabber.org/protocol/rsm";
    public static final String NS_DATA = "jabber:x:data";
    public static final String NS_NICK = "http://jabber.org/protocol/nick";
    public static final String NS_CAPS = "http://jabber.org/protocol/caps";
    public static final String NS_VCARD_UPDATE = "vcard-temp:x:update";
    public static final String SUBJECT_STICKER = "sticker";
    public static final String SUBJECT_GIF = "GIF";
    public static final String NS_MEDIA = "urn:xmpp:astrachat:media:0";
    public static final String MEDIA_PICTURE = "picture";
    public static final String MEDIA_VOICE = "voice";

    /** Privacy list queries sent, by id: an error answer (no such list yet) reads as an empty list. */
    private static final Map<String, String> privacyQueries = new HashMap<String, String>();
    /** Archive queries sent, by query id, and the archived messages received for them. */
    private static final Map<String, ArchiveQuery> archiveQueries = new HashMap<String, ArchiveQuery>();

    private StanzaCodec() {
    }

    // ------------------------------------------------------------------ parsing

    /** Reads a stanza received from the server. Returns null for what no model describes. */
    public static Object parseSent(String xml) {
        return parse(xml, false);
    }

    /** Reads a stanza this client sent (for the sent / confirmed notifications). */
    public static Object parseReceived(String xml) {
        return parse(xml, true);
    }

    private static Object parse(String xml, boolean outgoing) {
        Element e;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            e = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception ex) {
            return null;
        }
        String name = e.getLocalName();
        if ("iq".equals(name)) {
            return parseIq(e, outgoing);
        } else if ("presence".equals(name)) {
            return parsePresence(e);
        } else if ("message".equals(name)) {
            return parseMessage(e, outgoing);
        }
        return null;
    }

    private static Object parseIq(Element e, boolean outgoing) {
        String id = e.getAttribute("id");
        Jid from = orNull(jid(e.getAttribute("from")));
        Jid to = jid(e.getAttribute("to"));
        StanzaKind kind = kindOf(e.getAttribute("type"));
        Element q = firstChild(e, null);
        if (q != null && "error".equals(q.getLocalName())) {
            q = null;
        }
        String ns = q == null ? null : q.getNamespaceURI();
        if (kind == StanzaKind.ERROR) {
            // an error carries no model; a query of a list that does not exist yet reads as the empty list
            String listName;
            synchronized (privacyQueries) {
                listName = privacyQueries.remove(id);
            }
            if (listName != null) {
                PrivacyListPacket empty = new PrivacyListPacket(from, id, to, kind, false);
                empty.setListName(listName);
                return empty;
            }
            ContactPacket error = new ContactPacket(from, id, to, kind, false);
            error.setNamespace(ns);
            Element condition = firstChild(e, "error");
            if (condition != null) {
                error.getFlags().add(condition.getAttribute("type"));
                error.getFlags().add(firstChildName(condition));
            }
            return error;
        }

        if (NS_DISCO_INFO.equals(ns) || NS_DISCO_ITEMS.equals(ns) || NS_MUC_OWNER.equals(ns) || NS_MUC_ADMIN.equals(ns)) {
            return parseMucIq(q, id, from, to, kind);
        }
        if (RosterUpdatePacket.NAMESPACE.equals(ns)) {
            RosterUpdatePacket packet = new RosterUpdatePacket(from, id, to, kind, true);
            packet.setDigest(attr(q, "ver"));
            packet.setAlias(attr(q, "alias"));
            for (Element item : children(q, "item")) {
                List<String> groups = new ArrayList<String>();
                for (Element g : children(item, "group")) {
                    groups.add(g.getTextContent());
                }
                packet.addItem(new RosterItemUpdate(new Jid(item.getAttribute("jid")), attr(item, "name"),
                    RosterItemUpdate.ItemType.fromString(item.getAttribute("subscription")),
                    "subscribe".equals(item.getAttribute("ask")), groups));
            }
            return packet;
        }
        if (PrivacyListPacket.NAMESPACE.equals(ns)) {
            PrivacyListPacket packet = new PrivacyListPacket(from, id, to, kind, true);
            Element list = firstChild(q, "list");
            if (list != null) {
                packet.setListName(list.getAttribute("name"));
                for (Element item : children(list, "item")) {
                    if ("jid".equals(item.getAttribute("type")) && "deny".equals(item.getAttribute("action"))) {
                        packet.getAllowed().add(new Jid(item.getAttribute("value")));
                    }
                }
            }
            synchronized (privacyQueries) {
                if (!outgoing) {
                    privacyQueries.remove(id);
                }
            }
            return packet;
        }
        if (VCardPacket.NAMESPACE.equals(ns)) {
            VCardPacket packet = new VCardPacket(from, id, to, kind, true);
            packet.setNickname(childText(q, "NICKNAME"));
            packet.setFallbackName(childText(q, "FN"));
            Element photo = firstChild(q, "PHOTO");
            if (photo != null) {
                packet.setPhotoType(childText(photo, "TYPE"));
                String data = childText(photo, "BINVAL");
                packet.setPhotoData(data == null ? null : data.replaceAll("\\s", ""));
            }
            return packet;
        }
        if (ContactInfoPacket.NAMESPACE.equals(ns)) {
            ContactInfoPacket packet = new ContactInfoPacket(from, id, to, kind, true);
            String seconds = attr(q, "seconds");
            if (seconds != null) {
                try {
                    packet.setLastSeen(System.currentTimeMillis() - Long.parseLong(seconds.trim()) * 1000L);
                } catch (NumberFormatException ignored) {
                }
            }
            return packet;
        }
        if (ArchiveQuery.NAMESPACE.equals(ns) && "fin".equals(q.getLocalName())) {
            return finishArchiveQuery(id, q, from, to, kind);
        }
        if (NS_PING.equals(ns) && kind == StanzaKind.GET) {
            Query ping = new Query(from, id, to, kind, false);
            ping.setNamespace(ns);
            return ping;
        }
        if (q == null && !outgoing && kind == StanzaKind.RESULT) {
            ArchiveQuery pending;
            synchronized (archiveQueries) {
                pending = archiveQueries.get(id);
            }
            if (pending != null) {
                return finishArchiveQuery(id, null, from, to, kind);
            }
        }
        Object transfer = q == null ? null : parseTransferIq(q, id, from, to, kind);
        if (transfer != null) {
            return transfer;
        }
        if (NS_JINGLE.equals(ns) && "jingle".equals(q.getLocalName())) {
            return parseJingle(q, id, from, to, kind);
        }
        ContactPacket packet = new ContactPacket(from, id, to, kind, q != null);
        packet.setNamespace(ns);
        return packet;
    }

    private static Object parsePresence(Element e) {
        Packet p = new Packet(e.getAttribute("id"), presenceKind(e.getAttribute("type")), orNull(jid(e.getAttribute("to"))),
            orNull(jid(e.getAttribute("from"))), attr(e, "xml:lang"), null, 0, childText(e, "status"), null);
        String show = childText(e, "show");
        if (show != null) {
            p.setAvailability(Packet.Availability.fromName(show.trim()));
        }
        String priority = childText(e, "priority");
        if (priority != null) {
            try {
                p.setPriority(Integer.parseInt(priority.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        Element nick = firstChild(e, "nick");
        if (nick != null && NS_NICK.equals(nick.getNamespaceURI())) {
            p.setNickname(nick.getTextContent());
        }
        for (Element x : children(e, "x")) {
            if (NS_VCARD_UPDATE.equals(x.getNamespaceURI())) {
                String photo = childText(x, "photo");
                p.setAvatarHash(photo == null ? "" : photo.trim());
            }
        }
        Element c = firstChild(e, "c");
        if (c != null && NS_CAPS.equals(c.getNamespaceURI())) {
            p.setClientInfo(c.getAttribute("node") + "#" + c.getAttribute("ver"));
        }
        return mucPresence(e, p);
    }

    private static Object parseMessage(Element e, boolean outgoing) {
        // an archived message (XEP-0313): kept until the query is answered
        for (Element result : children(e, "result")) {
            if (ArchiveQuery.NAMESPACE.equals(result.getNamespaceURI())) {
                addArchivedMessage(e, result);
                return null;
            }
        }
        Presence invite = mucInvite(e);
        if (invite != null) {
            return invite;
        }
        Message.MessageBuilder builder = new Message.MessageBuilder();
        readMessage(e, builder);
        builder.setOffline(outgoing);
        return wrap(builder.build(), e);
    }

    /** Reads the attributes and payloads of a message stanza into the builder. */
    private static void readMessage(Element e, Message.MessageBuilder builder) {
        builder.setId(e.getAttribute("id"))
            .setFrom(jid(e.getAttribute("to")))
            .setTo(jid(e.getAttribute("from")))
            .setType(Message.MessageType.fromString(attr(e, "type")))
            .setLanguage(attr(e, "xml:lang"))
            .setSubject(childText(e, "subject"))
            .setBody(childText(e, "body"))
            .setTimestamp(Message.currentTime());
        for (Element x : children(e, null)) {
            String ns = x.getNamespaceURI();
            String name = x.getLocalName();
            if (NS_CHATSTATES.equals(ns)) {
                builder.setChatState(Message.ChatState.fromString(name));
            } else if (NS_RECEIPTS.equals(ns) && "received".equals(name)) {
                builder.setTag(x.getAttribute("id")).setFlags((short) 32);
            } else if (NS_MARKERS.equals(ns) && "displayed".equals(name)) {
                builder.setTagValue(x.getAttribute("id")).setFlags((short) 32);
            } else if (NS_EXPIRE.equals(ns)) {
                long seconds = parseLong(x.getAttribute("seconds"), -1);
                builder.setDelay(seconds < 0 ? -1 : seconds * 1000L);
            } else if (NS_BURN.equals(ns)) {
                builder.setExpiry(parseLong(x.getAttribute("expires"), Long.MAX_VALUE));
            } else if (NS_DELAY.equals(ns) && "delay".equals(name)) {
                long stamp = parseTime(x.getAttribute("stamp"));
                if (stamp != Long.MIN_VALUE) {
                    builder.setTimestamp(stamp);
                }
            } else if ("error".equals(name)) {
                Element text = firstChild(x, "text");
                builder.setExtra(text == null ? firstChildName(x) : text.getTextContent());
            }
        }
    }

    /**
     * The chat item of a message: a sticker or a GIF (its body is the subject "sticker" / "GIF"
     * and the key / URL goes with the item, as ChatSession.sendChatMessage / sendGif make them),
     * or a text.
     */
    private static ChatMessageAction wrap(Message message, Element e) {
        for (Element oob : children(e, "x")) {
            if (NS_OOB.equals(oob.getNamespaceURI()) && childText(oob, "url") != null) {
                // a file shared by HTTP upload (serializeUploadSlot): its URL, the file itself fetched later
                return new unnamed.FileTransferRoute(5, childText(oob, "url").trim(), false, new MessageState(message)); // ready to download
            }
        }
        for (Element x : children(e, "place")) {
            if (NS_PLACE.equals(x.getNamespaceURI())) {
                unnamed.PlaceInfo place = new unnamed.PlaceInfo();
                place.setAddress(attr(x, "id"));
                place.setTitle(attr(x, "name"));
                place.setPhone(attr(x, "phone"));
                place.setLatitude(Double.parseDouble(x.getAttribute("lat")));
                place.setLongitude(Double.parseDouble(x.getAttribute("lon")));
                return new unnamed.FileChatEntry(message, place);
            }
        }
        for (Element media : children(e, "x")) {
            // a picture or a voice message: the image or the recording goes along (serializeEncryptedMessage)
            if (NS_MEDIA.equals(media.getNamespaceURI())) {
                byte[] data = TextCodec.getInstance().decode(media.getTextContent().trim());
                if (MEDIA_VOICE.equals(media.getAttribute("type"))) {
                    return new VoiceChatEntry(new MessageState(message), 0, data);
                }
                return new FileMessage(new MessageState(message), data, 0, 0);
            }
        }
        String subject = message.getSubject();
        if (SUBJECT_STICKER.equals(subject) || SUBJECT_GIF.equals(subject)) {
            String key = message.getBodyString();
            Message.MessageBuilder builder = new Message.MessageBuilder();
            readMessage(e, builder);
            builder.setOffline(message.isNotified()).setTimestamp(message.getTimestamp()).setBody(subject);
            MessageState state = new MessageState(builder.build());
            if (SUBJECT_STICKER.equals(subject)) {
                return new DraftMessage(key, state);
            }
            return new OutgoingMessage(key, state);
        }
        return new TextMessageRoute(new MessageState(message));
    }

    // ------------------------------------------------------------------ IQ

    /** An IQ without payload, or with an empty payload of its namespace (result, error, ping answer). */
    public static String serializeContactPacket(ContactPacket packet) {
        StringBuilder sb = iqStart(packet);
        if (packet.getNamespace() != null && packet.getType() != StanzaKind.RESULT) {
            sb.append("<query xmlns='").append(escape(packet.getNamespace())).append("'/>");
        }
        if (packet.getType() == StanzaKind.ERROR && !packet.getFlags().isEmpty()) {
            sb.append("<error type='").append(escape(packet.getFlags().get(0))).append("'>");
            for (String condition : packet.getFlags().subList(1, packet.getFlags().size())) {
                sb.append('<').append(condition).append(" xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>");
            }
            sb.append("</error>");
        }
        return sb.append("</iq>").toString();
    }

    public static String serializeRoster(RosterUpdatePacket packet) {
        StringBuilder sb = iqStart(packet);
        sb.append("<query xmlns='").append(RosterUpdatePacket.NAMESPACE).append("'");
        if (packet.getItems().isEmpty()) {
            return sb.append("/></iq>").toString();
        }
        sb.append('>');
        for (RosterItemUpdate item : packet.getItems()) {
            sb.append("<item jid='").append(escape(item.getAddress().toBareJid())).append("'");
            if (item.getName() != null && item.getName().length() > 0) {
                sb.append(" name='").append(escape(item.getName())).append("'");
            }
            if (item.getItemType() == RosterItemUpdate.ItemType.REMOVE) {
                sb.append(" subscription='remove'/>");
                continue;
            }
            sb.append('>');
            for (String group : item.getGroups()) {
                if (group != null && group.length() > 0) {
                    sb.append("<group>").append(escape(group)).append("</group>");
                }
            }
            sb.append("</item>");
        }
        return sb.append("</query></iq>").toString();
    }

    /** Gets the list, stores it (the listed addresses are denied), or makes it the default list. */
    public static String serializePrivacy(PrivacyListPacket packet) {
        StringBuilder sb = iqStart(packet);
        sb.append("<query xmlns='").append(PrivacyListPacket.NAMESPACE).append("'>");
        String name = escape(packet.getListName());
        if (packet.isDefault()) {
            sb.append("<default name='").append(name).append("'/>");
        } else if (packet.getType() == StanzaKind.GET) {
            sb.append("<list name='").append(name).append("'/>");
            synchronized (privacyQueries) {
                privacyQueries.put(packet.getId(), packet.getListName());
            }
        } else {
            sb.append("<list name='").append(name).append("'>");
            int order = 1;
            for (Jid jid : packet.getAllowed()) {
                sb.append("<item type='jid' value='").append(escape(jid.toBareJid()))
                    .append("' action='deny' order='").append(order++).append("'/>");
            }
            // the rest is allowed: a list without items is removed, which the server refuses for the default list
            sb.append("<item action='allow' order='").append(order).append("'/>");
            sb.append("</list>");
        }
        return sb.append("</query></iq>").toString();
    }

    /** Gets a vCard, or stores the own vCard with its nickname, name and photo. */
    public static String serializeVCard(VCardPacket packet) {
        StringBuilder sb = iqStart(packet);
        sb.append("<vCard xmlns='").append(VCardPacket.NAMESPACE).append("'");
        if (packet.getType() == StanzaKind.GET) {
            return sb.append("/></iq>").toString();
        }
        sb.append('>');
        if (packet.getFallbackName() != null) {
            sb.append("<FN>").append(escape(packet.getFallbackName())).append("</FN>");
        }
        if (packet.getNickname() != null) {
            sb.append("<NICKNAME>").append(escape(packet.getNickname())).append("</NICKNAME>");
        }
        if (packet.getPhotoData() != null) {
            sb.append("<PHOTO><TYPE>").append(escape(packet.getPhotoType() == null ? "image/jpeg" : packet.getPhotoType()))
                .append("</TYPE><BINVAL>").append(packet.getPhotoData()).append("</BINVAL></PHOTO>");
        }
        return sb.append("</vCard></iq>").toString();
    }

    public static String serializeContactInfo(ContactInfoPacket packet) {
        return iqStart(packet).append("<query xmlns='").append(ContactInfoPacket.NAMESPACE).append("'/></iq>").toString();
    }

    /** Queries the archive for the messages of a time range, a page at a time. */
    public static String serializeArchiveRequest(ArchiveQuery query) {
        synchronized (archiveQueries) {
            archiveQueries.put(query.getQueryId(), query);
        }
        StringBuilder sb = iqStart(query);
        sb.append("<query xmlns='").append(ArchiveQuery.NAMESPACE).append("' queryid='").append(escape(query.getQueryId())).append("'>");
        sb.append("<x xmlns='").append(NS_DATA).append("' type='submit'><field var='FORM_TYPE' type='hidden'><value>")
            .append(ArchiveQuery.NAMESPACE).append("</value></field>");
        if (query.getStart() > 0) {
            sb.append("<field var='start'><value>").append(formatTime(query.getStart())).append("</value></field>");
        }
        if (query.getLast() > 0 && query.getLast() != Long.MAX_VALUE) {
            sb.append("<field var='end'><value>").append(formatTime(query.getLast())).append("</value></field>");
        }
        sb.append("</x><set xmlns='").append(NS_RSM).append("'><max>").append(ArchiveQuery.PAGE_SIZE).append("</max></set>");
        return sb.append("</query></iq>").toString();
    }

    private static void addArchivedMessage(Element outer, Element result) {
        ArchiveQuery query;
        synchronized (archiveQueries) {
            query = archiveQueries.get(result.getAttribute("queryid"));
        }
        Element forwarded = firstChild(result, "forwarded");
        Element inner = forwarded == null ? null : firstChild(forwarded, "message");
        String body = inner == null ? null : childText(inner, "body");
        // an OTR message can't be read again (its session keys are gone) and the chat holds what it carried
        if (query == null || body == null || body.startsWith("?OTR")) {
            return;
        }
        // a room's invitation (XEP-0045) was handled when it came and adds nothing to the chat
        for (Element x : children(inner, "x")) {
            if (NS_MUC_USER.equals(x.getNamespaceURI()) && firstChild(x, "invite") != null) {
                return;
            }
        }
        Message.MessageBuilder builder = new Message.MessageBuilder();
        readMessage(inner, builder);
        Element delay = firstChild(forwarded, "delay");
        long stamp = delay == null ? Long.MIN_VALUE : parseTime(delay.getAttribute("stamp"));
        if (stamp != Long.MIN_VALUE) {
            builder.setTimestamp(stamp);
        }
        // sent by this account (inner from is the owner of the archive, the outer 'to')
        Jid owner = jid(outer.getAttribute("to"));
        Jid sender = jid(inner.getAttribute("from"));
        builder.setOffline(owner != null && sender != null && owner.toBareJid().equals(sender.toBareJid()));
        Message message = builder.build();
        ChatItemModel item;
        ChatMessageAction action = wrap(message, inner);
        if (action instanceof DraftMessage) {
            item = (ChatItemModel) ((DraftMessage) action).getMessage();
        } else if (action instanceof OutgoingMessage) {
            item = (ChatItemModel) ((OutgoingMessage) action).getMessage();
        } else {
            item = new ChatMessageModel(message);
        }
        synchronized (archiveQueries) {
            query.getItems().add(item);
        }
    }

    private static ArchiveQuery finishArchiveQuery(String id, Element fin, Jid from, Jid to, StanzaKind kind) {
        ArchiveQuery sent;
        synchronized (archiveQueries) {
            sent = archiveQueries.remove(id);
        }
        ArchiveQuery answer = new ArchiveQuery(from, id, to, kind, fin != null);
        if (sent == null) {
            return answer;
        }
        answer.getItems().addAll(sent.getItems());
        answer.setLast(sent.getLast());
        answer.setStart(sent.getStart());
        int received = answer.getItems().size();
        if (received > 0) {
            answer.setStart(answer.getItems().get(received - 1).getEntry().getTimestamp() + 1);
        }
        boolean complete = fin == null || "true".equals(fin.getAttribute("complete")) || received == 0;
        if (!complete) {
            Element set = firstChild(fin, "set");
            int count = (int) parseLong(set == null ? null : childText(set, "count"), received + 1);
            answer.setTotal(Math.max(count - received, 1));
        }
        return answer;
    }

    // ------------------------------------------------------------------ presence

    public static String serializePresence(Packet presence) {
        StringBuilder sb = new StringBuilder("<presence");
        appendAttr(sb, "id", presence.getId());
        if (presence.getTo() != null && !presence.getTo().isNullJid()) {
            appendAttr(sb, "to", presence.getTo().toString());
        }
        if (presence.getType() != null && presence.getType() != Packet.Kind.DEFAULT) {
            appendAttr(sb, "type", presence.getType().name().toLowerCase(Locale.US));
        }
        sb.append('>');
        if (presence.getType() == null || presence.getType() == Packet.Kind.DEFAULT) {
            if (presence.getAvailability() != null && presence.getAvailability() != Packet.Availability.ONLINE) {
                sb.append("<show>").append(presence.getAvailability().name().toLowerCase(Locale.US)).append("</show>");
            }
            if (presence.getStatusMessage().length() > 0) {
                sb.append("<status>").append(escape(presence.getStatusMessage())).append("</status>");
            }
            if (presence.getPriority() != 0) {
                sb.append("<priority>").append(presence.getPriority()).append("</priority>");
            }
            if (presence.getAvatarHash() != null) {
                sb.append("<x xmlns='").append(NS_VCARD_UPDATE).append("'><photo>").append(escape(presence.getAvatarHash())).append("</photo></x>");
            }
        }
        if (presence.getNickname() != null && presence.getType() == Packet.Kind.SUBSCRIBE) {
            sb.append("<nick xmlns='").append(NS_NICK).append("'>").append(escape(presence.getNickname())).append("</nick>");
        }
        return sb.append("</presence>").toString();
    }

    // ------------------------------------------------------------------ message

    /**
     * A 1:1 or group message: body, chat state (XEP-0085), receipt request and answer
     * (XEP-0184), displayed marker (XEP-0333), burn timer (XEP-0023 seconds, with the time
     * the peer deletes the message), stickers and GIFs as subject "sticker" / "GIF" with the
     * key / URL as body.
     */
    public static String serializeMessage(ChatMessageAction packet) {
        Message m = packet.getEntry();
        StringBuilder sb = new StringBuilder("<message");
        appendAttr(sb, "id", m.getId());
        if (m.getFrom() != null && !m.getFrom().isNullJid()) {
            appendAttr(sb, "to", m.getFrom().toString());
        }
        appendAttr(sb, "type", m.getType() == null ? "chat" : m.getType().toString());
        sb.append('>');
        String body = m.getBodyString();
        String subject = m.getSubject();
        if (packet instanceof MessageData) {
            subject = body;
            body = ((MessageData) packet).getName();
        } else if (packet instanceof MessageItem) {
            subject = body;
            body = ((MessageItem) packet).getText();
        }
        if (subject != null && subject.length() > 0) {
            sb.append("<subject>").append(escape(subject)).append("</subject>");
        }
        boolean hasBody = body != null && body.length() > 0;
        if (hasBody) {
            sb.append("<body>").append(escape(body)).append("</body>");
        }
        boolean receipt = !isEmpty(m.getTag()) || !isEmpty(m.getTagValue());
        if (!isEmpty(m.getTag())) {
            sb.append("<received xmlns='").append(NS_RECEIPTS).append("' id='").append(escape(m.getTag())).append("'/>");
        }
        if (!isEmpty(m.getTagValue())) {
            sb.append("<displayed xmlns='").append(NS_MARKERS).append("' id='").append(escape(m.getTagValue())).append("'/>");
        }
        if (!receipt && m.getChatState() != null) {
            sb.append('<').append(m.getChatState().toString()).append(" xmlns='").append(NS_CHATSTATES).append("'/>");
        }
        if (hasBody && m.getType() != Message.MessageType.GROUPCHAT) {
            sb.append("<request xmlns='").append(NS_RECEIPTS).append("'/>");
            sb.append("<markable xmlns='").append(NS_MARKERS).append("'/>");
        }
        if (hasBody && m.getDelay() > 0) {
            sb.append("<x xmlns='").append(NS_EXPIRE).append("' seconds='").append(m.getDelay() / 1000L).append("'/>");
        }
        if (m.getExpiry() != Long.MAX_VALUE && m.getExpiry() > 0) {
            sb.append("<burn xmlns='").append(NS_BURN).append("' expires='").append(m.getExpiry()).append("'/>");
        }
        if (packet instanceof unnamed.FileChatEntry && packet.getSource() instanceof unnamed.PlaceInfo) {
            unnamed.PlaceInfo place = (unnamed.PlaceInfo) packet.getSource();
            sb.append("<place xmlns='").append(NS_PLACE).append('\'');
            appendAttr(sb, "id", place.getAddress());
            appendAttr(sb, "name", place.getTitle());
            appendAttr(sb, "phone", place.getPhone());
            appendAttr(sb, "lat", String.valueOf(place.getLatitude()));
            appendAttr(sb, "lon", String.valueOf(place.getLongitude()));
            sb.append("/>");
        }
        return sb.append("</message>").toString();
    }

    /**
     * The message as sent by a chat session: its body is already the (OTR-)encoded text;
     * a picture's image or a voice message's recording goes along, encrypted with the
     * signature (the key that the OTR message or the group key carries) when there is one.
     */
    public static String serializeEncryptedMessage(ChatMessageAction packet, byte[] signature, SecureStorage store)
        throws GeneralSecurityException {
        String xml = serializeMessage(packet);
        byte[] media = null;
        String kind = null;
        if (packet instanceof ChatMessageModel2) {
            // a picture goes as the image kept in the store (the item holds only its thumbnail)
            media = store == null ? null : store.load(packet.getEntry().getFrom(), packet.getEntry().getId());
            media = media == null || media.length == 0 ? ((ChatMessageModel2) packet).getData() : media;
            kind = MEDIA_PICTURE;
        } else if (packet instanceof VoiceMessageEntry) {
            media = ((VoiceMessageEntry) packet).getAudio();
            kind = MEDIA_VOICE;
        }
        if (media == null || media.length == 0) {
            return xml;
        }
        if (signature != null) {
            media = new DataEncryptor(new SecretKeySpec(signature, "AES")).encryptEax(media).toBytes();
        }
        return xml.substring(0, xml.length() - "</message>".length()) + "<x xmlns='" + NS_MEDIA + "' type='" + kind
            + "'>" + TextCodec.getInstance().encode(media) + "</x></message>";
    }

    /**
     * Decrypts what an OTR message carries besides its body, with the key the OTR session
     * handed over: a picture's image, a voice message's recording. Texts, stickers and GIFs
     * carry nothing else: their body is all.
     */
    public static void decryptModel(ChatMessageAction packet, byte[] signature) throws GeneralSecurityException {
        if (signature == null) {
            return;
        }
        DataEncryptor encryptor = new DataEncryptor(new SecretKeySpec(signature, "AES"));
        if (packet instanceof FileMessage && ((FileMessage) packet).getData().length > 0) {
            ((FileMessage) packet).setBytes(encryptor.decryptEax(new EncryptedMessage(((FileMessage) packet).getData())));
        } else if (packet instanceof VoiceChatEntry && ((VoiceChatEntry) packet).getAudio().length > 0) {
            ((VoiceChatEntry) packet).setAudio(encryptor.decryptEax(new EncryptedMessage(((VoiceChatEntry) packet).getAudio())));
        }
    }

    // ------------------------------------------------------------------ MUC and service discovery

    public static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    public static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    public static final String NS_MUC = "http://jabber.org/protocol/muc";
    public static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
    public static final String NS_MUC_OWNER = "http://jabber.org/protocol/muc#owner";
    public static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    public static final String NS_MUC_ROOMINFO = "http://jabber.org/protocol/muc#roominfo";
    public static final String NS_CONFERENCE = "jabber:x:conference";

    /** A disco query, or the answer to one with its features (XEP-0030). */
    public static String serializeDisco(DiscoIq iq) {
        StringBuilder sb = iqStart(iq);
        sb.append("<query xmlns='").append(escape(iq.getNamespace())).append("'");
        if (iq.getType() != StanzaKind.RESULT) {
            return sb.append("/></iq>").toString();
        }
        sb.append('>');
        for (String feature : iq.getFeatures()) {
            sb.append("<feature var='").append(escape(feature)).append("'/>");
        }
        return sb.append("</query></iq>").toString();
    }

    /** Enters a room (XEP-0045 7.2: password, history since the given time, own photo hash) or leaves it. */
    public static String serialize(MucPresence presence) {
        StringBuilder sb = new StringBuilder("<presence");
        appendAttr(sb, "id", presence.getId());
        appendAttr(sb, "to", presence.getTo().toString());
        if (presence.getType() == Packet.Kind.UNAVAILABLE) {
            return sb.append(" type='unavailable'/>").toString();
        }
        sb.append("><x xmlns='").append(NS_MUC).append("'>");
        // newJoin keeps the room password in the nickname and the photo hash in the stanza id
        if (!isEmpty(presence.getNickname())) {
            sb.append("<password>").append(escape(presence.getNickname())).append("</password>");
        }
        if (presence.getTimestamp() == Long.MAX_VALUE) {
            sb.append("<history maxstanzas='0'/>");
        } else {
            sb.append("<history since='").append(formatTime(presence.getTimestamp())).append("'/>");
        }
        sb.append("</x>");
        if (presence.getStanzaId() != null) {
            sb.append("<x xmlns='").append(NS_VCARD_UPDATE).append("'><photo>").append(escape(presence.getStanzaId())).append("</photo></x>");
        }
        return sb.append("</presence>").toString();
    }

    /**
     * The room IQs of the owner and admins: mode 2 gets the configuration form, a submit form
     * sends it, mode 0 destroys the room, mode 1 gets the list of one affiliation, mode 3
     * makes the JID kept as namespace a member.
     */
    public static String serialize(DataForm form) {
        // addressed to the room itself, never to an occupant
        StringBuilder sb = iqStart(new ContactPacket(form.getFrom(), form.getId(), new Jid(form.getTo().toBareJid()), form.getType(), true));
        int mode = form.getMode();
        if (mode == 1 || mode == 3) {
            sb.append("<query xmlns='").append(NS_MUC_ADMIN).append("'>");
            if (mode == 1) {
                sb.append("<item affiliation='").append(form.getElement()).append("'/>");
            } else {
                sb.append("<item affiliation='").append(Affiliation.MEMBER).append("' jid='").append(escape(form.getNamespace())).append("'/>");
            }
            return sb.append("</query></iq>").toString();
        }
        sb.append("<query xmlns='").append(NS_MUC_OWNER).append("'");
        if (mode == 2) {
            return sb.append("/></iq>").toString();
        }
        sb.append('>');
        if (mode == 0) {
            sb.append("<destroy/>");
        } else {
            sb.append("<x xmlns='").append(NS_DATA).append("' type='").append(form.getFormType()).append("'>");
            for (DataForm.Field2 field : form.getFields()) {
                sb.append("<field var='").append(escape(field.getName())).append("'");
                if (field.getType() != null) {
                    sb.append(" type='").append(field.getType()).append("'");
                }
                sb.append('>');
                for (String value : field.getValues()) {
                    sb.append("<value>").append(escape(value)).append("</value>");
                }
                sb.append("</field>");
            }
            sb.append("</x>");
        }
        return sb.append("</query></iq>").toString();
    }

    /**
     * An invitation. Mode 0 (the plain room JID) goes through the room (XEP-0045 mediated invitation), which makes
     * the invitee a member of a members-only room; the other modes go to the invitee (XEP-0249), with the room key
     * and the invitation type.
     */
    public static String serialize(Presence invite) {
        StringBuilder sb = new StringBuilder("<message");
        appendAttr(sb, "id", invite.getId());
        if (invite.getPriority() == 0) {
            appendAttr(sb, "to", invite.getShow());
            sb.append("><x xmlns='").append(NS_MUC_USER).append("'><invite");
            appendAttr(sb, "to", invite.getTo().toString());
            return sb.append("/></x></message>").toString();
        }
        appendAttr(sb, "to", invite.getTo().toString());
        sb.append("><x xmlns='").append(NS_CONFERENCE).append("'");
        appendAttr(sb, "jid", invite.getShow());
        appendAttr(sb, "password", invite.getStatus());
        appendAttr(sb, "key", invite.getNickname());
        appendAttr(sb, "mode", String.valueOf(invite.getPriority()));
        return sb.append("/></message>").toString();
    }

    private static Object parseMucIq(Element q, String id, Jid from, Jid to, StanzaKind kind) {
        String ns = q.getNamespaceURI();
        Element x = firstChild(q, "x");
        if (NS_DISCO_INFO.equals(ns) && (x == null || !NS_MUC_ROOMINFO.equals(formType(x)))) {
            DiscoIq iq = new DiscoIq(from, id, to, kind, true);
            for (Element identity : children(q, "identity")) {
                // the model keeps category and type swapped (see DiscoIq.hasConferenceService)
                iq.addIdentity(new DiscoIq.Identity(identity.getAttribute("type"), identity.getAttribute("category"), attr(identity, "name")));
            }
            for (Element feature : children(q, "feature")) {
                iq.addFeature(feature.getAttribute("var"));
            }
            if (x != null) {
                iq.setHolder(formFeatures(x));
            }
            return iq;
        }
        if (NS_DISCO_ITEMS.equals(ns)) {
            DiscoIq iq = new DiscoIq(from, id, to, kind, true);
            List<Jid> items = new ArrayList<Jid>();
            java.util.Set<DiscoIq.DiscoItem> discoItems = new java.util.HashSet<DiscoIq.DiscoItem>();
            for (Element item : children(q, "item")) {
                DiscoIq.DiscoItem discoItem = new DiscoIq.DiscoItem();
                discoItem.setJid(new Jid(item.getAttribute("jid")));
                discoItem.setName(attr(item, "name"));
                items.add(discoItem.getJid());
                discoItems.add(discoItem);
            }
            iq.setItems(items);
            iq.setDiscoItems(discoItems);
            return iq;
        }
        DataForm form = new DataForm(from, id, to, kind, true);
        if (x != null) {
            form.setFormType(DataForm.FormType.fromString(x.getAttribute("type")));
            form.setTitle(childText(x, "title"));
            form.setInstructions(childText(x, "instructions"));
            for (Element f : children(x, "field")) {
                DataForm.Field2 field = new DataForm.Field2();
                field.setName(f.getAttribute("var"));
                field.setType(DataForm.FieldType.fromString(f.getAttribute("type")));
                field.setDescription(attr(f, "label"));
                for (Element value : children(f, "value")) {
                    field.getValues().add(value.getTextContent());
                }
                for (Element o : children(f, "option")) {
                    DataForm.Option option = new DataForm.Option();
                    option.setLabel(attr(o, "label"));
                    option.setValue(childText(o, "value"));
                    field.getOptions().add(option);
                }
                form.getFields().add(field);
            }
        }
        for (Element item : children(q, "item")) {
            Affiliation affiliation = Affiliation.fromName(item.getAttribute("affiliation"));
            form.setElement(affiliation);
            if (isEmpty(item.getAttribute("jid")) || from == null) {
                continue;
            }
            Jid jid = new Jid(new Jid(item.getAttribute("jid")).toBareJid());
            EditableParticipant participant = new EditableParticipant(new Jid(from.toBareJid()), jid);
            // a listed member out of the room has no nickname: named by its local part, as when the room was created
            participant.setNickname(isEmpty(attr(item, "nick")) ? jid.getLocalPart() : attr(item, "nick"));
            participant.setAffiliation(affiliation);
            participant.setRole(Role.fromName(item.getAttribute("role")));
            form.addEntry(participant.toParticipant());
        }
        return form;
    }

    private static String formType(Element x) {
        for (Element field : children(x, "field")) {
            if ("FORM_TYPE".equals(field.getAttribute("var"))) {
                return childText(field, "value");
            }
        }
        return null;
    }

    /** An occupant's presence in a room (XEP-0045 <x muc#user>); other presences stay as they are. */
    private static Packet mucPresence(Element e, Packet p) {
        for (Element x : children(e, "x")) {
            if (!NS_MUC_USER.equals(x.getNamespaceURI())) {
                continue;
            }
            MucPresence presence = new MucPresence(p);
            presence.setAvatarHash(p.getAvatarHash());
            presence.setNickname(p.getFrom() == null ? null : p.getFrom().getResource());
            Element item = firstChild(x, "item");
            if (item != null) {
                presence.setActor(Affiliation.fromName(item.getAttribute("affiliation")));
                presence.setExtension(Role.fromName(item.getAttribute("role")));
                if (!isEmpty(item.getAttribute("jid"))) {
                    presence.setRoom(new Jid(item.getAttribute("jid")));
                }
            }
            List<String> codes = new ArrayList<String>();
            for (Element status : children(x, "status")) {
                codes.add(status.getAttribute("code"));
            }
            presence.setStatusCodes(codes);
            presence.setJoined(firstChild(x, "destroy") != null);
            return presence;
        }
        return p;
    }

    /** A direct invitation to a room (XEP-0249), or null. */
    private static Presence mucInvite(Element e) {
        for (Element x : children(e, "x")) {
            if (NS_CONFERENCE.equals(x.getNamespaceURI())) {
                Presence invite = new Presence(jid(e.getAttribute("from")), e.getAttribute("id"), jid(e.getAttribute("to")),
                    "error".equals(e.getAttribute("type")) ? StanzaKind.ERROR : null, true);
                invite.setShow(attr(x, "jid"));
                invite.setStatus(attr(x, "password"));
                invite.setNickname(attr(x, "key"));
                invite.setPriority((int) parseLong(attr(x, "mode"), 0));
                return invite;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ Jingle voice calls

    public static final String NS_JINGLE = "urn:xmpp:jingle:1";
    public static final String NS_JINGLE_RTP = "urn:xmpp:jingle:apps:rtp:1";
    public static final String NS_JINGLE_ICE = "urn:xmpp:jingle:transports:ice-udp:1";
    public static final String NS_CALL_KEY = "urn:xmpp:astrachat:call-key:0";

    /**
     * A Jingle call stanza (XEP-0166/0167/0176): the description carries the payload types, the transport the
     * ICE password (descriptionNamespace) and user fragment (transportNamespace) with the candidates; the
     * OTR-wrapped call key travels in its own element.
     */
    public static String serializeJingle(app.xmpp.JingleIq iq) {
        if (isFileTransfer(iq)) {
            return serializeFileTransfer(iq);
        }
        StringBuilder sb = new StringBuilder("<iq");
        appendAttr(sb, "id", iq.getId());
        if (iq.getStanzaTo() != null && !iq.getStanzaTo().isNullJid()) {
            appendAttr(sb, "to", iq.getStanzaTo().toString());
        }
        appendAttr(sb, "type", "set");
        sb.append("><jingle xmlns='").append(NS_JINGLE).append('\'');
        appendAttr(sb, "action", iq.getAction() == null ? null : iq.getAction().toString());
        appendAttr(sb, "sid", iq.getSessionId());
        if (iq.getFrom() != null && !iq.getFrom().isNullJid()) {
            appendAttr(sb, "initiator", iq.getFrom().toString());
        }
        if (iq.getTo() != null && !iq.getTo().isNullJid()) {
            appendAttr(sb, "responder", iq.getTo().toString());
        }
        sb.append('>');
        if (iq.getMedia() != null || !iq.getPayloadTypes().isEmpty() || !iq.getCandidates().isEmpty()
                || iq.getDescriptionNamespace() != null || iq.getTransportNamespace() != null) {
            sb.append("<content creator='initiator' name='voice' senders='both'>");
            sb.append("<description xmlns='").append(NS_JINGLE_RTP).append('\'');
            appendAttr(sb, "media", iq.getMedia());
            sb.append('>');
            for (app.xmpp.JingleIq.PayloadType type : iq.getPayloadTypes()) {
                sb.append("<payload-type");
                appendAttr(sb, "id", type.getId());
                appendAttr(sb, "name", type.getName());
                appendAttr(sb, "clockrate", String.valueOf(type.getClockRate()));
                sb.append("/>");
            }
            sb.append("</description><transport xmlns='").append(NS_JINGLE_ICE).append('\'');
            appendAttr(sb, "pwd", iq.getDescriptionNamespace());
            appendAttr(sb, "ufrag", iq.getTransportNamespace());
            sb.append('>');
            for (app.xmpp.IceCandidate c : iq.getCandidates()) {
                sb.append("<candidate");
                appendAttr(sb, "component", String.valueOf(c.getComponentId()));
                appendAttr(sb, "foundation", String.valueOf(c.getRemotePreference()));
                appendAttr(sb, "generation", String.valueOf(c.getGeneration()));
                appendAttr(sb, "id", String.valueOf(c.getLocalPreference()));
                appendAttr(sb, "ip", c.getIp());
                appendAttr(sb, "network", String.valueOf(c.getNetworkId()));
                appendAttr(sb, "port", String.valueOf(c.getPort()));
                appendAttr(sb, "priority", String.valueOf(c.getPriority()));
                appendAttr(sb, "protocol", c.getProtocol());
                appendAttr(sb, "type", c.getType() == null ? null : c.getType().toString());
                appendAttr(sb, "rel-addr", c.getRelAddr());
                if (c.getRelPort() != 0) {
                    appendAttr(sb, "rel-port", String.valueOf(c.getRelPort()));
                }
                sb.append("/>");
            }
            sb.append("</transport></content>");
        }
        if (iq.getReason() != null) {
            sb.append("<reason><").append(iq.getReason().toString()).append("/></reason>");
        }
        if (iq.getSessionInfo() != null) {
            sb.append("<key xmlns='").append(NS_CALL_KEY).append("'>").append(escape(iq.getSessionInfo())).append("</key>");
        }
        return sb.append("</jingle></iq>").toString();
    }

    private static app.xmpp.JingleIq parseJingle(Element jingle, String id, Jid from, Jid to, StanzaKind kind) {
        if (isFileJingle(jingle)) {
            return parseFileJingle(jingle, id, from, to, kind);
        }
        app.xmpp.JingleIq iq = new app.xmpp.JingleIq(from, id, to, kind, true);
        iq.setAction(app.xmpp.JingleIq.Action.fromString(attr(jingle, "action")));
        iq.setSessionId(attr(jingle, "sid"));
        iq.setFrom(attr(jingle, "initiator") != null ? new Jid(attr(jingle, "initiator")) : from);
        iq.setTo(attr(jingle, "responder") != null ? new Jid(attr(jingle, "responder")) : to);
        iq.setInitiator(iq.getFrom().toString());
        for (Element content : children(jingle, "content")) {
            Element description = firstChild(content, "description");
            if (description != null) {
                iq.setMedia(attr(description, "media"));
                for (Element type : children(description, "payload-type")) {
                    iq.addPayloadType(new app.xmpp.JingleIq.PayloadType(attr(type, "id"), attr(type, "name"),
                            (int) parseLong(attr(type, "clockrate"), 0)));
                }
            }
            Element transport = firstChild(content, "transport");
            if (transport != null) {
                iq.setDescriptionNamespace(attr(transport, "pwd"));
                iq.setTransportNamespace(attr(transport, "ufrag"));
                for (Element c : children(transport, "candidate")) {
                    iq.addCandidate(new app.xmpp.IceCandidate(new app.xmpp.IceCandidate.CandidateBuilder()
                            .setComponentId((int) parseLong(attr(c, "component"), 1))
                            .setRemotePreference((int) parseLong(attr(c, "foundation"), 0))
                            .setGeneration((int) parseLong(attr(c, "generation"), 0))
                            .setLocalPreference((int) parseLong(attr(c, "id"), 0))
                            .setIp(attr(c, "ip"))
                            .setNetworkId((int) parseLong(attr(c, "network"), 1))
                            .setPort((int) parseLong(attr(c, "port"), 0))
                            .setPriority(parseLong(attr(c, "priority"), 0))
                            .setProtocol(attr(c, "protocol"))
                            .setType(app.xmpp.IceCandidate.CandidateType.fromValue(attr(c, "type") == null ? "host" : attr(c, "type")))
                            .setRelAddr(attr(c, "rel-addr"))
                            .setRelPort((int) parseLong(attr(c, "rel-port"), 0))));
                }
            }
        }
        Element reason = firstChild(jingle, "reason");
        if (reason != null) {
            iq.setReason(app.xmpp.JingleIq.Reason.fromString(firstChildName(reason)));
        }
        Element key = firstChild(jingle, "key");
        if (key != null) {
            iq.setSessionInfo(key.getTextContent());
        }
        return iq;
    }

    // ------------------------------------------------------------------ file transfer

    public static final String NS_JINGLE_FT = "urn:xmpp:jingle:apps:file-transfer:4";
    public static final String NS_JINGLE_S5B = "urn:xmpp:jingle:transports:s5b:1";
    public static final String NS_JINGLE_IBB = "urn:xmpp:jingle:transports:ibb:1";
    public static final String NS_HASHES = "urn:xmpp:hashes:2";
    public static final String NS_BYTESTREAMS = "http://jabber.org/protocol/bytestreams";
    public static final String NS_IBB = "http://jabber.org/protocol/ibb";
    public static final String NS_HTTP_UPLOAD = "urn:xmpp:http:upload:0";
    public static final String NS_OOB = "jabber:x:oob";

    /** The Jingle file-transfer stanzas are the ones its factories mark (senders "a-file-offer" / "ex", or checksums). */
    private static boolean isFileTransfer(app.xmpp.JingleIq iq) {
        return "a-file-offer".equals(iq.getSenders()) || "ex".equals(iq.getSenders()) || !iq.getAttributes().isEmpty();
    }

    /**
     * A Jingle file transfer stanza (XEP-0234 with the SOCKS5 (XEP-0260) or in-band (XEP-0261)
     * transport): the offer and its answer with the file and the stream hosts, the candidate
     * used / candidate error / activated notes, the switch to in-band with its block size, and
     * the checksums (session-info).
     */
    private static String serializeFileTransfer(app.xmpp.JingleIq iq) {
        StringBuilder sb = new StringBuilder("<iq");
        appendAttr(sb, "id", iq.getId());
        if (iq.getStanzaTo() != null && !iq.getStanzaTo().isNullJid()) {
            appendAttr(sb, "to", iq.getStanzaTo().toString());
        }
        sb.append(" type='set'><jingle xmlns='").append(NS_JINGLE).append('\'');
        app.xmpp.JingleIq.Action action = iq.getAction();
        appendAttr(sb, "action", action.toString());
        appendAttr(sb, "sid", iq.getSessionId());
        if (iq.getFrom() != null && action == app.xmpp.JingleIq.Action.SESSION_INITIATE) {
            appendAttr(sb, "initiator", iq.getFrom().toString());
        } else if (iq.getFrom() != null && action == app.xmpp.JingleIq.Action.SESSION_ACCEPT) {
            appendAttr(sb, "responder", iq.getFrom().toString());
        }
        sb.append('>');
        if (action == app.xmpp.JingleIq.Action.SESSION_INFO) {
            sb.append("<checksum xmlns='").append(NS_JINGLE_FT).append("' creator='initiator'");
            appendAttr(sb, "name", iq.getName());
            sb.append("><file>");
            for (Map.Entry<String, String> hash : iq.getAttributes().entrySet()) {
                sb.append("<hash xmlns='").append(NS_HASHES).append("' algo='").append(escape(hash.getKey())).append("'>")
                    .append(escape(hash.getValue())).append("</hash>");
            }
            return sb.append("</file></checksum></jingle></iq>").toString();
        }
        sb.append("<content creator='initiator'");
        appendAttr(sb, "name", iq.getContentName());
        sb.append(" senders='initiator'>");
        unnamed.FileTransfer file = iq.getTransport();
        if (file != null) {
            sb.append("<description xmlns='").append(NS_JINGLE_FT).append("'><file>");
            if (file.fileId != null) {
                sb.append("<media-type>").append(escape(file.fileId)).append("</media-type>");
            }
            sb.append("<name>").append(escape(file.name)).append("</name><size>").append(file.size).append("</size>");
            sb.append("</file></description>");
        }
        if (iq.getSsrc() > 0) {
            // in-band bytestream: block size and stream id
            sb.append("<transport xmlns='").append(NS_JINGLE_IBB).append("' block-size='").append(iq.getSsrc()).append('\'');
            appendAttr(sb, "sid", iq.getContentName());
            sb.append("/>");
        } else {
            sb.append("<transport xmlns='").append(NS_JINGLE_S5B).append('\'');
            appendAttr(sb, "sid", iq.getSessionId());
            appendAttr(sb, "dstaddr", iq.getResponder());
            appendAttr(sb, "mode", iq.getDescription());
            sb.append('>');
            for (app.xmpp.IceCandidate c : iq.getSortedCandidates()) {
                sb.append("<candidate");
                appendAttr(sb, "cid", c.getUfrag());
                appendAttr(sb, "host", c.getPassword());
                appendAttr(sb, "jid", c.getJid() == null ? null : c.getJid().toString());
                appendAttr(sb, "port", String.valueOf(c.getPort()));
                appendAttr(sb, "priority", String.valueOf(c.getPriority()));
                appendAttr(sb, "type", c.getType() == null ? null : c.getType().toString());
                sb.append("/>");
            }
            if (!isEmpty(iq.getAlternativeSession())) {
                sb.append("<candidate-used cid='").append(escape(iq.getAlternativeSession())).append("'/>");
            } else if (!isEmpty(iq.getReasonText())) {
                sb.append("<activated cid='").append(escape(iq.getReasonText())).append("'/>");
            } else if (iq.isInitiated()) {
                sb.append("<candidate-error/>");
            }
            sb.append("</transport>");
        }
        sb.append("</content>");
        if (iq.getSessionInfo() != null) {
            sb.append("<key xmlns='").append(NS_CALL_KEY).append("'>").append(escape(iq.getSessionInfo())).append("</key>");
        }
        if (iq.getTimestamp() != Long.MAX_VALUE && iq.getTimestamp() > 0) {
            sb.append("<burn xmlns='").append(NS_BURN).append("' expires='").append(iq.getTimestamp()).append("'/>");
        }
        return sb.append("</jingle></iq>").toString();
    }

    private static boolean isFileJingle(Element jingle) {
        for (Element content : children(jingle, "content")) {
            Element transport = firstChild(content, "transport");
            if (firstChild(content, "description") != null && NS_JINGLE_FT.equals(firstChild(content, "description").getNamespaceURI())
                    || transport != null && (NS_JINGLE_S5B.equals(transport.getNamespaceURI()) || NS_JINGLE_IBB.equals(transport.getNamespaceURI()))) {
                return true;
            }
        }
        Element checksum = firstChild(jingle, "checksum");
        return checksum != null && NS_JINGLE_FT.equals(checksum.getNamespaceURI());
    }

    private static app.xmpp.JingleIq parseFileJingle(Element jingle, String id, Jid from, Jid to, StanzaKind kind) {
        app.xmpp.JingleIq iq = new app.xmpp.JingleIq(from, id, to, kind, true);
        iq.setAction(app.xmpp.JingleIq.Action.fromString(attr(jingle, "action")));
        iq.setSessionId(attr(jingle, "sid"));
        iq.setFrom(attr(jingle, "initiator") != null ? new Jid(attr(jingle, "initiator")) : from);
        iq.setTo(attr(jingle, "responder") != null ? new Jid(attr(jingle, "responder")) : to);
        iq.setInitiator(iq.getFrom().toString());
        for (Element content : children(jingle, "content")) {
            iq.setContentName(attr(content, "name"));
            Element file = firstChild(firstChild(content, "description"), "file");
            if (file != null) {
                iq.setTransport(new unnamed.FileTransfer(childText(file, "name"), null,
                    (int) parseLong(childText(file, "size"), 0), childText(file, "media-type")));
            }
            Element transport = firstChild(content, "transport");
            if (transport != null && NS_JINGLE_IBB.equals(transport.getNamespaceURI())) {
                iq.setSsrc((int) parseLong(attr(transport, "block-size"), 0));
                if (attr(transport, "sid") != null) {
                    iq.setContentName(attr(transport, "sid"));
                }
            } else if (transport != null) {
                iq.setResponder(attr(transport, "dstaddr"));
                iq.setDescription(attr(transport, "mode") != null ? attr(transport, "mode") : "tcp");
                for (Element c : children(transport, "candidate")) {
                    iq.addSortedCandidate(new app.xmpp.IceCandidate(new app.xmpp.IceCandidate.CandidateBuilder()
                        .setUfrag(attr(c, "cid"))
                        .setPassword(attr(c, "host"))
                        .setJid(jid(attr(c, "jid")))
                        .setPort((int) parseLong(attr(c, "port"), 0))
                        .setPriority(parseLong(attr(c, "priority"), 0))
                        .setType(app.xmpp.IceCandidate.CandidateType.fromValue(attr(c, "type") == null ? "direct" : attr(c, "type")))));
                }
                Element used = firstChild(transport, "candidate-used");
                Element activated = firstChild(transport, "activated");
                if (used != null) {
                    iq.setAlternativeSession(attr(used, "cid"));
                } else if (activated != null) {
                    iq.setReasonText(attr(activated, "cid"));
                } else if (firstChild(transport, "candidate-error") != null) {
                    iq.setInitiated(true);
                }
            }
        }
        Element checksum = firstChild(jingle, "checksum");
        if (checksum != null) {
            iq.setName(attr(checksum, "name"));
            for (Element hash : children(firstChild(checksum, "file"), "hash")) {
                iq.putAttribute(hash.getAttribute("algo"), hash.getTextContent());
            }
        }
        Element reason = firstChild(jingle, "reason");
        if (reason != null) {
            iq.setReason(app.xmpp.JingleIq.Reason.fromString(firstChildName(reason)));
        }
        Element key = firstChild(jingle, "key");
        if (key != null) {
            iq.setSessionInfo(key.getTextContent());
        }
        Element burn = firstChild(jingle, "burn");
        if (burn != null) {
            iq.setTimestamp(parseLong(attr(burn, "expires"), -1));
        }
        return iq;
    }

    /** A block of an in-band bytestream (XEP-0047 2.2): its sequence number and stream id, the data in base64. */
    public static String serializeIbbOpen(app.xmpp.SequenceElement block) {
        StringBuilder sb = iqStart(block);
        sb.append("<data xmlns='").append(NS_IBB).append("' seq='").append(block.getSequence()).append('\'');
        appendAttr(sb, "sid", block.getHash());
        return sb.append('>').append(escape(block.getPayload())).append("</data></iq>").toString();
    }

    /** Opens an in-band bytestream (XEP-0047 2.1): block size, stream id, stanza kind. */
    public static String serializeIbbData(app.xmpp.StreamElement open) {
        StringBuilder sb = iqStart(open);
        sb.append("<open xmlns='").append(NS_IBB).append("' block-size='").append(open.getSequence()).append('\'');
        appendAttr(sb, "sid", open.getPayload());
        appendAttr(sb, "stanza", open.getHash());
        return sb.append("/></iq>").toString();
    }

    /** Asks the proxy to activate the bytestream towards the target (XEP-0065 6.3.5). */
    public static String serializeActivation(app.xmpp.ProxyActivation activation) {
        StringBuilder sb = iqStart(activation);
        sb.append("<query xmlns='").append(NS_BYTESTREAMS).append('\'');
        appendAttr(sb, "sid", activation.getSid());
        sb.append("><activate>").append(escape(String.valueOf(activation.getTarget()))).append("</activate>");
        return sb.append("</query></iq>").toString();
    }

    /** Requests an upload slot (XEP-0363 4): file name, size and content type. */
    public static String serializeUploadRequest(app.xmpp.UploadSlot slot) {
        StringBuilder sb = iqStart(slot);
        sb.append("<request xmlns='").append(NS_HTTP_UPLOAD).append('\'');
        appendAttr(sb, "filename", slot.getUploadUrl());
        appendAttr(sb, "size", String.valueOf(slot.getMaxSize()));
        appendAttr(sb, "content-type", slot.getDownloadUrl());
        return sb.append("/></iq>").toString();
    }

    /** The message that hands the uploaded file's URL to the peer: the URL as body and as out-of-band data (XEP-0066). */
    public static String serializeUploadSlot(unnamed.FileTransferModel upload) {
        Message m = upload.getEntry();
        StringBuilder sb = new StringBuilder("<message");
        appendAttr(sb, "id", m.getId());
        if (m.getFrom() != null && !m.getFrom().isNullJid()) {
            appendAttr(sb, "to", m.getFrom().toString());
        }
        appendAttr(sb, "type", m.getType() == null ? "chat" : m.getType().toString());
        sb.append("><body>").append(escape(upload.getFileName())).append("</body>");
        sb.append("<x xmlns='").append(NS_OOB).append("'><url>").append(escape(upload.getFileName())).append("</url></x>");
        if (m.getType() != Message.MessageType.GROUPCHAT) {
            sb.append("<request xmlns='").append(NS_RECEIPTS).append("'/>");
        }
        if (m.getExpiry() != Long.MAX_VALUE && m.getExpiry() > 0) {
            sb.append("<burn xmlns='").append(NS_BURN).append("' expires='").append(m.getExpiry()).append("'/>");
        }
        return sb.append("</message>").toString();
    }

    /** The IQs of the bytestreams: an in-band open or block, a proxy's stream host, an upload slot; null for others. */
    private static Object parseTransferIq(Element q, String id, Jid from, Jid to, StanzaKind kind) {
        String ns = q.getNamespaceURI();
        if (NS_IBB.equals(ns) && "data".equals(q.getLocalName())) {
            app.xmpp.SequenceElement block = new app.xmpp.SequenceElement(from, id, to, kind, true);
            block.setSequence((int) parseLong(attr(q, "seq"), 0));
            block.setHash(attr(q, "sid"));
            block.setPayload(q.getTextContent().trim());
            return block;
        }
        if (NS_IBB.equals(ns) && "open".equals(q.getLocalName())) {
            app.xmpp.StreamElement open = new app.xmpp.StreamElement(from, id, to, kind, true);
            open.setSequence((int) parseLong(attr(q, "block-size"), 0));
            open.setPayload(attr(q, "sid"));
            open.setHash(attr(q, "stanza"));
            return open;
        }
        if (NS_BYTESTREAMS.equals(ns) && kind == StanzaKind.RESULT) {
            DiscoIq iq = new DiscoIq(from, id, to, kind, true);
            java.util.Set<DiscoIq.DiscoItem> hosts = new java.util.HashSet<DiscoIq.DiscoItem>();
            for (Element host : children(q, "streamhost")) {
                DiscoIq.DiscoItem item = new DiscoIq.DiscoItem();
                item.setJid(new Jid(host.getAttribute("jid")));
                item.setName(attr(host, "host"));
                item.setPriority((int) parseLong(attr(host, "port"), 1080));
                hosts.add(item);
            }
            iq.setDiscoItems(hosts);
            return iq;
        }
        if (NS_HTTP_UPLOAD.equals(ns) && "slot".equals(q.getLocalName())) {
            app.xmpp.Envelope slot = new app.xmpp.Envelope(from, id, to, kind, true);
            Element put = firstChild(q, "put");
            Element get = firstChild(q, "get");
            Map<String, String> headers = new HashMap<String, String>();
            for (Element header : children(put, "header")) {
                headers.put(header.getAttribute("name"), header.getTextContent().trim());
            }
            slot.setSourceAddress(put == null ? null : net.jalvovia.Url.parse(put.getAttribute("url")));
            slot.setTargetAddress(get == null ? null : net.jalvovia.Url.parse(get.getAttribute("url")));
            slot.setAttributes(headers);
            return slot;
        }
        return null;
    }

    /** The extended disco#info form (XEP-0128): one ServerSettings per field, var as host, values as aliases. */
    private static DiscoIq.FeatureSet formFeatures(Element x) {
        DiscoIq.FeatureSet set = new DiscoIq.FeatureSet();
        for (Element f : children(x, "field")) {
            unnamed.ServerSettings field = new unnamed.ServerSettings();
            field.setHost(f.getAttribute("var"));
            field.setUsername(attr(f, "type"));
            ArrayList<String> values = new ArrayList<String>();
            for (Element value : children(f, "value")) {
                values.add(value.getTextContent());
            }
            field.setAliases(values);
            set.getFeatures().add(field);
        }
        return set;
    }

    // ------------------------------------------------------------------ helpers

    private static StringBuilder iqStart(ContactPacket packet) {
        StringBuilder sb = new StringBuilder("<iq");
        appendAttr(sb, "id", packet.getId());
        if (packet.getTo() != null && !packet.getTo().isNullJid()) {
            appendAttr(sb, "to", packet.getTo().toString());
        }
        appendAttr(sb, "type", typeName(packet.getType()));
        return sb.append('>');
    }

    private static String typeName(StanzaKind kind) {
        if (kind == StanzaKind.GET) {
            return "get";
        } else if (kind == StanzaKind.RESULT || kind == StanzaKind.APPROVED) {
            return "result";
        } else if (kind == StanzaKind.ERROR) {
            return "error";
        }
        return "set";
    }

    private static StanzaKind kindOf(String type) {
        if ("get".equals(type)) {
            return StanzaKind.GET;
        } else if ("result".equals(type)) {
            return StanzaKind.RESULT;
        } else if ("error".equals(type)) {
            return StanzaKind.ERROR;
        }
        return StanzaKind.SET;
    }

    private static Packet.Kind presenceKind(String type) {
        if (type == null || type.length() == 0) {
            return Packet.Kind.DEFAULT;
        }
        for (Packet.Kind kind : Packet.Kind.values()) {
            if (kind.name().equalsIgnoreCase(type)) {
                return kind;
            }
        }
        return Packet.Kind.DEFAULT;
    }

    private static void appendAttr(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append(' ').append(name).append("='").append(escape(value)).append('\'');
        }
    }

    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\'': sb.append("&apos;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static Jid jid(String value) {
        return isEmpty(value) ? null : new Jid(value);
    }

    /** A missing address as the null address (Jid.nullJid()), which the managers compare safely. */
    private static Jid orNull(Jid jid) {
        return jid == null ? Jid.nullJid() : jid;
    }

    private static String attr(Element e, String name) {
        String value = name.startsWith("xml:") ? e.getAttributeNS("http://www.w3.org/XML/1998/namespace", name.substring(4))
            : e.getAttribute(name);
        return isEmpty(value) ? null : value;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<Element>();
        if (parent == null) {
            return list;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstChild(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String firstChildName(Element parent) {
        Element e = firstChild(parent, null);
        return e == null ? "" : e.getLocalName();
    }

    private static String childText(Element parent, String localName) {
        Element e = firstChild(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    private static long parseLong(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** XEP-0082 date-time, UTC. */
    public static String formatTime(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Reads a XEP-0082 date-time (fraction and zone optional); Long.MIN_VALUE if it is not one. */
    public static long parseTime(String s) {
        if (s == null || s.length() < 19) {
            return Long.MIN_VALUE;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long t = f.parse(s.substring(0, 19)).getTime();
            int i = 19;
            if (i < s.length() && s.charAt(i) == '.') {
                int start = ++i;
                while (i < s.length() && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                String frac = (s.substring(start, i) + "000").substring(0, 3);
                t += Integer.parseInt(frac);
            }
            if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                int sign = s.charAt(i) == '+' ? 1 : -1;
                int hours = Integer.parseInt(s.substring(i + 1, i + 3));
                int minutes = Integer.parseInt(s.substring(i + 4, i + 6));
                t -= sign * (hours * 3600000L + minutes * 60000L);
            }
            return t;
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }
}
