package com.albelia.ringtonesminionoffline;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: tells the MediaPlayer shadow what each data source
 * holds, hands AudioService's binder to bindService, and runs the services on the intents that the
 * app started, as Android would.
 */
public class Host {
    public static final int DURATION_MS = 60000;
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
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
            if (service == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
