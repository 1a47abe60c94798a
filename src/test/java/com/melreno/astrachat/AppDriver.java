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
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import org.robolectric.shadows.ShadowDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tellevel.astrachat.views.roster.RosterAdapterBase;
import com.tellevel.xmppservice.AndroidXMPPService;

import config.TrustStoreProvider;
import sasl.EncodedPair;
import sasl.XmppConnection;
import unnamed.Account2;
import unnamed.AccountStatusTracker;
import unnamed.AppConfig;
import unnamed.MutableAccount;
import unnamed.ConnectionManager;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user's device would: starts the launcher and opens each activity the app starts. */
public final class AppDriver {
    private AppDriver() {}

    /** The app's XMPP service, keeping the raw stanzas the server delivers. */
    public static class RecordingService extends AndroidXMPPService {
        public final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void receivedStanza(XmppConnection connection, EncodedPair stanza) {
            if (!submitRequired()) {
                received.add(stanza.value);
            }
            super.receivedStanza(connection, stanza);
        }
    }

    /** Starts AstraChatMainActivity and follows the screens the app opens; returns the last one. */
    public static Activity start() {
        return follow(Robolectric.buildActivity(AstraChatMainActivity.class).setup().get());
    }

    /**
     * Runs {@code run} as the app's next process would: the app's and tests' classes are loaded afresh in a new
     * class loader (no static state of an earlier start is left), over the same files and databases dirs. The views
     * that layouts name (and their members) stay the first loader's, as Android inflates them through it.
     */
    public static void inNewProcess(Class<? extends Runnable> run) throws Exception {
        URL[] dirs = {new File("target/classes").toURI().toURL(), new File("target/test-classes").toURI().toURL()};
        final Set<String> inflated = new HashSet<>();
        for (File layout : new File("src/main/res/layout").listFiles()) {
            Matcher tag = Pattern.compile("<([a-z]+\\.[\\w.]+)").matcher(new String(Files.readAllBytes(layout.toPath()), "UTF-8"));
            while (tag.find()) {
                inflated.add(tag.group(1));
            }
        }
        ClassLoader process = new URLClassLoader(dirs, AppDriver.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(name);
                if (c == null && !name.startsWith("android.") && !name.startsWith("androidx.")
                        && findResource(name.replace('.', '/') + ".class") != null
                        && !inflated.contains(name.split("\\$")[0])) {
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
        return connectService(new Callable<Boolean>() {
            public Boolean call() {
                for (Account2 account : AppConfig.getInstance().getAccounts()) {
                    if (!connected(account)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** As connectService, until {@code until} holds instead of every account being connected; returns the service. */
    public static AndroidXMPPService connectService(final Callable<Boolean> until) throws Exception {
        return connectService(until, true);
    }

    /** As connectService(until); with {@code accept} false no code accepts a refused certificate: only what the user did. */
    public static AndroidXMPPService connectService(final Callable<Boolean> until, final boolean accept) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidXMPPService service = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1).get();
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections(); // the latest: the app's of this process
        bound.get(bound.size() - 1).onServiceConnected(
                new ComponentName(app, AndroidXMPPService.class), service.onBind(new Intent(app, AndroidXMPPService.class)));
        final int[] round = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                X509Certificate[] refused = TrustStoreProvider.getInstance().getAcceptedIssuers();
                if (refused != null && accept) {
                    TrustStoreProvider.getInstance().checkClientTrusted(refused);
                }
                if (refused != null || ++round[0] % 40 == 0) { // and every 2 s, for an account whose retry waits
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return until.call();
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

    /** Deletes a saved account: the app has no delete; the list drops an account marked deleted when it reloads. */
    public static void dropAccount(Account2 account) throws Exception {
        Field deleted = Account2.class.getDeclaredField("autoConnect");
        deleted.setAccessible(true);
        deleted.setBoolean(account, true);
        AppConfig.getInstance().getRoster().reload();
    }

    /** The service ends and ConnectionManager's per-account managers (static) go, as when the process dies. */
    @SuppressWarnings("unchecked")
    public static void stopProcess(AndroidXMPPService service, ServiceConnection connection) throws Exception {
        service.onDestroy();
        ConnectionManager.removeListener((unnamed.AccountListener) connection);
        Field accounts = ConnectionManager.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        ((Map<Account2, ?>) accounts.get(null)).clear();
    }

    public static boolean connected(Account2 account) {
        return ConnectionManager.getCredentials(account).getState(account) == AccountStatusTracker.ConnectionState.CONNECTED;
    }

    /** Opens every activity started so far, in order, and returns the last (or {@code current} if none). */
    public static Activity follow(Activity current) {
        Intent next;
        while ((next = nextStarted()) != null) {
            if (next.getComponent() == null) {
                outside.add(next);
                continue;
            }
            current = open(next);
        }
        return current;
    }

    /** The intents that follow met for other apps (a chooser, a system screen), in order. */
    public static final List<Intent> outside = new ArrayList<>();

    /** Follows the activities the app opens until one of the given type shows (up to 20 s). */
    public static Activity followTo(Activity current, final Class<? extends Activity> type) throws Exception {
        final Activity[] last = {current};
        try {
            waitFor(() -> type.isInstance(last[0] = follow(last[0])));
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + " after " + last[0].getClass().getSimpleName() + ": " + texts(last[0]));
        }
        return last[0];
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
        waitFor(condition, tick, 20);
    }

    /** As waitFor, for up to {@code seconds}: for the app's own longer timeouts (a call's 30 s without answer). */
    public static void waitFor(Callable<Boolean> condition, Duration tick, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(tick);
            Thread.sleep(50);
        }
    }

    /**
     * Waits for the row of the activity's list {@code listId}, laid out, that shows {@code text} (the last row when
     * null); once a second has passed since the last tap on a row, as the rows ignore a tap within a second of the last.
     */
    public static View row(Activity activity, int listId, String text) throws Exception {
        waitFor(() -> System.currentTimeMillis() - RosterAdapterBase.lastRefreshMillis > 1000);
        final View[] found = new View[1];
        try {
            waitFor(() -> {
                RecyclerView list = list(activity, listId);
                for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                    View row = list.getChildAt(i);
                    found[0] = (text == null ? i == list.getChildCount() - 1 : texts(row).contains(text)) ? row : null;
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no row " + text + " in " + texts(list(activity, listId)));
        }
        return found[0];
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

    /** Presses the menu key: the app's own menu pops up with the items as the roster prepared them. */
    public static void showMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        follow(activity);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    public static void clickMenu(Activity activity, String title) {
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<View> found = new ArrayList<>();
        menu.getContentView().findViewsWithText((ArrayList<View>) (List) found, title, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("menu item " + title + " in " + texts(menu.getContentView()));
        }
        ((View) found.get(0).getParent()).performClick();
        follow(activity);
    }

    /** The Contacts tab's list, laid out. */
    public static RecyclerView list(Activity roster) {
        return list(roster, R.id.contact_recyclerview);
    }

    /** The list of that id (a tab of the roster), laid out. */
    public static RecyclerView list(Activity roster, int id) {
        follow(roster);
        RecyclerView list = roster.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses the contact's row (shown by its alias) in the Contacts tab and returns the contact card. */
    public static Dialog longPress(Activity roster, String alias) {
        RecyclerView list = list(roster);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(alias)) {
                row.performLongClick();
                follow(roster);
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row for " + alias + " in " + texts(list));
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
