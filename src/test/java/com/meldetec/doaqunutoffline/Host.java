package com.meldetec.doaqunutoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android host's part under Robolectric: AudioService, which the screen binds, is created
 * once and handed to bindService, the services it starts are run (an IntentService's intent is handled at
 * once), AsyncTasks run inline, and the media player takes every source as a track of
 * {@link #TRACK_MS}.
 */
final class Host {
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The screen binds AudioService alone; started services are created when first started.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        live.put(AudioService.class, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller.get().onBind(new Intent(app, AudioService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) live.get(cls).get();
    }

    /** Runs every started service and the main looper until nothing is left to do. */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            idle();
        }
    }

    void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = live.get(cls);
            if (controller != null) {
                controller.get().onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> serviceClass = (Class<? extends IntentService>) cls;
                Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
            } else {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) cls;
                ServiceController<? extends Service> started = Robolectric.buildService(serviceClass, intent).create();
                live.put(cls, started);
                started.startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
