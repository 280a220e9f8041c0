/*
 * Holds one group identifier string, fixed when the object is built.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventSubscribeToGroup {

    public final String mGroup;

    public TelrarelEventSubscribeToGroup(String group)
    {
        mGroup = group;
    }
}
