/*
 * Supplies AudioRecorder's hooks for microphone input encoded as AAC in an MPEG-4 container.
 */
package unnamed;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * records AAC audio in MPEG-4 container, stored with .mp3 extension
 */
public class Mp3Recorder
        extends AudioRecorder implements Recorder {

    public Mp3Recorder(Context context) {
        super(context);
    }


    @Override
    public void configureSource() {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }


    @Override
    public void configureFormat() {
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    }


    @Override
    public void configureEncoder() {
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }


    @Override
    public String getFileExtension() {
        // The extension only names the file; its content stays MPEG-4 with AAC audio.
        return ".mp3";
    }

}
