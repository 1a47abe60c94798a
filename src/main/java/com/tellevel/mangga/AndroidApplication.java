/*
 * Application base class that starts the app once per process and then drives every screen change.
 * initialize sets up subsystems, reloads the roster into ConnectionManager, passes the secret key
 * to SecureStorage, starts and binds the XMPP service, and lets the subclass register route
 * controllers. attachRequestState turns each RequestState into a Route through the ScreenFactory
 * registered for its config class, and keeps the newest ViewPresenter route as the view controller
 * that pause, resume and reset act on. The static encryption flag, together with the initial
 * route, decides whether startUserInterface shows the requested route, the screen-lock route or no
 * particular route.
 */
package com.tellevel.mangga;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;

import android.support.multidex.MultiDex;
import app.emoticon.EmoticonManager;
import formatting.TextFormatterFactory;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import app.ui.helpers.NotificationChannels;
import util.ArgsBundle;

import com.crashlytics.android.Crashlytics;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.astrachat.views.ViewContract;
import com.tellevel.xmppservice.AndroidXMPPForegroundService;
import com.tellevel.xmppservice.AndroidXMPPService;

import java.io.File;
import java.util.Map;

import unnamed.AccountEventHandler;
import unnamed.AccountEventListener;
import unnamed.AppConfig;
import unnamed.AppException;
import unnamed.ApplicationHost;
import unnamed.Analytics;
import unnamed.ConnectionManager;
import unnamed.ConversationStore;
import unnamed.EmoticonPagerAdapter2;
import unnamed.Log2;
import unnamed.NamedClass;
import unnamed.RequestState;
import unnamed.Route;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.ScreenFactory;
import unnamed.SecureStorage;
import unnamed.SetupRouteController;
import unnamed.ServiceContainer;
import unnamed.ServiceRegistry;
import unnamed.TextFormatter;
import unnamed.ValidationException;
import unnamed.ViewPresenter;

public abstract class AndroidApplication extends MultiDexApplication implements ApplicationHost
{
    protected long lastTouchAt;
    /**
     * Set only at the end of initialize, so a call that throws partway leaves it false and a later
     * call runs the whole sequence again.
     */
    protected boolean initialised = false;
    /**
     * The most recent route delegate that is a ViewPresenter; replaced, after stopping the old
     * one, only when a new ViewPresenter route is attached.
     */
    private ViewPresenter currentViewController;
    private RequestState currentRoute;
    /**
     * The most recent delegate of any kind, ViewPresenter or not; reset clears it.
     */
    private Route currentRouteDelegate;

    private ServiceConnection xmppServiceConnection;

    /**
     * Keyed by the factory class that a route config names through getTargetClass; this class
     * never assigns it, and getController only reads it.
     */
    protected Map<Class<? extends ScreenFactory>, ScreenFactory> routeControllers;

    /**
     * Values returned by getApplicationStatus and switched on in startUserInterface.
     */
    private final int APPLICATION_NOT_FULLY_SETUP = 0;
    private final int APPLICATION_ENCRYPTED = 2;
    private final int APPLICATION_READY = 3;

    /**
     * Static, so the flag is shared by every caller of isEncrypted and getIsEncrypted within the
     * process.
     */
    private static boolean encrypted = false;

    public static boolean isEncrypted()
    {
        return encrypted;
    }

    @Override
    public boolean getIsEncrypted() {
        return encrypted;
    }

