/*
 * Runs playlist load, expand and save jobs, one queued Intent at a time, on the IntentService
 * worker thread, and reports each result through local broadcasts and a status kept in private
 * shared preferences. A LOAD reads a stored playlist through Playlist.Loader and checks its age.
 * On success it replaces the static currentPlaylist. An EXPAND builds a new playlist from four
 * string-array resources with Playlist.Expander, using that current playlist's metadata, and can
 * save the result. A SAVE writes whatever currentPlaylist holds, so EXPAND and SAVE only produce
 * results after a successful LOAD or setCurrentPlaylist(). A CANCEL is acted on in
 * onStartCommand() on the main thread, which sets volatile fields that the worker checks between
 * steps.
 */
package com.rennelin.tembangkenanganmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one Intent at a time on its worker thread.
 * Each step's status is written to shared preferences so other components can query it through
 * readStatus() without binding.
 */
public class PlaylistManager extends IntentService {

    // Prefix of the action and broadcast names used by this service
    public static String getPrefix() {
        // Every ACTION_ and BROADCAST_ name is this text plus a suffix, so changing it changes the
        // names that senders and receivers must use. The EXTRA_ names do not use it. The
        // shared-preferences file name in readStatus() and saveStatus() is this same text without
        // the trailing dot, written out separately in each place.
        return "com.rennelin.tembangkenanganmp3.Audioplayer_1607588485_ad97dc4b4d.PlaylistManager.";
    }

    // Actions that this service responds to; see onHandleIntent()
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * These names are built by a method call, so they are not compile-time constants and cannot be
     * switch labels. onHandleIntent() compares them with equals() instead.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // Data extras used by the above Intents
    public static final String EXTRA_FILENAME = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds. A value of 0 or less accepts any age, and an absent extra means
     * MAX_DOWNLOADED_PLAYLIST_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras are string-array resource IDs, read only by the EXPAND branch and
     * passed to Expander.setTracks() in the order files, titles, descriptions, types.
     */
    public static final String EXTRA_FILES_RES_ID = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean. It is ignored when EXTRA_FILENAME is the empty string, so no save follows the
     * expansion in that case.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name() string rather than the enum, on NOT_LOADED and ERROR
     * broadcasts. PlaylistStatus.valueOf() turns it back.
     */
    public static final String EXTRA_STATUS = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.STATUS";
    /**
     * Set on LOADED and EXPANDED broadcasts, and on ERROR broadcasts from the EXPAND branch once
     * the source playlist is known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.rennelin.tembangkenanganmp3.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcast Intents sent by PlaylistManager
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load raised no error broadcast and no cancel but produced no playlist. Its
     * status is then STALE, NOT_FOUND or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for an empty or null load filename, a cancelled load or expansion, a failed expansion
     * and a failed save. The attached status tells these cases apart.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL in onStartCommand() and not cleared anywhere in this class, so it holds
     * for the rest of this service instance's life. A new instance starts with it false.
     */
    private volatile boolean cancelRequested;
    /**
     * Starts as UNKNOWN in every new instance. The persisted copy read by readStatus() keeps the
     * last value written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate(), which runs before any onHandleIntent() call, and every broadcast
     * sent here depends on that order.
     */
    private LocalBroadcastManager broadcastManager;

    // Preference key of the stored status
    private static final String STATUS = "STATUS";

    // Default maximum age of a loaded playlist
    public static final long MAX_DOWNLOADED_PLAYLIST_AGE_MILLISECS = 24 * 1000 * 3600;

