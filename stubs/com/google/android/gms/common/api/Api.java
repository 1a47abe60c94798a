// Stand-in for Google Play services' Api token (what GoogleApiClient.Builder.addApi takes).
package com.google.android.gms.common.api;

public final class Api {
}
