// Stand-in for Google Places' GeoDataApi. Without Play services no place is ever found: the result is empty.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;

public class GeoDataApi {
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        return new PendingResult<>(new PlaceBuffer(Collections.<Place>emptyList()));
    }
}
