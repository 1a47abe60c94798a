/*
 * Chat item model for a voice message of type 7: a required Message plus audio bytes, duration in
 * milliseconds and a played flag. Validity, size and flags come from the message, getSource
 * returns the audio, and createView makes a VoiceChatEntry copy.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VoiceMessageEntry implements ChatItemModel
{
    protected long durationMillis;
    protected Message entry;
    protected byte[] audio;
    protected boolean played;

    public VoiceMessageEntry()
    {
    }

    /**
     * A null message is rejected; audio starts as an empty array, not null.
     */
    public VoiceMessageEntry(Message entry)
    {
        if(entry == null)
            throw new NullPointerException("ChatVoiceMessageModel:: constructor - entry");
        this.entry = entry;
        audio = new byte[0];
    }

    @Override
    public boolean isFileTransfer()
    {
        return true;
    }

    public byte[] getAudio()
    {
        return audio;
    }

    /**
     * Rounds up to whole seconds in milliseconds: 1001 gives (1001+999)/1000 = 2, so 2000; 1000
     * stays 1000; 0 stays 0.
     */
    public long getRoundedDuration()
    {
        return ((durationMillis + 999) / 1000) * 1000;
    }

    public boolean isPlayed()
    {
        return played;
    }

    @Override
    public boolean isValid()
    {
        return entry.isNotified();
    }

    @Override
    public long getSize()
    {
        return entry.getTimestamp();
    }

    @Override
    public short getFlags()
    {
        return entry.getFlags();
    }

    @Override
    public Object getSource()
    {
        return audio;
    }

    @Override
    public Message getEntry()
    {
        return entry;
    }

    @Override
    public int getType()
    {
        return 7;
    }

    @Override
    public String getDisplayText()
    {
        return null;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {

    }

    @Override
    public void readFrom(DataInputStream in) throws IOException
    {
    }

    @Override
    public ChatMessageAction createView()
    {
        return new VoiceChatEntry(this);
    }
}
