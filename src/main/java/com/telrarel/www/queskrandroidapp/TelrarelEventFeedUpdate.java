/*
 * Carries one integer event code in a final field.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventFeedUpdate {
    public final int mEvent;

    public TelrarelEventFeedUpdate(int event) {
        mEvent = event;
    }
}
