/*
 * Configures the chat application on top of AndroidApplication. Subsystem setup goes to
 * AstraChatSubsystems. Each route's target class is mapped to a controller that holds a
 * back-reference to this application. The first screen is setup when no conversations are stored,
 * and the roster otherwise. An idle lock shares lastTouchAt between resetLastTouch, which records
 * a touch and schedules timeoutRun, and timeoutRun, which calls setEncrypted(true) once a full
 * poll interval passes with no newer touch. Start-up and pause set the encrypted state at once,
 * and every such path is skipped while the setup stage is 1.
 */
package com.melreno.astrachat;

import android.os.Handler;

import util.ArgsBundle;

import com.crashlytics.android.Crashlytics;
import com.tellevel.mangga.AndroidApplication;

import java.util.HashMap;
import java.util.List;

import unnamed.Account2;
import unnamed.AccountActionHandler;
import unnamed.AppConfig;
import unnamed.CallPresenterFactory;
import unnamed.ContactRouteController;
import unnamed.GroupChatRouteController;
import unnamed.PreferencesRouteController;
import unnamed.ProfileRouteController;
import unnamed.RequestState;
import unnamed.RosterRouteController;
import unnamed.RouteFactory;
import unnamed.RouteIds;
import unnamed.Routes;
import unnamed.SetupRouteController;

/**
 * Entry point to AstraChat Android
 */
public class AstraChatApplication extends AndroidApplication {
    /**
     * Built with the no-argument constructor, so runs are posted to the Looper of the thread that
     * constructs the application.
     */
    private Handler handle = new Handler();
    private Runnable timeoutRun = new Runnable() {
        @Override
        public void run() {
            // Idle time counts from the latest touch, not from when this run was posted. With a
            // 300000 ms interval and touches at 100000 and 250000, the first run fires at 400000,
            // sees 150000 ms idle and does nothing; the run at 550000 sets the encrypted state.
            long idle = System.currentTimeMillis() - lastTouchAt;

            if (idle >= AppConfig.getInstance().getPollInterval() &&
                    AppConfig.getInstance().getSetupStage() != 1 && !isEncrypted())
                setEncrypted(true);
        }
    };

    @Override
    protected void configureApplicationSubsystems() {
        new AstraChatSubsystems(this).configure();
    }

    @Override
    protected void initializeRouteControllers() {
        // A fresh map is built on each call, keyed by target class, so a later put for the same
        // class replaces an earlier one.
        this.routeControllers = new HashMap<>();

        RouteFactory contacts = new RouteFactory();
        contacts.setApplication(this);
        this.routeControllers.put(Routes.routeAddressBook.getTargetClass(), contacts);

        AccountActionHandler chat = new AccountActionHandler();
        chat.setApplication(this);
        this.routeControllers.put(Routes.routeChat.getTargetClass(), chat);

        ContactRouteController contact = new ContactRouteController();
        contact.setApplication(this);
        this.routeControllers.put(Routes.routeContact.getTargetClass(), contact);

        PreferencesRouteController setting = new PreferencesRouteController();
        setting.setApplication(this);
        this.routeControllers.put(Routes.routePreferences.getTargetClass(), setting);

        ProfileRouteController profile = new ProfileRouteController();
        profile.setApplication(this);
        this.routeControllers.put(Routes.routeProfile.getTargetClass(), profile);

        RosterRouteController index = new RosterRouteController();
        index.setApplication(this);
        this.routeControllers.put(Routes.routeRoster.getTargetClass(), index);

        SetupRouteController setup = new SetupRouteController();
        setup.setApplication(this);
        this.routeControllers.put(Routes.routeSetup.getTargetClass(), setup);

        CallPresenterFactory call = new CallPresenterFactory();
        call.setApplication(this);
        this.routeControllers.put(Routes.routeCall.getTargetClass(), call);

        GroupChatRouteController group = new GroupChatRouteController();
        group.setApplication(this);
        this.routeControllers.put(Routes.routeGroupChat.getTargetClass(), group);
    }

    @Override
    protected RequestState getInitialRoute() {
        List<Account2> accounts = AppConfig.getInstance().getRoster().getConversations();
        // With no conversations, setup opens on its welcome screen. Otherwise the first
        // conversation's username is attached to crash reports under "JID" before the roster
        // opens.
        if (accounts.size() == 0)
            return new RequestState(Routes.routeSetup, RouteIds.welcomeRoute, null);

        Crashlytics.setString("JID", accounts.get(0).getUsername());

        return new RequestState(Routes.routeRoster, RouteIds.indexRoute, null);
    }

    @Override
    public void resetLastTouch() {
        // Each call posts another delayed run without removing earlier ones; those still fire, but
        // they compare against this newer time.
        this.lastTouchAt = System.currentTimeMillis();

        if (AppConfig.getInstance().getSetupStage() != 1)
            handle.postDelayed(timeoutRun, AppConfig.getInstance().getPollInterval());
    }

    @Override
    public void initialize(ArgsBundle state) {
        super.initialize(state);

        // Unless the setup stage is 1, the application starts in the encrypted state.
        if (AppConfig.getInstance().getSetupStage() != 1)
            setEncrypted(true);
    }

    @Override
    public void pauseApplication() {
        // Pausing sets the encrypted state at once, without waiting for the idle timeout.
        if (AppConfig.getInstance().getSetupStage() != 1)
            setEncrypted(true);
    }
}
