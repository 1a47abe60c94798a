/*
 * Models connectivity candidates for a Jingle session and the pairing of a local candidate with a
 * remote one. Static factories build the common kinds and fix each candidate's priority once, at
 * creation, from its type and local preference. The builder path instead copies a caller-supplied
 * priority unchanged. CandidatePair combines two candidate priorities into one 64-bit pair
 * priority, oriented by whether this side is controlling, and tracks the pair's check state.
 * CandidatePriorityComparator orders candidates from the highest priority down, and the priority
 * code compares CandidateType constants by identity.
 */
package app.xmpp;

import java.io.Serializable;
import java.util.Comparator;

import sasl.Jid;

public class IceCandidate {

    /**
     * ufrag, password and jid are set only by the direct, proxy and assisted factories and by the
     * builder. Host and server-reflexive candidates leave them null.
     */
    private String ufrag;
    private String password;
    private String ip;
    private int port;
    /**
     * Only createSrflx and the builder set the related address and port; otherwise they stay null
     * and 0.
     */
    private String relAddr;
    private int relPort;
    private CandidateType type;
    /**
     * Fixed at construction, either by a factory or copied from the builder. Nothing recomputes it
     * later, and there is no setter.
     */
    private long priority;
    private String protocol;
    private int localPreference;
    private int remotePreference;
    private int networkId;
    private int componentId;
    private int generation;
    private Jid jid;

    /**
     * Builds a UDP host candidate on component 1, network 1, generation 0, and mirrors the local
     * preference into the remote one. The priority is computed last because computeHostPriority
     * reads type and localPreference, which must already be set.
     */
    public static IceCandidate createHost(String ip, int port, int localPref) {
        IceCandidate candidate = new IceCandidate();
        candidate.ip = ip;
        candidate.port = port;
        candidate.localPreference = localPref;
        candidate.componentId = 1;
        candidate.networkId = 1;
        candidate.generation = 0;
        candidate.type = CandidateType.HOST;
        candidate.remotePreference = localPref;
        candidate.protocol = "udp";
        candidate.priority = candidate.computeHostPriority();
        return candidate;
    }

    /**
     * Built like createHost, but typed SRFLX on component 2 and keeping the related address.
     * computeHostPriority then takes its non-HOST branch, so for localPref 10 the priority is
     * 1694498806 rather than a host's 2130706422.
     */
    public static IceCandidate createSrflx(String ip, int port, String relAddr, int relPort, int localPref) {
        IceCandidate candidate = new IceCandidate();
        candidate.ip = ip;
        candidate.port = port;
        candidate.localPreference = localPref;
        candidate.networkId = 1;
        candidate.componentId = 2;
        candidate.generation = 0;
        candidate.type = CandidateType.SRFLX;
        candidate.remotePreference = localPref;
        candidate.relAddr = relAddr;
        candidate.relPort = relPort;
        candidate.protocol = "udp";
        candidate.priority = candidate.computeHostPriority();
        return candidate;
    }

    /**
     * The component argument is stored in port, and componentId stays 0; ip, protocol and both
     * preferences are left unset. The priority comes from computeTypePriority, here 126 * 65536 =
     * 8257536.
     */
    public static IceCandidate createDirect(String ufrag, String password, Jid jid, int component) {
        IceCandidate candidate = new IceCandidate();
        candidate.ufrag = ufrag;
        candidate.password = password;
        candidate.jid = jid;
        candidate.port = component;
        candidate.type = CandidateType.DIRECT;
        candidate.priority = candidate.computeTypePriority();
        return candidate;
    }

    /**
     * Same as createDirect apart from the type. That lowers the priority to 10 * 65536 = 655360,
     * so a proxy candidate sorts after direct and assisted ones.
     */
    public static IceCandidate createProxy(String ufrag, String password, Jid jid, int component) {
        IceCandidate candidate = new IceCandidate();
        candidate.ufrag = ufrag;
        candidate.password = password;
        candidate.jid = jid;
        candidate.port = component;
        candidate.type = CandidateType.PROXY;
        candidate.priority = candidate.computeTypePriority();
        return candidate;
    }

    /**
     * Assisted candidates get 120 * 65536 = 7864320, which places them between direct and proxy.
     */
    public static IceCandidate createAssisted(String ufrag, String password, Jid jid, int component) {
        IceCandidate candidate = new IceCandidate();
        candidate.ufrag = ufrag;
        candidate.password = password;
        candidate.jid = jid;
        candidate.port = component;
        candidate.type = CandidateType.ASSISTED;
        candidate.priority = candidate.computeTypePriority();
        return candidate;
    }

    /**
     * Leaves every field at its default: null type and priority 0.
     */
    public IceCandidate() {
    }

