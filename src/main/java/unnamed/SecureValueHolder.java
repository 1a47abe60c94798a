/*
 * Holds a primary and an optional secondary RequestState. Reading the primary also switches the
 * app out of encrypted mode and enables the screen-lock settings, so getFirstRoute is not a plain
 * getter.
 */
package unnamed;

import app.services.ScreenLockProvider;

/**
 * holds values in memory until application will be unlocked
 */
public class SecureValueHolder extends WeakObservable {

    private RequestState primary;

    private RequestState secondary;

    private ChatSettings cipherHelper = ScreenLockProvider.get();


    public void setPrimary(RequestState secods) {
        primary = secods;
    }


    public void setSecondary(RequestState first) {
        secondary = first;
    }


    /**
     * If ApplicationHost cannot be resolved, the error is rethrown unchecked and primary is not
     * returned.
     */
    public RequestState getFirstRoute() {
        try {
            ApplicationHost app = (ApplicationHost) ServiceContainer.resolve(ApplicationHost.class);

            app.setEncrypted(false);
            cipherHelper.setEnabled(true);

            return primary;
        } catch (IllegalAccessException e1) {
            throw new RuntimeException("Failed to decrypt in " + SecureValueHolder.class.getSimpleName() + " "  + e1);
        } catch (InstantiationException e1) {
            throw new RuntimeException("Failed to decrypt in " + SecureValueHolder.class.getSimpleName() + " " + e1);
        }
    }


    public RequestState getSecondary() {
        return secondary;
    }


    public boolean hasSecondary() {
        return secondary != null;
    }


    public boolean isAvailable() {
        return true;
    }


}
