/*
 * Carries a question ID and an integer delay as an immutable event payload.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventAddQuestionToFeed {
    public final int mDelay;
    public final String mID;

    public TelrarelEventAddQuestionToFeed(String id, int delay) {
        mID = id;
        mDelay = delay;
    }
}
