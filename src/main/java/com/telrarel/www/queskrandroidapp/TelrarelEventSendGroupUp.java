/*
 * Holds one group, stored by reference in a final field.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventSendGroupUp {

	public final TelrarelGroup mGroup;

	public TelrarelEventSendGroupUp(TelrarelGroup group)
	{
		mGroup = group;
	}
}
