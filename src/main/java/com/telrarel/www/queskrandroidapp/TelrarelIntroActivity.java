/*
 * Shows the intro layout and waits for its done button. Pressing it stores onboarding_complete,
 * then posts a register-user event on the default EventBus when a Firebase user is signed in, or a
 * logout event when none is. It then reports TutorialComplete and closes the activity.
 */
package com.telrarel.www.queskrandroidapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import org.greenrobot.eventbus.EventBus;

/**
 * Onboarding, shown on first run and again from Settings > Tutorial. Finishing it marks
 * onboarding_complete and goes on as the splash would.
 */
public class TelrarelIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        Button done = findViewById(R.id.intro_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once, so any subscriber to the
                // event posted next already reads the flag as set.
                TelrarelApplication.Preferences.edit().putBoolean("onboarding_complete", true).apply();
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    EventBus.getDefault().post(new TelrarelEventRegisterUser());
                } else {
                    EventBus.getDefault().post(new TelrarelEventLogoutUser());
                }
                TelrarelApplication.ReportEvent("TutorialComplete");
                finish();
            }
        });
    }
}