    /**
     * IntentService uses the name given to super for its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 accepts a stored playlist of any age. Intents built without this extra fall
     * back to the 24-hour default in onHandleIntent().
     */
    static Intent loadIntent(final Context context, final String filenameWithoutExtension) {
        // The explicit component class makes the Intent reach this service. The action is what
        // onHandleIntent() dispatches on.
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameWithoutExtension);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished without cancel or failure and passed the age
     * check. Otherwise it returns null and leaves a status that explains why: STALE, NOT_FOUND or
     * ERROR_LOADING. After a cancel the status stays LOADING, and the caller then reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filenameWithoutExtension, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the volatile field rather than a local, so that onStartCommand() and onDestroy()
        // on the main thread can mark it CANCELLED while load() runs.
        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filenameWithoutExtension);
                // A cancelled loader takes neither branch, so the status stays LOADING here and
                // onHandleIntent() turns it into CANCELLED_LOADING.
                if (!loader.isCancelled() && loader.state != Playlist.Loader.Status.FAILED) {

                    // Only accept the loaded playlist if it is not older than maxAgeMillisecs
                    long ageMillisecs = now - loader.timestamp;
                    boolean fresh = false;
                    // With a max age of 0 or less, any age counts as fresh. Otherwise the age must
                    // lie in [0, max], so a timestamp in the future counts as stale. Example: max
                    // 86,400,000 ms (24 h) and timestamp 25 h ago gives an age of 90,000,000,
                    // which is stale.
                    if (maxAgeMillisecs <= 0 || (0 <= ageMillisecs && ageMillisecs <= maxAgeMillisecs)) fresh = true;
                    if (fresh) {
                        // AudioService hears only about fresh playlists. currentPlaylist itself is
                        // set later, by onHandleIntent(), after its cancel check.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is dropped, and the caller then broadcasts NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.state == Playlist.Loader.Status.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, instead of ERROR_LOADING.
                // Receivers can then tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // Any other I/O failure from load() ends as ERROR_LOADING, and the stack trace
                // goes to standard error. This catch has to follow the FileNotFoundException one,
                // because that class is a subclass of IOException.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can call it without a reference to a running
     * instance. It reflects only the latest job, which may belong to an earlier instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING covers both a plain SAVE and the save step that follows an expansion when
     * saveAfterExpanding is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The preferences name must match the one in
     * saveStatus(). valueOf() throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is the result both when the key is absent and when prefs is null.
        String name = PlaylistStatus.UNKNOWN.name();
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.rennelin.tembangkenanganmp3.Audioplayer_1607588485_ad97dc4b4d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
        }
        return PlaylistStatus.valueOf(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a reference to a LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expansion still in progress
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader field holds the playlist being written by savePlaylist(),
            // so it is not cancelled here.
            if (loader != null && (loader.state == Playlist.Loader.Status.PENDING || loader.state == Playlist.Loader.Status.RUNNING)) {
                loader.state = Playlist.Loader.Status.CANCELLED;
            }
        }
        // The expander is cancelled in any status, SAVING included. Only a PENDING or RUNNING one
        // is touched, so a finished build keeps its state.
        if (expander != null && (expander.state == Playlist.Expander.Status.PENDING || expander.state == Playlist.Expander.Status.RUNNING)) {
            expander.cancel();
        }

        // IntentService's onDestroy() quits the worker looper. The cancel flags are set before
        // that, so a job still running can see them.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so the LOAD, EXPAND and SAVE branches never overlap
        // within one instance, and later Intents wait in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work starts, so isLoadingOrExpanding() reports it
                // at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 1000 * 3600 = 86,400,000 ms. That product is computed in int
                // and fits well below the int limit before it is widened to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_DOWNLOADED_PLAYLIST_AGE_MILLISECS);

                // Null and empty filenames are rejected before any file access. The ERROR
                // broadcast then has no filename extra, because broadcastError() leaves out null
                // values.
                final boolean fail = (filename == null || "".equals(filename));
                if (fail) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    // Now do the work...
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel that arrives during the load wins over a loaded playlist. The
                    // result is dropped and currentPlaylist keeps its old value.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get both the requested filename and the id of the playlist
                            // that was loaded.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Returns with the status left at FRESH, as loadPlaylist() set it.
                        return;

                    } else {
                        // Notify that no playlist was loaded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason nothing was loaded, such as STALE or
                        // NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the null check, so isExpanding() reports the job even
                // when it fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                // This is a snapshot of the shared static, so a later change to it does not affect
                // this expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or id is known here, so the ERROR broadcast carries only the
                    // ERROR_EXPANDING status.
                    broadcastError(null, null);

                } else {
                    // Taken before the build so that the cancel and error broadcasts below can
                    // name the source playlist even when no expanded one exists.
                    final String playlistId = playlist.id;

                    // All four array IDs are needed. A missing extra reads as 0, which is not a
                    // valid resource ID.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Now do the work...
                    Playlist expanded = null;
                    // Checked once, before building. A cancel that arrives during the build is
                    // caught by the expander check further down.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Build the expanded playlist from the track resource arrays
                            expander = new Playlist.Expander(playlist.id, playlist.name);
                            if (expander != null) {
                                // getStringArray() throws Resources.NotFoundException for an ID
                                // that is not a string array, including a missing extra read as 0,
                                // and nothing in this method catches it.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the metadata of the playlist it was
                                // built from.
                                expander.info = playlist.info;
                                expander.details = playlist.details;
                                expander.extras = playlist.extras;
                                expander.options = playlist.options;
                                // A null result from build() leads to ERROR_EXPANDING below,
                                // unless a cancel has been seen.
                                expanded = expander.setTracks(files, titles, descriptions, types).build();
                            }

                        }
                    }
                    // Cancellation during the build wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the EXPANDED broadcast goes out and before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist makes a later ACTION_SAVE write the
                            // expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, so the next queued Intent
                            // waits until it finishes.
                            savePlaylist(expanded, filename);
                        }

                    } else if (!cancelRequested) {
                        // A cancel seen before the build was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist(). Both writes give the same
                // value, and the first makes the status visible even when savePlaylist() rejects
                // its input.
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist was most recently loaded or expanded.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Ends in one of two ways: SAVED with a SAVED broadcast, or ERROR_SAVING with an ERROR
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean fail = false;
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
        // any file.
        final boolean okToSave = !(playlist == null || filename == null || "".equals(filename));
        if (okToSave) {
            try {
                setStatus(PlaylistStatus.SAVING);
                // The save loader is kept in the shared field so a cancel request can reach it.
                loader = new Playlist.Loader(playlist);
                if (loader != null) {
                    // If save() throws, SAVED is never set, and the catch below turns the failure
                    // into ERROR_SAVING.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } else {
                    return;
                }

            } catch (IOException e) {
                fail = true;
                e.printStackTrace();
            }
        } else {
            fail = true;
        }
        if (fail) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The ERROR broadcast includes the filename whenever one was given, even when the
            // missing part was the playlist.
            broadcastError(filename, null);
        }

    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the instance status, so setStatus() has to run before this call, as every caller here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is included so receivers can tell which step failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out entirely, so getStringExtra() on the receiving side returns
        // null for them.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates both the in-memory copy used by this instance and the persisted copy read by the
     * static helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is written first because the broadcasts read the field, not the preferences.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        // Must use the same file name as readStatus(). Otherwise the static helpers keep reading
        // UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.rennelin.tembangkenanganmp3.Audioplayer_1607588485_ad97dc4b4d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum's name() is stored and readStatus() restores it with valueOf(), so
                // renaming a constant makes values stored earlier unreadable.
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * This runs on the main thread as soon as the Intent arrives, before it is queued. Cancel
     * flags therefore take effect while an earlier job is still running. The cancel Intent is
     * still queued by super and does nothing in onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled separately to other Intent actions so we can
        // communicate with this service while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before loader and expander are touched, so a job that checks the flag
                // between steps stops even when neither object exists yet.
                cancelRequested = true;
                // Any loader is marked CANCELLED here, including one that is in the middle of a
                // save, which onDestroy() leaves alone.
                if (loader != null) loader.state = Playlist.Loader.Status.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf() without a start id stops the service even while Intents are still
                // queued. Those queued Intents are dropped when the IntentService looper quits.
                stopSelf();
            }
        }
        // super queues this Intent for onHandleIntent() and returns the restart mode,
        // START_NOT_STICKY unless setIntentRedelivery(true) was called.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by all instances, because the service is recreated for each batch of Intents.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets another component choose the playlist that a later EXPAND or SAVE uses, without
        // running a LOAD.
        currentPlaylist = playlist;
    }

}
