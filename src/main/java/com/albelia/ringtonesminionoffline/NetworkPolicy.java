package com.albelia.ringtonesminionoffline;

import android.os.Environment;

/**
 * When the audio cache may use the network and its storage.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * May the cache use the network now. No setting exists for it.
     */
    public static boolean isNetworkAllowed() {
        return true;
    }

    /**
     * May queued items be downloaded automatically. No setting exists for it.
     */
    public static boolean isAutoDownloadAllowed() {
        return true;
    }

    /**
     * Is external storage mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
