/*
 * Runs on the IntentService worker thread, one request at a time: it takes a file name from
 * EXTRA_FILENAME, reads that private file with AudioCacheMap.readFrom, and broadcasts the outcome
 * inside the app's own package. A missing or empty name, an IOException or an
 * IllegalArgumentException (such as an unknown state name) gives BROADCAST_ERROR; otherwise
 * BROADCAST_LOADED carries the map in EXTRA_AUDIO_CACHE. Both carry the file name back.
 */
package com.albelia.ringtonesminionoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a private file and broadcasts it. A file that does not exist yet
 * gives a new empty map.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_AUDIO_CACHE = "com.albelia.ringtonesminionoffline.extra.AUDIO_CACHE";
    static final String EXTRA_FILENAME = "com.albelia.ringtonesminionoffline.extra.FILENAME";
    static final String BROADCAST_LOADED = "com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A restarted service can be handed a null intent; nothing is broadcast then.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (!getFileStreamPath(fileName).exists()) {
                // A first run has no file yet, which counts as an empty cache rather than an
                // error.
                cache = new AudioCacheMap();
            } else {
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                    try {
                        cache = AudioCacheMap.readFrom(in);
                    } finally {
                        // Closed even when readFrom throws.
                        in.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent broadcast = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(broadcast);
    }
}
