package unnamed;

/**
 * Mutable holder for a place's title, address, phone and coordinates; PlaceItemBinder fills it
 * from a Places lookup and binds it into the map row.
 */
public class PlaceInfo {

    private String title;

    private String address;

    private String phone;

    private double latitude;

    private double longitude;


    public void setAddress(String address) {
        this.address = address;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }


    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public String getAddress() {
        return address;
    }


    public String getTitle() {
        return title;
    }


    public String getPhone() {
        return phone;
    }


    /**
     * Coordinates are primitives boxed on return, so they read 0.0 until set and are never null.
     */
    public Double getLatitude() {
        return latitude;
    }


    public Double getLongitude() {
        return longitude;
    }
}
