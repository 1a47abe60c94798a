package unnamed;

/** Runs tasks later, once or repeatedly (AndroidTimer on the device) */
public interface TimerScheduler {
    void setRepeating(Runnable task, int intervalMillis);

    void setOnce(Runnable task, int delayMillis);
}
