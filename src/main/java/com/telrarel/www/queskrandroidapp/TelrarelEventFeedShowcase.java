/*
 * Wraps a single CardView in a final field as an event payload.
 */
package com.telrarel.www.queskrandroidapp;

import androidx.cardview.widget.CardView;

public class TelrarelEventFeedShowcase {
    public final CardView mCard;

    public TelrarelEventFeedShowcase(CardView card) {
        mCard = card;
    }
}
