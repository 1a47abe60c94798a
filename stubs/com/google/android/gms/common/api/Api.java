// Stand-in for Google Play services' Api token (what GoogleApiClient.Builder.addApi takes).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
