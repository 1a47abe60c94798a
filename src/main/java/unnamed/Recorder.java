/*
 * Recording lifecycle, implemented by Mp3Recorder through AudioRecorder.
 */
package unnamed;

import java.io.File;

public interface Recorder {

    void setMaxDuration(long duration);

    void prepare();

    void start();

    void stop();

    void discard();

    File getOutputFile();

    int getFileSize();


}
