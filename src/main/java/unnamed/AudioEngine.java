package unnamed;

import java.io.ByteArrayOutputStream;

public interface AudioEngine {

    interface PcmListener {
        void onPcmData(byte[] pcm);
    }

    interface EncodedDataWriter {
        void process(ByteArrayOutputStream baos);
    }

    void setPcmListener(PcmListener listener);

    void setAudioSource(EncodedDataWriter source);

    void startStreaming();

    void stopStreaming();

    void useEarpiece();

    void useSpeaker();

    void encodeFrame(byte[] buffer, EncodedDataWriter destination);

    void decodeFrame(byte[] buffer, EncodedDataWriter destination);

    void mute();

    void unmute();

    void startOutgoingRing();

    void startIncomingRing();

    void stopRingtone();

    void stopRingtoneQuietly();
}
