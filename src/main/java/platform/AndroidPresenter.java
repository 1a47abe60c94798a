package platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tellevel.astrachat.views.BaseViewPresenter;
import com.tellevel.astrachat.views.ViewActivityBase;
import com.tellevel.astrachat.views.ViewContract;
import com.tellevel.mangga.MainActivity;

import java.util.HashMap;
import java.util.Vector;

import unnamed.ApplicationHost;
import unnamed.BackgroundPresenter;
import unnamed.ConnectionManager;
import unnamed.LookupException;
import unnamed.Log2;
import unnamed.ObservableState;
import unnamed.ResultHandler;
import unnamed.ServiceContainer;
import unnamed.ServiceRegistry;
import unnamed.SetupRouteController;

/**
 * This encapsulates the life cycle of the application.
 * It handles view switching and tracks the open activities.
 *
 */
public abstract class AndroidPresenter implements ServiceRegistry, ResultHandler {

    /**
     * Activity stack. Index 0 is the base (a MainActivity is always inserted there) and the last
     * element is the current activity.
     */
    private Vector<ViewContract> activities = new Vector<ViewContract>();

    /**
     * Keyed by the view class name taken from BaseViewPresenter.getViewClass().
     */
    private HashMap<String, BaseViewPresenter> viewsByName = new HashMap<String, BaseViewPresenter>();
    /**
     * Interface-to-implementation map. registerView fills it and lookup reads it.
     */
    private HashMap<Class<? extends ObservableState>, Class<? extends BaseViewPresenter>> viewImplementations = new HashMap<Class<? extends ObservableState>, Class<? extends BaseViewPresenter>>();

    private Object hostContext;
    private boolean encrypted;

    public abstract void initView();

    /**
     * The context must be an android Context and the view a BaseViewPresenter. Both casts run
     * before the null check, so a null view still reaches the NullPointerException below.
     */
    @Override
    public void replace(ObservableState view, Object context) {

        Context hostContext = (Context) context;
        // Kept so that put() can later call replace() without a context of its own.
        setHostContext(context);

        BaseViewPresenter presenter = (BaseViewPresenter) view;

        if (view == null) {
            String methodSig = this.getClass().getName() + ".displayView";
            throw new NullPointerException(methodSig);
        }

        // Without an open activity, start the view as a new task from the given context.
        if (this.activities.size() == 0) {
            view.clear(); // Blank the state before attaching the view.

            Class viewClass = presenter.getViewClass();

            // Set the new view.
            Intent newIntent = new Intent(hostContext, viewClass);
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            hostContext.startActivity(newIntent);

            // Record this view against its class.
            this.viewsByName.put(presenter.getViewClass().getName(), presenter);

        } else {

            // The top of the stack is the activity being replaced.
            ViewContract lActivity = this.activities.lastElement();
            view.clear(); // Blank the state before creating the new view.

            Activity lHostActivity = (Activity) lActivity;

            // Change the view.
            Class viewClass = presenter.getViewClass();
            Intent newIntent = new Intent(lHostActivity, viewClass);
            // overridePendingTransition only takes effect when called right after startActivity,
            // so these two calls must stay together.
            lHostActivity.startActivity(newIntent);

            // Switch without a transition animation.
            lHostActivity.overridePendingTransition(0, 0);

            // Record this view against its class.
            this.viewsByName.put(presenter.getViewClass().getName(), presenter);

            // Close the current activity.
            lHostActivity.finish();

        }

    }

    /**
     * The name mapping is removed before refresh() runs.
     */
    @Override
    public void remove(ObservableState view) {

        // Dis-associate the view from its name.
        this.viewsByName.remove(((BaseViewPresenter) view).getViewClass().getName());

        view.refresh();

    }

    /**
     * Returns a new instance on every call. Returns null, after logging, when the implementation
     * cannot be instantiated.
     */
    @Override
    public ObservableState lookup(Class viewInterface) throws LookupException {

        // Checks run in this order: null, then interface, then ObservableState subtype, then
        // registration.
        if (viewInterface == null) {
            throw new NullPointerException("iViewInterface was null in AndroidPresenter#getView");
        }

        if (!viewInterface.isInterface()) {
            throw new IllegalArgumentException("iViewInterface must be an interface");
        }

        if (!ObservableState.class.isAssignableFrom(viewInterface)) {
            throw new IllegalArgumentException("iViewInterface must be a subclass of IView");
        }

        if (!this.viewImplementations.containsKey(viewInterface)) {
            throw new LookupException(viewInterface.getName() + " does not have a registered view");
        }

        Class lImplementation = this.viewImplementations.get(viewInterface);
        try {

            // This needs an accessible no-argument constructor on the implementation.
            return (ObservableState) lImplementation.newInstance();

        } catch (InstantiationException e) {
            Log2.error("Could not create new instance of " + lImplementation.getName() + ", class cannot be instantiated or has no default constructor.");
        } catch (IllegalAccessException e) {
            Log2.error("Could not create new instance of " + lImplementation.getName() + ", default constructor not accessible");
        }

        return null;
    }

