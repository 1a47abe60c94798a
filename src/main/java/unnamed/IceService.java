/*
 * Runs an ICE-style connectivity check for one voice session over UDP. It finds local host and
 * server reflexive candidates through a STUN server, with optional NAT-PMP port mapping, and pairs
 * them with the remote candidates. It then probes the pairs with authenticated STUN binding
 * requests and hands the socket of the best succeeded pair to the VoipSession delegate.
 * prepareConnectivityCheck reads both candidate lists, so gathering must have finished and
 * setRemoteCandidates must have been called before it, and the credentials must be set before any
 * check is sent or answered. checkNextPair, onReceived and the timeout handlers synchronize on
 * this object, while the SRV lookup callback holds a separate lock object.
 */
package unnamed;

import app.net.MapEventListener;
import app.net.NatPmpClient;
import app.net.NatPmpMessage;
import app.net.NatPmpProtocol;
import app.net.PacketListener;
import app.net.StunClient;
import app.net.StunMessage;
import app.net.UdpSender;
import app.ui.helpers.ByteUtils2;
import app.xmpp.IceCandidate;
import tasks.AsyncTask2;
import tasks.TaskCallback;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;
import util.StringUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class IceService implements MapEventListener, PacketListener {

    /**
     * Held weakly so this service does not keep the session alive; each use calls get() and skips
     * the callback when the session is gone.
     */
    WeakReference<VoipSession> delegate;

    private String localUsername;
    private String remoteUsername;
    private String localPassword;
    private String remotePassword;
    /**
     * Set by prepareConnectivityCheck; it picks which extra attribute goes into outgoing binding
     * requests and is passed to every new CandidatePair.
     */
    private boolean controlling;
    /**
     * Set by setRemoteCandidates; onReceived appends peer reflexive candidates learned from
     * incoming requests.
     */
    private List<IceCandidate> remoteCandidates;
    /**
     * Periodic pacing timer for checkNextPair; a non-null value means a check loop is running,
     * which is how startConnectivityCheck avoids starting a second one.
     */
    private Timer checkTimer;
    /**
     * One-shot 2 second grace timer armed by checkCompletion while unverified pairs remain.
     */
    private Timer remainingTimer;
    /**
     * Domain passed to the SRV lookup in gatherCandidates.
     */
    private String stunServer;

    // fallback STUN server when the SRV lookup finds none; tests point it at this machine
    public static String defaultStunHost = System.getProperty("astrachat.stun.host", "stun.sipgate.net");
    /**
     * Port used with defaultStunHost, read from a system property and 3478 when it is unset.
     */
    public static int defaultStunPort = Integer.getInteger("astrachat.stun.port", 3478);

    /**
     * Addresses still waiting for a STUN result; processCandidate removes each one as it reports,
     * and an empty list means gathering is done.
     */
    private List<String> localAddresses = new ArrayList<>();
    /**
     * One UDP socket per local address, created in gatherCandidates; getSocketFor looks candidates
     * up here and cleanUp closes whatever remains.
     */
    private List<UdpSender> sockets = new ArrayList<>();
    /**
     * NAT-PMP mappings whose external address matched the STUN result; cleanUp unmaps whatever is
     * still listed.
     */
    private List<NatPmpClient> portMappings = new ArrayList<>();

    /**
     * Local host, server reflexive and peer reflexive candidates; the list size at insertion time
     * is fed into each new candidate.
     */
    private List<IceCandidate> localCandidates = new ArrayList<>();

    /**
     * Pairs under test, put in descending priority order by pairCandidates; onReceived appends
     * pairs it learns later at the end.
     */
    private List<IceCandidate.CandidatePair> checkList = new ArrayList<>();
    /**
     * Pairs that got a matching response or came from a peer reflexive response; checkCompletion
     * picks the winner from here.
     */
    private List<IceCandidate.CandidatePair> succeededPairs = new ArrayList<>();
    /**
     * FIFO queue of pairs to check ahead of the check list, filled when the peer sends requests.
     */
    private List<IceCandidate.CandidatePair> triggeredChecks = new ArrayList<>();
    /**
     * Resend timers keyed by hex transaction id, so a response can cancel the timer of its own
     * request.
     */
    private Map<String, Timer> retransmitTimers = new ConcurrentHashMap<>();
    /**
     * Hex transaction ids of in-flight requests mapped to their pair; an empty map is one of the
     * completion conditions.
     */
    private Map<String, IceCandidate.CandidatePair> pairsByTransaction = new HashMap<>();
    /**
     * Each sent request kept by hex transaction id so a timeout can resend the very same message.
     */
    private Map<String, StunMessage> messagesByTransaction = new HashMap<>();
    /**
     * Pairs still awaiting a final answer; it starts as a copy of the pruned check list, and while
     * it is non-empty at the end checkCompletion waits up to 2 more seconds.
     */
    private List<IceCandidate.CandidatePair> unverifiedPairs = new ArrayList<>();

    /**
     * Pending SRV lookup; it is guarded by lock, cleared by its callback and cancelled by cleanUp.
     */
    private AsyncTask2 discoveryTask;

    /**
     * Monitor shared by gatherCandidates and the lookup callback for discoveryTask; it is a
     * different monitor from the one the synchronized methods use.
     */
    private final Object lock = new Object();

    public void setDelegate(VoipSession delegate) {
        Log2.log("ICESTUNSERVICE","set delegate");
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Name expected on incoming requests, local then remote joined by a colon; with local "ab" and
     * remote "cd" it is "ab:cd".
     */
    private String getIncomingUsername() {
        return String.format("%s:%s", localUsername, remoteUsername);
    }

    /**
     * Name put into outgoing requests, remote first; for the same example it is "cd:ab", the
     * reverse of getIncomingUsername.
     */
    private String getOutgoingUsername() {
        return String.format("%s:%s", remoteUsername, localUsername);
    }

    /**
     * Records the local addresses, then looks up STUN SRV records for stunServer with a 2000 ms
     * limit. The callback opens a socket and StunClient per address, and each result comes back
     * through onMapped or onMapTimeout.
     */
    void gatherCandidates() {
        Log2.log("ICESTUNSERVICE","gather candidates");
        List<String> localAddresses = getLocalAddresses();
        // The field gets a mutable copy because processCandidate removes from it, while
        // getLocalAddresses may return an immutable singleton list.
        this.localAddresses = new ArrayList<>(localAddresses);
        synchronized (lock) {
            // Assigned while holding lock; the callback also takes lock, so it cannot read
            // discoveryTask before this assignment has finished.
            discoveryTask = new SrvRecordPicker().startLookup(stunServer, "_stun._udp.", 2000L, new TaskCallback() {
                @Override
                public void onComplete() {
                    synchronized (lock) {
                        List<SrvRecordLookup.SrvRecord> values = null;

                        try {
                            // A failed or interrupted lookup leaves values null and carries on
                            // with record selection; only cancellation, as done by cleanUp,
                            // abandons gathering entirely.
                            values = (List<SrvRecordLookup.SrvRecord>) discoveryTask.getResult();
                        } catch (TaskFailedException ignored) {
                        } catch (TaskInterruptedException ignored) {
                        } catch (TaskCancelledException e) {
                            return;
                        }

                        discoveryTask = null;

                        SrvRecordLookup.SrvRecord record = SrvRecordPicker.selectRecord(values);
                        // When no record is chosen, a record for defaultStunHost and
                        // defaultStunPort is built with zeros for its remaining two fields.
                        if (record == null) {
                            Log2.log("ICESTUNSERVICE","STUN SRV check return nothing, using default stun server" );
                            // default stun server
                            record = new SrvRecordLookup.SrvRecord(defaultStunHost, defaultStunPort, 0, 0);
                        }

                        // Iterates the field, which gatherCandidates filled from getLocalAddresses
                        // and so holds at most one address; each socket reports packets to this
                        // service and is kept in sockets so getSocketFor and cleanUp can find it.
                        for (String localAddress : IceService.this.localAddresses) {
                            Log2.log("ICESTUNSERVICE","start request local IP :" + localAddress );
                            UdpSender socket = new UdpSender();
                            socket.setListener(IceService.this);
                            sockets.add(socket);

                            StunClient stunClient = new StunClient(record.target, record.port);
                            stunClient.start(
                                    socket,
                                    IceService.this,
                                    localAddress
                            );
                        }
                    }
                }

                @Override
                public void onProgress(int errCode, String errText) {

                }
            });
        }
    }

    @Override
    public void onMapped(Map<String, Object> data) {
        Log2.log("ICESTUNSERVICE","did receive public ip and port");
        // A STUN answer has arrived; processCandidate turns the data map into candidates.
        processCandidate(data);
    }

    @Override
    public void onMapTimeout(Map<String, Object> data) {
        // A timed-out STUN request goes through the same path, so its address still counts as
        // finished and gathering can complete; whether a server reflexive candidate results
        // depends on the public values in data.
        processCandidate(data);
    }

    /**
     * Turns one STUN result into candidates: always a host candidate, plus a server reflexive one
     * when a public address and port are known, which may move to a NAT-PMP mapping. Once every
     * address has reported, it passes the candidates to the session.
     */
    private void processCandidate(Map<String, Object> data) {
        Log2.log("ICESTUNSERVICE","process candidate from data");
        String publicIp = (String) data.get("publicIPKey");
        // Stays 0 when the public port string is missing or not a number (Integer.parseInt throws
        // NumberFormatException for both), and 0 below means no server reflexive candidate is
        // made.
        int publicPort = 0;

        try{
            publicPort = Integer.parseInt((String) data.get("publicPortKey"));
        }
        catch (NumberFormatException nfe){
            Log2.log("ICESTUNSERVICE", "public key :" + data.get("publicPortKey"));
            Log2.error("ICESTUNSERVICE", nfe);
        }

        String privateIp = (String) data.get("privateIpKey");
        int privatePort = (int) data.get("privatePortKey");

        Log2.log("ICESTUNSERVICE", "private port : " + privatePort);

        // The third argument is the list size before adding, so the first candidate gets 0, the
        // next 1, and so on.
        IceCandidate hostCandidate = IceCandidate.createHost(privateIp, privatePort, localCandidates.size() );
        localCandidates.add(hostCandidate);

        if (StringUtils.isEmpty(publicIp) || publicPort == 0) {
            // no port mapping is available, let's try without nat traversal
        } else {
            // Requests a renewable UDP mapping of the private port, asking for the same public
            // port that STUN reported.
            NatPmpClient portMapping = new NatPmpClient(privatePort);
            portMapping.setRequestedPort(publicPort);
            Log2.log("ICESTUNSERVICE", "public port : " + publicPort);
            portMapping.setTcpMode(false);
            portMapping.setRenewable(true);

            // Actually map the port
            if (portMapping.awaitPortMapping()) {
                Log2.log("ICESTUNSERVICE", "mapping success");
                Log2.log("ICESTUNSERVICE", "mapping public ip: " + portMapping.getExternalAddress() + " port: "  + portMapping.getMappedPort()  );
                // The mapping is kept only if the router's external address equals the STUN public
                // address; then the candidate takes the mapping's address and port, otherwise the
                // STUN values stand.
                if (portMapping.getExternalAddress().equals(publicIp)) {
                    portMappings.add(portMapping);
                    publicIp = portMapping.getExternalAddress();
                    publicPort = portMapping.getMappedPort();
                    Log2.log("ICESTUNSERVICE", "added to mapper");
                }
            } else {
                Log2.log("ICESTUNSERVICE", "mapping failed");
            }

            // Built whether or not the mapping worked; its related address and port point at the
            // host candidate, which getSocketFor and getHostCandidateForSrflx rely on.
            IceCandidate serverReflexiveCandidate = IceCandidate.createSrflx(publicIp, publicPort, privateIp, privatePort, localCandidates.size());
            localCandidates.add(serverReflexiveCandidate);
        }

        // Marks this address as done; with the single address from getLocalAddresses, the first
        // result completes gathering.
        localAddresses.remove(privateIp);

        // Check if all hosts are done, in that case make answer
        if (localAddresses.size() == 0) {
            // setContacts receives the live localCandidates list itself, not a copy.
            VoipSession session = delegate.get();
            if (session != null) {
                session.setContacts(localCandidates);
            }
        }
    }

    static List<String> getLocalAddresses() {
        Log2.log("ICESTUNSERVICE","get local ip");
        String selectedAddress = null;

        try {
            // Get the network interfaces on the system
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                // Get the addresses for each interface
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();

                    if ((networkInterface.getName().startsWith("wlan") || StringUtils.isEmpty(selectedAddress))
                            && !address.isLoopbackAddress()
                            && (address instanceof Inet4Address)) {
                        // let's not deal with ipv6 for now
                        selectedAddress = address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }

        if (selectedAddress != null) {
            return Collections.singletonList(selectedAddress);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Closes the sockets and removes the port mappings still listed, replaces the candidate and
     * pair collections and pairsByTransaction with new ones, and cancels the timers and the SRV
     * lookup. The socket and mapping chosen by checkCompletion were already taken out of the
     * lists, so they stay open.
     */
    synchronized void cleanUp() {
        Log2.log("ICESTUNSERVICE","clean up");
        // Close open ports and sockets
        for (UdpSender socket : sockets) {
            socket.close();
        }
        for (NatPmpClient portMapping : portMappings) {
            portMapping.unmapPort();
        }

        // Clean up local vars
        localAddresses = new ArrayList<>();
        localCandidates = new ArrayList<>();
        remoteCandidates = new ArrayList<>();
        checkList = new ArrayList<>();
        succeededPairs = new ArrayList<>();
        triggeredChecks = new ArrayList<>();
        pairsByTransaction = new HashMap<>();
        unverifiedPairs = new ArrayList<>();

        // Clean up timers
        if (checkTimer != null) {
            // purge drops the cancelled tasks, and nulling the field lets startConnectivityCheck
            // create a new timer later.
            checkTimer.cancel();
            checkTimer.purge();
            checkTimer = null;
        }

        if (retransmitTimers != null) {
            // Cancels every pending resend timer so no further onRequestTimeout is scheduled from
            // them.
            for (Timer t : retransmitTimers.values()) {
                t.cancel();
                t.purge();
            }
            retransmitTimers = new HashMap<>();
        }

        if (remainingTimer != null) {
            remainingTimer.cancel();
            remainingTimer.purge();
            remainingTimer = null;
        }

        if (discoveryTask != null) {
            // Stops a lookup still in flight; the callback returns early when getResult throws
            // TaskCancelledException.
            discoveryTask.cancel();
            discoveryTask = null;
        }
    }

    /**
     * Builds the check list from the current candidates: pairs on the same network id in priority
     * order, duplicates merged, then one pair per component sum set to WAITING. A second call
     * appends to the existing checkList, because pairCandidates inserts into it rather than
     * replacing it.
     */
    synchronized void prepareConnectivityCheck(boolean controlling) {
        Log2.log("ICESTUNSERVICE","prepare check connectivity");
        this.controlling = controlling;
        pairCandidates();
        prunePairs();
        computeStates();
    }

    /**
     * Starts the check loop, first tick after 500 ms and then every 500 ms, and does nothing while
     * a loop is running. onReceived calls it after queueing a triggered check, which restarts a
     * loop that checkNextPair had stopped.
     */
    void startConnectivityCheck() {
        if (checkTimer != null) {
            return;
        }
        Log2.log("ICESTUNSERVICE","start check connectivity");


        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkNextPair();
            }
        }, 500, 500);
    }

    /**
     * One tick: sends a binding request for the next pair, or stops the loop when findNextPair has
     * nothing left.
     */
    private synchronized void checkNextPair() {
        Log2.log("ICESTUNSERVICE","check connectivity for pair");
        IceCandidate.CandidatePair pair = findNextPair();
        if (pair != null) {
            sendBindingRequest(pair);
        } else {
            if (checkTimer != null) {
                // java.util.Timer allows cancelling from inside its own task; nulling the field
                // lets a later startConnectivityCheck create a fresh timer.
                checkTimer.cancel();
                checkTimer = null;
            }
            Log2.log("ICESTUNSERVICE","request sent size " + pairsByTransaction.size());
        }
    }

    /**
     * Takes the head of triggeredChecks first and removes it from the queue. Otherwise a FROZEN
     * pair is switched to WAITING and returned, and failing that the first WAITING pair in
     * check-list order is returned. So with [WAITING A, FROZEN B], B is returned and A waits for a
     * later tick. Returns null when the queue is empty and no pair is FROZEN or WAITING.
     */
    private IceCandidate.CandidatePair findNextPair() {
        Log2.log("ICESTUNSERVICE","find next pair to check");
        Log2.log("ICESTUNSERVICE","pair size : " + checkList.size() + " tiggeredChecklist size : " + triggeredChecks.size());
        IceCandidate.CandidatePair returnPair=null;
        if (triggeredChecks.size() > 0) {
            returnPair = triggeredChecks.get(0);
            Log2.log("ICESTUNSERVICE","trigger checklist " + returnPair.getState());
        }

        if (returnPair == null) {
            for (IceCandidate.CandidatePair checkPair : checkList) {
                if (checkPair.getState() == IceCandidate.CandidatePair.CandidatePairState.WAITING) {
                    returnPair = checkPair;
                    Log2.log("ICESTUNSERVICE","return waiting candidate");
                    break;
                }
            }

            for (IceCandidate.CandidatePair checkPair : checkList) {
                if (checkPair.getState() == IceCandidate.CandidatePair.CandidatePairState.FROZEN) {
                    checkPair.setState(IceCandidate.CandidatePair.CandidatePairState.WAITING);
                    Log2.log("ICESTUNSERVICE","return frozen to waiting candidate");
                    return checkPair;
                }
            }
        } else {
            triggeredChecks.remove(0);
        }

        return returnPair;
    }

    /**
     * Sends one authenticated binding request from the socket of the pair's local base, records it
     * under its hex transaction id and arms a resend timer. Nothing is done when no socket matches
     * the local candidate.
     */
    private void sendBindingRequest(IceCandidate.CandidatePair pair) {
        Log2.log("ICESTUNSERVICE","send binding request");

        UdpSender socket = getSocketFor(pair.getLocal());
        if (socket != null) {
            // Update pair state
            pair.setState(IceCandidate.CandidatePair.CandidatePairState.IN_PROGRESS);

            List<NatPmpMessage> nominationAttributes = new ArrayList<>();
            // The attributes carry the local candidate's priority and the outgoing username.
            nominationAttributes.add(NatPmpMessage.createNamed(pair.getLocal().getPriority()));

            nominationAttributes.add(NatPmpMessage.createNamed(getOutgoingUsername()));

            // Build request
            final StunMessage request = StunMessage.fromAttributes(nominationAttributes);
            // The role decides which of two attributes, each with value 0, is added.
            if (controlling) {
                request.addAttribute(NatPmpMessage.createCancel(0));
            } else {
                request.addAttribute(NatPmpMessage.createPing(0));
            }
            // Integrity uses remotePassword, matching onReceived, where incoming requests are
            // checked against localPassword; the fingerprint is computed after the integrity
            // attribute is added, so it is taken over a message that already holds it.
            request.addAttribute(NatPmpMessage.createData(request.computeIntegrity(remotePassword)));
            request.addAttribute(NatPmpMessage.createDataAck(request.computeFingerprint()));

            try {
                // A failed send is ignored; the timer below still fires and resends, so a lost
                // send counts as one attempt.
                socket.send(request.toBytes(), pair.getRemote().getIp(), pair.getRemote().getPort(), -1);
            }
            catch (IOException e){
            }

            // The hex transaction id keys all three maps, so a response or timeout finds the pair,
            // the request and the timer from the id alone.
            pairsByTransaction.put(ByteUtils2.bytesToHex(request.getHeader().getTransactionId()), pair);
            Log2.log("ICESTUNSERVICE","request sent put " + ByteUtils2.bytesToHex(request.getHeader().getTransactionId()));
            messagesByTransaction.put(ByteUtils2.bytesToHex(request.getHeader().getTransactionId()), request);

            // Update the number of times we tried
            pair.setNominated(pair.getNominated() + 1);
            Log2.log("ICESTUNSERVICE","pair hash : " + pair.hashCode() + " state: " + pair.getState());
            try {
                // Set an alarm for when we need to repeat the request
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onRequestTimeout(request.getHeader().getTransactionId());
                    }
                }, calculateTimeout());
                retransmitTimers.put(ByteUtils2.bytesToHex(request.getHeader().getTransactionId()), timer);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Allows half a second per pair that is WAITING or IN_PROGRESS, with a floor of 100 ms. For
     * example, 3 waiting and 1 in progress give 4 × 0.5 = 2.0 s, so 2000 ms, and no such pairs
     * give max(0.1, 0) × 1000 = 100 ms. A just-sent pair that is in checkList counts as
     * IN_PROGRESS, which makes the delay at least 500 ms.
     */
    private int calculateTimeout() {
        float waitingCount = 0;
        float progressCount = 0;
        for (IceCandidate.CandidatePair pair : checkList) {
            if (pair.getState() == IceCandidate.CandidatePair.CandidatePairState.WAITING) {
                waitingCount += 1;
            } else if (pair.getState() == IceCandidate.CandidatePair.CandidatePairState.IN_PROGRESS) {
                progressCount += 1;
            }
        }

        int timeoutMS = (int) (Math.max(0.1, (waitingCount + progressCount) * .5) * 1000);
        Log2.log("ICESTUNSERVICE","calculate timeout :" + timeoutMS);
        return timeoutMS;
    }

    /**
     * Set this before gatherCandidates, which passes it to the SRV lookup.
     */
    public void setStunServer(String stunServerIp){
        Log2.log("ICESTUNSERVICE","set server");

        stunServer = stunServerIp;
    }

    /**
     * Runs on a resend timer. An id no longer in pairsByTransaction, because a response already
     * settled it, is ignored. Below 4 attempts the stored request is resent and a new timer is
     * set; otherwise the pair is FAILED, its entries are dropped, it leaves unverifiedPairs and
     * completion is checked again.
     */
    private synchronized void onRequestTimeout(byte[] transactionId) {
        Log2.log("ICESTUNSERVICE","request time out");
        String pid = ByteUtils2.bytesToHex(transactionId);
        IceCandidate.CandidatePair pair = pairsByTransaction.get(pid);
        StunMessage req = messagesByTransaction.get(pid);

        if (pair == null) {
        } else if (pair.getNominated() < 4 && req != null) {
            UdpSender socket = getSocketFor(pair.getLocal());
            try {
                if(socket==null){
                    Log2.log("ICESTUNSERVICE","socket was null" );
                }
                else {
                    Log2.log("ICESTUNSERVICE","Resending Request" );
                    // The same message is resent, transaction id included, so a late response to
                    // any copy still matches the entry.
                    socket.send(req.toBytes(), pair.getRemote().getIp(), pair.getRemote().getPort(), -1);
                }
            } catch (IOException e) {
            }

            // Update the number of times we tried
            pair.setNominated(pair.getNominated() + 1);
            Log2.log("ICESTUNSERVICE",pair.getLocal().getIp() + " and " + pair.getRemote().getIp() + " trial : " + pair.getNominated());
            try {
                // Set an alarm for when we need to repeat the request
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        onRequestTimeout(req.getHeader().getTransactionId());
                    }
                }, calculateTimeout());
                retransmitTimers.put(ByteUtils2.bytesToHex(req.getHeader().getTransactionId()), timer);
            } catch (Exception e) {
            }

        } else {
            Log2.log("ICESTUNSERVICE","Failed pairing " + pair.getLocal().getIp() + " and " + pair.getRemote().getIp() + " trial : " + pair.getNominated());
            // Max retransmissions reached stop checking, mark it as failed
            pair.setState(IceCandidate.CandidatePair.CandidatePairState.FAILED);
            pairsByTransaction.remove(pid);
            Log2.log("ICESTUNSERVICE"," request sent remove " + pid);
            messagesByTransaction.remove(pid);
            unverifiedPairs.remove(pair);
            checkCompletion();
        }
    }

    /**
     * Matches sockets on the base address: a host candidate's own address and port, or the related
     * address and port for any other type. Returns null when no socket matches.
     */
    private UdpSender getSocketFor(IceCandidate candidate) {
        Log2.log("ICESTUNSERVICE", "get udp socket for local transport");
        String addr = null;
        int port = 0;

        if (candidate.getType() == IceCandidate.CandidateType.HOST) {
            addr = candidate.getIp();
            port = candidate.getPort();
        } else {
            addr = candidate.getRelAddr();
            port = candidate.getRelPort();
        }
        for (UdpSender socket : sockets) {
            if (socket.localAddress().equals(addr) && socket.localPort() == port) {
                return socket;
            }
        }
        return null;
    }

    /**
     * Only server reflexive candidates can have a mapping, and it must match both the external
     * address and the mapped port; checkCompletion uses this to hand the mapping over with the
     * chosen pair.
     */
    private NatPmpClient getPortMappingFor(IceCandidate candidate) {
        if (candidate.getType() != IceCandidate.CandidateType.SRFLX) {
            return null;
        }

        for (NatPmpClient mapping : portMappings) {
            if (mapping.getExternalAddress().equals(candidate.getIp())
                    && mapping.getMappedPort() == candidate.getPort()) {
                return mapping;
            }
        }

        return null;
    }

    /**
     * Handles each UDP packet arriving on the candidate sockets; non-STUN packets and those with a
     * bad fingerprint are dropped. Requests are verified, answered and their pair queued as a
     * triggered check. Responses are matched to an in-flight request by transaction id and mark
     * its pair SUCCEEDED or FAILED.
     */
    @Override
    public synchronized void onReceived(UdpSender socket, byte[] b, String fromHost, int fromSocket) {
        // STUN packet?
        if (!StunMessage.isStunMessage(b)) {
            return;
        }

        StunMessage req = new StunMessage(b);
        if (!req.verifyFingerprint()) {
            return;
        }

        if (req.isRequest()) {
            Log2.log("ICESTUNSERVICE", "Received Request" );
            // Verify the username and password
            if (!req.verifyAuth(getIncomingUsername(), localPassword)) {
                return;
            }
            // We got a checking request, create response message
            StunMessage resp = StunMessage.createRequest(req.getHeader().getTransactionId(), fromHost, fromSocket, remotePassword);

            try {
                Log2.log("ICESTUNSERVICE", "Sending Response");
                // Send it
                socket.send(resp.toBytes(), fromHost, fromSocket, -1);
            } catch (IOException ex) {
                Log2.error(ex.getMessage());
            }

            // Find the local candidate
            IceCandidate local = findLocalCandidate(socket.localAddress(), socket.localPort());
            if (local == null) {
                Log2.log("ICESTUNSERVICE", "local candidate null when get pair for local candidate");
                return;    // Shouldn't happen
            }

            // First find the remote candidate if it exists
            IceCandidate remote = findRemoteCandidate(fromHost, fromSocket);
            // An unknown source becomes a peer reflexive remote candidate whose priority is read
            // from the request's opcodeStart attribute; a request lacking that attribute stops
            // here, after the reply was already sent.
            if (remote == null) {
                // Peer reflexive remote candidate
                NatPmpMessage priorityAttr = req.findAttribute(NatPmpMessage.opcodeStart);
                if (priorityAttr == null) {
                    return;
                }

                int priority = ByteUtils2.bytesToInt(priorityAttr.getPayload());
                remote = new IceCandidate(
                        new IceCandidate.CandidateBuilder().setNetworkId(local.getNetworkId())
                                .setComponentId(4)
                                .setGeneration(0)
                                .setType(IceCandidate.CandidateType.PRFLX)
                                .setLocalPreference(localCandidates.size())
                                .setRemotePreference(localCandidates.size())
                                .setIp(fromHost)
                                .setPort(fromSocket)
                                .setRelAddr(null)
                                .setRelPort(0)
                                .setPriority((long) priority)
                );
                remoteCandidates.add(remote);
            }

            // Find the pair that has this local and remote candidate
            IceCandidate.CandidatePair pair = findPair(local, remote);
            if (pair == null) {
                // Pair doesn't exist yet, lets make it
                pair = new IceCandidate.CandidatePair(local, remote, controlling);
                pair.setState(IceCandidate.CandidatePair.CandidatePairState.WAITING);
                checkList.add(pair);
                Log2.log("ICESTUNSERVICE", "Add pair");

            }

            // A request from the peer over this pair counts as an answer, so the pair no longer
            // holds up completion.
            unverifiedPairs.remove(pair);

            // Finally let's check if we have to triggle a connectivity check
            if (triggeredChecks.contains(pair)) {
                // Already in the list, only check whether we are done
                checkCompletion();
                return;
            } else if (pair.getState() == IceCandidate.CandidatePair.CandidatePairState.WAITING
                    || pair.getState() == IceCandidate.CandidatePair.CandidatePairState.FROZEN) {
                // WAITING or FROZEN pairs are queued as they are, and findNextPair takes them
                // before the check list.
                triggeredChecks.add(pair);
            } else if (pair.getState() == IceCandidate.CandidatePair.CandidatePairState.IN_PROGRESS) {
                // An IN_PROGRESS pair is requeued only when a request for it is still in flight;
                // the old transaction stays in the maps, so its response can still settle the
                // pair.
                String packetId = getPacketIdForPair(pair);
                if (packetId != null) {
                    // A request is already in flight for this pair, let's requeue it
                    pair.setState(IceCandidate.CandidatePair.CandidatePairState.WAITING);
                    triggeredChecks.add(pair);
                }
            } else if (pair.getState() == IceCandidate.CandidatePair.CandidatePairState.FAILED) {
                // A FAILED pair is retried because a request just arrived over it; SUCCEEDED pairs
                // are not queued.
                pair.setState(IceCandidate.CandidatePair.CandidatePairState.WAITING);
                triggeredChecks.add(pair);
            }

            // Start the connectivity check
            startConnectivityCheck();
        }
        else if (req.isResponse()) {

            Log2.log("ICESTUNSERVICE", "Received Response" );
            // We got a response
            byte[] arrMagic = NatPmpProtocol.MAGIC_COOKIE;

            // Find the pair this response belongs to
            String packetId = ByteUtils2.bytesToHex(req.getHeader().getTransactionId());
            // A response is accepted only for a transaction id still in pairsByTransaction; late
            // or unknown responses are dropped.
            IceCandidate.CandidatePair pair = pairsByTransaction.get(packetId);
            if (pair == null) {
                Log2.log("ICESTUNSERVICE","Dont have pair in progress, for: " + packetId);
                // Fail
                return;
            }


            // The payload is read with bytes 2–3 as the port and bytes 4–7 as an IPv4 address; the
            // port is XORed with the first two cookie bytes and the address with the first four.
            NatPmpMessage addr = req.findAttribute(NatPmpMessage.opcodeDefault);
            byte[] valueInput = new byte[2];
            System.arraycopy(addr.getPayload(), 2, valueInput, 0, 2);
            byte[] magnetValue = new byte[2];
            System.arraycopy(arrMagic, 0, magnetValue, 0, 2);
            byte[] port = ByteUtils2.xorBytes(valueInput, magnetValue);

            int portInt = ByteUtils2.bytesToInt(port);
            byte[] valueInput1 = new byte[4];
            System.arraycopy(addr.getPayload(), 4, valueInput1, 0, 4);
            String address = ByteUtils2.bytesToIp(ByteUtils2.xorBytes(valueInput1, arrMagic));

            // Address the peer saw the request coming from
            String remoteAddress = address;
            int remotePort = portInt;

            // An address that is not a known local candidate is a new peer reflexive candidate
            if (findLocalCandidate(remoteAddress, remotePort) == null) {

                Log2.log("ICESTUNSERVICE", "peer reflexive candidate");
                // Peer reflexive candidate
                IceCandidate peerCandidate = new IceCandidate(
                        new IceCandidate.CandidateBuilder().setNetworkId(1)
                                .setComponentId(2)
                                .setGeneration(0)
                                .setType(IceCandidate.CandidateType.PRFLX)
                                .setLocalPreference(localCandidates.size())
                                .setRemotePreference(localCandidates.size())
                                .setIp(remoteAddress)
                                .setPort(remotePort)
                                .setRelAddr(socket.localAddress())
                                .setRelPort(socket.localPort())
                                .setPriority(pair.getPriority()));

                // Create the pair for this new candidate
                IceCandidate.CandidatePair peerPair = new IceCandidate.CandidatePair(peerCandidate, pair.getRemote(), controlling);
                peerPair.setState(IceCandidate.CandidatePair.CandidatePairState.SUCCEEDED);

                localCandidates.add(peerCandidate);
                checkList.add(peerPair);

                Log2.log("ICESTUNSERVICE", "add pair");
                succeededPairs.add(peerPair);

                return;
            }

            String localAddress = socket.localAddress();
            int localPort = socket.localPort();

            // Check if the response matches the pair we sent the request out on
            if (pair.getLocal().getIp().equals(localAddress) && pair.getLocal().getPort() == localPort
                    && pair.getRemote().getIp().equals(fromHost) && pair.getRemote().getPort() == fromSocket) {
                // Mark the pair as succeeded
                pair.setState(IceCandidate.CandidatePair.CandidatePairState.SUCCEEDED);
                succeededPairs.add(pair);
                Log2.log("ICESTUNSERVICE",
                        String.format(
                                Locale.getDefault(),
                                "Pair succeeded for pair with local %s:%d remote : %s:%d",
                                pair.getLocal().getIp(),
                                pair.getLocal().getPort(),
                                pair.getRemote().getIp(),
                                pair.getRemote().getPort()
                        )
                );
            } else {
                // Candidate doesn't match pair it was sent from, mark as failed
                Log2.log("ICESTUNSERVICE","pairing failed");
                pair.setState(IceCandidate.CandidatePair.CandidatePairState.FAILED);
                unverifiedPairs.remove(pair);
            }
            // The request is settled either way, so its entries are removed and its resend timer
            // is cancelled.
            pairsByTransaction.remove(packetId);
            Log2.log("ICESTUNSERVICE","request sent remove " + packetId);
            messagesByTransaction.remove(packetId);

            if (retransmitTimers.containsKey(packetId)) {
                Timer t = retransmitTimers.get(packetId);
                t.cancel();
                t.purge();
                retransmitTimers.remove(packetId);
            }

            // Check if we are done for good
            checkCompletion();
        }
        else {
            // Any other STUN message class is only logged.
            Log2.log("ICESTUNSERVICE", String.format("Receive nor response or request %s", Arrays.toString(req.getHeader().getType())) );
        }
    }

    @Override
    public void onSent(UdpSender socket, byte[] buffer) {
        // Resends are driven by the per-transaction timers, not by send notifications.
        Log2.log("ICESTUNSERVICE","data send");

        // Do nothing, our TTL timers will take care of re-requests
    }

    /**
     * True when any check-list pair is FROZEN or WAITING, meaning findNextPair could still return
     * one.
     */
    private boolean hasPendingPairs() {
        for (IceCandidate.CandidatePair pair : checkList) {
            if (pair.getState() == IceCandidate.CandidatePair.CandidatePairState.FROZEN ||
                    pair.getState() == IceCandidate.CandidatePair.CandidatePairState.WAITING) {
                Log2.log("ICESTUNSERVICE", pair.getLocal().getIp() + "and " + pair.getRemote().getIp() + "FROZEN or waiting");
                return true;
            }
        }
        return false;
    }

    /**
     * After the 2 second grace period, pairs that are still unverified are given up so that
     * checkCompletion can choose among the succeeded ones; remainingTimer itself is cancelled and
     * nulled when checkCompletion reaches its final branch.
     */
    private synchronized void onRemainingTimeout() {
        Log2.log("ICESTUNSERVICE","time all remaining");

        // Give up on the pairs that are still unverified
        unverifiedPairs.clear();
        checkCompletion();
    }

    /**
     * Finishes only when nothing is queued, nothing is in flight and no pair is FROZEN or WAITING.
     * If unverified pairs remain, it arms a single 2 second timer instead of finishing. Otherwise
     * it picks the best succeeded pair and connects the session, or calls onSessionError when
     * there is none.
     */
    private void checkCompletion() {
        Log2.log("ICESTUNSERVICE","check request sent");


        Log2.log("ICESTUNSERVICE","triggerdCheckList : " + triggeredChecks.size() + " requestSent size: " + pairsByTransaction.size() + "isAnyFrozenOrWaitingPair: " + hasPendingPairs());
        Log2.log("ICESTUNSERVICE","remaing request size: " + unverifiedPairs.size() );
        if (triggeredChecks.size() == 0 && pairsByTransaction.size() == 0 && !hasPendingPairs()) {
            if (unverifiedPairs.size() > 0) {
                // Because of packet loss some final responses of some pair might have been lost, lets timeout after 2 seconds any remaining pairs
                if (remainingTimer == null) {
                    remainingTimer = new Timer();
                    remainingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onRemainingTimeout();
                        }
                    }, 2000);
                }
            } else {
                if (remainingTimer != null) {
                    remainingTimer.cancel();
                    remainingTimer.purge();
                    remainingTimer = null;
                }

                // Pairing done, now need to find pair that has highest priority
                IceCandidate.CandidatePair selectedPair = null;

                // The first entry is taken as a start whatever its state; a later entry replaces
                // it only when SUCCEEDED with strictly higher priority, so the priorities 5, 9, 9
                // select the first 9.
                for (IceCandidate.CandidatePair pair : succeededPairs) {
                    if (selectedPair == null || (pair.getState() == IceCandidate.CandidatePair.CandidatePairState.SUCCEEDED && pair.getPriority() > selectedPair.getPriority())) {
                        selectedPair = pair;
                    }
                }

                if (selectedPair == null) {
                    Log2.log("ICESTUNSERVICE","No valid pair");
                    VoipSession session = delegate.get();
                    if (session != null) {
                        session.onSessionError();
                    }
                } else {
                    UdpSender selectedSocket = getSocketFor(selectedPair.getLocal());
                    NatPmpClient mapping = getPortMappingFor(selectedPair.getLocal());

                    // Taking the chosen socket and mapping out of the lists hands them to the
                    // session, so cleanUp neither closes the socket nor unmaps the port.
                    sockets.remove(selectedSocket);
                    portMappings.remove(mapping);

                    VoipSession session = delegate.get();
                    if (session != null) {
                        session.connect(
                                selectedSocket,
                                selectedPair.getRemote().getIp(),
                                selectedPair.getRemote().getPort()
                        );
                    }

                    Log2.log("ICESTUNSERVICE",
                            String.format(
                                    Locale.getDefault(),
                                    "Getting valid pair with local %s:%d remote %s:%d priority:",
                                    selectedPair.getLocal().getIp(),
                                    selectedPair.getLocal().getPort(),
                                    selectedPair.getRemote().getIp(),
                                    selectedPair.getRemote().getPort()
                            ) + selectedPair.getPriority()
                    );

                }
            }
        }
    }

    /**
     * Reverse lookup by identity over the in-flight map; returns the hex id of one request for
     * this pair, or null when none is in flight.
     */
    private String getPacketIdForPair(IceCandidate.CandidatePair pair) {
        Log2.log("ICESTUNSERVICE","get packet id for pair");

        for (String key : pairsByTransaction.keySet()) {
            if (pairsByTransaction.get(key) == pair) {
                return key;
            }
        }
        return null;
    }

    /**
     * Pairs each local candidate with each remote candidate on the same network id. Each pair is
     * inserted before the first pair of lower priority, so the list stays in descending order and
     * equal priorities keep their arrival order. For example, [9, 5, 2] plus a new 5 gives [9, 5,
     * 5, 2].
     */
    private void pairCandidates() {
        Log2.log("ICESTUNSERVICE", "pair candidates");

        for (IceCandidate local : localCandidates) {
            for (IceCandidate remote : remoteCandidates) {
                if (local.getNetworkId() != remote.getNetworkId()) {
                    continue;
                }

                IceCandidate.CandidatePair pair = new IceCandidate.CandidatePair(local, remote, controlling);

                // Run though and add the pair in order of priority
                int i = 0;
                for (; i < checkList.size(); i++) {
                    if (pair.getPriority() > checkList.get(i).getPriority()) {
                        break;
                    }
                }
                checkList.add(i, pair);
            }
        }
        Log2.log("ICESTUNSERVICE","pair size : " + checkList.size());

    }

    /**
     * Rewrites server reflexive locals to their host base, then drops pairs with the same local
     * and remote objects, keeping the higher priority one, or the later one on a tie. The
     * remaining pairs all start out as unverified.
     */
    private void prunePairs() {
        Log2.log("ICESTUNSERVICE","prune pairs");

        // For candidates with type srflx replace the base with the host candidate of that srflx candidate
        for (IceCandidate.CandidatePair pair : checkList) {
            if (pair.getLocal().getType() == IceCandidate.CandidateType.SRFLX) {
                pair.setLocal(getHostCandidateForSrflx(pair.getLocal()));
            }
        }

        // Prune the pairs with same base and remote candidate
        for (int i = 0; i < checkList.size() - 1; ) {
            boolean increaseI = true;

            IceCandidate.CandidatePair pair1 = checkList.get(i);

            for (int j = i + 1; j < checkList.size(); j++) {
                IceCandidate.CandidatePair pair2 = checkList.get(j);
                // Identity comparison works because, after the rewrite, server reflexive pairs and
                // host pairs sharing a base point at the same host object.
                if (pair1.getLocal() == pair2.getLocal() && pair1.getRemote() == pair2.getRemote()) {
                    // We found a matching pair see whick one we should drop
                    if (pair1.getPriority() > pair2.getPriority()) {
                        // Pair i has higher priority drop pair j
                        checkList.remove(j);
                        // Steps j back so the element that moved into slot j is not skipped.
                        j--;
                    } else {
                        // Pair j has higher priority drop pair i
                        checkList.remove(i);
                        increaseI = false;
                        break;
                    }
                }
            }

            if (increaseI) {
                i += 1;
            }
        }

        unverifiedPairs = new ArrayList<>(checkList);
        Log2.log("ICESTUNSERVICE","pair size : " + checkList.size());
    }

    /**
     * For each distinct component sum, in check-list order, markFoundationWaiting sets exactly one
     * pair to WAITING; the other pairs keep the state CandidatePair gave them.
     */
    private void computeStates() {
        Log2.log("ICESTUNSERVICE","compute state");

        List<Integer> computedComponentSums = new ArrayList<>();
        for (IceCandidate.CandidatePair pair : checkList) {
            if (!computedComponentSums.contains(pair.getComponentSum())) {
                markFoundationWaiting(pair.getComponentSum());
                computedComponentSums.add(pair.getComponentSum());
            }
        }
    }

    /**
     * Among pairs with this component sum, picks the one with the lowest local network id, ties
     * broken by the highest priority, with the first seen winning a full tie, and sets it WAITING.
     * For example, A(net 1, prio 10), B(net 0, prio 5), C(net 0, prio 8): A is taken first, B
     * replaces it with a lower net, and C replaces B with the same net and 8 > 5.
     */
    private void markFoundationWaiting(int componentSum) {
        Log2.log("ICESTUNSERVICE","mark pairs as waiting for foundation");

        IceCandidate.CandidatePair waitingPair = null;

        for (IceCandidate.CandidatePair pair : checkList) {
            if (pair.getComponentSum() != componentSum) {
                continue;
            }

            if (waitingPair == null
                    || !((pair.getLocal().getNetworkId() >= waitingPair.getLocal().getNetworkId())
                    && (pair.getLocal().getNetworkId() != waitingPair.getLocal().getNetworkId() || pair.getPriority() <= waitingPair.getPriority()))) {
                waitingPair = pair;
            }
        }

        if (waitingPair != null) {
            waitingPair.setState(IceCandidate.CandidatePair.CandidatePairState.WAITING);
        }
    }

    // Finds the host candidate behind a srflx candidate
    private IceCandidate getHostCandidateForSrflx(IceCandidate srflx) {
        Log2.log("ICESTUNSERVICE","getHostCandidateForServerReflexiveCandidate");

        // Without a related address and port there is no base to look for; otherwise the HOST
        // candidate must match both exactly.
        if (srflx.getRelPort() == 0 || StringUtils.isEmpty(srflx.getRelAddr())) {
            return null;
        }

        for (IceCandidate host : localCandidates) {
            if (host.getType() == IceCandidate.CandidateType.HOST
                    && host.getPort() == srflx.getRelPort()
                    && host.getIp().equals(srflx.getRelAddr())) {
                return host;
            }
        }
        return null;
    }

    // Methods for finding pairs and candidates by address
    private IceCandidate.CandidatePair findPair(IceCandidate local, IceCandidate remote) {
        // Matches both ends on address and port rather than object identity, so pairs built from
        // equal but distinct candidate objects are found.
        Log2.log("ICESTUNSERVICE","get pair local candidate");

        for (IceCandidate.CandidatePair pair : checkList) {
            if (pair.getLocal().getIp().equals(local.getIp()) && pair.getLocal().getPort() == local.getPort()
                    && pair.getRemote().getIp().equals(remote.getIp()) && pair.getRemote().getPort() == remote.getPort()) {
                return pair;
            }
        }
        return null;
    }

    /**
     * Returns the first local candidate with exactly this address and port; null tells onReceived
     * the address is new.
     */
    private IceCandidate findLocalCandidate(String host, int port) {
        Log2.log("ICESTUNSERVICE","get local candidate with host");

        for (IceCandidate candidate : localCandidates) {
            if (candidate.getIp().equals(host) && candidate.getPort() == port) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns null when the sender is neither an announced nor an already learned remote
     * candidate.
     */
    private IceCandidate findRemoteCandidate(String host, int port) {
        Log2.log("ICESTUNSERVICE","get remote candidate with host");

        for (IceCandidate candidate : remoteCandidates) {
            if (candidate.getIp().equals(host) && candidate.getPort() == port) {
                return candidate;
            }
        }
        return null;
    }


    // Setters

    void setRemoteCandidates(List<IceCandidate> remoteCandidates) {
        // Stores the caller's list itself, so the peer reflexive candidates onReceived adds later
        // land in that same list.
        this.remoteCandidates = remoteCandidates;
    }

    void setLocalPassword(String localPassword) {
        // Incoming requests in onReceived are verified against this password.
        this.localPassword = localPassword;
    }

    void setLocalUsername(String localUsername) {
        this.localUsername = localUsername;
    }

    void setRemotePassword(String remotePassword) {
        // Used for the integrity of outgoing requests and when building replies to the peer's
        // requests.
        this.remotePassword = remotePassword;
    }

    void setRemoteUsername(String remoteUsername) {
        this.remoteUsername = remoteUsername;
    }
}
