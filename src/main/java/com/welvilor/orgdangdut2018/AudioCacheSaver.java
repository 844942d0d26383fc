/*
 * Background writer for the audio cache, the counterpart of AudioCacheLoader's read. Each intent
 * carries the target file name and a parcelled AudioCacheMap. The service serializes that map's
 * items on its worker thread and answers with a broadcast.
 */
package com.welvilor.orgdangdut2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * {@link IntentService} that writes the {@link AudioCacheMap} of the intent to the app-private file
 * {@link AudioCacheService#EXTRA_FILENAME}, as the Java serialization of its item map, and
 * broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE = "com.welvilor.orgdangdut2018.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent reply = new Intent(BROADCAST_SAVED);
        try {
            // MODE_PRIVATE replaces any earlier content of the file, so every save writes the
            // whole cache.
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
            try {
                out.writeObject(cache.items);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            reply.setAction(BROADCAST_ERROR);
        }
        // Receivers need the default category in their filter to match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
