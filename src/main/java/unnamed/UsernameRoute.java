/*
 * Username entry model. setDefaultGroup stores the typed name and classifies it as empty, short
 * (under 4), long (over 15) or valid. setStatus records the last name that was checked.
 * getLastContact passes the name and next route to the lock route only if the checked name equals
 * the current one. Otherwise it switches to the duplicate state and returns null. State changes
 * and a new checked name notify observers.
 */
package unnamed;

import util.StringUtils;

public class UsernameRoute extends WeakObservable implements ContactSettings {
    public static final int EMPTY_STATE = 1;
    public static final int SHORT_STATE = 2;
    public static final int VALID_STATE = 3;
    public static final int LONG_STATE = 4;
    public static final int DUPLICATE_STATE = 5;

    /**
     * A valid name is 4 to 15 characters long, both bounds included.
     */
    private final int minLength = 4;
    private final int maxLength = 15;

    private RequestState successRoute;
    private RequestState lockRoute;
    /**
     * Stays 0 until the first setDefaultGroup call; setState accepts only values from 1 to 5.
     */
    private int state;

    private String username = "";
    private String lastChecked = "";
    private RequestState nextRoute;

    @Override
    public boolean getFirstRoute() {
        return successRoute != null;
    }

    @Override
    public RequestState getOwnerContact() {
        return successRoute;
    }

    @Override
    public boolean isVisible() {
        // Visible only after a non-empty name was checked and while the state is valid or
        // duplicate.
        return !StringUtils.isEmpty(lastChecked) && (state == VALID_STATE || state == DUPLICATE_STATE);
    }

    @Override
    public RequestState getLastContact() {
        // Example: typed "alice" but last checked "alic" gives DUPLICATE_STATE and returns null.
        if (!lastChecked.equals(username)) {
            setState(DUPLICATE_STATE);

            return null;
        }
        // lockRoute must be set first, or this throws NullPointerException.
        lockRoute.getOptions().put("lock", username);
        lockRoute.getOptions().put("next route", nextRoute);

        return lockRoute;
    }

    public String getUsername() {
        return username;
    }

    private void setState(int state) {
        if (state < EMPTY_STATE || state > DUPLICATE_STATE) throw new IllegalArgumentException(getClass().getName() + ".setState - invalid state " + state);

        this.state = state;
        notifyObservers();
    }

    public int getState() {
        return state;
    }

    public void setNextRoute(RequestState nextRoute) {
        this.nextRoute = nextRoute;
    }

    public void setSuccessRoute(RequestState successRoute) {
        this.successRoute = successRoute;
    }

    public void setLockRoute(RequestState lockRoute) {
        this.lockRoute = lockRoute;
    }

    @Override
    public void setDefaultGroup(String defaultGroup) {
        this.username = defaultGroup;
        // Example: "bob" (3 characters) is SHORT_STATE, "bobby" (5) is VALID_STATE and a
        // 16-character name is LONG_STATE; a null name throws NullPointerException.
        if (defaultGroup.length() == 0) setState(EMPTY_STATE);
        else if (defaultGroup.length() < minLength)
            setState(SHORT_STATE);
        else if (defaultGroup.length() > maxLength) setState(LONG_STATE);
        else setState(VALID_STATE);
    }

    @Override
    public void setStatus(String status) {
        // A null status throws NullPointerException, and an unchanged value notifies no one.
        if (!status.equals(lastChecked)) {
            lastChecked = status;
            notifyObservers();
        }
    }

    public String getChecked() {
        return lastChecked;
    }

    /**
     * isMuted and isBlocked return true for any argument.
     */
    @Override
    public boolean isMuted(String channel) {
        return true;
    }

    @Override
    public boolean isBlocked(String chat) {
        return true;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

}
