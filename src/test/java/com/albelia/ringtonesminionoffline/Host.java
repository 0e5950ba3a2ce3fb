package com.albelia.ringtonesminionoffline;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: tells the MediaPlayer shadow what each data source
 * holds, hands AudioService's binder to bindService, and runs the services on the intents that the
 * app started, as Android would.
 */
public class Host {
    public static final int DURATION_MS = 60000;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    public final ServiceController<AudioService> audio = service(AudioService.class);

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    /** The running instance of a service, created on its first use as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> ServiceController<T> service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller;
    }

    /** Destroys the running instance of a service; its next intent creates a new one. */
    public void stop(Class<? extends Service> type) {
        running.remove(type).destroy();
    }

    /** Runs every started service on its intent, and the main looper, until nothing is left. */
    public void run() {
        ShadowApplication application = shadowOf(app);
        ShadowLooper.idleMainLooper();
        for (Intent intent = application.getNextStartedService(); intent != null; intent = application.getNextStartedService()) {
            Class<?> service;
            try {
                service = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                service(service.asSubclass(Service.class)).withIntent(intent).startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
