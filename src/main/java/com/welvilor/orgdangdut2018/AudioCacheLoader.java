/*
 * Background loader for the audio cache. Each intent names one file to read, and the read runs on
 * the IntentService worker thread. The file holds a serialized HashMap, which is wrapped in an
 * AudioCacheMap and sent back in a broadcast so the main thread can take it over.
 */
package com.welvilor.orgdangdut2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * {@link IntentService} that reads the app-private file {@link AudioCacheService#EXTRA_FILENAME}
 * written by {@link AudioCacheSaver} and broadcasts LOADED with a new {@link AudioCacheMap}, or
 * ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE = "com.welvilor.orgdangdut2018.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADED and is switched to ERROR on failure, so the file name and
        // category below are added on every path.
        Intent reply = new Intent(BROADCAST_LOADED);
        try {
            ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
            try {
                reply.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
            } finally {
                // Closed in finally, so the file is released even when readObject throws.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet (first run): the cache starts empty, and is saved under this name
            // later.
            reply.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | ClassNotFoundException e) {
            reply.setAction(BROADCAST_ERROR);
        }
        // A receiver must list the default category in its intent filter to get this reply,
        // because every category of a broadcast has to be in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
