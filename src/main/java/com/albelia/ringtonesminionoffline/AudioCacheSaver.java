/*
 * Writes an AudioCacheMap received in a work intent to an app-private file and then broadcasts
 * SAVED or ERROR, with the file name as an extra. Requests come through IntentService, so each one
 * runs in turn on a worker thread. The map serialises itself through writeTo over a buffered
 * DataOutputStream.
 */
package com.albelia.ringtonesminionoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap to a private file and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_AUDIO_CACHE = "com.albelia.ringtonesminionoffline.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.albelia.ringtonesminionoffline.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        boolean saved = false;
        // A missing or empty file name, or a missing cache, skips writing and leads to the ERROR
        // broadcast.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fileName, MODE_PRIVATE)));
                // The finally block closes the stream even when writeTo throws, and closing
                // flushes the buffer. saved becomes true only after both writeTo and close finish
                // without an IOException.
                try {
                    cache.writeTo(out);
                } finally {
                    out.close();
                }
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The file name goes out unchanged, so it is null in the ERROR broadcast that follows a
        // request without one.
        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers inside this app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
