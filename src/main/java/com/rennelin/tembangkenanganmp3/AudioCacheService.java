/*
 * Runs an Android service that keeps one current in-memory audio cache map, keyed by source URI
 * and tied to a cache file name, and serves item queries, downloads and deletes against it. Work
 * is handed to separate services by intent: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Their local broadcasts come back to four inner receivers, which update item
 * states, the pending-download set and the foreground notification, then rebroadcast results. Maps
 * pass between this service and the loader and saver through the static cacheMaps registry by file
 * name, so a map must be registered before a saver is started. Only one save and one load run at a
 * time; savingFileName and loadingFileName track them, and queuedFileName holds a load to start
 * after a save. Every started download raises activeDownloadCount, and each finish event lowers
 * it; at zero the service saves if dirty and leaves the foreground.
 */
package com.rennelin.tembangkenanganmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first AudioCacheMap constructor argument each time this service builds a fresh
     * map, and exposed through getDefaultCacheSize.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static registry of maps by cache file name, shared by every instance and read through
     * getCacheMap. It stays null until the first putCacheMap call, so every reader checks for null
     * before use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds of the latest status change; isDirty compares it against
     * lastSaveTime. For example, a change at 1000 and a save at 900 make the cache dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the save in flight, or empty. startSaving refuses a second request for the same
     * name, and the saver receiver clears it when SAVED, CANCELLED or ERROR arrives for that name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadFile refuses a repeat request for it, and the
     * loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    /**
     * Read by the saver receiver, which starts a load for this name once the pending save ends.
     * loadFile clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Cache file that currentCache belongs to, set by selectCache. Downloads are tagged with it,
     * and the downloader receiver compares incoming tags against it to decide whether a result is
     * current.
     */
    String currentFileName = "";

    /**
     * Given to every map this service creates or adopts. It turns a delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast whose message is formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(final String fromUri, final String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Every item call is routed to this map. selectCache and mergeCache replace it, and onDestroy
     * sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per started download by startForegroundWith and lowered by onDownloadFinished.
     * It is clamped at zero, so extra finish events cannot drive it negative.
     */
    private int activeDownloadCount;
    /**
     * URIs whose downloads are in progress. It is kept null rather than empty, so every reader
     * goes through null checks.
     */
    private Set<String> pendingDownloads;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call counts one download. Because the same notification id is reused, repeated calls
     * update a single notification rather than adding new ones.
     */
    private void startForegroundWith(final Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when a download finished under a cache file other than the current one. It starts
     * AudioCacheUpdater with SET_DOWNLOADED so that file records the download, and does nothing if
     * the file name, URI or path is null or empty.
     */
    private void broadcastSetDownloaded(final String fileName, final String fromUri, final String toPath, final Intent sourceIntent) {
        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.rennelin.tembangkenanganmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // Source extras are copied first, so the three explicit extras below override any
            // same-named keys they carry.
            if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
            intent.putExtra("com.rennelin.tembangkenanganmp3.extra.AUDIO_CACHE_FILENAME", fileName);
            intent.putExtra("com.rennelin.tembangkenanganmp3.extra.KEY", fromUri);
            intent.putExtra("com.rennelin.tembangkenanganmp3.extra.PATH", toPath);
            // ContextCompat calls startForegroundService on API 26 and above and startService
            // below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Passing a null cache removes the entry, and an empty or null name is ignored. The registry
     * is created lazily as a ConcurrentHashMap on the first call.
     */
    public static void putCacheMap(final String fileName, final AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cache != null) cacheMaps.put(fileName, cache);
            else cacheMaps.remove(fileName);
        }
    }

    private static void markNotFound(final Context context, final String fileName) {
        // Flags the cache file as not found in the service's preferences.
        if (fileName == null || fileName.length() == 0) return;
        // The preferences file is named after this class's simple name, and the key is "notfound_"
        // followed by the file name, for example "notfound_a.cache". apply() writes the change
        // asynchronously.
        SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * The map is handed to AudioCacheSaver by name only: it is registered in cacheMaps before the
     * intent is sent, and the intent carries just the file name.
     */
    private void startSaving(final String fileName, final AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0 || cache == null) return;
        // A second save request for a name already being saved is dropped until the saver receiver
        // clears savingFileName.
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, cache);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, or when no map
     * exists under that name.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    private boolean mergeCache(final String fileName) {
        // Returns true if a loaded cache map was found and made current.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCacheMap(fileName);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    if (cache != currentCache && currentCache != null) cache.mergeFrom(currentCache);
                    currentCache = cache;
                    // Registering under currentFileName means later saves of the current file
                    // write the combined map.
                    putCacheMap(currentFileName, currentCache);
                }
                // The merged cache file is no longer needed.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            // Result is ignored.
                        }
                    }).execute(path);
                }
                // The source name is flagged in preferences and its registry entry dropped, so
                // getCacheMap returns null for it afterwards.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Saves under currentFileName only when a status change has happened since the last confirmed
     * save.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Saves currentCache under the given name without any dirty check. Callers such as
     * onStartCommand decide whether a save is needed.
     */
    final void saveFile(final String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * This and the following setters delegate to currentCache and do nothing once onDestroy has
     * set it to null.
     */
    public final void setItemProgress(final String fromUri, final int progress) {
        if (currentCache != null) currentCache.setProgress(fromUri, progress);
    }

    public final void setItemProgressState(final String fromUri, final int progress, final CacheItem.CacheStatus state) {
        if (currentCache != null) currentCache.setProgressState(fromUri, progress, state);
    }

    public final void setItemState(final String fromUri, final CacheItem.CacheStatus state) {
        if (currentCache != null) currentCache.setState(fromUri, state);
    }

    public final void setItemFlag(final String fromUri, final boolean isDownloaded) {
        if (currentCache != null) currentCache.setFlag(fromUri, isDownloaded);
    }

    /**
     * Single slot; a new call to setStatusListener replaces the previous listener, and null turns
     * forwarding off.
     */
    private AudioCacheApi.StatusListener externalStatusListener;

    public final void setStatusListener(final AudioCacheApi.StatusListener listener) {
        externalStatusListener = listener;
    }
    /**
     * Attached to every map made current here. Each reported change stamps lastChangeTime, which
     * makes isDirty true until the next SAVED. The change is then rebroadcast and forwarded to the
     * external listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChange(final String fromUri, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (externalStatusListener != null) externalStatusListener.onStatusChange(fromUri, status);
        }
    };

    /**
     * All broadcasts here go through LocalBroadcastManager, so only receivers in this process see
     * them. Each carries CATEGORY_DEFAULT, matching the filters this service registers for itself.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so receivers rebuild it with valueOf. status must be
     * non-null because name() is called on it.
     */
    private void broadcastStatusChange(final String fromUri, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.STATUS", status.name());
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message, unlike broadcastErrorFor, which
     * names the URI and the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When no map is registered under the name, a fresh empty map becomes current and is
     * registered at once, and a load starts. The loader's LOADED broadcast later calls this again
     * with merge true. Whatever map is registered by then becomes current and, if it differs,
     * takes in the edits made to the placeholder.
     */
    final void selectCache(final String fileName, final boolean merge) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache.statusListener = statusListener;
            putCacheMap(fileName, currentCache);
            loadFile(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && currentCache != null && cache != currentCache) cache.mergeFrom(currentCache);
            currentCache = cache;
        }
        // Set in both branches. The loader receiver accepts a plain LOADED only for a name equal
        // to this value.
        currentFileName = fileName;
    }

    /**
     * Null-safe: false for a null URI, and false when no download is pending.
     */
    final boolean isPending(final String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private void removePendingDownload(final String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // The set is dropped when it empties, so isPending sees null rather than an empty set.
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Example: two downloads bring the count to 2. The first finish lowers it to 1 and nothing
     * else happens. The second lowers it to 0, which saves if dirty and calls
     * stopForeground(true), removing the notification.
     */
    private void onDownloadFinished() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "/music/b.mp3" gives "b.mp3", "C:\\x\\y.mp3" gives "y.mp3", and null gives "".
     */
    static String baseName(final String path) {
        String name = (path != null) ? path : "";
        int index = name.lastIndexOf('/');
        if (index < 0) index = name.lastIndexOf('\\');
        if (index >= 0) name = name.substring(index + 1);
        return name;
    }

    /**
     * Built once and reused; the channel id "audio_cache" matches the channel created in onCreate.
     * Text and progress set by a caller stay on the shared builder for later builds until they are
     * overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(final String fromUri) {
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean downloadItem(final String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, the device is reported offline, or the
     * item is not cached. Otherwise it returns true at once, while the real outcome arrives later
     * as a DELETED or ERROR broadcast. A missing file is reset synchronously with no broadcast,
     * and an empty path changes nothing.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() == 0 || !NetworkChecker.isOnline() || !currentCache.isCached(fromUri)) return false;
        final String path = currentCache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        currentCache.setFlag(fromUri, false);
                        currentCache.setState(fromUri, CacheItem.CacheStatus.READY);
                        broadcastDeleted(fromUri, path);
                    } else broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
            else {
                currentCache.setFlag(fromUri, false);
                currentCache.setState(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Order matters. A pending URI returns true with no new request. A cached, non-overwrite item
     * whose file exists is marked READY and reported ALREADY_IN_CACHE. A cached item whose file is
     * missing falls through to a fresh download. If the device is offline, the method returns
     * false.
     */
    public final boolean queueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getPath(fromUri);
                if (new File(path).exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkChecker.isOnline()) {
                currentCache.setState(fromUri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory before the downloader writes into it; the mkdirs
                // result is not checked.
                new File(currentCache.getDirectory()).mkdirs();
                // A fresh path is created and stored on the item before the intent is built, and
                // the intent reads it back through getPath.
                String path = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.rennelin.tembangkenanganmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY", autoplay);
                // Tags the download with its cache file, so the receiver can tell whether a result
                // still belongs to the current file after a switch.
                intent.putExtra("com.rennelin.tembangkenanganmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.rennelin.tembangkenanganmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.rennelin.tembangkenanganmp3.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // HTML responses are rejected by the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.rennelin.tembangkenanganmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The foreground count is raised only once a download is really started, so that
                // onDownloadFinished balances it.
                startForegroundWith(getNotificationBuilder().setContentText("").build());
                // Adding the URI after starting the download makes later calls for the same URI
                // return true at the isPending check.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean hasItem(final String fromUri) {
        return (currentCache != null) ? currentCache.contains(fromUri) : false;
    }

    public final boolean isItemCached(final String fromUri) {
        return (currentCache != null) ? currentCache.isCached(fromUri) : false;
    }

    public final String getItemPath(final String fromUri) {
        return (currentCache != null) ? currentCache.getPath(fromUri) : "";
    }

    public final String getItemFileName(final String fromUri) {
        return (currentCache != null) ? currentCache.getFileName(fromUri) : "";
    }

    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    final void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Each branch accepts a broadcast when its tag equals currentFileName or when currentCache
     * already holds the URI. The downloader receiver is unregistered in onDestroy before
     * currentCache is nulled, which keeps these dereferences valid.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Downloads for another file whose URI is not in the current map are ignored
                    // here.
                    if (!isCurrent && !currentCache.contains(fromUri)) return;
                    String toPath = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // pendingDownloads is a set, so re-adding a URI queued by this service does
                    // not duplicate it.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // Both blocks can run. A result tagged with another file whose URI is also in the
            // current map updates the current map and is also sent to the updater for its own
            // file.
            if ("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH");
                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay fires only when the flag is true and a PendingIntent is
                        // attached. A CanceledException is swallowed, and the rest of the handling
                        // continues.
                        if (intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload drops the URI. A current-file result
                        // always counts as pending, so it always lowers the foreground count.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) onDownloadFinished();
                    }
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH");
                        broadcastSetDownloaded(fileName, fromUri, toPath, intent);
                    }
                }
                return;
            }
            // Progress only updates the notification; the item state is unchanged. The byte counts
            // are cast to int, so values above Integer.MAX_VALUE do not fit. Example: 5,000,000 of
            // 10,000,000 bytes shows half the bar.
            if ("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !currentCache.contains(fromUri)) return;
                    long progressBytes = intent.getLongExtra("com.rennelin.tembangkenanganmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.rennelin.tembangkenanganmp3.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.TO_PATH");
                    String toFileName = (toPath != null) ? baseName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !currentCache.contains(fromUri)) return;
                    // The state is set to CANCELLED whenever the broadcast is accepted, but the
                    // count is lowered only for current or pending downloads.
                    currentCache.setState(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean wasPending = isPending(fromUri);
                    if (isCurrent || wasPending) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrent && !currentCache.contains(fromUri)) return;
                    currentCache.setState(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.ERROR_MESSAGE");
                    // A non-empty message is rebroadcast with the URI. Otherwise broadcastError
                    // sends the generic form with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.rennelin.tembangkenanganmp3.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else broadcastError();
                    boolean wasPending = isPending(fromUri);
                    if (isCurrent || wasPending) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in other cache files; these intents
     * use the KEY and PATH extras. SAVED always broadcasts DOWNLOADED, while CANCELLED and ERROR
     * only settle pending bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelin.tembangkenanganmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only URIs still pending lower the download count. Others just get the
                    // DOWNLOADED broadcast.
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.rennelin.tembangkenanganmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ("com.rennelin.tembangkenanganmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = isPending(fromUri);
                    if (wasPending) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED with MERGE_AND_DELETE folds the file into the current one through
            // mergeCache. A plain LOADED is accepted only for the current file name, so loads for
            // a file no longer current are dropped and loadingFileName is left as it is.
            if ("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // With no local map change since selectCache placed a placeholder, this
                        // adopts the registered loaded map and merges the placeholder's edits into
                        // it.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName)) queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
                // Only the load in flight is reported; cancellations for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged in preferences and sends no broadcast. A
                // missing file for the active load sends the generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored, and so are errors for names other than the
                // active load.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Every outcome is ignored unless it names the save in flight. All three outcomes clear
     * savingFileName and start any queued load. Only SAVED stamps lastSaveTime, so after CANCELLED
     * or ERROR the cache stays dirty and the next saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                // The stamp records when SAVED arrived. For example, a change stamped 120 followed
                // by SAVED at 130 leaves isDirty false.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastCancelled(fileName);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastError();
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadFile(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Uses a strict comparison, so equal times count as clean. Both fields start at 0, so a new
     * instance is clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.tembangkenanganmp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new LocalBinder holding this service on every bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast or receiver registration, because every broadcast
        // method dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and above. This one is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration; its id matches the builder's
        // "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null or EMPTY map with a fresh one and attaches statusListener, so changes
        // made before any file is selected still mark the cache dirty.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.FileDownloader.broadcast.ERROR");
            // Android requires each category of an intent to appear in the filter, so broadcasts
            // carrying CATEGORY_DEFAULT match only filters that list it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Registering the saver and loader receivers also resets the matching in-flight name,
            // so no save or load is considered pending at start.
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rennelin.tembangkenanganmp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.rennelin.tembangkenanganmp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are unregistered first, so none runs against the null currentCache set below.
        // startSaving has already registered the map in cacheMaps, so nulling the field does not
        // take that map away from the saver.
        saveCurrent();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Saving is not awaited here; it runs in its own service.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with a non-null action; a null intent or action throws here.
        // Unknown actions fall through, and the method returns START_NOT_STICKY either way.
        String action = intent.getAction();

        if (action.equals("com.rennelin.tembangkenanganmp3.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.rennelin.tembangkenanganmp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
            // An empty name falls back to currentFileName. If both are empty, the name stays empty
            // and startSaving ignores it.
            if (fileName == null || fileName.length() == 0) fileName = (currentFileName != null && currentFileName.length() > 0) ? currentFileName : fileName;
            boolean onlyIfDirty = intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true, the last change at 500 and the last save at 600,
            // nothing is saved. With the flag false, the save always runs.
            if (!onlyIfDirty || isDirty()) saveFile(fileName);
        } else if (action.equals("com.rennelin.tembangkenanganmp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) fileName = (currentFileName != null && currentFileName.length() > 0) ? currentFileName : fileName;
            loadFile(fileName);
        } else if (action.equals("com.rennelin.tembangkenanganmp3.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.rennelin.tembangkenanganmp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelin.tembangkenanganmp3.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.rennelin.tembangkenanganmp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.rennelin.tembangkenanganmp3.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not restarted unless new
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }
}
