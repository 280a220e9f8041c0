// Stand-in for Branch's LinkProperties (Branch's links come from Branch's servers, which can't be
// had): a link's channel and feature, carried in the link as "~channel" and "~feature".
package io.branch.referral.util;

public class LinkProperties {
    private String channel;
    private String feature;

    public LinkProperties() {
    }

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }
}
