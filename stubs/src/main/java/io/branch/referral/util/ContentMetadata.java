// Stand-in for Branch's ContentMetadata (Branch's links come from Branch's servers, which can't be
// had): the custom key/value pairs carried by a link.
package io.branch.referral.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ContentMetadata {
    private final Map<String, String> customMetadata = new LinkedHashMap<String, String>();

    public ContentMetadata() {
    }

    public ContentMetadata addCustomMetadata(String key, String value) {
        customMetadata.put(key, value);
        return this;
    }

    /** The pairs in the order they were added. */
    public Map<String, String> getCustomMetadata() {
        return Collections.unmodifiableMap(customMetadata);
    }
}
