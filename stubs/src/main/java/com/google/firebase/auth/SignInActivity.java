// Stand-in sign-in screen for Firebase Auth (firebase-auth is not served and its sign-in service
// can't be had): asks for a name and an email, signs that user in and finishes with RESULT_OK.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SignInActivity extends Activity {
    private EditText nameField;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        nameField = new EditText(this);
        nameField.setHint("Name");
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(nameField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        emailField = new EditText(this);
        emailField.setHint("Email");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        layout.addView(signIn, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    private void submit() {
        String name = nameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        if (name.isEmpty()) {
            nameField.setError("Enter your name");
            return;
        }
        if (email.isEmpty() || !email.contains("@")) {
            emailField.setError("Enter your email");
            return;
        }
        // Unlike Firebase Auth, which checks credentials with its server and assigns the uid
        // there, this signs in whoever types a name and an address holding "@", with no password
        // or server check, and the uid comes from a local hash of the email.
        FirebaseAuth.getInstance().signIn(uidForEmail(email), name, email);
        setResult(RESULT_OK);
        finish();
    }

    /** The same email always gives the same uid: the first 28 hex digits of its SHA-256. */
    public static String uidForEmail(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
