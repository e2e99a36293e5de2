/*
 * Foreground worker service that writes the AudioCacheMap registered with AudioCacheService under
 * the requested name to the app-private file of that name. It answers with a local SAVED or ERROR
 * broadcast carrying the name. Its static startForeground is shared with AudioCacheUpdater.
 */
package com.quatalor.songs.zahrahits;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a name to the file of that name and answers SAVED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.quatalor.songs.zahrahits.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What a service started with startForegroundService must show soon after it starts. */
    static void startForeground(Service service) {
        // Uses a fixed notification id and the cache's notification channel, so this service and
        // AudioCacheUpdater post the same notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate so that foreground status is set before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // Stays ERROR when no map is registered under the name or when the write fails.
        String result = "ERROR";
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
