package com.telrarel.www.queskrandroidapp;

import android.view.View;

/**
 * Uses the same type codes as TelrarelEventEnlargePic but has no question index.
 */
public class TelrarelEventEnlargeQCPic {
    public static int ENLARGE_PIC_TYPE_QUESTION_PIC = 1;
    public static int ENLARGE_PIC_TYPE_SELECTION_PIC = 2;
    public static int ENLARGE_PIC_TYPE_SENDER_PIC = 3;


    public final View mView;
    public final int mAnswerIndex;
    public final int mType;

    public TelrarelEventEnlargeQCPic(View v, int answerIndex, int type) {
        mView = v;
        mAnswerIndex = answerIndex;
        mType = type;
    }
}
