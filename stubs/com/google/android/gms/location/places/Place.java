// Stand-in for Google Places' Place.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getPhoneNumber();

    LatLng getLatLng();
}
