/*
 * Robolectric tests that drive the PlaylistManager service through load, expand, save and cancel
 * requests. Each request is handled by calling onHandleIntent directly, then idling the main
 * looper so that local broadcasts reach a receiver, which records them in order. Each test then
 * takes broadcasts with next() and checks the static current playlist, the playlist held by
 * AudioService, and the status that readStatus reports from shared preferences. The current
 * playlist is static, so setUp clears it to keep one test from leaking into the next.
 */
package com.rennelin.tembangkenanganmp3;

import static com.rennelin.tembangkenanganmp3.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private Application context;
    /**
     * This list is filled on the main looper in arrival order, and next() removes entries from the
     * front. An empty list at the end of a test shows that no extra broadcast was sent.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The current playlist is static state, so it is reset here, before any test runs.
        setCurrentPlaylist(null);
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            IntentFilter filter = new IntentFilter(action);
            // Every category on a broadcast must also be in the filter, so this lets broadcasts
            // that carry the default category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }

    @After
    public void tearDown() {
        // One receiver is registered under five filters, and this single call removes all of them.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void loadBroadcastsStoredPlaylistAndHandsItToPlayer() throws IOException {
        new Playlist.Loader(playlist("p1", "a.mp3", "b.mp3")).save(context, "mine");
        handle(loadIntent(context, "mine"));

        Intent loaded = next(BROADCAST_PLAYLIST_LOADED);
        assertEquals("mine", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("Name p1", current.name);
        assertEquals("options", current.options);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals("Title", current.tracks.get(0).title);
        // Only one title was supplied, so the second track comes back with an empty title rather
        // than null.
        assertEquals("", current.tracks.get(1).title);
        // The loaded instance is shared with AudioService, not copied.
        assertSame(current, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
    }

    @Test
    public void expandReplacesCurrentPlaylistWithResourceTracks() {
        setCurrentPlaylist(playlist("p2"));
        handle(expandIntent());

        assertEquals("p2", next(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        // Only the expanded broadcast was sent.
        assertTrue(received.isEmpty());
        Playlist current = getCurrentPlaylist();
        // The info value comes from the earlier playlist, so expanding replaces the tracks but
        // keeps the playlist metadata.
        assertEquals("info", current.info);
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[1], current.tracks.get(1).file);
        assertEquals(context.getResources().getStringArray(R.array.playlist_titles)[1], current.tracks.get(1).title);
        assertEquals(context.getResources().getStringArray(R.array.playlist_descriptions)[1], current.tracks.get(1).description);
        assertEquals(context.getResources().getStringArray(R.array.playlist_track_types)[1], current.tracks.get(1).type);
        assertSame(current, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.EXPANDED, readStatus(context));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws IOException {
        setCurrentPlaylist(playlist("p3", "a.mp3"));
        handle(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "out"));

        assertEquals("out", next(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(context));
        Playlist read = read("out");
        assertEquals("p3", read.id);
        assertEquals("a.mp3", read.tracks.get(0).file);
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws IOException {
        new Playlist.Loader(playlist("p4")).save(context, "mine");
        Intent load = loadIntent(context, "mine");
        PlaylistManager service = start(load);
        // The cancel arrives through onStartCommand before the queued intent is handled, so the
        // handling step sees it and stops early.
        service.onStartCommand(action(ACTION_CANCEL), 0, 1);
        handle(service, load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // Still null from setUp, because the cancelled load never set a playlist.
        assertNull(getCurrentPlaylist());

        Playlist current = playlist("p5");
        setCurrentPlaylist(current);
        Intent expand = expandIntent();
        service = start(expand);
        service.onStartCommand(action(ACTION_CANCEL), 0, 1);
        handle(service, expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // A cancelled expansion leaves the same instance in place.
        assertSame(current, getCurrentPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(context));
        assertTrue(received.isEmpty());
    }

    @Test
    public void statusHelpersReadStoredStatus() {
        // Before any status has been stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(context));
        // {loading or expanding, expanding, saving or expanding} for each stored status
        Object[][] cases = {
                {PlaylistStatus.LOADING, true, false, false},
                {PlaylistStatus.EXPANDING, true, true, true},
                {PlaylistStatus.SAVING, false, false, true},
                {PlaylistStatus.SAVED, false, false, false},
        };
        for (Object[] c : cases) {
            // The preferences the manager stores its status in
            context.getSharedPreferences("com.rennelin.tembangkenanganmp3.Audioplayer_1607588485_ad97dc4b4d.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", ((PlaylistStatus) c[0]).name()).commit();
            // For example, EXPANDING makes all three helpers true, while SAVED makes all three
            // false.
            assertEquals(c[0], readStatus(context));
            assertEquals(c[1], isLoadingOrExpanding(context));
            assertEquals(c[2], isExpanding(context));
            assertEquals(c[3], isSavingOrExpanding(context));
        }
    }

    @Test
    public void loadAcceptsOnlyFreshPlaylistsUnlessAnyAge() throws IOException {
        long now = System.currentTimeMillis();
        new Playlist.Loader(playlist("new")).save(context, "new");
        // Hand-written JSON sets timestamps 10s before and 10s after now, both outside the 5s
        // limit used below.
        writeFile("old", "{\"timestamp\": " + (now - 10000) + ", \"id\": \"old\", \"tracks\": []}");
        writeFile("future", "{\"timestamp\": " + (now + 10000) + ", \"id\": \"future\", \"tracks\": []}");

        handle(loadIntent(context, "new").putExtra(EXTRA_MAX_AGE_MILLISECS, 5000L));
        assertEquals("new", next(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        for (String name : new String[] {"old", "future"}) {
            handle(loadIntent(context, name).putExtra(EXTRA_MAX_AGE_MILLISECS, 5000L));
            // The file dated in the future is also reported STALE, so the age check rejects
            // timestamps ahead of now as well as old ones.
            assertEquals(PlaylistStatus.STALE.name(), next(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
            // A rejected load keeps the playlist that was loaded before it.
            assertEquals("new", getCurrentPlaylist().id);
        }
        // Without the max-age extra, a playlist of any age is accepted.
        handle(loadIntent(context, "old"));
        assertEquals("old", next(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
    }

    @Test
    public void loadReportsMissingUnreadableAndUnnamedFiles() throws IOException {
        handle(loadIntent(context, "missing"));
        Intent notLoaded = next(BROADCAST_PLAYLIST_NOT_LOADED);
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.getStringExtra(EXTRA_STATUS));
        assertEquals("missing", notLoaded.getStringExtra(EXTRA_FILENAME));

        writeFile("broken", "not json");
        handle(loadIntent(context, "broken"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), next(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // A blank filename is reported on BROADCAST_ERROR instead of
        // BROADCAST_PLAYLIST_NOT_LOADED.
        handle(loadIntent(context, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAndSaveFailWithoutCurrentPlaylist() {
        handle(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        handle(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "out"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), next(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // Saved names get a .json suffix, as writeFile shows, so this checks that nothing was
        // written.
        assertFalse(context.getFileStreamPath("out.json").exists());
    }

    @Test
    public void expandThenSaveWritesExpandedPlaylist() throws IOException {
        setCurrentPlaylist(playlist("p9"));
        // EXTRA_SAVE_AFTER_EXPANDING chains a save to the expansion, using EXTRA_FILENAME as the
        // target.
        handle(expandIntent().putExtra(EXTRA_FILENAME, "expanded").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // The expanded broadcast comes before the saved one, and next() enforces that order.
        next(BROADCAST_PLAYLIST_EXPANDED);
        assertEquals("expanded", next(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(context));
        assertEquals(getCurrentPlaylist().tracks.size(), read("expanded").tracks.size());
    }

    // A playlist with metadata whose first track only has a title
    private static Playlist playlist(String id, String... files) {
        // For example, playlist("p1", "a.mp3", "b.mp3") gives two tracks: the first titled
        // "Title", the second with an empty title, and neither with a description or type.
        Playlist.Expander expander = new Playlist.Expander(id, "Name " + id);
        expander.info = "info";
        expander.options = "options";
        return expander.setTracks(files, new String[] {"Title"}, new String[0], new String[0]).build();
    }

    private Intent action(String action) {
        // This is an explicit intent for PlaylistManager, with no data URI.
        return new Intent(action, null, context, PlaylistManager.class);
    }

    private Intent expandIntent() {
        return action(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private PlaylistManager start(Intent intent) {
        // Only create() runs, not onStartCommand, so a test can send ACTION_CANCEL to the instance
        // before its intent is handled.
        return Robolectric.buildService(PlaylistManager.class, intent).create().get();
    }

    private void handle(Intent intent) {
        handle(start(intent), intent);
    }

    private void handle(PlaylistManager service, Intent intent) {
        // onHandleIntent runs synchronously on the test thread, and the following idle delivers
        // the broadcasts it posted to the main looper.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Takes the earliest broadcast not yet checked, which must have the given action
    private Intent next(String action) {
        assertFalse("no broadcast", received.isEmpty());
        Intent intent = received.remove(0);
        assertEquals(action, intent.getAction());
        return intent;
    }

    private Playlist read(String name) throws IOException {
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, name);
        // The file is read back through the same loader and constructor the app uses, so the check
        // covers the saved format.
        return new Playlist(loader, context);
    }

    private void writeFile(String name, String text) throws IOException {
        try (OutputStream out = context.openFileOutput(name + ".json", Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
