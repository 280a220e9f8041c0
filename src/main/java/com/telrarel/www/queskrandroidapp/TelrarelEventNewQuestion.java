/*
 * Holds a recipients map and follow-up text, both stored by reference and fixed once constructed.
 */
package com.telrarel.www.queskrandroidapp;

import java.util.Map;

public class TelrarelEventNewQuestion {

	public final Map<String, String> mRecipients;
	public final String mFollowup;

	public TelrarelEventNewQuestion(Map<String, String> recipients, String followup)
	{
		mRecipients = recipients;
		mFollowup = followup;
	}
}
