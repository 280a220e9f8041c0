/*
 * Pairs a view with an image URL in two final fields as an event.
 */
package com.telrarel.www.queskrandroidapp;

import android.view.View;

public class TelrarelEventEnlargeAnswerPic {
    public final View mView;
    public final String mURL;

    public TelrarelEventEnlargeAnswerPic(View v, String url) {
        mView = v;
        mURL = url;
    }
}
