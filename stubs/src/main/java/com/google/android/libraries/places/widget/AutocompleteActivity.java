// Stand-in for Google Places' AutocompleteActivity (Places 2.x is not served and place search is a
// Google server that can't be had): a picker where the user types the place and presses OK.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private EditText placeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Places.isInitialized()) {
            Intent result = new Intent();
            result.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.DEVELOPER_ERROR,
                    "Places must be initialized first."));
            setResult(RESULT_ERROR, result);
            finish();
            return;
        }
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        placeField = new EditText(this);
        placeField.setHint("Place");
        placeField.setSingleLine(true);
        layout.addView(placeField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        layout.addView(ok, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /**
     * Unlike the Places picker, which returns a place found on Google's server, this takes any
     * non-blank typed text as the place, with no lookup.
     */
    private void submit() {
        String text = placeField.getText().toString().trim();
        if (text.isEmpty()) {
            placeField.setError("Type a place");
            return;
        }
        Intent result = new Intent();
        result.putExtra(Autocomplete.EXTRA_PLACE_ID, placeId(text));
        result.putExtra(Autocomplete.EXTRA_PLACE_NAME, text);
        setResult(RESULT_OK, result);
        finish();
    }

    /** The same text (in any case) always gives the same id: "typed-" and 24 hex digits of its SHA-256. */
    private static String placeId(String text) {
        try {
            // The id is computed locally from the text, so it is not a Google place ID.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("typed-");
            for (int i = 0; i < 12; i++) {
                id.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
