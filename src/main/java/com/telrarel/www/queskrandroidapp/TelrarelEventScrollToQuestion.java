/*
 * Holds one int index, set at construction and never changed afterwards.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventScrollToQuestion {

    public final int mIndex;

    public TelrarelEventScrollToQuestion(int index)
    {
        mIndex = index;
    }
}
