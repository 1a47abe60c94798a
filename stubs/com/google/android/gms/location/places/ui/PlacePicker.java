// Stand-in for Google Places' PlacePicker. Its picker screen lives in Play services, which are absent here:
// build() gives the picker's Intent (action PICK_ACTION) for whatever answers it, and getPlace() hands back the place
// that the picker was given, from the result Intent's extras "place_id", "place_name", "place_phone", "place_lat",
// "place_lng" (null without them), and keeps it in GeoDataApi's directory.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String PICK_ACTION = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(PICK_ACTION);
        }
    }

    public static Place getPlace(Context context, final Intent intent) {
        if (intent == null || !intent.hasExtra("place_id")) {
            return null;
        }
        Place place = new Place() {
            public String getId() {
                return intent.getStringExtra("place_id");
            }

            public CharSequence getName() {
                return intent.getStringExtra("place_name");
            }

            public CharSequence getPhoneNumber() {
                return intent.getStringExtra("place_phone");
            }

            public LatLng getLatLng() {
                return new LatLng(intent.getDoubleExtra("place_lat", 0), intent.getDoubleExtra("place_lng", 0));
            }
        };
        Places.GeoDataApi.pick(place);
        return place;
    }
}
