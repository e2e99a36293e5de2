package com.quatalor.songs.zahrahits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the audio cache; AudioCacheService hands over its context when it is created.
 */
final class NetworkUtil {
    static Context context;

    private NetworkUtil() {
    }

    static boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
