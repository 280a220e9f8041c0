/*
 * Bundles picture URIs, text, a link and a new-question flag in final fields; the URI list is kept
 * by reference, not copied.
 */
package com.telrarel.www.queskrandroidapp;

import android.net.Uri;

import java.util.ArrayList;

public class TelrarelEventSharedData {

	public final ArrayList<Uri> mPics;
	public final String mText;
	public final String mLink;
	public final boolean mNewQuestion;

	public TelrarelEventSharedData(ArrayList<Uri> pics, String text, String link, boolean newQuestion)
	{
		mPics = pics;
		mText = text;
		mLink = link;
		mNewQuestion = newQuestion;
	}
}
