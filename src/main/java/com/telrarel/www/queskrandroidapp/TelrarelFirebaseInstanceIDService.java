/*
 * Writes each new Firebase Cloud Messaging registration token to
 * users/<id>/device_tokens/<ANDROID_ID>, so each device of a user keeps its own token entry under
 * its own key. Nothing is written while TelrarelApplication.User is null.
 */
package com.telrarel.www.queskrandroidapp;

import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;

public class TelrarelFirebaseInstanceIDService extends FirebaseMessagingService
{

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        // Send token to the app server.
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {
        // A token that arrives before User is set is not stored by this service.
        if (TelrarelApplication.User != null) {
            String android_id = Settings.Secure.getString(TelrarelApplication.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            TelrarelApplication.firebaseRef.child("users").child(TelrarelApplication.User.getID()).child("device_tokens").child(android_id).setValue(refreshedToken);
        }
    }
}
