/*
 * Supplies a first route and reports whether a settings route is set.
 */
package app.account;

import unnamed.RequestState;

public interface RouteProvider {

    public RequestState getFirstRoute();

    public boolean hasSettingsRoute();
}