    /**
     * Copies every builder field verbatim, including priority, which is not derived from type or
     * preferences here. A builder without setPriority therefore yields priority 0, and the
     * candidate sorts last under CandidatePriorityComparator.
     */
    public IceCandidate(CandidateBuilder builder) {
        this.generation = builder.generation;
        this.port = builder.port;
        this.protocol = builder.protocol;
        this.componentId = builder.componentId;
        this.networkId = builder.networkId;
        this.ip = builder.ip;
        this.priority = builder.priority;
        this.type = builder.type;
        this.localPreference = builder.localPreference;
        this.remotePreference = builder.remotePreference;
        this.ip = builder.ip;
        this.port = builder.port;
        this.relAddr = builder.relAddr;
        this.relPort = builder.relPort;
        this.priority = builder.priority;
        this.jid = builder.jid;
        this.ufrag = builder.ufrag;
        this.password = builder.password;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public long getPriority() {
        return priority;
    }

    public int getRemotePreference() {
        return remotePreference;
    }

    public String getProtocol() {
        return protocol;
    }

    public CandidateType getType() {
        return type;
    }

    public int getLocalPreference() {
        return localPreference;
    }

    public String getUfrag() {
        return ufrag;
    }

    public String getPassword() {
        return password;
    }

    public Jid getJid() {
        return jid;
    }

    public String getRelAddr() {
        return relAddr;
    }

    public int getRelPort() {
        return relPort;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getComponentId() {
        return componentId;
    }

    public int getGeneration() {
        return generation;
    }

    /**
     * Adds three terms: 2^24 times the type preference (126 for HOST, 100 for any other type), a
     * fixed 2^8 * 65535 = 16776960, and 256 minus the local preference. For a host with localPref
     * 10: 2113929216 + 16776960 + 246 = 2130706422. A larger local preference therefore lowers the
     * priority, and a localPref above 256 makes the last term negative. The type test is by
     * reference, so type must be one of the CandidateType constants.
     */
    private long computeHostPriority() {
        long typePref = type == CandidateType.HOST ? 126 : 100;
        double priority = Math.pow(2, 24) * (double) typePref + Math.pow(2, 8) * 65535.0d;
        priority = priority + Math.pow(2, 0) * (double) (256 - localPreference);
        return (long) priority;
    }

    /**
     * Maps DIRECT, ASSISTED, TUNNEL and PROXY to preferences 126, 120, 110 and 10, then scales by
     * 2^16. Any other type, including HOST, SRFLX or null, gives 0. For example, TUNNEL yields 110
     * * 65536 = 7208960.
     */
    private long computeTypePriority() {
        long typePref = 0;
        if (type == CandidateType.DIRECT) {
            typePref = 126;
        } else if (type == CandidateType.ASSISTED) {
            typePref = 120;
        } else if (type == CandidateType.TUNNEL) {
            typePref = 110;
        } else if (type == CandidateType.PROXY) {
            typePref = 10;
        }

        double priority = Math.pow(2, 16) * (double) typePref;
        priority += (double) 0;

        return (long) priority;
    }

    /**
     * Orders candidates by descending priority and backs the sorted candidate set in JingleIq.
     * compare casts both arguments, so any non-IceCandidate object raises ClassCastException.
     */
    public static class CandidatePriorityComparator implements Serializable, Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            IceCandidate candidate1 = (IceCandidate) o1;
            IceCandidate candidate2 = (IceCandidate) o2;

            return comparePriority(candidate1, candidate2);
        }

        // Higher priority first; equal priorities never compare as equal, so a sorted set keeps both
        public int comparePriority(IceCandidate candidate1, IceCandidate candidate2) {
            long p1 = candidate1.getPriority();
            long p2 = candidate2.getPriority();

            if (p1 < p2)
                return 1;
            else if (p1 == p2)
                return 1;
            else
                return -1;
        }
    }

    /**
     * Holds one local/remote pairing whose priority and componentSum are fixed at construction.
     * setLocal swaps the local candidate but leaves both values as computed from the original one.
     */
    public static final class CandidatePair {

        private long priority;
        private IceCandidate local;
        private IceCandidate remote;
        private CandidatePairState state;
        /**
         * A plain int flag; it stays 0 until setNominated is called.
         */
        private int nominated;
        private int componentSum;

        public CandidatePair(IceCandidate local, IceCandidate remote, boolean controlling) {
            this.local = local;
            this.remote = remote;
            // The controlling side's candidate is always passed first. As a result, the tie bit in
            // computePriority is 1 only when the controlling side's priority is the higher of the
            // two.
            this.priority = controlling ? computePriority(local, remote) :
                    computePriority(remote, local);
            // Every new pair starts FROZEN; only setState moves it on.
            state = CandidatePairState.FROZEN;
            // Factory-built direct, proxy and assisted candidates have componentId 0. The sum is
            // therefore nonzero only through host (1) and server-reflexive (2) candidates; a host
            // paired with an srflx gives 3.
            this.componentSum = local.componentId + remote.componentId;
        }

