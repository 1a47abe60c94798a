/*
 * Moves one file between this client and a peer and checks the result against expected hash
 * values. Bytes travel either raw or encrypted over a socket, or as Base64 chunks handed to a
 * callback. Connection setup runs on a single-thread executor: connectToProxy opens a socket to
 * our own proxy, and connectToPeers tries candidates one by one for a client socket. The proxy
 * registry delivers a server socket through connect(Socket, String), and startTransfer then opens
 * the file and picks a socket by connectionType. The send and receive paths update a shared byte
 * count, checksum and progress reporter, and completion is judged against the context's size.
 * Listeners, held by weak references, learn of each outcome, and close() interrupts the worker and
 * releases every resource.
 */
package filetransfer;

import app.net.Socks5Client;
import app.net.ProxyRegistry;

import buffer.ByteQueue;

import otr.CryptoUtil;
import otr.DataEncryptor;
import otr.EncryptedMessage;

import app.xmpp.IceCandidate;

import progress.ProgressReporter;

import sasl.Jid;

import util.Base64Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.spec.SecretKeySpec;

import unnamed.ChatEventSink;
import net.jalvovia.Url;
import unnamed.Log2;
import unnamed.ProxyConnector;

/**
 * Implements ProxyConnector so the proxy registry can hand it sockets and proxy details. Every
 * asynchronous step is queued on the one executor, so connection attempts and chunk reads and
 * writes run in the order they were queued and never overlap. verifyChecksums may also run on a
 * Timer thread.
 */
public class FileTransfer implements ProxyConnector
{
    private Timer timer;
    /**
     * Running digest over every plain byte written or read. openStreams replaces it and close()
     * sets it to null, so it exists only between those calls.
     */
    private FileChecksum checksum;
    /**
     * Supplies the file path through transferType and the expected size that checkCompletion
     * compares against.
     */
    private unnamed.FileTransfer context;
    private String peerId;
    private String sessionId;  // the id this transfer is registered under in the proxy registry
    private String fileName;

    private String host;
    private int port;
    private int localPort;
    /**
     * Any value outside 0 to 3 leaves startTransfer's task doing nothing, with the file stream
     * already opened.
     */
    private int connectionType;
    private boolean isSender;

    /**
     * The candidate being tried by connectToPeers; after a success it is the one whose getUfrag
     * value went to the listeners.
     */
    private IceCandidate currentPeer;
    private Socket proxySocket;   // the socket to our own proxy
    private Socket clientSocket;
    private Socket serverSocket;

    private FileInputStream input;
    private FileOutputStream output;

    private boolean encrypted;
    private DataEncryptor cipher;
    private SecretKeySpec sessionKey;
    /**
     * Plain file bytes moved so far, counted after decryption on receive. checkCompletion compares
     * it with the context's size, and close() resets it to 0.
     */
    private long transferred = 0;
    /**
     * Maps an algorithm name to its expected hex digest. It starts empty and setExpectedHashes
     * replaces it wholesale; an empty map is what makes checkCompletion wait for hashes.
     */
    private HashMap<String, String> hashes = new HashMap<String, String>();

    private TreeSet<IceCandidate> peers;
    private TreeSet<IceCandidate> candidates;

    /**
     * Weak references keep a listener from being held alive by this transfer; the notify methods
     * prune cleared entries as they walk the list.
     */
    private List<WeakReference<ChatEventSink>> listeners = new ArrayList<WeakReference<ChatEventSink>>();
    public static int bufferSize = 4096;
    private String streamId;
    public Jid localJid;
    public Jid remoteJid;     // peer id
    private Jid serviceJid;
    private String initiatorId;

    /**
     * Chunk counter: sendChunk passes its value modulo 65536 before incrementing it, and
     * writeChunk just increments it.
     */
    public int sequence = 0;
    /**
     * close() shuts this down and sets it to null; connectToPeers is the only method here that
     * checks for that state before queuing work.
     */
    private ExecutorService executor;

