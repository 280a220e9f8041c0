/*
 * Holds one link string, set once by the constructor and never changed.
 */
package com.telrarel.www.queskrandroidapp;

public class TelrarelEventOpenLink {

    public final String mLink;

    public TelrarelEventOpenLink(String link)
    {
        mLink = link;
    }
}
