/*
 * Runs a call's audio on Android. A record thread reads 16-bit mono PCM at 8000 Hz from the
 * microphone and hands each read to the PCM listener. A playback thread keeps asking the audio
 * source for decoded PCM and writes it to an AudioTrack. encodeFrame and decodeFrame convert
 * single frames between PCM and Speex and push the result to a writer callback. Ringing tones play
 * through a MediaPlayer, and the class switches the audio manager mode and pauses or resumes a
 * music player around calls. Both callbacks must be set before startStreaming, and stopStreaming
 * joins both threads before releasing the recorder and track.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.melreno.astrachat.AppResources;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;

public class AndroidAudioDevice implements AudioEngine {

    private AudioRecord audioRecord = null;
    /**
     * Set only after startRecording succeeds and cleared by stopStreaming. Both worker loops run
     * while it is true, and volatile makes the change visible to them.
     */
    private volatile boolean _recording = false;
    private String logTag = "AndroidAudioUtil";

    private AudioManager audioManager;

    private int frameMillis = 20;
    private int channelCount = 2;
    /**
     * With the defaults this is 20 * 20 * 2 * 2 = 1600 bytes, which is passed to AudioTrack as its
     * buffer size.
     */
    private int trackBufferSize = frameMillis * frameMillis * channelCount * 2;

    private PcmListener pcmListener;
    private EncodedDataWriter audioSource;

    private Thread recordThread;
    private Thread playbackThread;

    private Context context;

    private AudioTrack audioTrack;
    private MediaPlayer ringPlayer;
    private boolean muted = false;
    /**
     * True only when pauseMusic sent a pause command, so resumeMusic sends play only for music
     * this class paused.
     */
    private boolean musicPaused = false;

    private final SpeexEncoder encoder;
    private final SpeexDecoder decoder;

    /**
     * Throws NullPointerException when the context or its audio service is missing. The audio mode
     * starts as normal until a call or ring switches it.
     */
    public AndroidAudioDevice(Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("AndroidClipboard.ctor");
        }

        encoder = new SpeexEncoder();
        decoder = new SpeexDecoder();
        context = appContext;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager == null) {
            throw new NullPointerException("audio manager null, class:" + getClass().getSimpleName());
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);
        // Speex mode 0 at 8000 Hz with one channel matches the 8000 Hz mono capture and playback.
        // The encoder's second argument is quality 10, and the decoder runs without enhancement.
        encoder.init(0, 10, 8000, 1);
        decoder.init(0, 8000, 1, false);
    }

    /**
     * Handler for microphone updates.
     */
    @Override
    public void setPcmListener(PcmListener listener) {
        pcmListener = listener;
    }

    /**
     * Sets the source for playback audio.
     */
    @Override
    public void setAudioSource(EncodedDataWriter source) {
        audioSource = source;
    }

    /**
     * Opens the microphone on the voice communication source with a 2048-byte buffer and starts
     * the record thread. Then it opens a streaming AudioTrack on the voice call stream and starts
     * the playback thread. If startRecording throws, the error is logged, _recording stays false
     * and both loops end at once.
     */
    @Override
    public void startStreaming() {
        setCommunicationMode();

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048);

        try {
            audioRecord.startRecording();
            _recording = true;
        } catch (Exception e) {
            Log2.error(e.getMessage());
        }

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte [] buffer = new byte[320]; // 160 samples = 20 ms @ 8 kHz, 16-bit mono.
                while (_recording) {
                    int readCount = 0;
                    readCount = audioRecord.read(buffer, 0, buffer.length);
                    // A read that returns nothing or an error code, a missing listener, or mute
                    // drops the frame. The microphone is still read, so muting does not stall
                    // capture.
                    if (readCount < 1 || pcmListener == null || muted) {
                        continue;
                    }

                    // The same buffer is reused for every read, so the listener gets one array
                    // over and over and must copy anything it keeps before returning.
                    pcmListener.onPcmData(buffer);
                }
            }
        });

        recordThread.start();

        audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                trackBufferSize, AudioTrack.MODE_STREAM);

        audioTrack.play();

        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log2.log(logTag,"thread id : " + Thread.currentThread().getId());

                while (_recording) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // audioSource must be set before startStreaming. Each pass gets a fresh stream
                    // and plays whatever bytes the source wrote, and empty passes are skipped.
                    audioSource.process(baos);
                    byte[] buffer = baos.toByteArray();

                    baos.reset();
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(audioTrack != null && buffer != null && buffer.length > 0){
                        try {
                            // In MODE_STREAM, write blocks until the track has taken the data,
                            // which paces this loop to playback while data flows. An
                            // IllegalStateException from the track is dropped.
                            audioTrack.write(buffer, 0, buffer.length);
                        }catch(IllegalStateException e){

                        }

                    }
                }
            }
        });

        playbackThread.start();
    }

    @Override
    public void stopStreaming() {
        // The recorder and track are released only after both threads have been joined, so neither
        // loop touches a released object. When not recording, this part is skipped and only the
        // mode, ring player and music are reset.
        if (_recording) {
            _recording = false;
            joinThread(recordThread);
            joinThread(playbackThread);
            recordThread = null;
            playbackThread = null;
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            pcmListener = null;
        }

        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }

        // Resumes music only when pauseMusic had paused it.
        resumeMusic();
    }

    /**
     * useEarpiece enters communication mode before turning the speakerphone off. useSpeaker only
     * turns the speakerphone on and leaves the mode as it is.
     */
    @Override
    public void useEarpiece() {
        setCommunicationMode();
        audioManager.setSpeakerphoneOn(false);
    }

    @Override
    public void useSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }


    /**
     * Encodes one PCM frame with the shared encoder and copies the encoded bytes into an array
     * sized by getProcessedDataByteSize. It hands them to the destination in a
     * ByteArrayOutputStream; an IOException is printed instead of propagating.
     */
    @Override
    public void encodeFrame(byte[] buffer, EncodedDataWriter destination) {
        encoder.processData(buffer, 0, buffer.length);
        byte[] encodedBuffer = new byte[encoder.getProcessedDataByteSize()];
        encoder.getProcessedData(encodedBuffer, 0);

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(encodedBuffer);
            destination.process(baos);
            baos.reset();
            baos.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Decodes one Speex frame into PCM and hands it to the destination. A corrupted frame throws
     * StreamCorruptedException, which is printed, and the destination is not called for that
     * frame.
     */
    @Override
    public void decodeFrame(byte[] buffer, EncodedDataWriter destination) {
        try {
            decoder.processData(buffer, 0, buffer.length);
            byte[] rawBuffer = new byte[decoder.getProcessedDataByteSize()];
            decoder.getProcessedData(rawBuffer, 0);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(rawBuffer.length);

            baos.write(rawBuffer);
            destination.process(baos);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets the flag read by the record loop, which then drops captured frames while the
     * recorder keeps running.
     */
    @Override
    public void mute() {
        if (!muted) {
            muted = true;
        }
    }

    @Override
    public void unmute() {
        if (muted) {
            muted = false;
        }
    }

    /**
     * Does nothing while a ring player is already playing. Otherwise it pauses music, enters
     * communication mode and loops the outgoing tone on the voice call stream. An IOException
     * while loading the resource is printed.
     */
    @Override
    public void startOutgoingRing() {
        if (ringPlayer != null && ringPlayer.isPlaying()) {
            return;
        }

        pauseMusic();
        setCommunicationMode();

        final AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(
                AppResources.RawIds.outgoing_ringing_sound);

        ringPlayer = new MediaPlayer();
        ringPlayer.reset();
        ringPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        ringPlayer.setLooping(true);

        try {
            ringPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());

            ringPlayer.prepare();

        } catch (IOException e) {   e.printStackTrace();    }

        ringPlayer.start();
    }

    private void setCommunicationMode() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Waits for the thread to finish, skipping null and the calling thread itself, since a thread
     * joining itself would wait forever. An interrupt is restored on the current thread rather
     * than swallowed.
     */
    private static void joinThread(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stops the ring player if it is playing. Any exception, including the one raised when no
     * player has been created, is logged.
     */
    @Override
    public void stopRingtone() {
        try {
            if (ringPlayer.isPlaying()) {
                ringPlayer.stop();
            }
        } catch (Exception e) {
            Log2.log("xmpp","media player error: " + e );
        }
    }

    /**
     * Stops any current ring, switches to ringtone mode and loops the incoming tone on the ring
     * stream. Unlike the outgoing ring, it starts a new player even when a tone is already
     * playing.
     */
    @Override
    public void startIncomingRing() {
        pauseMusic();
        stopRingtone();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        final AssetFileDescriptor assetFileDescriptor = context.getResources().openRawResourceFd(
                AppResources.RawIds.incoming_ringing_sound);
        ringPlayer = new MediaPlayer();
        ringPlayer.reset();
        ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        ringPlayer.setLooping(true);

        try {
            ringPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                    assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            ringPlayer.prepare();
        } catch (IOException e) {    e.printStackTrace();    }

        ringPlayer.start();
    }

    /**
     * Broadcasts a pause command to the music service only when music is active, and remembers
     * that it did so.
     */
    private void pauseMusic() {
        if (audioManager.isMusicActive()) {
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            context.sendBroadcast(i);
            musicPaused = true;
        }
    }

    private void resumeMusic() {
        if (musicPaused) {
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "play");
            context.sendBroadcast(i);
            musicPaused = false;
        }
    }

    /**
     * Works like stopRingtone, but only a NullPointerException, such as when no player exists, is
     * caught, and nothing is logged.
     */
    @Override
    public void stopRingtoneQuietly() {
        try {
            if (ringPlayer.isPlaying()) {
                ringPlayer.stop();
            }
        } catch (NullPointerException ignored) { }
    }
}
