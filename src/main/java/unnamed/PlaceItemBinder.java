/*
 * Binds a location row from the PlaceInfo stored as the message source. In encrypted mode it shows
 * derived strings instead of the title and phone and disables map clicks. Otherwise a place with
 * an address but no title is looked up through the Places API, with the address used as the place
 * id, before bindPlace fills the map and labels. The lookup writes into the same PlaceInfo, so
 * later binds take the direct path.
 */
package unnamed;

import android.app.Activity;

import com.tellevel.astrachat.views.ChatViewActivity;
import com.tellevel.astrachat.views.HashUtil;
import com.tellevel.mangga.AndroidApplication;

import com.melreno.astrachat.AppResources;
import app.chat.holders.LocationViewHolder;
import util.StringUtils;

/**
 * place sent binder
 */
public abstract class PlaceItemBinder
        extends MessageRenderer<ChatEntry> {

    protected PlaceItemBinder(Activity activity, ChatEntry msg, OneToOneChatViewModel model) {
        super(activity, msg, model);
    }


    /**
     * The place goes into the map view's tag, and the map is drawn only if its GoogleMap is
     * already available; the second label shows the phone.
     */
    public void bindPlace(LocationViewHolder location, PlaceInfo place) {

        location.mapView.setTag(place);
        if (location.googleMap != null) {
            LocationViewHolder.showLocation(location.googleMap, place);
        }
        location.titleText.setText(place.getTitle());
        location.addressText.setText(place.getPhone());
    }


    @Override
    protected void bindView(MessageRenderer.MessageViewHolder h) {
        super.bindView(h);

        final LocationViewHolder location = (LocationViewHolder) h;
        final PlaceInfo place = (PlaceInfo) message.getSource();

        if (AndroidApplication.isEncrypted()) {
            if (!StringUtils.isEmpty(place.getTitle())) {
                // Each shown value is derived from the text with the message size as extra input.
                location.titleText.setText(HashUtil.derivePassword(place.getTitle(),
                        null, String.valueOf(message.getSize())));
            }
            if (!StringUtils.isEmpty(place.getPhone())) {
                location.addressText.setText(HashUtil.derivePassword(place.getPhone(),
                        null, String.valueOf(message.getSize())));

            }
            location.mapView.setClickable(false);
            return;
        }
        location.mapView.setClickable(true);
        // An address without a title means the place is unresolved; the labels show loading and
        // stay so if the client is not connected or no place is found.
        if (place.getAddress() != null && place.getTitle() == null) {
            location.titleText.setText(activity.getString(AppResources.StringIds.loading));
            location.addressText.setText(activity.getString(AppResources.StringIds.loading));

            // Requires the host activity to be a ChatViewActivity.
            com.google.android.gms.common.api.GoogleApiClient googleClient =
                    ((ChatViewActivity) activity).getGoogleApiClient();
            if (googleClient.isConnected()) {
                com.google.android.gms.location.places.Places.GeoDataApi.getPlaceById(googleClient, place.getAddress())
                        .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.location.places.PlaceBuffer>() {
                    @Override
                    public void onResult(com.google.android.gms.location.places.PlaceBuffer displayPrediction) {

                        if (displayPrediction.getCount() == 0) {
                            return;
                        }
                        place.setTitle(displayPrediction.get(0).getName().toString());

                        if (displayPrediction.get(0).getPhoneNumber() != null)
                            place.setPhone(displayPrediction.get(0).getPhoneNumber().toString());
                        place.setLatitude(displayPrediction.get(0).getLatLng().latitude);
                        place.setLongitude(displayPrediction.get(0).getLatLng().longitude);

                        bindPlace(location, place);

                    }
                });
            }
        } else {
            bindPlace(location, place);
        }

    }
}
