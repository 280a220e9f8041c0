package com.telrarel.www.queskrandroidapp;

/**
 * Called back once an asynchronous step (loading contacts, editing an answer, ...) is done.
 */
public interface TelrarelOnCompletedListener {
    void onCompleted();
}
