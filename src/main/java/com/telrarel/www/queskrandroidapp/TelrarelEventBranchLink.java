/*
 * Holds one JSON object in a final field as an event payload.
 */
package com.telrarel.www.queskrandroidapp;

import org.json.JSONObject;

public class TelrarelEventBranchLink {
    public final JSONObject mLink;

    public TelrarelEventBranchLink(JSONObject link) {
        mLink = link;
    }
}
