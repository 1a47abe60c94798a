/*
 * Wraps MediaRecorder for one recording at a time; subclasses choose audio source, container
 * format, encoder and file extension. Call prepare, then start, then stop, and discard to delete
 * the file. Each prepare builds a new recorder and temp file, and stop releases the recorder, so
 * every recording needs a fresh prepare.
 */
package unnamed;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import app.services.EventProvider;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * abstract sound recoreder
 */
public abstract class AudioRecorder {

    protected MediaRecorder recorder;

    private Context context;

    protected File outputFile;

    private long maxDuration;


    public AudioRecorder(Context ctx) {
        context = ctx;
    }


    /**
     * The hooks run in source, format, encoder order, which MediaRecorder requires before
     * setOutputFile and prepare; a failing prepare is only printed.
     */
    public void prepare() {
        recorder = new MediaRecorder();
        outputFile = createOutputFile();

        configureSource();
        configureFormat();
        configureEncoder();

        // Zero or less means no limit.
        if (maxDuration > 0) {
            recorder.setMaxDuration((int) maxDuration);
        }

        recorder.setOutputFile(outputFile.getAbsolutePath());

        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void start() {
        recorder.start();
    }


    /**
     * stops audio recording
     */
    public void stop() {
        if (recorder == null) {
            return;
        }
        // MediaRecorder.stop throws when no valid audio was captured, such as a stop right after
        // start, and the file is then deleted.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            outputFile.delete();
        }
        recorder.reset();           // You can reuse the object by going back to setAudioSource() step
        recorder.release();         // Now the object cannot be reused
        recorder = null;
    }


    public void discard() {
        if (outputFile == null) {
            return;
        }
        outputFile.delete();
        outputFile = null;
    }


    public abstract String getFileExtension();


    public abstract void configureSource();


    public abstract void configureFormat();


    public abstract void configureEncoder();


    public File createOutputFile() {
        // Up to API 16 the file goes to the external cache directory, otherwise to internal app
        // storage; null is returned if it cannot be created.
        File fileStore = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ?
                context.getExternalCacheDir() : context.getFilesDir();
        String fileName = UUID.randomUUID().toString();
        try {
            return File.createTempFile(fileName, getFileExtension(), fileStore);
        } catch (IOException e) {
            Log2.error(e.getMessage());
            return null;
        }
    }


    public File getOutputFile() {
        return outputFile;
    }


    /**
     * Returns the media duration EventProvider reports for the output file, not a byte count.
     */
    public int getFileSize() {
        return EventProvider.get().getMediaDuration(outputFile);
    }


    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

}
