/*
 * Holds one question in a final field, kept by reference, not copied.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventSendQuestionUp {

	public final TelrarelQuestion mQuestion;

	public TelrarelEventSendQuestionUp(TelrarelQuestion question)
	{
		mQuestion = question;
	}

}
