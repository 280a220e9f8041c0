package com.telrarel.www.queskrandroidapp;

/**
 * Pairs an answer value with the user who gave it, and reports back once that user is loaded.
 */
public class TelrarelUserAnswer {
    public interface TelrarelUserAnswerLoadingListener {
        void onAnswerLoaded(TelrarelUserAnswer userAnswer);
    }
    public void setTelrarelUserAnswerLoadingListener(TelrarelUserAnswerLoadingListener listener) {
        mListener = listener;
    }
    /**
     * mListener must be set before getUser, because a cached user triggers the callback
     * synchronously, before getUser returns; the callback stores the user it is given.
     */
    public TelrarelUserAnswer(TelrarelQuestion question, String userID, int answer, TelrarelUserAnswerLoadingListener listener) {
        mAnswer = answer;
        mListener = listener;
        mUser = TelrarelUser.getUser(userID, new TelrarelUser.TelrarelUserLoadedListener() {
            @Override
            public void onCompleted(TelrarelUser user) {
                mUser = user;
                mListener.onAnswerLoaded(TelrarelUserAnswer.this);
            }
        });
    }

    private TelrarelUserAnswerLoadingListener mListener;

    private int mAnswer;
    public int getAnswer() { return mAnswer; };

    private TelrarelUser mUser;
    public TelrarelUser getUser() { return mUser; };
}
