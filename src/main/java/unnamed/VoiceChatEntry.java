/*
 * Mutable view of a VoiceMessageEntry whose message is a MessageState, so status, packet id and
 * encryption can be set. The factories build offline voice messages, createView in the base class
 * copies into this type, and getMessage copies back to the plain form.
 */
package unnamed;

import sasl.Jid;

public class VoiceChatEntry extends VoiceMessageEntry implements ChatMessageAction {

    /**
     * Chat voice message: type CHAT, with a delay, encrypted.
     */
    public static VoiceChatEntry createVoiceEntry(String packetId, Jid from, long duration, long delay, byte[] audio, String resource){
        Message.MessageBuilder mb = new Message.MessageBuilder();
        Message m = mb.setId(packetId).setFrom(from).setBody(resource).setDelay(delay).setOffline(true).setType(Message.MessageType.CHAT).setEncrypted(true)
                .build();
        return new VoiceChatEntry(new MessageState(m), duration, audio);
    }

    /**
     * Group voice message: type GROUPCHAT, no delay, and no encryption flag set.
     */
    public static VoiceChatEntry createVoiceEntry(String packetId, Jid from, long duration, byte[] audio, String resource){
        Message.MessageBuilder mb = new Message.MessageBuilder();
        Message m = mb.setId(packetId).setFrom(from).setBody(resource).setOffline(true).setType(Message.MessageType.GROUPCHAT).build();
        return new VoiceChatEntry(new MessageState(m), duration, audio);
    }


    public VoiceChatEntry(MessageState entry, long duration, byte[] audio) {
        super(entry);
        this.durationMillis = duration;
        this.played = false;
        this.audio = audio;
    }

    /**
     * Audio stays as the empty array set by the superclass constructor.
     */
    public VoiceChatEntry(MessageState entry, long duration) {
        super(entry);
        this.durationMillis = duration;
        this.played = false;
    }

    /**
     * Copies the model's audio bytes, so changes to this view do not reach the model's array.
     */
    public VoiceChatEntry(VoiceMessageEntry model)
    {
        super(new MessageState(model.entry));
        this.audio = new byte[model.audio.length];
        this.durationMillis = model.durationMillis;
        this.played = model.played;
        System.arraycopy(model.audio, 0, this.audio, 0, model.audio.length);
    }


    /**
     * Returns a plain VoiceMessageEntry with a Message copy and its own copy of the audio.
     */
    @Override
    public ChatItemModel getMessage() {
        VoiceMessageEntry msg = new VoiceMessageEntry();
        msg.entry = new Message(entry);
        msg.audio = new byte[audio.length];
        System.arraycopy(audio, 0, msg.audio, 0, audio.length);
        msg.durationMillis = durationMillis;
        msg.played = played;
        return msg;
    }

    @Override
    public void setStatus(short messageStatus) {
        ((MessageState)entry).setStatus(messageStatus);

    }

    @Override
    public void setMessageId(String packetId) {
        ((MessageState)entry).setMessagePacketId(packetId);
    }

    @Override
    public void setEncrypted(boolean encrypted){
        ((MessageState)entry).setEncrypted(encrypted);
    }

    /**
     * Stores the given array itself, without copying.
     */
    public void setAudio(byte[] audio){
        this.audio = audio;
    }

    public void setDuration(long duration)
    {
        this.durationMillis = duration;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

}
