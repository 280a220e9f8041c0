/*
 * Holds a recipients map and follow-up text; the map is kept by reference, not copied.
 */
package com.telrarel.www.queskrandroidapp;

import java.util.Map;

public class TelrarelEventSendQuestionRecipients {

	public final Map<String, String> mRecipients;
	public final String mFollowup;

	public TelrarelEventSendQuestionRecipients(Map<String, String> recipients, String followup)
	{
		mRecipients = recipients;
		mFollowup = followup;
	}
}
