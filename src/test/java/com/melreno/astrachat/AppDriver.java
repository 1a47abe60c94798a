package com.melreno.astrachat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.tellevel.xmppservice.AndroidXMPPService;

import config.TrustStoreProvider;
import unnamed.Account2;
import unnamed.AccountStatusTracker;
import unnamed.AppConfig;
import unnamed.MutableAccount;
import unnamed.ConnectionManager;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user's device would: starts the launcher and opens each activity the app starts. */
public final class AppDriver {
    private AppDriver() {}

    /** Starts AstraChatMainActivity and follows the screens the app opens; returns the last one. */
    public static Activity start() {
        return follow(Robolectric.buildActivity(AstraChatMainActivity.class).setup().get());
    }

    /**
     * Runs {@code run} as the app's next process would: the app's and tests' classes are loaded afresh in a new
     * class loader (no static state of an earlier start is left), over the same files and databases dirs.
     */
    public static void inNewProcess(Class<? extends Runnable> run) throws Exception {
        URL[] dirs = {new File("target/classes").toURI().toURL(), new File("target/test-classes").toURI().toURL()};
        ClassLoader process = new URLClassLoader(dirs, AppDriver.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                if (c == null && !name.startsWith("android.") && !name.startsWith("androidx.")
                        && findResource(name.replace('.', '/') + ".class") != null) {
                    c = findClass(name);
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
        Application first = RuntimeEnvironment.getApplication();
        try {
            ((Runnable) process.loadClass(run.getName()).getDeclaredConstructor().newInstance()).run();
        } finally {
            RuntimeEnvironment.application = first;
        }
    }

    /**
     * Creates the manifest's Application on the test's context and starts it, as Android does in a new process;
     * the activities opened after it belong to it.
     */
    public static Application startApplication() {
        AstraChatApplication app = new AstraChatApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach", ReflectionHelpers.ClassParameter.from(
                Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        RuntimeEnvironment.application = app;
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /**
     * Creates the app's AndroidXMPPService (which Robolectric's bindService does not) and hands its binder to the
     * app's connection; then accepts the test server's self-signed certificate when the service meets it, until
     * every saved account is connected. Returns the service, for a test that stops it.
     */
    public static AndroidXMPPService connectService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidXMPPService service = Robolectric.buildService(AndroidXMPPService.class).create().startCommand(0, 1).get();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections(); // the latest: the app's of this process
        bound.get(bound.size() - 1).onServiceConnected(
                new ComponentName(app, AndroidXMPPService.class), service.onBind(new Intent(app, AndroidXMPPService.class)));
        final int[] round = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                X509Certificate[] refused = TrustStoreProvider.getInstance().getAcceptedIssuers();
                if (refused != null) {
                    TrustStoreProvider.getInstance().checkClientTrusted(refused);
                }
                if (refused != null || ++round[0] % 40 == 0) { // and every 2 s, for an account whose retry waits
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                for (Account2 account : AppConfig.getInstance().getAccounts()) {
                    if (!connected(account)) {
                        return false;
                    }
                }
                return true;
            }
        });
        return service;
    }

    /** Saves an account name@localhost (password secret) the way the setup screen does, over 127.0.0.1. */
    public static Account2 addAccount(String name) {
        MutableAccount account = MutableAccount.generateClientId();
        account.setServer("localhost");
        account.setProxy("127.0.0.1");
        account.setUsername(name + "@localhost");
        account.setPassword("secret");
        account.setNickname(name);
        account.setEnabled(true);
        AppConfig.getInstance().getRoster().saveSession(account);
        for (Account2 a : AppConfig.getInstance().getRoster().getGroupConversations()) {
            if (a.getUsername().startsWith(name + "@")) {
                return a;
            }
        }
        throw new AssertionError("account not saved: " + name);
    }

    public static boolean connected(Account2 account) {
        return ConnectionManager.getCredentials(account).getState(account) == AccountStatusTracker.ConnectionState.CONNECTED;
    }

    /** Opens every activity started so far, in order, and returns the last (or {@code current} if none). */
    public static Activity follow(Activity current) {
        Intent next;
        while ((next = nextStarted()) != null) {
            current = open(next);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Idles the main looper until the condition holds (up to 20 s), for work on the app's network threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, Duration.ZERO);
    }

    /** As waitFor, the main looper's clock moving on by {@code tick} each round: for timers that the app's threads arm late. */
    public static void waitFor(Callable<Boolean> condition, Duration tick) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(tick);
            Thread.sleep(50);
        }
    }

    /** The texts of the visible text views and buttons of the activity's window, top to bottom. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views and buttons under the view, top to bottom. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
