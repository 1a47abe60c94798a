/*
 * Passphrase lock model that counts failed attempts in the ChatSettings from ScreenLockProvider
 * and picks the route to leave by. checkPassphrase compares an attempt with the cached key. A
 * mismatch raises the stored count, notifies observers and reports whether the getPriority limit
 * is reached. A match turns off the application host's encrypted state and resets the count and
 * timestamp. routeAfterAttempt returns the requested route while failures stay below the limit, or
 * the exit route carrying the back route once they reach it; set the routes before calling next or
 * switchToPictureLock.
 */
package unnamed;

import app.services.ScreenLockProvider;
import util.ArgsBundle;

public class LockRoute extends WeakObservable {
    private RequestState backRoute;
    private RequestState routeOk;
    private RequestState routeFail;
    private RequestState routeDeny;

    /**
     * Set through setEncryptOnUnlock; when true, a correct passphrase calls
     * status.setEnabled(true).
     */
    private boolean disablePasswordOnSuccess;

    /**
     * Key every attempt is compared with, read once at construction.
     */
    private String passwordCache = AppConfig.getInstance().getCacheKey();
    private ChatSettings status;

    private int currentPasswordFails;
    /**
     * Attempt limit shown to the user. Example: priority 5 with 2 stored failures gives 5, and
     * priority 3 with 4 stored failures gives 5, so the shown maximum stays above the current
     * count.
     */
    private int threshold;

    public LockRoute() {
        status = ScreenLockProvider.get();

        // Picks up the failure count already stored in the settings.
        currentPasswordFails = status.getCount();
        threshold = Math.max(status.getPriority(), currentPasswordFails + 1);
    }

    public void setBackRoute(RequestState regRoute) {
        this.backRoute = regRoute;
    }

    public void setForwardRoute(RequestState contactsRoute) {
        this.routeOk = contactsRoute;
    }

    public void setExitRoute(RequestState loginRoute) {
        this.routeFail = loginRoute;
    }

    public void setEncryptOnUnlock(boolean enable) {
        this.disablePasswordOnSuccess = enable;
    }

    public void setPictureRoute(RequestState picRoute) {
        this.routeDeny = picRoute;
    }

    /**
     * verifyPassphrase and submitPassphrase behave the same way.
     */
    public boolean verifyPassphrase(String attemptedPass) {
        return checkPassphrase(attemptedPass);
    }

    public RequestState next() {
        return routeAfterAttempt(routeOk);
    }

    public boolean hasBackRoute() {
        return this.backRoute != null;
    }

    public RequestState getBackRoute() {
        return this.backRoute;
    }

    public boolean submitPassphrase(String attemptedPass) {
        return checkPassphrase(attemptedPass);
    }

    private boolean checkPassphrase(String attempt) {
        // wrong passphrase: count the failure; true once the limit is reached
        if (!passwordCache.equals(attempt)) {
            // Pre-increment, so the settings receive the new count. Example: limit 3 with two
            // earlier failures; this miss stores 3 and returns true.
            status.setCount(++currentPasswordFails);
            notifyObservers();
            return currentPasswordFails >= status.getPriority();
        }

        // A failed service lookup is only printed; the counters below are still reset and true is
        // returned.
        try {
            ((ApplicationHost) ServiceContainer.resolve(ApplicationHost.class)).setEncrypted(false);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        currentPasswordFails = 0;

        status.setTimestamp(0l);
        status.setCount(0);
        if (disablePasswordOnSuccess)
            status.setEnabled(true);

        return true;
    }

    private RequestState routeAfterAttempt(RequestState route) {
        // The limit is read from the settings on each call, not from threshold.
        if (currentPasswordFails < status.getPriority()) {
            try {
                ApplicationHost called = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
                // Clears the encrypted state only when the route cache is empty and the lock
                // setting is enabled.
                if (AppConfig.getInstance().getRouteCache().size() < 1 && status.isEnabled())
                    called.setEncrypted(false);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            return route;
        }

        // too many failed attempts: leave through the exit route
        if (backRoute != null)
            routeFail.getOptions().put("routeBack", backRoute);

        return routeFail;
    }

    public boolean getFirstRoute() {
        // True only when a picture route is set and setEncryptOnUnlock(true) was called.
        return routeDeny != null && disablePasswordOnSuccess;
    }

    public int getAttempts() {
        return currentPasswordFails;
    }

    public int getMaxAttempts() {
        return threshold;
    }

    public RequestState switchToPictureLock() {
        // Builds the passphrase-lock setup route. It takes over the back route, becomes the
        // picture route's back route, and the roster index route is set as the picture route's
        // next route.
        RequestState state = new RequestState(Routes.routeSetup, RouteIds.openPassphraseLockRoute, new ArgsBundle());

        if (backRoute != null)
            state.getOptions().put("routeBack", backRoute);

        // routeDeny must be set through setPictureRoute first, or this throws
        // NullPointerException.
        routeDeny.getOptions().put("routeBack", state);
        routeDeny.getOptions().put("next route", new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle()));

        // Still subject to the failure limit: past it, the exit route is returned instead of the
        // picture route.
        return routeAfterAttempt(routeDeny);
    }

}
