// Stand-in for Branch's BranchUniversalObject (Branch's links come from Branch's servers, which
// can't be had): makes the link on the device from the identifier, link properties and metadata.
package io.branch.indexing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.branch.referral.Branch;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    private String canonicalIdentifier;
    private ContentMetadata contentMetadata = new ContentMetadata();

    public BranchUniversalObject() {
    }

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        this.canonicalIdentifier = canonicalIdentifier;
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata metadata) {
        this.contentMetadata = metadata;
        return this;
    }

    /**
     * Makes the link (see Branch.createLink) and hands it to the listener on the main looper, with
     * a null error.
     */
    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 final Branch.BranchLinkCreateListener callback) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (canonicalIdentifier != null) {
            params.put("$canonical_identifier", canonicalIdentifier);
        }
        if (linkProperties != null && linkProperties.getChannel() != null) {
            params.put("~channel", linkProperties.getChannel());
        }
        if (linkProperties != null && linkProperties.getFeature() != null) {
            params.put("~feature", linkProperties.getFeature());
        }
        if (contentMetadata != null) {
            params.putAll(contentMetadata.getCustomMetadata());
        }
        final String url = Branch.createLink(params);
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url, null);
            }
        });
    }
}
