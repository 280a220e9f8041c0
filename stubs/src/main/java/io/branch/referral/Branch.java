// Stand-in for Branch (its short links are minted by Branch's servers, which can't be had): links
// are telrarel://link?<url-encoded params>, and opening the app from one gives those params back.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class Branch {
    /** Links are LINK_SCHEME://LINK_HOST?key=value&...; the app's manifest filters VIEW on them. */
    public static final String LINK_SCHEME = "telrarel";
    public static final String LINK_HOST = "link";

    private static Branch instance;

    private JSONObject latestReferringParams;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * True when the activity was opened from one of these links (its intent's data is one); its
     * params then become the latest referring params.
     */
    public static boolean isAutoDeepLinkLaunch(Activity activity) {
        Intent intent = activity.getIntent();
        JSONObject params = intent == null ? null : parseLink(intent.getData());
        if (params == null) {
            return false;
        }
        synchronized (Branch.class) {
            getInstance().latestReferringParams = params;
        }
        return true;
    }

    /**
     * The params of the link the app was last opened from, with "+clicked_branch_link": true;
     * {"+clicked_branch_link": false} when there was none.
     */
    public JSONObject getLatestReferringParams() {
        synchronized (Branch.class) {
            try {
                if (latestReferringParams == null) {
                    return new JSONObject().put("+clicked_branch_link", false);
                }
                return new JSONObject(latestReferringParams.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Builds the link that carries the given params (used by BranchUniversalObject). */
    public static String createLink(Map<String, String> params) {
        StringBuilder url = new StringBuilder(LINK_SCHEME + "://" + LINK_HOST);
        char separator = '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            url.append(separator).append(encode(entry.getKey())).append('=')
                    .append(encode(entry.getValue() == null ? "" : entry.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    /** The link's params plus "+clicked_branch_link": true, or null when uri is not such a link. */
    static JSONObject parseLink(Uri uri) {
        if (uri == null || !LINK_SCHEME.equals(uri.getScheme()) || !LINK_HOST.equals(uri.getHost())) {
            return null;
        }
        JSONObject params = new JSONObject();
        try {
            String query = uri.getEncodedQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    params.put(decode(key), decode(value));
                }
            }
            params.put("+clicked_branch_link", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return null; // a malformed %-escape: not a link this stand-in made
        }
        return params;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
