/*
 * Keeps one chat's file transfers keyed by stream id, the lengths of in-band chunks keyed by chunk
 * id, and the progress reporter and block and window sizes shared with them. It also encrypts and
 * decrypts in-band chunk text through an OtrSession2 built fresh on each call from the chat's
 * ContactCrypto. That happens only when the chat's mode reads "encrypted". Its own OtrHost
 * methods, and those of the hosts handed to each session, do nothing and return null.
 */
package filetransfer;

import otr.OtrHost;
import otr.OtrSession2;

import progress.ProgressReporter;

import sasl.Jid;

import java.util.HashMap;

import unnamed.ChatSession;
import unnamed.ContactCrypto;

/**
 * Groups the file transfers of one chat together with the progress reporter, the chunk lengths
 * and the helpers that encrypt and decrypt in-band data.
 *
 */
public class TransferSession implements OtrHost
{
    private String name;
    public ChatSession protocol;
    public String peerName;
    public String ownName;
    private Jid jid;
    /**
     * Chunk lengths keyed by chunk id; a repeated id overwrites the earlier length.
     */
    private HashMap<String, Integer> lengths = new HashMap<String, Integer>();
    public int blockSize = 0;
    public int windowSize = 0;
    private HashMap<String, FileTransfer> transfers = new HashMap<String, FileTransfer>();

    public ProgressReporter status;

    public TransferSession(String name, ChatSession protocol)
    {
        this.name = name;
        this.protocol = protocol;
    }


    public String getName()
    {
        return this.name;
    }


    /**
     * A second transfer under the same stream id replaces the first.
     */
    public void addTransfer(String streamId, FileTransfer transfer)
    {
        this.transfers.put(streamId, transfer);
    }

    public HashMap<String, FileTransfer> getTransfers()
    {
        return this.transfers;
    }


    /**
     * get first file transfer in the list
     *
     * @return
     *        when there are elements in the transfers list, return the first FileTransfer,
     *        otherwise null
     */
    public FileTransfer getFirstTransfer()
    {
        // HashMap iteration order is not insertion order, so with several transfers this is
        // whichever one the map yields first.
        if (this.transfers.entrySet().iterator().hasNext())
        {
            java.util.Map.Entry<String, FileTransfer> entry = this.transfers.entrySet()
                    .iterator().next();
            return (FileTransfer)entry.getValue();
        }

        return null;
    }


    public void putLength(String chunkId, int length)
    {
        this.lengths.put(chunkId, length);
    }

    public int getLength(String chunkId)
    {
        // For an id never stored, unboxing the null throws NullPointerException, so putLength must
        // come first.
        return ((Integer)this.lengths.get(chunkId)).intValue();
    }

    public HashMap<String, Integer> getLengths()
    {
        // Returns the live map, so changes made through it show up in getLength.
        return this.lengths;
    }

    public void setJid(Jid account)
    {
        this.jid = account;
    }

    public Jid getJid()
    {
        return this.jid;
    }


    public boolean isEncrypted()
    {
        // Reads the chat's mode on every call; a null mode counts as not encrypted.
        ContactCrypto contactCrypto = this.protocol.getChat().getId();
        String encryptionMode = contactCrypto.getEncodedMessage();
        return encryptionMode != null && encryptionMode.equals("encrypted");
    }

    /**
     * Each call builds and starts a new session from the chat's ContactCrypto before encrypting
     * one string. It throws IllegalArgumentException when the chat is not encrypted.
     */
    public String encrypt(String data)
    {
        if (!isEncrypted())
        {
            throw new IllegalArgumentException("unable to encrypt data for ibb file transfer");
        }


        ContactCrypto contactCrypto = this.protocol.getChat().getId();

        OtrSession2 session = new OtrSession2(contactCrypto, new OtrHost()
        {
            @Override
            public void notifyMessage(String message, Object header)
            {
            }

            @Override
            public void notifySignedMessage(String message, String signId, byte[] apiKey, Object header)
            {
            }

            @Override
            public String encodeMessage(String message, Object header)
            {
                return null;
            }

            @Override
            public String encodeSignedMessage(String message, String signId, byte[] apiKey, Object header)
            {
                return null;
            }
        });
        // startOtr runs before encrypt, on each call's new session.
        session.startOtr();

        String dataEncrypted = session.encrypt(data);
        return dataEncrypted;
    }

    /**
     * Mirrors encrypt: a new session started on each call, and the same exception and message when
     * the chat is not encrypted.
     */
    public String decrypt(String data)
    {
        if (!isEncrypted())
        {
            throw new IllegalArgumentException("unable to encrypt data for ibb file transfer");
        }
        ContactCrypto contactCrypto = this.protocol.getChat().getId();

        OtrSession2 session = new OtrSession2(contactCrypto, new OtrHost()
        {
            @Override
            public void notifyMessage(String message, Object header)
            {
            }

            @Override
            public void notifySignedMessage(String message, String fingerprint2,
                                            byte[] signedKey, Object header)
            {
            }

            @Override
            public String encodeMessage(String message, Object header)
            {
                return null;
            }

            @Override
            public String encodeSignedMessage(String message, String fingerprint2,
                                              byte[] signedKey, Object header)
            {
                return null;
            }
        });

        session.startOtr();
        return session.decrypt(data);
    }


    /**
     * These OtrHost callbacks are empty, and the encode methods below return null.
     */
    @Override
    public void notifyMessage(String message, Object header)
    {
    }

    @Override
    public void notifySignedMessage(String message, String fingerprint2,
                                    byte[] signedKey, Object header)
    {
    }

    @Override
    public String encodeMessage(String message, Object header)
    {
        return null;
    }

    @Override
    public String encodeSignedMessage(String message, String fingerprint2,
                                      byte[] signedKey, Object header)
    {
        return null;
    }
}
