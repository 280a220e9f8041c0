package com.telrarel.www.queskrandroidapp;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: a refreshed push token is stored under the signed-in user's device. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void newTokenIsStoredForThisDevice() {
        SettingsTest.signInAndLoadUser("u1");
        // A device has an Android ID; Robolectric's host starts without one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        Robolectric.buildService(TelrarelFirebaseInstanceIDService.class).create().get().onNewToken("token-1");

        assertEquals("token-1", CoreTest.read("users/u1/device_tokens/a1b2c3d4e5f60718"));
    }
}
