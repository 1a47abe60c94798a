package com.melreno.astrachat;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts AstraChat under Robolectric, its host: AstraChatApplication from the manifest, then the launcher
 * AstraChatMainActivity and each screen the app opens. Prints what the last screen shows and writes
 * target/screenshot.png. Run it with {@code mvn -q test-compile exec:java}.
 */
public final class StartApp {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            Activity screen = AppDriver.start();
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : AppDriver.texts(screen)) {
                System.out.println("  " + text);
            }
            File png = new File("target/screenshot.png");
            AppDriver.screenshot(screen, png);
            System.out.println("Screenshot: " + png.getPath());
        }
    }
}
