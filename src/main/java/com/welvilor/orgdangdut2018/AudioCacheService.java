/*
 * Keeps a map of audio cache items (uri to file path, download flag and state) inside an Android
 * service and hands the slow work to other services started with intents. FileDownloader fetches
 * files, AudioCacheSaver and AudioCacheLoader write and read the whole map, and FileDeleter
 * removes files. Those helpers report back by broadcast; the three inner receivers registered in
 * onCreate turn each report into map updates and rebroadcast it under this service's own action
 * names. Switching cache files takes two steps: the loaded file is saved first, and the pending
 * file is loaded only once the save reports back, after which the map object itself is replaced.
 * Item state changes go through a status listener to a STATUS_CHANGE broadcast and to one optional
 * external listener, and after onDestroy the map is null, so every store method returns a default
 * or does nothing.
 */
package com.welvilor.orgdangdut2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.welvilor.orgdangdut2018.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * {@link Service} yang membuat dan mempertahankan cache dari file audio.
 * File diunduh dengan {@link FileDownloader} bila {@link CachePolicy} mengizinkan,
 * dan {@link AudioCacheMap} disimpan serta dimuat dengan {@link AudioCacheSaver} dan
 * {@link AudioCacheLoader}. Perubahan status item cache disiarkan ke penerima.
 * <p/>
 * {@link AudioCacheService} menerima siaran {@link FileDownloader}, {@link AudioCacheSaver}
 * dan {@link AudioCacheLoader} melalui {@link FileDownloaderReceiver},
 * {@link AudioCacheSaverReceiver} dan {@link AudioCacheLoaderReceiver}.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Nama file standar untuk menyimpan dan memuat cache, dipakai bila
     * {@link #EXTRA_FILENAME} tidak diberikan pada {@link #ACTION_LOAD_CACHE}
     * atau {@link #ACTION_SAVE_CACHE}.
     */
    static final String FILENAME = "com.welvilor.orgdangdut2018_cache.dat";
    /**
     * Tindakan untuk memuat cache melalui {@link AudioCacheLoader}.
     * Setelah cache dimuat, Layanan menyiarkan siaran LOADED dengan
     * nama file cache sebagai {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_LOAD_CACHE = "com.welvilor.orgdangdut2018.AudioCache.action.LOAD_CACHE";
    /**
     * Tindakan untuk menyimpan cache melalui {@link AudioCacheSaver}.
     * Setelah cache disimpan, Layanan menyiarkan {@link #BROADCAST_SAVED} dengan
     * nama file cache sebagai {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE_CACHE = "com.welvilor.orgdangdut2018.AudioCache.action.SAVE_CACHE";
    /**
     * Tindakan untuk mengunduh uri ({@link #EXTRA_URI}) ke cache melalui
     * {@link FileDownloader}, bila {@link CachePolicy} mengizinkan.
     */
    public static final String ACTION_DOWNLOAD = "com.welvilor.orgdangdut2018.AudioCache.action.DOWNLOAD";
    /**
     * Tindakan untuk menghapus file cache dari uri ({@link #EXTRA_URI}).
     * Setelah file dihapus, Layanan menyiarkan siaran DELETED.
     */
    public static final String ACTION_DELETE = "com.welvilor.orgdangdut2018.AudioCache.action.DELETE";
    /**
     * Tindakan memperbarui item cache; diterima tanpa efek.
     */
    public static final String ACTION_SET_ITEM = "com.welvilor.orgdangdut2018.AudioCache.action.SET_ITEM";
    /**
     * Identifier untuk nama file cache yang dimuat atau disimpan.
     */
    public static final String EXTRA_FILENAME = "com.welvilor.orgdangdut2018.extra.FILENAME";
    /**
     * Disiarkan ketika {@link FileDownloader} selesai mengunduh file.
     * Berisi uri, path tujuan, dan nilai autoplay.
     */
    public static final String BROADCAST_DOWNLOADED = "com.welvilor.orgdangdut2018.AudioCache.broadcast.DOWNLOADED";
    /**
     * Disiarkan ketika {@link FileDownloader} sedang mengunduh file.
     * Berisi uri dan path tujuan.
     */
    public static final String BROADCAST_DOWNLOADING = "com.welvilor.orgdangdut2018.AudioCache.broadcast.DOWNLOADING";
    /**
     * Disiarkan ketika {@link AudioCacheSaver} selesai menyimpan cache,
     * dengan nama file sebagai {@link #EXTRA_FILENAME}.
     */
    public static final String BROADCAST_SAVED = "com.welvilor.orgdangdut2018.AudioCache.broadcast.SAVED";
    /**
     * Disiarkan oleh {@link AudioCacheService} mengikuti pembatalan yang terjadi
     * di {@link AudioCacheLoader} atau {@link AudioCacheSaver}.
     * <p/>
     * {@link Intent} ini diberikan extra {@link #EXTRA_FILENAME}
     * yang mewakili filename yang mengalami pembatalan.
     */
    public static final String BROADCAST_CANCELLED = "com.welvilor.orgdangdut2018.AudioCache.broadcast.CANCELLED";

    /**
     * Disiarkan oleh {@link AudioCacheService} ketika terjadi error saat mengunduh,
     * menghapus, memuat atau menyimpan cache.
     */
    public static final String BROADCAST_ERROR = "com.welvilor.orgdangdut2018.AudioCache.broadcast.ERROR";
    /**
     * Identifier untuk uri yang diunduh atau dihapus.
     */
    public static final String EXTRA_URI = "com.welvilor.orgdangdut2018.extra.FROM_URI";

    /**
     * Key of the extra that names the affected item. It holds the uri in STATUS_CHANGE and
     * delete-error broadcasts, an empty string in generic errors, and the downloader's message
     * text when a download error carries one.
     */
    public static final String EXTRA_FILE = "com.welvilor.orgdangdut2018.extra.FILE";
    private final Handler handler = new Handler();
    /**
     * Listener perubahan status item cache
     */
    private AudioCacheStore.StatusListener statusListener;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate
     * registers only when the field is null and onDestroy unregisters only when it is non-null, so
     * neither step runs twice for the same receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    // Jika sedang menyimpan cache
    private boolean saving;
    // Nama file cache yang sedang disimpan
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    // Jika sedang memuat cache
    private boolean loading;
    // Nama file cache yang sedang dimuat
    private String loadingFilename;
    // Nama file cache yang terakhir dimuat
    private String loadedFilename = "";
    // Nama file cache yang menunggu dimuat setelah penyimpanan selesai
    private String pendingFilename = "";
    // Map item cache
    private AudioCacheStore cache = new AudioCacheMap();

    /**
     * Hands the map to AudioCacheSaver as a Parcelable extra and records the filename. The outcome
     * arrives later through AudioCacheSaverReceiver, which clears savingFilename again. Null or
     * empty names and a destroyed map are ignored.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() == 0 || cache == null) return;
        // A second request for the file already being saved is dropped, because savingFilename
        // stays set until the saver reports SAVED, CANCELLED or ERROR. A different name starts
        // another save and replaces savingFilename, so replies for the first name no longer match.
        if (filename.equals(savingFilename)) return;
        Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
        saveCacheIntent.putExtra("com.welvilor.orgdangdut2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        saveCacheIntent.putExtra(EXTRA_FILENAME, filename);
        saving = true;
        savingFilename = filename;
        startService(saveCacheIntent);
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Each read method delegates to the map while it exists and otherwise returns a neutral
        // default: an empty item, an empty string, NONE or false. That is what callers see after
        // onDestroy has set the map to null.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    // Dapatkan jalur cache
    @Override
    public final String getCachePath() {
        return this.cache != null ? this.cache.getCachePath() : "";
    }

    @Override
    public final void setStatusListener(AudioCacheStore.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        // Writes are silently dropped once the map is null, so late calls from clients or helper
        // callbacks after onDestroy cannot throw here.
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheState status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the item is already usable or a download was started. It returns false for
     * a null or empty uri, a destroyed map, or when CachePolicy refuses. With overwrite false and
     * the item marked downloaded, no download happens if the file still exists: the status becomes
     * READY and ALREADY_IN_CACHE is broadcast with the path and the autoplay flag. If the item is
     * marked downloaded but its file is gone, the code falls through and fetches it again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!overwrite && this.cache.isDownloaded(uri)) {
            String filePath = this.cache.getFilePath(uri);
            File downloadedFile = new File(filePath);
            if (downloadedFile.exists()) {
                this.cache.setStatus(uri, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.welvilor.orgdangdut2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_URI, uri);
                intent.putExtra("com.welvilor.orgdangdut2018.extra.TO_PATH", filePath);
                intent.putExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The policy is checked only after the already-cached case, so a file already on disk is
        // still reported ready when new downloads are not allowed.
        if (!CachePolicy.isAllowed()) {
            return false;
        }
        // QUEUED lasts until FileDownloader's DOWNLOADING broadcast moves the item on, and
        // cancelDownload leaves items in this state alone.
        this.cache.setStatus(uri, CacheState.QUEUED);
        // Creates the cache directory so the target file can be written inside it; the boolean
        // result of mkdirs is not used.
        new File(this.cache.getCachePath()).mkdirs();
        // The generated path is stored first and then read back through getFilePath. TO_PATH is
        // therefore whatever the map derives from the stored path, the same value the
        // already-cached check and deleteCacheFile use later.
        String path = this.cache.generatePath(uri);
        this.cache.setPath(uri, path);
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra(AudioCacheService.EXTRA_URI, uri);
        download.putExtra("com.welvilor.orgdangdut2018.extra.TO_PATH", this.cache.getFilePath(uri));
        download.putExtra("com.welvilor.orgdangdut2018.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", autoplay);
        download.putExtra("com.welvilor.orgdangdut2018.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        download.putStringArrayListExtra("com.welvilor.orgdangdut2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(download);
        return true;
    }

    /**
     * Generic error broadcast with no message and an empty EXTRA_FILE. It is used for failed saves
     * and loads and for download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Sends the state as its enum name, for example "DOWNLOADING", so a receiver can turn it back
     * with CacheState.valueOf. The uri travels under EXTRA_FILE, not EXTRA_URI.
     */
    final void broadcastStatusChange(String uri, CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.welvilor.orgdangdut2018.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.welvilor.orgdangdut2018.extra.STATUS", status.name());
        statusIntent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(statusIntent);
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null && cache.contains(uri);
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cache != null && cache.isDownloaded(uri);
    }

    @Override
    public final CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the file and records it in loadingFilename. The new map arrives
     * later through AudioCacheLoaderReceiver, so the current map stays in use until LOADED.
     * Repeating the name that is already loading is ignored.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0 || cache == null) return;
        if (filename.equals(loadingFilename)) return;
        Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
        loadCacheIntent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        loadingFilename = filename;
        startService(loadCacheIntent);
        // Clearing pendingFilename when it names the file now loading keeps the saver receiver
        // from starting the same load a second time.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    // Simpan cache yang sedang dimuat dulu, lalu muat cache yang diminta
    public final void requestCache(String filename) {
        // There are three cases. If nothing is loaded yet (loadedFilename starts as ""), the file
        // is loaded directly. If another file is loaded, the request is remembered and the current
        // file is saved first: with "a.dat" loaded and "b.dat" requested, pendingFilename becomes
        // "b.dat" and saveCache("a.dat") runs; when the saver reports on "a.dat", its receiver
        // calls loadCache("b.dat"). If the same file is requested again, any pending switch is
        // dropped. An empty name does nothing.
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(loadedFilename)) {
                this.pendingFilename = filename;
                saveCache(loadedFilename);
            } else {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL intent to FileDownloader; QUEUED and every other
     * state return with no change. The item's state changes only when FileDownloader answers with
     * its CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheState status = this.cache.getStatus(uri);
        if (status == CacheState.QUEUED) {
            return;

        } else if (status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.welvilor.orgdangdut2018.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra(AudioCacheService.EXTRA_URI, uri);
            startService(intent);
        }
    }

    /**
     * Returns false when the uri is empty, the map is gone, CachePolicy refuses or the item is not
     * marked downloaded. True means only that nothing was left to delete or that deletion was
     * started. An existing file is removed by FileDeleter, and its outcome arrives in the callback
     * below, not in this return value.
     */
    public final boolean deleteCacheFile(final String uri) {
        if (this.cache == null || uri == null || uri.length() <= 0 || !CachePolicy.isAllowed() || !this.cache.isDownloaded(uri))
            return false;
        final String path = this.cache.getFilePath(uri);
        // An empty stored path counts as nothing to delete and is reported as success without
        // touching the item.
        if (path == null || path.length() <= 0) return true;

        File file = new File(path);
        if (file.exists()) {
            // On success the item becomes not downloaded and READY, and DELETED is broadcast with
            // the uri and path. On failure an ERROR broadcast carries a localized message naming
            // the path, with the uri under EXTRA_FILE.
            new FileDeleter(new FileDeleter.DeleteCallback() {

                @Override
                public final void onDeleteFinished(boolean deleted) {
                    if (deleted) {
                        // The service's own setters, which do nothing once onDestroy has cleared
                        // the cache while the deletion ran.
                        setDownloaded(uri, false);
                        setStatus(uri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.welvilor.orgdangdut2018.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_URI, uri);
                        intent.putExtra("com.welvilor.orgdangdut2018.extra.TO_PATH", path);
                        sendBroadcast(intent);
                    } else {
                        final String errMessage = getString(R.string.unable_to_delete_file, path);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_ERROR);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.welvilor.orgdangdut2018.extra.ERROR_MESSAGE", errMessage);
                        intent.putExtra(EXTRA_FILE, uri);
                        sendBroadcast(intent);
                    }
                }
            }).execute(path);

        } else {
            // A file that is already missing is not treated as an error. The item is marked not
            // downloaded and READY at once, and no DELETED broadcast is sent.
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheState.READY);
        }
        return true;
    }

    /**
     * Serves both cancelled saves and cancelled loads, so the extra is a cache filename, not a
     * uri.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Makes sure this service has its own map, then attaches the listener that reports state
     * changes. After that it registers the receivers for the downloader, saver and loader
     * broadcasts, resetting the save and load bookkeeping as each receiver is registered.
     */
    @Override
    public void onCreate() {
        // The AudioCacheMap.EMPTY_CACHE instance is replaced just like null, so this service never
        // attaches its listener to or writes into that instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
            this.cache = new AudioCacheMap();
        }

        // The listener reads the statusListener field on every call, so a listener set later
        // through setStatusListener is still reached. The same wiring is repeated in
        // AudioCacheLoaderReceiver whenever a loaded map replaces this one.
        this.cache.setStatusListener(new AudioCacheStore.StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheState status) {
                broadcastStatusChange(uri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.welvilor.orgdangdut2018.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.welvilor.orgdangdut2018.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.welvilor.orgdangdut2018.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.welvilor.orgdangdut2018.FileDownloader.broadcast.ERROR");
            // Each filter lists CATEGORY_DEFAULT, the same category this service adds to every
            // broadcast it sends itself.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, saverFilter);
                this.saving = false;
                this.savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, loaderFilter);
                this.loading = false;
                this.loadingFilename = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        // If no file was ever loaded, loadedFilename is still "" and saveCache skips the save.
        saveCache(loadedFilename);

        if (cache != null) {
            // Detaching the listener stops later state changes in this map object from producing
            // broadcasts or reaching the external listener through this service.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. The START action only makes sure the service is
        // running. SAVE and LOAD without EXTRA_FILENAME fall back to FILENAME, and SET_ITEM and
        // unknown actions do nothing. START_NOT_STICKY means that if the process is killed, the
        // system does not recreate the service unless new start intents are pending.
        String action = intent.getAction();
        if (action.equals("com.welvilor.orgdangdut2018.AudioCache.action.START")) {
            // Hanya memastikan layanan berjalan
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = FILENAME;
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = FILENAME;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Tidak ada tindakan
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_URI);
            boolean overwrite = intent.getBooleanExtra("com.welvilor.orgdangdut2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_URI);
            deleteCacheFile(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * Memantau siaran {@link FileDownloader} tentang status unduhan
     * (sedang diunduh, selesai, dibatalkan, error), memperbarui
     * {@link CacheItem} dan meneruskan siaran.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvilor.orgdangdut2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String toPath = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.TO_PATH");
                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_URI, uri);
                        broadcastIntent.putExtra("com.welvilor.orgdangdut2018.extra.TO_PATH", toPath);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.welvilor.orgdangdut2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String toPath = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.TO_PATH");
                        // The downloaded flag is set before the state, so by the time DOWNLOADED
                        // is reported the item already counts as downloaded for the already-cached
                        // check in download and for deleteCacheFile. The autoplay flag passed to
                        // download comes back here and is forwarded unchanged.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", false);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_URI, uri);
                        broadcastIntent.putExtra("com.welvilor.orgdangdut2018.extra.TO_PATH", toPath);
                        broadcastIntent.putExtra("com.welvilor.orgdangdut2018.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.welvilor.orgdangdut2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        // A cancelled download only changes the item state; no separate cancel
                        // broadcast is forwarded from here.
                        cache.setStatus(uri, CacheState.CANCELLED);
                    }
                }
            } else if ("com.welvilor.orgdangdut2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        cache.setStatus(uri, CacheState.ERROR);
                        // A non-empty message from the downloader is forwarded under EXTRA_FILE;
                        // otherwise the generic error with an empty EXTRA_FILE is sent.
                        String errMsg = intent.getStringExtra("com.welvilor.orgdangdut2018.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, errMsg);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} yang mendengar
     * siaran {@link AudioCacheSaver} yang terjadi
     * saat menyimpan cache
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.welvilor.orgdangdut2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * {@link BroadcastReceiver} yang mendengar
     * siaran {@link AudioCacheLoader} yang terjadi
     * selama loading cache
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    AudioCacheService.this.cache = intent.getParcelableExtra("com.welvilor.orgdangdut2018.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    AudioCacheService.this.cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheState status) {
                            broadcastStatusChange(uri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.welvilor.orgdangdut2018.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.welvilor.orgdangdut2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

}
