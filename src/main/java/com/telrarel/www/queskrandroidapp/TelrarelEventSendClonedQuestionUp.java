/*
 * Pairs a question with a sendCloned flag; the question is kept by reference, not copied.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventSendClonedQuestionUp {

	public final TelrarelQuestion mQuestion;
	public final boolean mSendCloned;

	public TelrarelEventSendClonedQuestionUp(TelrarelQuestion question, boolean sendCloned)
	{
		mQuestion = question;
		mSendCloned = sendCloned;
	}
}
