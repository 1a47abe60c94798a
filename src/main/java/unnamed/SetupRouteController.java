package unnamed;

import app.route.SaveAccountRouteDelegate;
import app.route.SwitchRouteDelegate;
import util.ArgsBundle;

/**
 * Routes of the first-run setup: the welcome screen and the XMPP account setup.
 */
public class SetupRouteController extends BaseRouteController {
    public static boolean skipCheck;
    public static boolean encryptionEnabled;

    @Override
    public Route create(DisplayName route, ArgsBundle args) {
        if (route == RouteIds.welcomeRoute) {
            return new TransferListFragment();
        } else if (route == RouteIds.diagnosticSetupRoute) {
            AccountSetupPresenter setup = new AccountSetupPresenter();
            setup.setAccount(MutableAccount.generateClientId());
            setup.setPort(5222);
            setup.setUseTls(true);
            setup.setEnabled(true);
            setup.setSaved(true);
            setup.setAutoConnect(true);
            setup.setStorage(new RequestState(Routes.routeRoster, RouteIds.editXmppProfileRoute, new ArgsBundle()));
            setup.setSuccessHandler(new RequestState(Routes.routeSetup, RouteIds.welcomeRoute, null));
            return setup;
        } else if (route == RouteIds.setupEntryRoute) {
            // a screen lock that is set is asked for before the security settings open
            if (AppConfig.getInstance().getSetupStage() != 1) {
                return new SwitchRouteDelegate(args);
            }
            return forward((RequestState) args.get("next route", (Object) null));
        } else if (route == RouteIds.setupPinRoute || route == RouteIds.selectPassphraseLockRoute) {
            return new SelectPassphraseLockScreen((RequestState) args.get("routeBack", (Object) null),
                    new RequestState(Routes.routeSetup, RouteIds.savePassphraseLockRoute, new ArgsBundle()),
                    (RequestState) args.get("next route", (Object) null));
        } else if (route == RouteIds.savePassphraseLockRoute) {
            // the passphrase replaces any picture lock; setup stage 3 = passphrase lock (AppConfig's load)
            final String lock = (String) args.get("lock", (Object) null);
            final RequestState next = (RequestState) args.get("next route", (Object) null);
            return new Route() {
                @Override
                public void navigate(ApplicationHost host) {
                    AppConfig config = AppConfig.getInstance();
                    config.setCacheKey(lock);
                    config.setRouteCache(new ItemList());
                    config.setSetupStage(3);
                    config.save();
                    host.attachRequestState(next);
                }
            };
        } else if (route == RouteIds.setupLockRoute || route == RouteIds.selectPictureLockRoute) {
            SaveRouteScreen screen = new SaveRouteScreen();
            screen.setSaveRoute(new RequestState(Routes.routeSetup, RouteIds.savePictureLockRoute, new ArgsBundle()));
            screen.setRouteBack((RequestState) args.get("routeBack", (Object) null));
            screen.setRouteOne((RequestState) args.get("next route", (Object) null));
            return screen;
        } else if (route == RouteIds.savePictureLockRoute) {
            // the picture (kept by the screen lock store) and its points; setup stage 2 = picture lock (AppConfig's load)
            final FloatPoint[] points = (FloatPoint[]) args.get("message", (Object) null);
            final String file = (String) args.get("file", (Object) null);
            final RequestState next = (RequestState) args.get("next route", (Object) null);
            return new Route() {
                @Override
                public void navigate(ApplicationHost host) {
                    ItemList list = new ItemList();
                    list.addAll(java.util.Arrays.asList(points));
                    app.services.ScreenLockProvider.get().setName(file);
                    AppConfig config = AppConfig.getInstance();
                    config.setRouteCache(list);
                    config.setSetupStage(2);
                    config.save();
                    host.attachRequestState(next);
                }
            };
        } else if ((route == RouteIds.openScreenLockRoute && AppConfig.getInstance().getSetupStage() == 2)
                || route == RouteIds.openPictureLockRoute) {
            ChatSetupActivity screen = new ChatSetupActivity();
            screen.setFirst((RequestState) args.get("routeBack", (Object) null));
            screen.setSecond((RequestState) args.get("next route", new RequestState(Routes.routeRoster, RouteIds.indexRoute, null)));
            screen.setThird(new RequestState(Routes.routePreferences, RouteIds.confirmWipeRoute, new ArgsBundle()));
            return screen;
        } else if (route == RouteIds.openScreenLockRoute && AppConfig.getInstance().getSetupStage() == 1) {
            // no screen lock is set: nothing to open
            return forward((RequestState) args.get("next route", new RequestState(Routes.routeRoster, RouteIds.indexRoute, null)));
        } else if (route == RouteIds.setupRestoreRoute || route == RouteIds.saveNoLockRoute
                || route == RouteIds.setupBackupRoute || route == RouteIds.selectFingerprintRoute) {
            // no lock clears the passphrase, the points and the picture (setup stage 1, AppConfig's load);
            // the fingerprint lock is setup stage 4, the one after AppConfig's three
            final boolean noLock = route == RouteIds.setupRestoreRoute || route == RouteIds.saveNoLockRoute;
            final RequestState next = (RequestState) args.get("next route", (Object) null);
            return new Route() {
                @Override
                public void navigate(ApplicationHost host) {
                    AppConfig config = AppConfig.getInstance();
                    if (noLock) {
                        config.resetCache();
                    }
                    config.setSetupStage(noLock ? 1 : 4);
                    config.save();
                    host.attachRequestState(next);
                }
            };
        } else if ((route == RouteIds.openScreenLockRoute && AppConfig.getInstance().getSetupStage() == 4)
                || route == RouteIds.openFingerprintRoute) {
            SetupController screen = new SetupController();
            screen.setPrimaryAction((RequestState) args.get("next route", new RequestState(Routes.routeRoster, RouteIds.indexRoute, null)));
            screen.setSecondaryAction((RequestState) args.get("routeBack", (Object) null));
            return screen;
        } else if (route == RouteIds.openScreenLockRoute || route == RouteIds.openPassphraseLockRoute) {
            return new OpenPassphraseLockScreen((RequestState) args.get("routeBack", (Object) null),
                    (RequestState) args.get("next route", new RequestState(Routes.routeRoster, RouteIds.indexRoute, null)),
                    new RequestState(Routes.routePreferences, RouteIds.confirmWipeRoute, new ArgsBundle()), null);
        } else if (route == RouteIds.accountSaveRoute) {
            return new SaveAccountRouteDelegate((MutableAccount) args.get("account", (Object) null),
                    new RequestState(Routes.routePreferences, RouteIds.indexRoute, null));
        }

        Log2.error("SetupRouteController cannot handle route action: " + route);

        return null;
    }

    private static Route forward(final RequestState next) {
        return new Route() {
            @Override
            public void navigate(ApplicationHost host) {
                host.attachRequestState(next);
            }
        };
    }
}
