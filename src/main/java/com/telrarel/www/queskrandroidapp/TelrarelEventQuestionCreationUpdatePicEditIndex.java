/*
 * Holds one int index, fixed at construction through a public final field.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventQuestionCreationUpdatePicEditIndex {

    public final int mIndex;

    public TelrarelEventQuestionCreationUpdatePicEditIndex(int index)
    {
        mIndex = index;
    }
}
