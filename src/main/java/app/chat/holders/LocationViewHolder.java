/*
 * Shows a location message as a title, an address and an embedded map. The constructor finds the
 * views and starts loading the map at once. When the map arrives, onMapReady stores it and draws
 * the place only if one is already set as the map view's tag. Code that sets the place later can
 * call showLocation with the stored map.
 */
package app.chat.holders;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import com.melreno.astrachat.AppResources;

import com.tellevel.astrachat.views.AdapterEventListener;

import unnamed.MessageRenderer;
import unnamed.PlaceInfo;

/**
 * Represents Location Message.
 */
public class LocationViewHolder extends MessageRenderer.MessageViewHolder implements com.google.android.gms.maps.OnMapReadyCallback {

    public TextView titleText;
    public TextView addressText;

    public MapView mapView;
    public com.google.android.gms.maps.GoogleMap googleMap;
    public Context context;

    public LocationViewHolder(View itemView, AdapterEventListener listener) {
        super(itemView, listener);
        titleText = itemView.findViewById(AppResources.Ids.title);
        addressText = itemView.findViewById(AppResources.Ids.address);
        mapView = itemView.findViewById(AppResources.Ids.map_view);
        context = itemView.getContext();

        // Runs last so that mapView and context are already set when the map callback uses them.
        initMap();
    }


    /**
     * Initializes the map view and requests the map with this holder as callback.
     */
    private void initMap() {
        if (null != mapView) {
            // The map view needs its create step before the map is requested; no saved state is
            // passed.
            mapView.onCreate((Bundle) null);
            mapView.getMapAsync(this);
        }
    }

    /**
     * Callback for Maps to show Location
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
        com.google.android.gms.maps.MapsInitializer.initialize(context);
        googleMap = map;
        // The tag is the only link to the place here; with no tag the map is kept but nothing is
        // drawn.
        PlaceInfo tag = (PlaceInfo) mapView.getTag();
        if (null != tag) {
            showLocation(googleMap, tag);
        }
    }


    /**
     * Marks the location. Adds marker on Map.
     *
     * @param map       GoogleMap Object.
     * @param placeInfo Location details.
     */
    public static void showLocation(com.google.android.gms.maps.GoogleMap map, PlaceInfo placeInfo) {
        // Centres the camera on the place and adds a marker there; each call adds another marker
        // to the map passed in.
        LatLng sydney = new LatLng(placeInfo.getLatitude(), placeInfo.getLongitude());
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(sydney, 17));
        map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(sydney));
        map.setMapType(1);
    }
}
