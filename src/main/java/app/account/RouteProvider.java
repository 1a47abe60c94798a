package app.account;

import common.Route;

public interface RouteProvider {

    public Route getFirstRoute();

    public boolean hasSettingsRoute();
}
