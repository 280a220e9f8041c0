// Stand-in for Google Places' Place (Places 2.x is not served and place search is a Google server
// that can't be had): the place the user typed into the stand-in picker.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

public class Place {
    private final String id;
    private final String name;
    private final LatLng latLng;

    public Place(String id, String name, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The typed place has no known position: 0,0. */
    public LatLng getLatLng() {
        return latLng;
    }

    /** A typed place has no third-party attributions: an empty list. */
    public List<String> getAttributions() {
        return Collections.emptyList();
    }

    public enum Field {
        ID, NAME, LAT_LNG
    }
}
