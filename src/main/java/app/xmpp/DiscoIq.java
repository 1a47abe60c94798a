/*
 * Represents a service discovery query or its result: a namespace string plus collected features,
 * identities, item JIDs, named items and a feature holder. Three factories build GET queries for
 * the disco info, disco items or bytestreams namespace through one shared helper, and a fourth
 * builds a RESULT with a given feature set. The capability checks only read features and
 * identities, so addFeature and addIdentity (or the result factory) must run first for any of them
 * to return true.
 */
package app.xmpp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import sasl.Jid;
import unnamed.ServerSettings;

public class DiscoIq extends ContactPacket {
    /**
     * Every collection starts empty, so the checks on a fresh instance return false.
     */
    private Set<String> features = new HashSet();
    private List<Identity> identities = new ArrayList();
    private List<Jid> items = new ArrayList();
    private String namespace;
    private Set<DiscoItem> discoItems = new HashSet();
    private FeatureSet holder;

    /**
     * Keeps Object's equals and hashCode, so the discoItems set compares by identity and keeps two
     * items with the same JID.
     */
    public static final class DiscoItem {
        Jid jid;
        String name;
        int priority;

        public void setName(String name) {
            this.name = name;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getName() {
            return this.name;
        }

        public int getPriority() {
            return this.priority;
        }

        public void setJid(Jid jid) {
            this.jid = jid;
        }

        public Jid getJid() {
            return this.jid;
        }
    }

    /**
     * Wraps a set of server settings so it can be stored as one holder value.
     */
    public static final class FeatureSet {
        private HashSet<ServerSettings> features = new HashSet();

        public HashSet<ServerSettings> getFeatures() {
            return this.features;
        }

        public void setFeatures(HashSet<ServerSettings> features) {
            this.features = features;
        }
    }

    public static final class Identity {
        private String category;
        private String name;
        private String type;

        public Identity(String category, String type, String name) {
            this.category = category;
            this.type = type;
            this.name = name;
        }

        public String getCategory() {
            return this.category;
        }

        public String getType() {
            return this.type;
        }
    }

    public DiscoIq(Jid from, String id, Jid to, StanzaKind kind, boolean hasChildren) {
        super(from, id, to, kind, hasChildren);
    }

    public static DiscoIq newInfoQuery(String id, Jid to) {
        return newQuery(id, to, "http://jabber.org/protocol/disco#info");
    }

    public static DiscoIq newItemsQuery(String id, Jid to) {
        return newQuery(id, to, "http://jabber.org/protocol/disco#items");
    }

    public static DiscoIq newBytestreamsQuery(String id, Jid to) {
        return newQuery(id, to, "http://jabber.org/protocol/bytestreams");
    }

    /**
     * Shared by the three query factories: a GET with a null sender and the given namespace.
     */
    private static DiscoIq newQuery(String id, Jid to, String namespace) {
        DiscoIq iq = new DiscoIq(null, id, to, StanzaKind.GET, true);
        iq.namespace = namespace;
        return iq;
    }

    /**
     * Builds a RESULT in the disco info namespace and keeps the caller's set itself, so later
     * addFeature calls write into that set.
     */
    public static DiscoIq newInfoQueryWithFeatures(String id, Jid to, Set<String> features) {
        DiscoIq iq = new DiscoIq(null, id, to, StanzaKind.RESULT, true);
        iq.features = features;
        iq.namespace = "http://jabber.org/protocol/disco#info";
        return iq;
    }

    public Set<String> getFeatures() {
        return this.features;
    }

    public void addFeature(String feature) {
        this.features.add(feature);
    }

    /**
     * True only when all three Jingle features are present: the base protocol, RTP applications
     * and RTP audio.
     */
    public boolean supportsJingle() {
        return this.features.contains("urn:xmpp:jingle:1") && this.features.contains("urn:xmpp:jingle:apps:rtp:1") && this.features.contains("urn:xmpp:jingle:apps:rtp:audio");
    }

    /**
     * Needs one identity with category text and type conference, plus the MUC feature anywhere in
     * the set; an identity with a null category or type is skipped. Example: a text/conference
     * identity without the MUC feature gives false.
     */
    public boolean hasConferenceService() {
        Iterator iterator = this.identities.iterator();
        while (iterator.hasNext()) {
            Identity i = (Identity) iterator.next();
            if (i.getCategory() != null && i.getCategory().equals("text") && i.getType() != null && i.getType().equals("conference") && this.features.contains("http://jabber.org/protocol/muc")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once any identity has type proxy and the bytestreams feature is present; the category
     * is not checked.
     */
    public boolean hasProxy() {
        Iterator iterator = this.identities.iterator();
        while (iterator.hasNext()) {
            Identity i = (Identity) iterator.next();
            if (i.type.equals("proxy") && this.features.contains("http://jabber.org/protocol/bytestreams")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same pattern as hasProxy, with type store and the HTTP upload feature.
     */
    public boolean supportsHttpUpload() {
        Iterator iterator = this.identities.iterator();
        while (iterator.hasNext()) {
            Identity i = (Identity) iterator.next();
            if (i.type.equals("store") && this.features.contains("urn:xmpp:http:upload:0")) {
                return true;
            }
        }
        return false;
    }

    public List<Jid> getItems() {
        return this.items;
    }

    public void addIdentity(Identity identity) {
        this.identities.add(identity);
    }

    public void setItems(List<Jid> items) {
        this.items = items;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public void setDiscoItems(Set<DiscoItem> discoItems) {
        this.discoItems = discoItems;
    }

    public Set<DiscoItem> getDiscoItems() {
        return this.discoItems;
    }

    public void setHolder(FeatureSet holder) {
        this.holder = holder;
    }

    public FeatureSet getHolder() {
        return this.holder;
    }
}
