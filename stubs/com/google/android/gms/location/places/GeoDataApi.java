// Stand-in for Google Places' GeoDataApi. Its directory holds the places that the place picker (stubs/) handed back:
// a place is found by its id once picked.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeoDataApi {
    private static final Map<String, Place> picked = new ConcurrentHashMap<>();

    public void pick(Place place) {
        picked.put(place.getId(), place);
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            if (id != null && picked.containsKey(id)) {
                found.add(picked.get(id));
            }
        }
        return new PendingResult<>(new PlaceBuffer(found));
    }
}
