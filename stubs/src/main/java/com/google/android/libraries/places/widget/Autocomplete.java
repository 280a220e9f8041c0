// Stand-in for Google Places' Autocomplete (Places 2.x is not served and place search is a Google
// server that can't be had): the intent for the stand-in picker and the reading of its result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_PLACE_ID = "com.google.android.libraries.places.PLACE_ID";
    static final String EXTRA_PLACE_NAME = "com.google.android.libraries.places.PLACE_NAME";
    static final String EXTRA_STATUS = "com.google.android.libraries.places.STATUS";

    private Autocomplete() {
    }

    /** The place picked in AutocompleteActivity (its result intent with RESULT_OK). */
    public static Place getPlaceFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PLACE_NAME)) {
            throw new IllegalArgumentException("the intent holds no picked place");
        }
        return new Place(data.getStringExtra(EXTRA_PLACE_ID),
                data.getStringExtra(EXTRA_PLACE_NAME), new LatLng(0, 0));
    }

    /** Why AutocompleteActivity gave RESULT_ERROR. */
    public static Status getStatusFromIntent(Intent data) {
        Status status = data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : new Status(CommonStatusCodes.ERROR, "no status in the result");
    }

    public static class IntentBuilder {
        /** The stand-in picker has one look and always fills id, name and (0,0) position. */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
