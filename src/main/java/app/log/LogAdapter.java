/*
 * Forwards log entries to android.util.Log, choosing the call by severity: 5 error, 4 warning, 3
 * info, 2 debug, 0 and 1 verbose; other severities are dropped. The stored level starts at 5 and
 * is kept only for getLevel; write does not consult it.
 */
package app.log;

import android.util.Log;

import unnamed.LogSink;

public class LogAdapter implements LogSink {

    private int level;

    public LogAdapter() {
        level = 5;
    }

    @Override
    public void write(String tag, String message, Throwable t, int severity) {
        switch (severity) {
            case 5: {
                // An OutOfMemoryError while logging is swallowed in every branch, so writing a log
                // entry cannot raise it to the caller.
                try {
                    Log.e(tag, message, t);
                } catch (OutOfMemoryError outOfMemory) {
                    // ignore
                }
                break;
            }
            case 4: {
                try {
                    Log.w(tag, message, t);
                } catch (OutOfMemoryError outOfMemory) {
                    // ignore
                }
                break;
            }
            case 3: {
                try {
                    Log.i(tag, message, t);
                } catch (OutOfMemoryError outOfMemory) {
                    // ignore
                }
                break;
            }
            case 2: {
                try {
                    Log.d(tag, message, t);
                } catch (OutOfMemoryError outOfMemory) {
                    // ignore
                }
                break;
            }
            case 0:
            case 1: {
                try {
                    Log.v(tag, message, t);
                } catch (OutOfMemoryError outOfMemory) {
                    // ignore
                }
                break;
            }
        }
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getLevel() {
        return level;
    }
}