    public FileTransfer(unnamed.FileTransfer context, boolean isSender, Jid localJid, Jid remoteJid,
                        Jid jid, String streamId, String initiatorId)
    {
        this.context = context;
        this.isSender = isSender;
        this.localJid = localJid;
        this.remoteJid = remoteJid;
        this.serviceJid = jid;
        this.streamId = streamId;
        this.initiatorId = initiatorId;
        // One thread, so the tasks queued by the methods below run strictly one after another.
        this.executor = Executors.newFixedThreadPool(1);
    }

    public void setPeers(TreeSet<IceCandidate> peers)
    {
        this.peers = peers;
    }

    /**
     * Opens a SOCKS5 connection to our own proxy keyed by sessionId, so setSessionId must come
     * first. A socket that arrives within 5 * 1000 = 5000 ms becomes proxySocket; otherwise
     * proxySocket stays unchanged and only a log line records the failure.
     */
    public void connectToProxy(final String host, final int port)
    {
        this.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The connect runs on a throwaway one-thread pool so this worker can wait on it
                // with a timeout instead of blocking indefinitely.
                FutureTask task = new FutureTask<Socket>(new Callable()
                {
                    @Override
                    public Socket call() throws Exception
                    {
                        return unlessCancelled(connect());
                    }

                    public Socket connect() throws Exception
                    {
                        return new Socks5Client().connect(host, port, sessionId);
                    }
                });

                ExecutorService connector = Executors.newFixedThreadPool(1);
                connector.execute(task);
                // shutdown lets the already queued task finish and then stops the pool's thread,
                // so each attempt leaves no idle thread behind.
                connector.shutdown();

                Socket socket;
                try
                {
                    socket = (Socket)task.get(5 * 1000, TimeUnit.MILLISECONDS);
                    if (socket != null)
                    {
                        proxySocket = socket;
                        return;
                    }
                }
                catch (InterruptedException e)
                {
                    Log2.log("File transfer", "InterruptException " + e.getMessage());
                }
                catch (ExecutionException e)
                {
                    Log2.log("File transfer", "ExecutionException " + e.getMessage());
                }
                catch (TimeoutException e)
                {
                    Log2.log("File transfer", "TimeoutException " + e.getMessage());
                    // cancel(true) interrupts the connecting thread, and unlessCancelled then
                    // closes a socket that still arrives late.
                    task.cancel(true);
                }

                Log2.log("File transfer", "failed to connect to own proxy socket with host " +
                        host + " port " + port);
            }
        });
    }

    /**
     * Tries candidates in the set's order, removing each one as it is tried, until one yields a
     * socket within 5000 ms. pending is consumed, so the caller's set is empty once every attempt
     * has failed.
     */
    public void connectToPeers(final TreeSet<IceCandidate> pending)
    {
        // After close() the executor is null, and a shut-down executor would reject the task, so
        // the attempt is dropped silently.
        if (this.executor == null || this.executor.isTerminated() || this.executor.isShutdown())
        {
            return;
        }

        this.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Reached when the set was empty from the start or every candidate has failed;
                // listeners get onMessage, which carries no candidate address.
                if (pending.size() == 0)
                {
                    notifyTransfer(streamId, fileName, localJid);
                    return;
                }

                currentPeer = pending.pollFirst();
                // The candidate's getPassword value is used as the host to dial.
                final String peerHost = currentPeer.getPassword();
                final int peerPort = currentPeer.getPort();
                FutureTask task = new FutureTask<Socket>(new Callable()
                {
                    @Override
                    public Socket call() throws Exception
                    {
                        return unlessCancelled(connect());
                    }

                    public Socket connect() throws Exception
                    {
                        Log2.log("FileTransfer",
                                "function : connectingToPeerWithSocks5, class:Socks5Client, running " +
                                "thread : " + Thread.currentThread().getName());
                        Log2.log("FileTransfer", "try to connect to host :" + peerHost + "port :" + peerPort);
                        // Dials with peerId as the SOCKS5 key, not sessionId as connectToProxy
                        // does.
                        return new Socks5Client().connect(peerHost, peerPort, peerId);
                    }
                });

                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(task);
                executor.shutdown();

                Socket socket;
                try
                {
                    socket = (Socket)task.get(5 * 1000, TimeUnit.MILLISECONDS);
                    if (socket != null)
                    {
                        // Listeners learn which candidate worked, by its getUfrag value, before
                        // clientSocket is set.
                        notifyTransferWithId(streamId, fileName, localJid, currentPeer.getUfrag());
                        clientSocket = socket;
                        return;
                    }
                }
                catch (InterruptedException e)
                {
                    Log2.log("FileTransfer", "InterruptedException " + e.getMessage());
                }
                catch (ExecutionException e)
                {
                    Log2.log("FileTransfer", "ExceutionException " + e.getMessage());
                }
                catch (TimeoutException e)
                {
                    Log2.log("FileTransfer", "Time out exception " + e.getMessage());
                    task.cancel(true);
                }

                Log2.log("FileTransfer", "failed to connect to host : " + peerHost +
                        " port : " + peerPort);
                // Queues the next attempt as a new task instead of looping, so other queued tasks
                // can run between attempts.
                connectToPeers(pending);
            }
        });
    }

    /**
     * Throws NullPointerException for a null sink. Duplicates are not detected, so a sink added
     * twice receives each event twice.
     */
    public void addListener(ChatEventSink sink)
    {
        if (sink == null)
        {
            throw new NullPointerException("function: addListener, class: FileTransfer, " +
                    "cause : listener is null");
        }

        this.listeners.add(new WeakReference<ChatEventSink>(sink));
    }

    private void notifyTransfer(String streamId, String fileName, Jid from)
    {
        // The index advances only past a live sink; a cleared reference is removed and the next
        // entry slides into index i, so none is skipped. For example, with [live, cleared, live]
        // the second entry is removed at i = 1, and the third is then called at i = 1.
        int i = 0;
        while (i < this.listeners.size())
        {
            WeakReference<ChatEventSink> r = this.listeners.get(i);
            ChatEventSink sink = (r != null) ? (ChatEventSink) r.get() : null;
            if (sink != null)
            {
                sink.onMessage(streamId, fileName, from, this.serviceJid);
                i++;
            }
            else
            {
                this.listeners.remove(i);
            }
        }
    }

    private void notifyTransferWithId(String streamId, String fileName, Jid from, String address)
    {
        // Same pruning walk as notifyTransfer; each live sink gets onStateChange with the
        // candidate address and initiatorId.
        int i = 0;
        while (i < this.listeners.size())
        {
            WeakReference<ChatEventSink> r = this.listeners.get(i);
            ChatEventSink sink = (r != null) ? (ChatEventSink) r.get() : null;
            if (sink != null)
            {
                sink.onStateChange(address, streamId, fileName, from, this.serviceJid, this.initiatorId);
                i++;
            }
            else
            {
                this.listeners.remove(i);
            }
        }
    }

    private void notifyResult(boolean result)
    {
        // Same pruning walk; each live sink gets onStatus with the pass or fail result.
        int i = 0;
        while (i < this.listeners.size())
        {
            WeakReference<ChatEventSink> r = this.listeners.get(i);
            ChatEventSink sink = (r != null) ? (ChatEventSink) r.get() : null;
            if (sink != null)
            {
                sink.onStatus(result, this.streamId, this.localJid, this.serviceJid);
                i++;
            }
            else
            {
                this.listeners.remove(i);
            }
        }
    }

    private void notifyStatus()
    {
        // Same pruning walk; each live sink gets onEvent once the sender has finished.
        int i = 0;
        while (i < this.listeners.size())
        {
            WeakReference<ChatEventSink> r = this.listeners.get(i);
            ChatEventSink sink = (r != null) ? (ChatEventSink) r.get() : null;
            if (sink != null)
            {
                sink.onEvent(this.streamId, this.localJid, this.serviceJid);
                i++;
            }
            else
            {
                this.listeners.remove(i);
            }
        }
    }

    private void notifyProgress(String sha1Hash, String md5Hash)
    {
        // Same pruning walk; each live sink gets onNotification with the sender's two digests.
        int i = 0;
        while (i < this.listeners.size())
        {
            WeakReference<ChatEventSink> r = this.listeners.get(i);
            ChatEventSink sink = (r != null) ? (ChatEventSink) r.get() : null;
            if (sink != null)
            {
                sink.onNotification(sha1Hash, md5Hash, this.streamId, this.localJid, this.serviceJid);
                i++;
            }
            else
            {
                this.listeners.remove(i);
            }
        }
    }

    public TreeSet<IceCandidate> getPeers()
    {
        return this.peers;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }


    public String getFileName()
    {
        return this.fileName;
    }

    /**
     * Registers this transfer with the proxy registry under the id, which connect(Socket, String)
     * later matches; close() unregisters under the current id only. Setting a second id registers
     * again without removing the first.
     */
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
        ProxyRegistry.getInstance().register(this, sessionId);
    }

    public void setPeerId(String peerId)
    {
        this.peerId = peerId;
    }

    public IceCandidate getCurrentPeer()
    {
        return this.currentPeer;
    }

    public void setCurrentPeer(IceCandidate current)
    {
        this.currentPeer = current;
    }

    public boolean isSender()
    {
        return this.isSender;
    }

    public String getStreamId()
    {
        return this.streamId;
    }

    /**
     * set the local candidates
     *
     * @param candidates
     *        the list of the local candidates
     */
    public void setCandidates(TreeSet<IceCandidate> candidates)
    {
        this.candidates = candidates;
    }

    public TreeSet<IceCandidate> getCandidates()
    {
        return this.candidates;
    }

    public Jid getServiceJid()
    {
        return this.serviceJid;
    }

    public void setConnectionType(int type)
    {
        this.connectionType = type;
    }

    /**
     * The sender reads and the receiver writes the same context path, and FileOutputStream
     * truncates an existing file. A fresh checksum makes the digests cover only this transfer.
     */
    public void openStreams() throws FileNotFoundException
    {
        if (this.isSender)
        {
            this.input = new FileInputStream(this.context.transferType.getPath());
        }
        else
        {
            this.output = new FileOutputStream(this.context.transferType.getPath());
        }

        this.checksum = new FileChecksum();
    }

    /**
     * openStreams runs on the caller's thread, so a missing or unopenable file throws here before
     * any task is queued. The socket is chosen only when the task runs, so connections must be in
     * place by then.
     */
    public void startTransfer(final ProgressReporter progress) throws FileNotFoundException
    {
        Log2.log("File transfer", "start exchange data");
        openStreams();
        this.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // connection types 0 and 3 use the client socket, 1 the server socket, 2 the proxy socket
                if (connectionType == 2 && proxySocket == null)
                {
                    reportFailure(progress); // connectToProxy did not reach our own proxy
                    return;
                }
                if (isSender)
                {
                    Log2.log("FileTransfer", "start sending data");
                    if (connectionType == 0 ||
                            connectionType == 3)
                    {
                        Log2.log("using client socket");
                        sendOverSocket(clientSocket, progress);
                    }
                    else if (connectionType == 1)
                    {
                        Log2.log("using server socket");
                        sendOverSocket(serverSocket, progress);
                    }
                    else if (connectionType == 2)
                    {
                        Log2.log("using proxy socket");
                        sendOverSocket(proxySocket, progress);
                    }
                }
                else
                {
                    Log2.log("FileTransfer", "start receiving data");
                    if (connectionType == 0 ||
                            connectionType == 3)
                    {
                        Log2.log("using client socket");
                        receiveOverSocket(clientSocket, progress);
                    }
                    else if (connectionType == 1)
                    {
                        Log2.log("using server socket");
                        receiveOverSocket(serverSocket, progress);
                    }
                    else if (connectionType == 2)
                    {
                        Log2.log("using proxy socket");
                        receiveOverSocket(proxySocket, progress);
                    }
                }
            }
        });
    }

    /**
     * Each piece is hashed before encryption, so the digests describe the file rather than the
     * bytes on the wire. An encrypted piece goes out as one encryptEax result.
     */
    private void sendOverSocket(Socket socket, ProgressReporter progress)
    {
        progress.setState(2); // running

        byte[] chunk;
        int read;
        try
        {
            OutputStream os = new DataOutputStream(socket.getOutputStream());

            do {
                if (this.encrypted)
                {
                    // 8168 is 24 bytes under the 8192-byte blocks that receiveOverSocket drains
                    // before each decryptEax call.
                    chunk = new byte[8168];
                }
                else
                {
                    chunk = new byte[8192];
                }
                read = this.input.read(chunk);
                if (read < 0)
                {
                    Log2.log("FileTransfer", "send file transfered length:" + transferred);
                    // Hashes are announced through notifyProgress before the stream closes, so the
                    // receiver can check them once its byte count matches.
                    sendHashes();
                    os.close();

                    progress.setState(4); // complete
                    notifyStatus();
                    return;
                }

                // Counted in plain bytes. For example, a 20000-byte file sent encrypted takes
                // reads of 8168, 8168 and 3664, and transferred ends at 20000 whatever the
                // encrypted sizes are.
                transferred += read;
                progress.setTransferred(transferred);
                checksum.update(chunk, read);

                if (this.encrypted)
                {
                    byte[] tmp = new byte[read];
                    System.arraycopy(chunk, 0, tmp, 0, read);
                    byte[] encrypt = this.cipher.encryptEax(tmp).toBytes();
                    this.cipher.decryptEax(new EncryptedMessage(encrypt));
                    Log2.log("session:", "send read:" + encrypt.length);
                    os.write(encrypt);
                }
                else
                {
                    os.write(chunk, 0, read);
                }
            } while (!Thread.currentThread().isInterrupted());

            // The loop ends early only when the worker is interrupted, as close() does; the state
            // then becomes stopped and no hashes are sent.
            os.close();
            progress.setState(3); // stopped
        }
        catch (IOException e)
        {
            Log2.log("FileTransfer", "IO exception");
            e.printStackTrace();
            reportFailure(progress);
        }
        catch (GeneralSecurityException e)
        {
            e.printStackTrace();
            reportFailure(progress);
        }
    }

    /**
     * Reads up to length bytes per call and passes the Base64 text and the sequence number to
     * callback.onError. The caller must call again for each chunk, and the call that hits end of
     * file sends the hashes and marks the transfer complete instead.
     */
    public void sendChunk(final ProgressReporter progress,
                          final int length, final ChatEventSink.ChatEventErrorSink callback)
    {
        this.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] chunk = new byte[length];
                    int read = input.read(chunk);
                    String encoded;
                    if (read > -1)
                    {
                        checksum.update(chunk, read);
                        encoded = Base64Util.encode(chunk, 0, read);
                        transferred += read;
                        progress.setTransferred(transferred);
                        // Post-increment passes the current count wrapped to 0..65535; for
                        // example, sequence 65537 passes 1 and becomes 65538.
                        callback.onError(encoded, sequence++ % 65536, localJid);
                    }
                    else
                    {
                        sendHashes();
                        progress.setState(4); // complete
                        notifyStatus();
                    }

                    if (Thread.currentThread().isInterrupted())
                    {
                        progress.setState(3); // stopped
                    }
                }
                catch (IOException e)
                {
                    // Read errors are only logged; the progress state and listeners are left
                    // unchanged.
                    Log2.log("FileTransfer", "input output exception");
                }
            }
        });
    }

    /**
     * Receiving counterpart of sendChunk: each call decodes one Base64 chunk, appends it to the
     * output file and checks completion. Chunks must arrive in order, since no sequence number is
     * checked.
     */
    public void writeChunk(final String data, final ProgressReporter progress)
    {
        this.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                byte[] chunk = Base64Util.decode(data);
                try
                {
                    output.write(chunk);
                    transferred += chunk.length;
                    sequence++;
                    progress.setTransferred(transferred);

                    checksum.update(chunk);
                    // checkCompletion returns true once the count reaches or passes the expected
                    // size; the result is not needed here because each chunk is its own task.
                    checkCompletion(progress);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (Thread.currentThread().isInterrupted())
                {
                    progress.setState(3); // stopped
                }
            }
        });
    }

    /**
     * Reads up to 8192 bytes at a time. Plain data is written straight through; encrypted data is
     * queued and decrypted in exact 8192-byte blocks, and whatever is left at end of stream is
     * decrypted as one final block.
     */
    private void receiveOverSocket(Socket socket, ProgressReporter progress)
    {
        progress.setState(2); // running

        DataInputStream is;
        try
        {
            is = new DataInputStream(socket.getInputStream());
            // 16384 covers the worst case: before each append the queue holds under 8192 bytes,
            // and one read adds at most 8192. For example, 8191 + 8192 = 16383, then one 8192-byte
            // block is drained, leaving 8191.
            ByteQueue buffer = new ByteQueue(16384);
            // This loop runs once, since every path inside it returns or reaches the break below.
            while (true)
            {
                try
                {
                    do
                    {
                        byte[] chunk;
                        int read;

                        chunk = new byte[8192];
                        read = is.read(chunk);
                        if (read <= -1)
                        {
                            Log2.log("FileTransfer", "received stream eof");
                            // For example, 20000 encrypted wire bytes give two 8192-byte blocks
                            // during the loop and a final 3616-byte block here.
                            if (buffer.size() > 0)
                            {
                                byte[] rest = new byte[buffer.size()];
                                buffer.drainTo(rest);
                                byte[] decrypted = this.cipher.decryptEax(
                                        new EncryptedMessage(rest));
                                this.output.write(decrypted);
                                this.checksum.update(decrypted);

                                int decryptedLength = decrypted.length;
                                this.transferred += decryptedLength;
                                progress.setTransferred(this.transferred);
                            }

                            // Checked after the last write; the result is not needed because the
                            // method returns anyway.
                            checkCompletion(progress);
                            is.close();
                            return;
                        }


                        if (this.encrypted)
                        {
                            Log2.log("session:", "receive read:" + read);
                            byte[] tmp = new byte[read];
                            System.arraycopy(chunk, 0, tmp, 0, read);
                            buffer.append(tmp);

                            if (buffer.size() >= 8192)
                            {
                                chunk = new byte[8192];
                                buffer.drainTo(chunk);
                                byte[] decrypted = this.cipher.decryptEax(new EncryptedMessage(
                                        chunk));
                                this.output.write(decrypted);
                                this.checksum.update(decrypted);

                                int decryptedLength = decrypted.length;
                                this.transferred += decryptedLength;
                                progress.setTransferred(this.transferred);
                            }
                        }
                        else
                        {
                            this.output.write(chunk, 0, read);
                            this.checksum.update(chunk, read);
                            this.transferred += read;
                            progress.setTransferred(this.transferred);
                        }

                        // Stops reading as soon as the expected size is met or exceeded, even if
                        // the peer keeps the stream open.
                        if (checkCompletion(progress))
                        {
                            is.close();
                            return;
                        }
                    } while (!Thread.currentThread().isInterrupted());

                    progress.setState(3); // stopped
                    is.close();
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    reportFailure(progress);
                }
                catch (GeneralSecurityException e)
                {
                    // a block that fails to decrypt ends the transfer with an error
                    e.printStackTrace();
                    reportFailure(progress);
                }
                break;
            }
            // Reached only after an error was reported; it closes the input stream that the error
            // path left open.
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    // a socket that connects after its task was cancelled (the wait for it timed out) is closed, not handed on
    private static Socket unlessCancelled(Socket socket) throws IOException
    {
        // cancel(true) on the FutureTask interrupts the thread running call, so the interrupt flag
        // is the signal seen here.
        if (socket != null && Thread.currentThread().isInterrupted())
        {
            socket.close();
            return null;
        }
        return socket;
    }

    // a failure of the transfer itself; close() (cancel, decline, the peer's terminate) interrupts this worker first
    private void reportFailure(ProgressReporter progress)
    {
        // shutdownNow in close() sets this flag, so neither the error state nor
        // notifyResult(false) is emitted for the IO errors that closing causes.
        if (Thread.currentThread().isInterrupted())
        {
            return;
        }
        progress.setState(6); // error
        notifyResult(false);
    }

    /**
     * Returns true when the transfer is over either way: the exact size was reached or it was
     * exceeded. If hashes are already known they are checked at once; otherwise a one-shot Timer
     * waits 5000 ms, and setExpectedHashes can cut that wait short.
     */
    private boolean checkCompletion(final ProgressReporter progress)
    {
        if (this.transferred == this.context.size)
        {
            if (this.hashes.size() == 0)
            {
                // the expected hashes have not arrived yet, give them some time
                timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        verifyChecksums(progress);
                        timer = null;
                    }
                }, 5000);
            }
            else
            {
                verifyChecksums(progress);
            }
            return true;
        }
        else if (this.transferred > this.context.size)
        {
            Log2.log("FileTransfer", "receive file exceed length" +
                    " actual length:" + this.transferred + " expected length:" + this.context.size);
            progress.setState(6); // error
            notifyResult(false);
            return true;
        }

        return false;
    }

    /**
     * An empty map compares nothing and passes. On the first mismatch the file at the context path
     * is deleted and later algorithms are not checked; listeners get notifyResult in both cases.
     */
    private void verifyChecksums(ProgressReporter progress)
    {
        boolean result = true;
        Iterator<java.util.Map.Entry<String, String>> it = this.hashes.entrySet().iterator();
        while (it.hasNext())
        {
            java.util.Map.Entry<String, String> entry =
                    (java.util.Map.Entry<String, String>) it.next();
            String algo = (String)entry.getKey();
            Log2.log("FileTransfer", "Checking hash:" + algo);
            // The hex digest for the named algorithm is taken over everything fed to the checksum
            // so far.
            String ourHash = this.checksum.digestHex(algo);
            Log2.log("FileTransfer", "our hash: " + ourHash);
            Log2.log("FileTransfer", "their hash: " + (String) entry.getValue());
            if (ourHash.equals((String)entry.getValue()))
            {
                continue;
            }
            result = false;
            final File file = new File(this.context.transferType.getPath());
            if (file.exists())
            {
                file.delete();
            }
            break;
        }
        if (result)
        {
            progress.setState(4); // complete
        }
        else
        {
            progress.setState(6); // error
        }
        notifyResult(result);

        Log2.log("FileTransfer", "checksum result :" + result);
    }

    /**
     * If the completion timer is pending, it is cancelled and the check runs now on the caller's
     * thread. If hashes arrive before the byte count completes, they are only stored for
     * checkCompletion to use.
     */
    public void setExpectedHashes(HashMap<String, String> hashes, ProgressReporter progress)
    {
        this.hashes = hashes;
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
            verifyChecksums(progress);
        }
    }

    private void sendHashes()
    {
        // A SHA-1 and an MD5 digest are both taken from the same running checksum and sent
        // together.
        String sha1 = this.checksum.digestHex(CryptoUtil.Algorithms.SHA1_NAME);
        String md5 = this.checksum.digestHex(CryptoUtil.Algorithms.MD5_NAME);

        notifyProgress(sha1, md5);
    }

    /**
     * shutdownNow interrupts the running task, which the send and receive loops and reportFailure
     * check. The wait is capped at 110 ms, so a task blocked in a socket read may still be running
     * until close() closes that socket and the read throws.
     */
    private void shutdownExecutor()
    {
        if (this.executor != null)
        {
            if (!this.executor.isShutdown())
            {
                this.executor.shutdownNow();
                try
                {
                    this.executor.awaitTermination(110, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            // Set to null even if termination did not finish, which also marks this transfer as
            // closed for connectToPeers.
            this.executor = null;
        }
    }

    /**
     * close the sockets, input and output stream used in this filetransfer
     * 1. shutdown the executor
     * 2. close the client socket
     * 3. close the server and proxy sockets
     * 4. reset the transferred length and close the input and output
     * 5. unregister this file transfer from the proxy registry
     *
     */
    public void close()
    {
        // The executor goes first so running loops see the interrupt before their sockets and
        // streams close, which keeps reportFailure silent for the errors that follow.
        shutdownExecutor();

        // Close client socket
        if ((this.clientSocket != null) && (!this.clientSocket.isClosed()))
        {
            try
            {
                // The client socket is closed but, unlike the server and proxy sockets, its field
                // keeps the reference.
                this.clientSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Close server socket
        if (this.serverSocket != null)
        {
            if (!this.serverSocket.isClosed())
            {
                try
                {
                    this.serverSocket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            this.serverSocket = null;
        }

        if (this.proxySocket != null)
        {
            if (!this.proxySocket.isClosed())
            {
                try
                {
                    this.proxySocket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            this.proxySocket = null;
        }

        this.transferred = 0;

        if (this.output != null)
        {
            try
            {
                this.output.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            this.output = null;
        }

        if (this.input != null)
        {
            try
            {
                this.input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            this.input = null;
        }

        // The next openStreams call creates a new checksum.
        this.checksum = null;

        // Removes the registration made in setSessionId under the same id.
        ProxyRegistry.getInstance().unregister(this, this.sessionId);
    }

    /**
     * keeps the socket when it was registered under this transfer's session id
     *
     * @param socket
     *        the established socket
     * @param key
     *        the key the socket was registered with
     */
    @Override
    public void connect(Socket socket, String key)
    {
        // sessionId must already be set, since equals is called on it; a socket offered under any
        // other key is ignored.
        if (this.sessionId.equals(key))  // this used for difference the proxy
        {
            this.serverSocket = socket;
        }
    }

    /**
     * set the proxy associated info to file transfer
     *
     * @param host
     *        the host address of proxy
     * @param port
     *        the port of the proxy
     * @param localPort
     *        the local port
     */
    @Override
    public void connect(String host, int port, int localPort)
    {
        // Only stored here; getHost, getPort and getLocalPort hand the values back.
        this.host = host;
        this.port = port;
        this.localPort = localPort;
    }

    public String getHost()
    {
        return this.host;
    }

    public int getPort()
    {
        return this.port;
    }

    public int getLocalPort()
    {
        return this.localPort;
    }

    public void setSessionKey(SecretKeySpec sessionKey)
    {
        this.sessionKey = sessionKey;
        // The cipher is built from the key here, so the key must be set before an encrypted
        // transfer starts; the send and receive paths use the cipher only for encrypted data.
        this.cipher = new DataEncryptor(this.sessionKey);
    }

    public void setEncrypted(boolean encrypted)
    {
        // The send and receive loops read this at each chunk, and it picks both the piece size and
        // whether bytes pass through the cipher.
        this.encrypted = encrypted;
    }
}
