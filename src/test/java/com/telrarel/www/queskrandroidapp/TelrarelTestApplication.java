package com.telrarel.www.queskrandroidapp;

import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app under Robolectric: the host's media player knows the ringtone, and each test starts
 * with an empty database tree, a fresh event bus and the app's static state at its defaults, as
 * a newly started process would.
 */
public class TelrarelTestApplication extends TelrarelApplication {

    @Override
    public void onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        FirebaseDatabase.resetForTests();
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            for (Field field : TelrarelApplication.class.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
                field.setAccessible(true);
                if (!field.getType().isPrimitive()) field.set(null, null);
                else if (field.getType() == boolean.class) field.setBoolean(null, false);
                else field.setByte(null, (byte) 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
