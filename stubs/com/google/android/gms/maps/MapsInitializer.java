// Stand-in for Google Maps' MapsInitializer (nothing to initialise without Play services).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
