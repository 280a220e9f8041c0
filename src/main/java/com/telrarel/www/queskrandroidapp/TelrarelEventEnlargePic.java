/*
 * Bundles a view, a question index, an answer index and a type code into final fields.
 */
package com.telrarel.www.queskrandroidapp;

import android.view.View;

public class TelrarelEventEnlargePic {
    /**
     * Type codes 1 to 3 meant for the type argument; the constructor accepts any int.
     */
    public static int ENLARGE_PIC_TYPE_QUESTION_PIC = 1;
    public static int ENLARGE_PIC_TYPE_SELECTION_PIC = 2;
    public static int ENLARGE_PIC_TYPE_SENDER_PIC = 3;


    public final View mView;
    public final int mQuestionIndex;
    public final int mAnswerIndex;
    public final int mType;

    public TelrarelEventEnlargePic(View v, int questionIndex, int answerIndex, int type) {
        mView = v;
        mQuestionIndex = questionIndex;
        mAnswerIndex = answerIndex;
        mType = type;
    }
}
