/*
 * Holds one int answer value, set once at construction and read-only.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventPickAnswerPlace {

    public final int mAnswer;

    public TelrarelEventPickAnswerPlace(int answer)
    {
        mAnswer = answer;
    }
}
