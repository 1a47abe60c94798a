/*
 * Tracks a logout through three integer states and notifies observers on each change. startLogout
 * moves to STATE_IN_PROGRESS and starts a WipeDataStarter. When the wipe completes and succeeds,
 * the process is killed through the ApplicationHost resolved from ServiceContainer. A failed wipe
 * or any Throwable sets STATE_ERROR instead. The held route is exposed only as a presence flag.
 */
package app.account;

import unnamed.ApplicationHost;
import unnamed.RequestState;
import unnamed.ServiceContainer;
import unnamed.WeakObservable;
import unnamed.WipeDataStarter;

import tasks.TaskCallback;

/**
 * Holds a route and runs a logout that wipes the data and then kills the
 * process.
 */
public class TimedLogout extends WeakObservable {

    private RequestState logoutRoute;
    private int state;

    public TimedLogout(RequestState logoutRoute) {
        state = STATE_NONE;
        this.logoutRoute = logoutRoute;
    }

    /**
     * Returns whether a route was given, not the route itself.
     */
    public boolean getFirstRoute() {
        return logoutRoute != null;
    }

    private void killApp() {
        ApplicationHost applicationHost;
        try {
            applicationHost = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
            applicationHost.killProcess();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    public void startLogout() {

        setState(STATE_IN_PROGRESS);

        final WipeDataStarter wiper = new WipeDataStarter();
        wiper.start(30000L, new TaskCallback() {

            @Override
            public void onProgress(int progress, String message) {

            }

            @Override
            public void onComplete() {
                try {
                    if (wiper.isWiped()) {
                        killApp();
                    } else {
                        setState(STATE_ERROR);
                    }
                } catch (Throwable e) {
                    setState(STATE_ERROR);
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    private void setState(int state) {

        // Rejects values outside 0 to 2; equal values are ignored, so observers see each
        // transition once.
        if (state < STATE_NONE || state > STATE_ERROR) {
            throw new IllegalArgumentException(getClass().getName()
                    + ".setState - illegal state " + state);
        }

        if (state != this.state) {
            this.state = state;
            this.notifyObservers();
        }
    }

    public static final int STATE_NONE = 0;

    public static final int STATE_IN_PROGRESS = 1;

    public static final int STATE_ERROR = 2;

}