    /**
     * Store the given implementation in the mapping, with iViewInterface as the key.
     * This method accepts Class objects of interfaces which are subclasses of IView,
     * and Class objects of implementations of the given interface.
     */
    protected void registerView(Class<? extends ObservableState> viewInterface, Class<? extends BaseViewPresenter> implementation) {

        // A second registration for the same interface replaces the first.
        if (viewInterface == null) {
            throw new NullPointerException("iViewInterface was null in AndroidPresenter#registerView");
        }

        if (implementation == null) {
            throw new NullPointerException("implementation was null in AndroidPresenter#registerView");
        }

        // Make sure the implementation implements the view interface.
        if (!viewInterface.isAssignableFrom(implementation)) {
            throw new IllegalArgumentException("implementation must implement iViewInterface");
        }

        // Register the implementation in the mapping.
        this.viewImplementations.put(viewInterface, implementation);
    }

    /**
     * Return a value and remove a given view.
     */
    @Override
    public Object get(ObservableState view) {
        // Take a local copy of the state before the view is removed.
        Object lReturnedEvent = view.getState();
        // remove() refreshes the view, so the state must be read first.
        remove(view);
        return lReturnedEvent;
    }

    /**
     * Replace a given view with a new one, and pass an event to the new view.
     */
    @Override
    public void put(ObservableState view, Object event) {
        // Set up the new view.
        replace(view, this.hostContext);

        // Pass the event to the new view.
        view.setValue(event);
    }

    /**
     * @return true if all activities are finishing or stopped, false otherwise.
     */
    public boolean allActivitiesFinished() {
        // With no tracked activities this returns true.
        for (int lIndex = 0; lIndex < this.activities.size(); lIndex++) {
            ViewContract lActivity = this.activities.elementAt(lIndex);
            if (lActivity.isFinishing() || lActivity.isStopped()) {

            } else {
                return false;
            }
        }

        return true;
    }

    public void addActivity(ViewContract activity) {
        // A MainActivity is inserted at the base of the stack, any other activity on top.
        if (activity instanceof MainActivity) {
            // Because a MainActivity goes to index 0, getCurrentActivity returns it only when no
            // other activity is tracked.
            this.activities.insertElementAt(activity, 0);
        } else {
            this.activities.addElement(activity);
        }


        // Remove any dead activities.
        int lIndex = 0;
        // The index advances only when nothing is removed, because removeElementAt shifts the
        // later elements down.
        while (lIndex < this.activities.size()) {
            ViewContract lActivity = this.activities.elementAt(lIndex);
            if (lActivity.isDestroyed()) {
                this.activities.removeElementAt(lIndex);
            } else {
                lIndex++;
            }

        }

    }

    public void onActivityCreated(ViewContract activity) {

    }

    /**
     * Acts only on a return from background, meaning every tracked activity is finishing or
     * stopped, or none is tracked.
     */
    public void onActivityStarted(ViewContract activity) {
        // Only take action if all activities were finished before.
        if (allActivitiesFinished()) {
            ConnectionManager.setPolling(true);

            if (!encrypted) {


                // Resolution failures are printed and not rethrown, so the start continues without
                // encryption.
                if (SetupRouteController.encryptionEnabled) {
                    try {
                        ApplicationHost lShredService = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
                        lShredService.setEncrypted(true);

                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                ((ViewActivityBase) getCurrentActivity()).preventEncrypt = false;
            }
        }
    }

    /**
     * @param activity
     */
    public void onActivityPaused(ViewContract activity) {

        // Polling stops on any pause while at least one activity is tracked. onActivityStarted
        // turns it back on.
        if (this.activities.size() > 0) {
            ConnectionManager.setPolling(false);
        }
    }

    public void onActivityStopped(ViewContract activity) {


    }

    /**
     * An activity destroyed without finishing stays on the stack. addActivity purges destroyed
     * entries later.
     */
    public void onActivityDestroyed(ViewContract activity) {


        // Only remove the activity from the stack if it is finishing.
        if (activity.isFinishing()) {
            this.activities.removeElement(activity);
        }

        // When no activities remain, pause the application.
        if (this.activities.size() == 0) {
            // Runs only when the stack is empty. Resolution failures are printed, and the view
            // detach below still runs.
            try {

                ApplicationHost lShredService = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);
                lShredService.pauseApplication();

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }

            BaseViewPresenter lView = getViewByName(this.getClass().getName());
            if (lView != null) {
                lView.attachView(null);
            }
        }
    }

    /**
     * Returns null when the stack is empty.
     */
    public ViewContract getCurrentActivity() {
        if (this.activities.size() == 0) {
            return null;
        }

        return this.activities.lastElement();
    }

    public BaseViewPresenter getViewByName(String iName) {
        return this.viewsByName.get(iName);
    }

    public void setHostContext(Object context) {
        this.hostContext = context;
    }

    @Override
    public void handle(BackgroundPresenter presenter) {

    }

    public void setEncrypted2(boolean encrypted) {
        this.encrypted = encrypted;
    }

}