    @Override
    public void setEncrypted(boolean isEncrypted) {
        // Does nothing when the flag already has the requested value, so the current activity is
        // never told to encrypt or decrypt twice in a row.
        if (encrypted != isEncrypted) {
            // Turning encryption on is refused while the setup stage is 1; turning it off is
            // always allowed.
            if (isEncrypted && AppConfig.getInstance().getSetupStage() == 1) {
                return;
            }
            encrypted = isEncrypted;
            platform.AndroidPresenter shadow = (platform.AndroidPresenter)this.getPresenter();

            // The activity is only switched when a view controller exists, its view is attached
            // and the current activity is a ViewActivityBase; otherwise only the flag changes.
            if (currentViewController != null && !currentViewController.isViewDetached() && shadow.getCurrentActivity() instanceof ViewActivityBase) {
                if (encrypted) {
                    ((ViewActivityBase)((platform.AndroidPresenter)this.getPresenter()).getCurrentActivity()).encrypt();
                } else {
                    ((ViewActivityBase)((platform.AndroidPresenter)this.getPresenter()).getCurrentActivity()).decrypt();
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        System.out.println("Application created");
        super.onCreate();
        Crashlytics.setBool("Debugable",isDebuggable());
        // The TextFormatter factory is registered before initialize runs.
        ServiceContainer.registerFactory(TextFormatter.class, new TextFormatterFactory(this));

        initialize(null);
        // Notification channels exist only from Android O on, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.createChannels(this);
        }

        // Below KitKat MultiDex is installed here, and any failure is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                MultiDex.install(this);
            } catch (Exception e) { }
        }
    }

    @Override
    public void onTerminate()
    {
        // Releases the binding made in initialize.
        unbindService(xmppServiceConnection);
        super.onTerminate();
    }

    protected abstract void configureApplicationSubsystems();

    protected abstract RequestState getInitialRoute();

