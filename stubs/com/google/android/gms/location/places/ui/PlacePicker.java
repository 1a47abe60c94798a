// Stand-in for Google Places' PlacePicker. Its picker screen lives in Play services, which are absent here:
// build() throws GooglePlayServicesNotAvailableException, and getPlace() reads a place back from a result Intent
// (extras "place_id", "place_name", "place_phone", "place_lat", "place_lng") or gives null.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
    }

    public static Place getPlace(Context context, final Intent intent) {
        if (intent == null || !intent.hasExtra("place_id")) {
            return null;
        }
        return new Place() {
            public String getId() {
                return intent.getStringExtra("place_id");
            }

            public CharSequence getName() {
                return String.valueOf(intent.getStringExtra("place_name"));
            }

            public CharSequence getPhoneNumber() {
                return String.valueOf(intent.getStringExtra("place_phone"));
            }

            public LatLng getLatLng() {
                return new LatLng(intent.getDoubleExtra("place_lat", 0), intent.getDoubleExtra("place_lng", 0));
            }
        };
    }
}
