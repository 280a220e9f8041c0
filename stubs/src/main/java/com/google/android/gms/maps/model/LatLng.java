// Stand-in for Google Maps' LatLng (play-services-maps is not on the build's class path): the
// coordinates a Place stand-in gives back.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