    public void initialize(ArgsBundle args)
    {
        // Makes repeat calls, such as one from onCreate and a later one with args, return at once
        // after a successful run.
        if (initialised) return;
        
        try {
            // Parsing a fixed sample number makes PhoneNumberUtil load its metadata for that
            // region now; a parse failure is only printed.
            PhoneNumberUtil.getInstance().parse("00000000000", "ID");
        } catch (NumberParseException ex) {
            ex.printStackTrace();
        }
        configureApplicationSubsystems();

        AppConfig config = AppConfig.getInstance();

        ConversationStore roster = config.getRoster();
        // The roster is reloaded before loadAccounts so the accounts are read from current data.
        roster.reload();

        ConnectionManager.loadAccounts(roster);
        
        // A failure to resolve SecureStorage is ignored, leaving its key unset.
        try {
            ((SecureStorage)ServiceContainer.resolve(SecureStorage.class)).setKey(config.getSecretKey());
        } catch (IllegalAccessException | InstantiationException e) { }

        xmppServiceConnection = new com.tellevel.mangga.XmppServiceConnection();
        // The plain service is started and bound first; the foreground service is tried only if
        // that throws, and below Android O nothing is started in that case.
        try {
            Intent intent = new Intent(this, AndroidXMPPService.class);
            startService(intent);
            bindService(intent,xmppServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // fall back to the foreground service when a plain service cannot be started
            Intent fintent = new Intent(this, AndroidXMPPForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(fintent);
                bindService(fintent,xmppServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Runs last, so the route controllers are registered only after the subsystems, accounts
        // and service are set up.
        initializeRouteControllers();

        initialised = true;
    }

    protected boolean isDebuggable(){
        ApplicationInfo appInfo= getApplicationInfo();
        // True only when the debuggable bit is set in the flags; a missing ApplicationInfo gives
        // false.
        return ( appInfo!=null&&(appInfo.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0);

    }

    protected abstract void initializeRouteControllers();

    public void startApplication() { startApplication(null); }

    /**
     * Attaches the given route, or the initial route if none is given;
     * then starts the application
     * @param route the route to attach, or null for the initial route
     */
    public void startApplication(RequestState route) {
        if (route == null) {
            route = getInitialRoute();
        }

        // Runs on the calling thread, which attachRequestState requires to be the main thread.
        attachRequestState(route);


        // Thread for lazy-loading
        (new Thread() {
            @Override
            public void run() {
                if (!EmoticonManager.isLoaded()) {
                    EmoticonManager.init(AndroidApplication.this);
                }
                EmoticonPagerAdapter2.init(AndroidApplication.this);
            }
        }).start();
    }

    @Override
    public void pauseApplication() {
        // Only a started view controller is paused; the account event handler is marked paused
        // either way.
        if (currentViewController != null && currentViewController.isStarted()) {
            pauseCurrentViewController();
        }
        try {
            ((AccountEventHandler)ServiceContainer.resolve(AccountEventListener.class)).setPaused(true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    public void resumeApplication() { resumeApplication(null); }

    /**
     * Three cases: an explicit route is attached; with no route and a detached view, account
     * events resume and the controller resumes; otherwise the current activity is brought back to
     * the front.
     */
    public void resumeApplication(RequestState route) {
        if (route != null) {
            attachRequestState(route);
        } else if (currentViewController != null && currentViewController.isViewDetached()) {
            try {
                ((AccountEventHandler)ServiceContainer.resolve(AccountEventListener.class)).setPaused(false);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
            resumeCurrentViewController();
        } else {
            ViewContract currentActivity = ((platform.AndroidPresenter) this.getPresenter()).getCurrentActivity();
            Intent intent = new Intent(AndroidApplication.this, currentActivity.getClass());
            // REORDER_TO_FRONT moves an existing instance of that activity to the front instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ((android.app.Activity)currentActivity).startActivity(intent);
        }
    }

    public void pauseCurrentViewController() {
        // Pauses only while the view is attached; resumeCurrentViewController below acts only when
        // it is detached, so the two calls alternate.
        if (currentViewController != null && !currentViewController.isViewDetached()) {
            currentViewController.pause();
        }
    }

    public void resumeCurrentViewController() {
        if (currentViewController != null && currentViewController.isViewDetached()) {
            try {
                currentViewController.resume();
            } catch (ValidationException ex) {
                // The checked ValidationException is rethrown unchecked, so it reaches the caller
                // as a RuntimeException.
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void reset()
    {
        try {
            ((Analytics)ServiceContainer.resolve(Analytics.class)).dispatch();
            ViewContract currentActivity = ((platform.AndroidPresenter)ServiceContainer.resolve(ServiceRegistry.class)).getCurrentActivity();

            if (currentActivity == null) {
                // last activity no longer exists
                System.exit(0);
            } else {
                ((Activity)currentActivity).finish();

                if (currentViewController != null) {
                    currentViewController.stop();
                    // The stopped controller is dropped, so the next attachRequestState has no
                    // previous view to stop; currentRoute keeps its last value.
                    currentViewController = null;
                }

                currentRouteDelegate = null;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void killProcess()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void attachRequestState(RequestState route) {
        if (route == null) {
            throw new NullPointerException("handleRoute called on a null route.");
        }

        // Route handling touches activities and view controllers, so any call off the main
        // looper's thread is rejected.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("handleRoute may only be invoked from the main thread");
        }

        Route routeDelegate = null;

        ScreenFactory routeController = this.getController(route.getConfig());

        // An unregistered config gives a null controller, and the resulting NullPointerException
        // is caught and logged here like any failure in create.
        try {
            routeDelegate = routeController.create(route.getLabel(), route.getOptions());
        } catch (Exception ex) {
            Log2.error("Uncaught Exception handling" + route.getLabel().toString() + "route", ex);
        }

        // On a failed create the current controller, delegate and route stay as they were.
        if (routeDelegate == null) {
            return;
        }

        // Only a ViewPresenter replaces the view controller; other delegates run while the old
        // view keeps going.
        if (routeDelegate instanceof ViewPresenter) {
            if (currentViewController != null) {
                currentViewController.stop();
            }

            currentViewController = (ViewPresenter)routeDelegate;
        }

        currentRouteDelegate = routeDelegate;

        try {
            // currentRoute is set before navigate, so the delegate sees the new route through
            // getCurrentRoute.
            this.currentRoute = route;
            currentRouteDelegate.navigate(this);
        } catch (AppException ex) {
            // Fall back to the preferences route, passing on the error.
            Log2.error("Uncaught starting route delegate: " + routeDelegate.getClass().getName(), ex);
            ex.printStackTrace();
            // The failed route is replaced by the error route under routePreferences, with the
            // exception stored as errorMessage, and attached in its place.
            RequestState errorRoute = new RequestState(Routes.routePreferences, RouteIds.errorRoute, new ArgsBundle().put("errorMessage", ex));
            this.attachRequestState(errorRoute);

        }
    }

    private ScreenFactory getController(NamedClass config)
    {
        // Returns null when no controller is registered for the config's target class.
        return routeControllers.get(config.getTargetClass());
    }

    @Override
    public ServiceRegistry getPresenter() {
        try {
            return ((ServiceRegistry)ServiceContainer.resolve(ServiceRegistry.class));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        // Reached only when resolving ServiceRegistry throws; callers then get null.
        return null;
    }

    public void startUserInterface(ViewContract activity, RequestState defaultRoute)
    {
        ViewContract currentActivity = ((platform.AndroidPresenter)this.getPresenter()).getCurrentActivity();
        RequestState requestedRoute = defaultRoute;

        // With no requested route the status check is skipped and null is passed on, which later
        // means the initial route or a plain resume.
        if (defaultRoute != null) {
            ArgsBundle args = new ArgsBundle();
            args.put("next route", defaultRoute);

            int startingRoute = this.getApplicationStatus();

            switch (startingRoute) {
                // Not set up: the requested route is dropped, so startApplication falls back to
                // the initial route.
                case APPLICATION_NOT_FULLY_SETUP:
                    requestedRoute = null;
                    break;

                case APPLICATION_ENCRYPTED:
                    // Encrypted: the screen-lock route is shown instead, carrying the requested
                    // route under "next route".
                    requestedRoute = new RequestState(Routes.routeSetup, RouteIds.openScreenLockRoute, args);
                    break;

                case APPLICATION_READY:
                    // the requested route is kept
                    break;
            }
        }

        // When another live activity is current, the launching activity closes and the app resumes
        // there; a stopped controller also resumes; otherwise the app starts fresh.
        if (currentActivity != null && currentActivity instanceof MainActivity == false && !currentActivity.isDestroyed()) {
            ((android.app.Activity)activity).finish();
            this.resumeApplication(requestedRoute);
        } else if (currentViewController != null && !currentViewController.isStarted()) {
            this.resumeApplication(requestedRoute);
        } else {
            this.startApplication(requestedRoute);
        }
    }

    public RequestState getCurrentRoute() {
        return currentRoute;
    }

    public int getApplicationStatus()
    {
        // Example: not encrypted and an initial route of routeRoster with indexRoute gives 3; not
        // encrypted with any other initial route gives 0; encrypted always gives 2.
        int status = APPLICATION_NOT_FULLY_SETUP;
        RequestState defaultRoute = this.getInitialRoute();

        if (isEncrypted()) {
            status = APPLICATION_ENCRYPTED;
        } else if (!isEncrypted() && defaultRoute.getConfig() == Routes.routeRoster && defaultRoute.getLabel() == RouteIds.indexRoute) {
            status = APPLICATION_READY;
        }

        return status;
    }

    @Override
    public boolean wipeData()
    {
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        File data = this.getCacheDir();
        // The parent of the cache directory is the app's own data directory, whose entries are
        // wiped.
        data = new File(data.getParent());

        if (data.exists()) {
            String[] children = data.list();

            // Stops at the first entry that cannot be deleted and returns false; entries already
            // deleted stay deleted.
            for (String fileToDelete : children) {
                if (!fileToDelete.equals("lib")) { // the lib folder is kept
                    if (deleteDir(new File(data, fileToDelete))) {
                        Log2.log("Wipe Data", "**************** File /data/data/APP_PACKAGE/" +fileToDelete + " DELETED *******************");
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    private boolean deleteDir(File dir)
    {
        // Directories are emptied depth first, and the first child that fails aborts the rest; a
        // plain file goes straight to delete.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));

                if (!success) {
                    return false;
                }
            }
        }

        // A directory is deleted only after all its children, since delete fails on a non-empty
        // directory.
        return dir.delete();
    }

    public void resetLastTouch() {
    }

    @Override
    public boolean isSupportScreenLock() {
        // Returns the static skipCheck flag of SetupRouteController as is.
        return SetupRouteController.skipCheck;
    }

    @Override
    public Object getIApplicationContext()
    {
        return super.getApplicationContext();
    }
}
