/*
 * Runs the media side of a peer-to-peer call. An IceService gathers and checks candidates, then
 * calls connect with a UDP socket. From there, microphone PCM is cut into 320-byte frames,
 * Speex-encoded, optionally EAX-encrypted and sent. Received packets are decrypted, decoded and
 * appended to playbackBuffer, which the audio device drains on its playback thread. STUN packets
 * serve as keep-alives: one is sent every 5 seconds, and two 10-second windows without an
 * indication report onKeepAliveLost. setListener must come before any callback path and setKey
 * before encrypted traffic, and stopAll tears the call down.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.spec.SecretKeySpec;

import unnamed.AudioBuffer;
import otr.DataEncryptor;
import otr.EncryptedMessage;
import app.net.NatPmpProtocol;
import app.net.PacketListener;
import app.net.StunMessage;
import app.net.UdpSender;

public class VoipManager implements PacketListener, VoipSession {
    private IceService audioController;
    /**
     * Only a weak reference is kept, so callbacks are skipped once the listener has been
     * collected.
     */
    private WeakReference<VoipManagerListener> uiListener;
    /**
     * Gates sending and receiving; it is set at the end of connect and cleared by endSession.
     */
    private boolean running;
    private boolean encrypted;
    /**
     * True from connect until stopEngine; while it is set, setMicMuted and resumeCapture do
     * nothing.
     */
    private boolean engineActive;

    private UdpSender  udpSocket;

    // Audio Recording & Playback
    private final AudioBuffer playbackBuffer;
    /**
     * Collects captured PCM between reads so it can be cut into exact 320-byte frames. It is
     * recreated on every connect and used only from the record thread's callback.
     */
    private AudioBuffer micBuffer;
    private AudioEngine audioDevice;
    private String logTag = "VoIP Service";

    // Keep alive
    private int keepAliveMisses;
    /**
     * Carries the 10-second keep-alive timeout task.
     */
    private Timer keepAliveTimer;
    /**
     * Carries the 5-second keep-alive send task.
     */
    private Timer keepAliveTimeoutTimer;

    private SecretKeySpec sessionKey;
    private DataEncryptor encryptor;
    private DataEncryptor decryptor;

    private Thread workerThread;

    public VoipManager() {
        // 32768 bytes is about 2 seconds of 8000 Hz 16-bit mono PCM. The network receive path
        // writes here and the playback thread reads, and both lock on the buffer.
        playbackBuffer = new AudioBuffer(32768);
        audioController = new IceService();
        audioController.setDelegate(this);
        try {
            // If resolving throws, the error is printed and audioDevice stays null.
            audioDevice = (AudioEngine) ServiceContainer.resolve(AudioEngine.class);
        } catch (IllegalAccessException e) {

            e.printStackTrace();
        } catch (InstantiationException e) {

            e.printStackTrace();
        }
    }

    /**
     * Outgoing encoded VoIP traffic.
     */
    private void sendVoice(byte[] data) {
        // Encryption needs setKey to have created the encryptor. A GeneralSecurityException is
        // logged and that frame is dropped.
        if(encrypted){

            try {
                EncryptedMessage encryptedData = encryptor.encryptEax(data);
                byte[] payload = encryptedData.toBytes();
                
                sendPacket(payload);
            } catch (GeneralSecurityException e) {

                Log2.log("Exception in encrypt for VoIP Data " + e);
            }
        }else{
            sendPacket(data);
        }
    }

    /**
     * Incoming VoIP traffic.
     */
    private void receiveVoice(byte[] data) {

        // Packets under 10 bytes are dropped.
        if(data.length < 10){ return; }
        // A 20-byte packet, the size of a bare STUN header, whose first two bytes equal
        // NatPmpProtocol.INDICATION is a keep-alive. It re-arms the timeout and clears the miss
        // count instead of being played.
        if(data.length == 20){
            byte[] type = new byte[2];
            System.arraycopy(data, 0, type, 0, 2);

            if(StunMessage.isStunMessage(data) && Arrays.equals(type, NatPmpProtocol.INDICATION)){
                rescheduleKeepAliveTimeout();
                keepAliveMisses = 0;
                Log2.log("Get stun binding indication to keep-alive ");
                return;
            }
        }

        byte[] voice;
        if(this.encrypted){
            EncryptedMessage fileData = new EncryptedMessage(data);
            try {
                // A packet that fails EAX decryption is logged and dropped.
                voice = decryptor.decryptEax(fileData);
            } catch (GeneralSecurityException e) {
                Log2.log("Exception in decrypt of VoIP data "+ e);
                return;
            }
        }else {
            voice = data;
        }

        audioDevice.decodeFrame(voice, new AudioEngine.EncodedDataWriter() {
            @Override
            public void process(ByteArrayOutputStream baos) {
                byte[] buffer = baos.toByteArray();
                if (buffer != null && buffer.length > 0) {
                    // Locks against the playback thread's read. An ArrayIndexOutOfBoundsException
                    // from the write is logged instead of ending the receive path.
                    synchronized (playbackBuffer) {
                        try {
                            playbackBuffer.write(buffer, 0, buffer.length);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Log2.error(e.getMessage());
                        }
                    }
                } else {
                    Log2.log(logTag, "Speex to PCM decode failed");
                }
            }
        });
    }

    /**
     * Like resumeCapture, forwards to the ICE service only before the media engine starts. After
     * connect the service has been discarded, and engineActive blocks the call.
     */
    public void setMicMuted(boolean isLocalMuted) {
        if(engineActive){
            return;
        }
        audioController.prepareConnectivityCheck(isLocalMuted);
    }

    public void resumeCapture(){
        if(engineActive){
            return;
        }
        audioController.startConnectivityCheck();
    }

    /**
     * Stops streaming on the device even when the engine was never marked active.
     */
    private void stopEngine() {
        if (engineActive) {
            Log2.log(logTag, "stop VoIP");


            engineActive = false;
        }
        audioDevice.stopStreaming();
    }

    public void startOutgoingRing(){
        audioDevice.startOutgoingRing();
    }

    public void startIncomingRing(){
        audioDevice.startIncomingRing();

    }

    /**
     * Uses the device's quiet ring stop; stopRing below uses the logging one.
     */
    public void stopRingtone(){
        audioDevice.stopRingtoneQuietly();
    }

    public void stopRing(){
        audioDevice.stopRingtone();
    }

    public void useEarpiece(){
        audioDevice.useEarpiece();
    }

    public void useSpeaker(){
        audioDevice.useSpeaker();
    }

    public void setListener(VoipManagerListener listener){
        uiListener = new WeakReference<>(listener);

    }

    /**
     * Tears the call down in order. endSession first clears running and closes the socket so the
     * send and receive paths stop. Then the ICE service is disposed, rings and streaming stop,
     * audio goes back to the speaker and the timers are cancelled. Finally the key material and
     * the encryption flag are cleared, so the next call starts unencrypted.
     */
    public void stopAll(){
        Log2.log("stop all");
        endSession();
        udpSocket = null;

        if(audioController != null){
            audioController.cleanUp();
            audioController = null;
        }

        stopRingtone();
        stopRing();
        stopEngine();
        useSpeaker();
        cancelTimers();

        keepAliveMisses = 0;

        if(workerThread != null){
            workerThread = null;
        }


        decryptor = null;
        encryptor =null;
        sessionKey = null;
        encrypted = false;
        
    }

    /**
     * Closes the socket only while the session is marked running, so repeated calls close it once.
     */
    private void endSession(){

        if(running) {
            running = false;
            if(udpSocket != null) udpSocket.close();

        }
    }


    @Override
    public void onSent(UdpSender socket, byte[] data) {

    }

    @Override
    public void onReceived(UdpSender socket, byte[] data, String ipStr, int port) { //RX

        // Packets arriving before connect finishes or after endSession are ignored.
        if(!running){
            return;
        }

        receiveVoice(data);

    }
    /**
     * Raw data pipe for UDP sockets.
     */
    private void sendPacket(byte[] data){

        // Frames are dropped silently before connect completes or after the session ends; send
        // failures are logged.
        if(running && udpSocket !=null) {
            try {
                udpSocket.sendPacket(data);
            } catch (IOException e) {
                Log2.warn("VoIP - Can't not send data via UDP");
                e.printStackTrace();
            }
        }else return;

    }

    /**
     * Starts gathering local candidates.
     */
    public void gatherCandidates() {

        audioController.gatherCandidates();
    }

    @Override
    public void setContacts(List<app.xmpp.IceCandidate> contacts) {

        // setListener must have been called before this callback, since the weak reference itself
        // is read without a null check.
        VoipManagerListener uiListener1 = this.uiListener.get();

        if (uiListener1 != null) {
            uiListener1.onContactsChanged(contacts);
        }
    }

    @Override
    public void onSessionError() {
        VoipManagerListener uiListener1 = this.uiListener.get();
        if(uiListener1 != null) uiListener1.onCallFailed();
    }

    /**
     * Called when a UDP socket to the peer is available.
     */
    @Override
    public void connect(UdpSender socket, String remoteAddr, int remotePort) {
        // A second connect while a session runs is ignored. Otherwise the UI is told to reset, and
        // the ICE service is disposed and cleared because the socket it found now carries the
        // media. setServerHost creates a new service for the next call.
        if(running) {
            return;
        }

        VoipManagerListener uiListener2 = this.uiListener.get();
        if(uiListener2 != null) uiListener2.onCallReset();

        audioController.cleanUp();
        this.audioController = null;
        udpSocket = socket;

        // A null socket or an unknown host reports onCallFailed and leaves running false.
        if(udpSocket == null){
            Log2.log("udp socket was null" + this.getClass().getName());
            if(uiListener2 != null){
                uiListener2.onCallFailed();
                return;
            }
            return;
        }

        udpSocket.setListener(this);

        try {
            udpSocket.connect(remoteAddr, remotePort);
            Log2.log(String.format(Locale.getDefault(),"Connected to host %s port %d", remoteAddr, remotePort));
        } catch (UnknownHostException e) {
            Log2.log(String.format(Locale.getDefault(),"Cannot connect to host %s port %d", remoteAddr, remotePort));
            if(uiListener2 != null) uiListener2.onCallFailed();
            return;
        }

        // Encode microphone PCM in 320-byte frames and send it.
        micBuffer = new AudioBuffer(32768);
        // The listener runs on the record thread. A 320-byte capture yields exactly one chunk;
        // leftover bytes from a shorter or longer write wait in micBuffer for the next call.
        audioDevice.setPcmListener(new AudioEngine.PcmListener() {
            @Override
            public void onPcmData(byte[] pcmBuff) {
                micBuffer.write(pcmBuff);

                while(micBuffer.available() >= 320) {
                    byte[] chunk = new byte[320];
                    micBuffer.read(chunk);

                    audioDevice.encodeFrame(chunk, new AudioEngine.EncodedDataWriter() {
                        @Override
                        public void process(ByteArrayOutputStream baos) {
                            byte[] buffer = baos.toByteArray();
                            if (buffer != null && buffer.length > 0) {
                                sendVoice(buffer);
                            } else {
                                Log2.log(logTag,"PCM to Speex encoding failed");
                            }
                        }
                    });
                }
            }
        });

        // Playback source: it takes the count of buffered bytes, reads that many under the buffer
        // lock and writes them all to the stream. When nothing is buffered the stream stays empty
        // and the device skips the pass.
        audioDevice.setAudioSource(new AudioEngine.EncodedDataWriter() {
            @Override
            public void process(ByteArrayOutputStream baos) {

                if (playbackBuffer.available() > 0) {
                    byte[] audioBytes = new byte[playbackBuffer.available()];
                    synchronized (playbackBuffer) {
                        playbackBuffer.read(audioBytes);
                    }

                    try {
                        baos.write(audioBytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });




        // running is set only after streaming starts, so frames captured in between are dropped by
        // sendPacket rather than sent.
        audioDevice.startStreaming();

        engineActive = true;
        running = true;

        // Sends the first keep-alive at once and arms the first 10-second timeout.
        scheduleKeepAliveTimeout();
    }

    /**
     * sendKeepAlive schedules its own successor, so this single call starts the 5-second send
     * cycle alongside the 10-second timeout.
     */
    private void scheduleKeepAliveTimeout() {
        sendKeepAlive();
        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onKeepAliveTimeout();

            }
        }, 1000*10);
    }

    private void scheduleKeepAlive(){
        keepAliveTimeoutTimer = new Timer();
        keepAliveTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendKeepAlive();
            }
        }, 1000*5);
    }

    /**
     * Cancels the pending timeout and arms a new 10-second one. It is called on every received
     * indication and after a first miss.
     */
    private void rescheduleKeepAliveTimeout() {

        if(keepAliveTimer != null){
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
        }
        keepAliveTimer = new Timer();
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onKeepAliveTimeout();
            }
        }, 1000*10);
    }

    /**
     * Cancels the current timeout and send timers, discarding their scheduled tasks.
     */
    private void cancelTimers(){
        if(keepAliveTimer != null){
            keepAliveTimer.cancel();
            keepAliveTimer.purge();
        }
        if(keepAliveTimeoutTimer != null){
            keepAliveTimeoutTimer.cancel();
            keepAliveTimeoutTimer.purge();
        }
    }



    /**
     * Passes the peer's candidates to the ICE service.
     */
    public void setContactList(List<app.xmpp.IceCandidate> contactList) {
        audioController.setRemoteCandidates(contactList);
    }

    /**
     * Forwards the argument to the ICE service as the remote password.
     */
    public void sendCommand(String remoteUsername) {
        audioController.setRemotePassword(remoteUsername);
    }

    /**
     * Forwards the argument to the ICE service as the remote username.
     */
    public void addContact(String localPassword) {
        audioController.setRemoteUsername(localPassword);
    }

    /**
     * Recreates the ICE service when connect or stopAll has cleared it, so setting the STUN server
     * begins the setup of a new call.
     */
    public void setServerHost(String host) {
        if(audioController == null){
            audioController = new IceService();
            audioController.setDelegate(this);
        }
        audioController.setStunServer(host);
    }

    /**
     * Forwards the argument to the ICE service as the local password.
     */
    public void removeContact(String localUsername) {
        audioController.setLocalPassword(localUsername);
    }

    /**
     * Forwards the argument to the ICE service as the local username.
     */
    public  void updateContact(String localUsername){
        audioController.setLocalUsername(localUsername);
    }

    /**
     * Mutes the audio device; resumeRecording undoes it.
     */
    public void pauseCapture(){
        audioDevice.mute();
    }

    public void resumeRecording(){
        audioDevice.unmute();
    }
    
    public void setEncrypted(boolean encrypted){
        this.encrypted = encrypted;
    }
    /**
     * Builds separate encryptor and decryptor objects over the same key. This has to happen before
     * encrypted is set and traffic flows.
     */
    public void setKey(SecretKeySpec key){
        this.sessionKey = key;
        encryptor = new DataEncryptor(sessionKey);
        decryptor = new DataEncryptor(sessionKey);
    }

    /**
     * While running, sends an empty STUN message and schedules the next send in 5 seconds, so
     * sending repeats until running is cleared. A missing socket reports onCallFailed when a
     * listener is present.
     */
    private void sendKeepAlive() {
        
        if (running) {
            byte[] pkt = StunMessage.createEmpty().toBytes();
            VoipManagerListener uiListener1 = VoipManager.this.uiListener.get();

            if (udpSocket == null) {
                Log2.log("udp socket was null" + this.getClass().getName());
                if (uiListener1 != null) {
                    uiListener1.onCallFailed();
                    return;
                }
            }

            try {
                udpSocket.sendPacket(pkt);
            } catch (IOException e) {
                e.printStackTrace();
            }

            scheduleKeepAlive();
        }
    }

    /**
     * Each 10-second window without an indication counts a miss. If none arrive, the first timeout
     * sets misses to 1 and re-arms. The second, 20 seconds after connect, reaches 2 and reports
     * onKeepAliveLost without arming another. Any indication resets the count to 0.
     */
    private void onKeepAliveTimeout() {
        if(running){
            keepAliveMisses++;

            if(keepAliveMisses >= 2){
                VoipManagerListener uiListener2 = this.uiListener.get();
                if(uiListener2 != null) uiListener2.onKeepAliveLost();
            }else {
                rescheduleKeepAliveTimeout();
            }
        }
    }
}
