// Stand-in for Google Places' AutocompleteActivityMode (Places 2.x is not served and place search
// is a Google server that can't be had): how the picker is shown (the stand-in has one look).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}
