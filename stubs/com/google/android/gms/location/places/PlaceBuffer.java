// Stand-in for Google Places' PlaceBuffer: a list of places.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.List;

public class PlaceBuffer {
    private final List<Place> places = new ArrayList<>();

    public PlaceBuffer(List<Place> places) {
        this.places.addAll(places);
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int index) {
        return places.get(index);
    }
}