        /**
         * Worked example with first DIRECT 8257536 and second PROXY 655360. min is 655360, so 2^32
         * * 655360 = 2814749767106560. Adding 2 * 8257536 = 16515072 gives 2814749783621632, and
         * since first is higher, 1 more gives 2814749783621633. The min term dominates, so a pair
         * ranks by its weaker candidate.
         */
        public long computePriority(IceCandidate first, IceCandidate second) {
            //pair priority = 2^32*min(G,D) + 2*max(G,D) + (G>D?1:0)
            long minp = Math.min(first.priority, second.priority);
            long maxp = Math.max(first.priority, second.priority);

            long pairPriority = (long) Math.pow(2, 32) * minp + 2 * maxp + (first.priority > second.priority ? 1 : 0);
            return pairPriority;
        }

        public void setState(CandidatePairState state) {
            this.state = state;
        }

        public void setLocal(IceCandidate candidate) {
            this.local = candidate;
        }

        public void setNominated(int value) {
            nominated = value;
        }

        public long getPriority() {
            return priority;
        }

        public IceCandidate getLocal() {
            return local;
        }

        public IceCandidate getRemote() {
            return remote;
        }

        public int getComponentSum() {
            return componentSum;
        }

        public CandidatePairState getState() {
            return state;
        }

        public int getNominated() {
            return nominated;
        }

        public enum CandidatePairState {
            WAITING, IN_PROGRESS, SUCCEEDED, FAILED, FROZEN;
        }
    }

    /**
     * Collects fields through chained setters that each return the same builder. There is no build
     * method: the result is made by passing the builder to the IceCandidate constructor, and unset
     * fields keep null or zero.
     */
    public static class CandidateBuilder {
        private String ufrag;
        private String password;
        private String ip;
        private int port;
        private String relAddr;
        private int relPort;
        private IceCandidate.CandidateType type;
        private long priority;
        private String protocol;
        private int localPreference;
        private int remotePreference;
        private int networkId;
        private int componentId;
        private int generation;
        private Jid jid;

        public CandidateBuilder setUfrag(String ufrag) {
            this.ufrag = ufrag;
            return this;
        }

        public CandidateBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public CandidateBuilder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public CandidateBuilder setPort(int port) {
            this.port = port;
            return this;
        }

        public CandidateBuilder setRelAddr(String relAddr) {
            this.relAddr = relAddr;
            return this;
        }

        public CandidateBuilder setRelPort(int relPort) {
            this.relPort = relPort;
            return this;
        }

        public CandidateBuilder setType(IceCandidate.CandidateType type) {
            this.type = type;
            return this;
        }

        public CandidateBuilder setPriority(long priority) {
            this.priority = priority;
            return this;
        }

        public CandidateBuilder setProtocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public CandidateBuilder setLocalPreference(int localPreference) {
            this.localPreference = localPreference;
            return this;
        }

        public CandidateBuilder setRemotePreference(int remotePreference) {
            this.remotePreference = remotePreference;
            return this;
        }

        public CandidateBuilder setComponentId(int componentId) {
            this.componentId = componentId;
            return this;
        }

        public CandidateBuilder setGeneration(int generation) {
            this.generation = generation;
            return this;
        }

        public CandidateBuilder setNetworkId(int networkId) {
            this.networkId = networkId;
            return this;
        }

        public CandidateBuilder setJid(Jid jid) {
            this.jid = jid;
            return this;
        }
    }

    /**
     * A fixed set of shared instances that the priority code compares by reference. The
     * constructor is public, but a new instance never equals a constant under ==, so use fromValue
     * to turn a string into a constant.
     */
    public final static class CandidateType {

        public static final CandidateType HOST =
                new CandidateType("host");

        public static final CandidateType SRFLX =
                new CandidateType("srflx");

        public static final CandidateType PRFLX =
                new CandidateType("prflx");

        public static final CandidateType RELAY =
                new CandidateType("relay");

        public static final CandidateType DIRECT =
                new CandidateType("direct");

        public static final CandidateType ASSISTED =
                new CandidateType("assisted");

        public static final CandidateType TUNNEL =
                new CandidateType("tunnel");

        public static final CandidateType PROXY =
                new CandidateType("proxy");

        public String value;

        public CandidateType(String value) {
            this.value = value;
        }

        /**
         * Matches the string exactly and case-sensitively against each constant's value and
         * returns that shared instance. An unknown string gives null, and a null argument throws
         * NullPointerException because equals is called on it.
         */
        public static CandidateType fromValue(String value) {
            if (value.equals(HOST.toString())) {
                return HOST;
            } else if (value.equals(SRFLX.toString())) {
                return SRFLX;
            } else if (value.equals(PRFLX.toString())) {
                return PRFLX;
            } else if (value.equals(RELAY.toString())) {
                return RELAY;
            } else if (value.equals(DIRECT.toString())) {
                return DIRECT;
            } else if (value.equals(ASSISTED.toString())) {
                return ASSISTED;
            } else if (value.equals(TUNNEL.toString())) {
                return TUNNEL;
            } else if (value.equals(PROXY.toString())) {
                return PROXY;
            }

            return null;
        }

        public String toString() {
            return value;
        }
    }

}
