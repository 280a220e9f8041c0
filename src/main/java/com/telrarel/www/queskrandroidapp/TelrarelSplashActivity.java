/*
 * Shows a full-screen splash image for four seconds, then routes by state. Users who have not
 * finished onboarding go to the intro; otherwise a register or logout event is posted, depending
 * on whether Firebase has a signed-in user. Immersive mode is set on KitKat and newer, and
 * reapplied whenever the bars come back or the window regains focus.
 */
package com.telrarel.www.queskrandroidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;

import org.greenrobot.eventbus.EventBus;

public class TelrarelSplashActivity extends Activity {

    // Immersive sticky full screen: hides status and navigation bars
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private ImageView imageView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.splash);
        TelrarelApplication.ReportEvent("TutorialBeforeSPLASH");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system shows the bars again, the fullscreen bit clears, so the
                    // flags are set once more.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(IMMERSIVE_FLAGS);
                    }
                }
            });
        }
        imageView = findViewById(R.id.image);
        TelrarelApplication.Picasso
                .load(R.drawable.splash)
                .fit()
                .centerCrop()
                .into(imageView);

        // A Handler made on the UI thread runs the callback on that thread after 4000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!TelrarelApplication.Preferences.getBoolean("onboarding_complete", false)) {
                    Intent getStarted = new Intent(TelrarelSplashActivity.this, TelrarelIntroActivity.class);
                    startActivity(getStarted);
                } else {
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // This branch starts no screen itself; it only posts the event and then
                        // finishes.
                        EventBus.getDefault().post(new TelrarelEventRegisterUser());
                    } else {
                        EventBus.getDefault().post(new TelrarelEventLogoutUser());
                    }
                }
                TelrarelApplication.ReportEvent("TutorialAfterSPLASH");
                // Finished in every branch, so back never returns to the splash.
                finish();
            }
        }, 4000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returning, for example after a dialog or an app switch, can restore the bars, so
        // immersive mode is set again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }




}
