/*
 * Exercises the audio cache service under Robolectric against a local HTTP server. The server
 * returns fixed bytes for audio paths, an HTML page for .html paths and a 404 for paths containing
 * "missing". The service is created and bound once per test, and its local broadcasts are
 * collected in a list that last() searches. Robolectric does not run started services, so
 * runStartedServices() takes each started Intent, builds that service and calls its
 * onHandleIntent() by reflection, idling the main looper between them. The tests cover downloads
 * and refusals, deletion, saving, loading and merging cache files, the bound API, and the eviction
 * rules of AudioCacheMap.
 */
package com.rennelin.tembangkenanganmp3;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Android framework classes and the shadows used below on the
 * plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name in these tests is built from these three prefixes, so
     * they must match the names the service uses.
     */
    private static final String ACTION = "com.rennelin.tembangkenanganmp3.AudioCache.action.";
    private static final String BROADCAST = "com.rennelin.tembangkenanganmp3.AudioCache.broadcast.";
    private static final String EXTRA = "com.rennelin.tembangkenanganmp3.extra.";
    /**
     * Any bytes would do here: the tests only compare the stored file's length with this array's
     * length.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3, but bytes to keep".getBytes();

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private AudioCacheApi api;
    /**
     * Filled by the receiver in delivery order. last() returns the latest matching entry.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still comes with a non-empty body, so the length alone does not show that the
            // download failed.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The filter lists every broadcast the tests look for. A name left out here would make
        // last() return null for it.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An Intent that carries CATEGORY_DEFAULT matches only a filter that lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate() without any start command, so each test starts with an idle
        // service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Binding goes straight through onBind() and the LocalBinder's getService(), which gives
        // the AudioCacheApi that the tests drive.
        api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test, so the receivers are taken off it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Restores connectivity for the next test, since downloadRefusals turns it off.
        setOnline(true);
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
    }

    /**
     * Acts as Android for the services that the app starts: each one is created and handed its
     * intent, and the broadcasts it sends are then delivered.
     */
    private List<String> runStartedServices() throws Exception {
        List<String> started = new ArrayList<>();
        // Idling first delivers queued main-thread work, which may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop runs until no started Intent is left, so services started by a handled service
        // are also run, in start order.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            started.add(type.getSimpleName());
            // A fresh instance is built with the Intent and created, but onStartCommand() is never
            // called. getDeclaredMethod() below looks only at that class itself, so each service
            // started this way must declare onHandleIntent(Intent) directly.
            Service started1 = Robolectric.buildService(type, next).create().get();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(started1, next);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    private String download(final String uri) throws Exception {
        // Fails the test at once if downloadItem() refuses. The path is read only after the
        // started services have run.
        assertTrue(api.downloadItem(uri));
        runStartedServices();
        return api.getItemPath(uri);
    }

    private void await(final Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all, and idles the main
        // looper between checks. It then asserts the condition once more, so a timeout fails the
        // test.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private Intent last(final String name) {
        Intent found = null;
        // found keeps being overwritten, so the newest matching broadcast wins. The result is null
        // when none arrived.
        for (Intent intent : received) if ((BROADCAST + name).equals(intent.getAction())) found = intent;
        return found;
    }

    private void start(final String action, final Intent extras) {
        // startCommand(0, 1) delivers the Intent with no flags as start id 1, on the service that
        // is already created.
        controller.withIntent(new Intent(ACTION + action).putExtras(extras)).startCommand(0, 1);
    }

    private void setOnline(final boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi NetworkInfo makes the device online, and null means no active network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The CONNECTIVITY_ACTION broadcast lets listening receivers see the change, and idling
        // delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void writeCacheFile(final String fileName, final String... uris) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        for (String uri : uris) {
            cache.setPath(uri, "/music/" + uri.hashCode());
            cache.setFlag(uri, true);
        }
        try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // Written with the map's own writer, so the loader under test reads back the same
            // format.
            cache.writeTo(out);
        }
    }

    @Test
    public void downloadCachesTrackAutoplaysAndSavesTheCacheFile() throws Exception {
        service.selectCache("download.cache", false);
        String uri = url("song.mp3");
        // The autoplay PendingIntent is a broadcast, so firing it shows up among the app's sent
        // broadcasts, which are checked below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The foreground notification is already up after the start command, before any download
        // has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        List<String> started = runStartedServices();

        assertTrue(started.contains("FileDownloader"));
        assertNotNull(last("DOWNLOADING"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(api.isItemCached(uri));
        assertEquals("song.mp3", api.getItemFileName(uri));
        assertEquals(AUDIO.length, new File(api.getItemPath(uri)).length());
        // Index 0 means the autoplay broadcast is the first one sent through the app context.
        // Local broadcasts go through LocalBroadcastManager and do not appear in this list.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last download's end saves the changed cache.
        assertTrue(started.contains("AudioCacheSaver"));
        assertEquals("download.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "download.cache").isCached(uri));
    }

    @Test
    public void downloadRefusals() throws Exception {
        String uri = url("kept.mp3");
        download(uri);
        // Drops the first download's broadcasts, so last() only sees what follows.
        received.clear();

        // Already cached: answered at once, nothing started, and the service leaves the foreground.
        assertTrue(api.queueDownload(uri, false, false, null));
        assertTrue(runStartedServices().isEmpty());
        assertEquals(api.getItemPath(uri), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // An HTML page and an HTTP error: ERROR, no file kept.
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            received.clear();
            String refused = url(name);
            assertTrue(api.downloadItem(refused));
            runStartedServices();
            assertEquals(refused, last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheStatus.ERROR, api.getItem(refused).state);
            assertFalse(api.isItemCached(refused));
            // getItemPath() still gives a path for the refused URI, and no file may exist at it.
            assertFalse(new File(api.getItemPath(refused)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());

        // No network: refused.
        setOnline(false);
        // With no active network, downloadItem() returns false and starts nothing.
        assertFalse(api.downloadItem(url("offline.mp3")));
        assertTrue(runStartedServices().isEmpty());
    }

    @Test
    public void deleteRemovesFileAndCachedFlag() throws Exception {
        String uri = url("gone.mp3");
        String path = download(uri);
        assertTrue(new File(path).exists());

        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", uri));

        // The test polls for DELETED, for up to about five seconds, instead of running started
        // services.
        await(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isItemCached(uri));
    }

    @Test
    public void saveCacheWritesTheMapToTheNamedFile() throws Exception {
        String uri = url("saved.mp3");
        // Marking the URI cached changes the map, so the first SAVE_CACHE has something to write.
        api.setItemFlag(uri, true);

        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "saved.cache"));
        runStartedServices();

        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "saved.cache").isCached(uri));
        // Saved and unchanged since: ONLY_IF_CHANGED starts no saver.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(runStartedServices().isEmpty());
    }

    @Test
    public void selectCacheLoadsTheFileAndKeepsNewerEntries() throws Exception {
        writeCacheFile("stored.cache", "http://host/stored.mp3");

        service.selectCache("stored.cache", false);
        // The entry is added before the load runs, and it must still be present once the loaded
        // file has been applied.
        api.setItemState("http://host/during-load.mp3", CacheItem.CacheStatus.QUEUED);
        runStartedServices();

        assertEquals("stored.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.isItemCached("http://host/stored.mp3"));
        assertTrue(api.hasItem("http://host/during-load.mp3"));

        // LOAD_CACHE with no FILENAME reloads the current file.
        received.clear();
        // The file is rewritten with a different URI, so finding that URI cached shows that
        // LOAD_CACHE read the file again.
        writeCacheFile("stored.cache", "http://host/added-later.mp3");
        start("LOAD_CACHE", new Intent());
        runStartedServices();
        assertNotNull(last("LOADED"));
        assertTrue(api.isItemCached("http://host/added-later.mp3"));
        assertTrue(api.hasItem("http://host/during-load.mp3"));
    }

    @Test
    public void loadErrors() throws Exception {
        // absent.cache was never written, so selecting it must produce ERROR and no LOADED.
        service.selectCache("absent.cache", false);
        runStartedServices();
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));

        received.clear();
        // The text cannot be parsed as a cache file, so loading it must also end in ERROR.
        try (OutputStream out = app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        service.selectCache("broken.cache", false);
        runStartedServices();
        assertNotNull(last("ERROR"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        service.selectCache("main.cache", false);
        runStartedServices();
        api.setItemFlag("http://host/own.mp3", true);
        writeCacheFile("other.cache", "http://host/other.mp3");

        // The loader is started directly with MERGE_AND_DELETE, not through the service's API.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runStartedServices();

        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.isItemCached("http://host/other.mp3"));
        assertTrue(api.isItemCached("http://host/own.mp3"));
        // The test expects a notfound_ flag for the merged file in the service's preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
        // The test polls until the merged file has been removed.
        await(() -> !app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.selectCache("first.cache", false);
        String uri = url("elsewhere.mp3");
        // The download is queued while first.cache is selected, but it only runs later, in
        // runStartedServices().
        api.downloadItem(uri);
        // The client moves to another cache file before the download runs.
        service.selectCache("second.cache", false);

        List<String> started = runStartedServices();

        // The updater records the download in first.cache, because the service has moved on to
        // second.cache and does not keep the entry in its current map.
        assertTrue(started.contains("AudioCacheUpdater"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheLoader.read(app, "first.cache").isCached(uri));
        assertFalse(api.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void binderGivesTheCacheApiAndReportsStatusChanges() throws Exception {
        final List<String> heard = new ArrayList<>();
        // The listener is expected to hear each of the four changes below exactly once.
        api.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));
        String uri = "http://host/a/track.mp3";

        api.setItemState(uri, CacheItem.CacheStatus.QUEUED);
        api.setItemProgressState(uri, 40, CacheItem.CacheStatus.DOWNLOADING);
        api.setItemProgress(uri, 60);
        api.setItemFlag(uri, true);
        // Idling delivers the STATUS_CHANGE broadcasts queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, heard.size());
        assertEquals(uri + " QUEUED", heard.get(0));
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        CacheItem item = api.getItem(uri);
        assertEquals(60, item.progress);
        assertTrue(api.hasItem(uri) && api.isItemCached(uri));
        assertFalse(api.hasItem("http://host/unknown.mp3"));
        // An unknown URI gives an empty path rather than null.
        assertEquals("", api.getItemPath("http://host/unknown.mp3"));
        assertTrue(api.getCacheDirectory().length() > 0);
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedTrackAndItsFile() throws Exception {
        String oldest = url("oldest.mp3");
        String path = download(oldest);

        // With a default size of N, the map then holds the downloaded track plus N new entries, N
        // + 1 in all. That is one over the limit, so the least recently used track, the download,
        // is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemState("http://host/" + i + ".mp3", CacheItem.CacheStatus.QUEUED);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(api.hasItem(oldest));
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mapRules() throws Exception {
        final List<String> deletions = new ArrayList<>();
        // Capacity 2, so a third entry evicts one. The listener records each evicted URI together
        // with whether its file was deleted.
        AudioCacheMap cache = new AudioCacheMap(2, (fromUri, toPath, deleted) -> deletions.add(fromUri + " " + deleted));
        File undeletable = new File(app.getFilesDir(), "full-folder");
        // File.delete() cannot remove a directory that still holds a file, so using this directory
        // as a's path makes that deletion report false.
        undeletable.mkdirs();
        new FileOutputStream(new File(undeletable, "inside")).close();
        cache.setPath("a", undeletable.getPath());
        cache.setFlag("a", true);
        cache.setFlag("b", true);
        // Using "a" makes "b" the least recently used; "b" has no file, so nothing is reported.
        cache.getItem("a");
        cache.setState("c", CacheItem.CacheStatus.QUEUED);
        assertFalse(cache.contains("b"));
        assertTrue(deletions.isEmpty());
        // "a" is dropped next, and its path cannot be deleted.
        cache.setState("d", CacheItem.CacheStatus.QUEUED);
        assertEquals("a false", deletions.get(0));

        // Merging adds only the entries that the map lacks.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag("c", true);
        other.setFlag("e", true);
        cache = new AudioCacheMap(10, null);
        cache.setState("c", CacheItem.CacheStatus.QUEUED);
        cache.mergeFrom(other);
        // c keeps this map's own QUEUED, uncached entry, while e, which the map lacked before,
        // arrives cached.
        assertFalse(cache.isCached("c"));
        assertTrue(cache.isCached("e"));
    }
}
