package unnamed;

/**
 * Defines a container for a user interface.
 */
public interface ApplicationHost {
    /**
     * Resets the app host.
     */
    public void reset();

    /**
     * @return A reference to the application's backing presenter
     */
    public ServiceRegistry getPresenter();

    /**
     * Attaches a request state to the host container.
     *
     * @param s The state to route to
     */
    public void attachRequestState(RequestState s);

    /**
     * @return whether the current session app is currently encrypted or not
     */
    public boolean getIsEncrypted();

    /**
     * Hook for the host application to respond to an erase data
     * from the App view
     */
    public boolean wipeData();

    /**
     * Stop everything immediately!
     */
    public void killProcess();

    /**
     * Set the current encrypted state
     *
     * @param isEncrypted Encrypted state
     */
    public void setEncrypted(boolean isEncrypted);

    /**
     * @return whether the host supports a screen lock
     */
    public boolean isSupportScreenLock();


    /**
     * Get the platform reference
     */
    public Object getIApplicationContext();

    /**
     * Pause the running application.
     */
    public void pauseApplication();
}
