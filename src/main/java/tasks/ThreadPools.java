package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPools {

    // background work of the screens (thumbnails, stickers, voice playback)
    public static final Executor executor =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
}
