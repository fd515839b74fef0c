package com.norverex.djspongbob;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist} objects for a given audioplayer theme.
 */
public class Audioplayer_1585267188_196f6b45ca_PlaylistManager extends IntentService {
    /**
     * Action for loading a Playlist
     */
    private static final String ACTION_LOAD = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.action.LOAD";
    /**
     * Action for expanding a Playlist
     */
    private static final String ACTION_EXPAND = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.action.EXPAND";
    /**
     * Action for saving a Playlist
     */
    private static final String ACTION_SAVE = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.action.SAVE";
    /**
     * Action for cancelling loading or expanding
     */
    private static final String ACTION_CANCEL = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.action.CANCEL";

    /**
     * Action for broadcast of loading a Playlist has finished
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Action for broadcast of loading a Playlist has failed
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action for broadcast of expanding a Playlist has finished
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Action for broadcast of saving a Playlist has finished
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Action for broadcast of an error
     */
    public static final String BROADCAST_ERROR = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the SharedPreferences store of this playlist manager
     */
    private static final String PREFS_NAME = "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager";

    /**
     * Key in the SharedPreferences store for the playlist's status
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Parameter name for the playlist's filename
     */
    public final static String EXTRA_FILENAME = "com.norverex.djspongbob.PlaylistManager.extra.FILENAME";
    /**
     * Parameter name for the playlist's status
     */
    public final static String EXTRA_STATUS = "com.norverex.djspongbob.PlaylistManager.extra.STATUS";
    /**
     * Parameter name for the playlist's id
     */
    public final static String EXTRA_PLAYLIST_ID = "com.norverex.djspongbob.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Parameter name for the resource id for the array containing a theme's Track files
     */
    public final static String EXTRA_FILES_RES_ID = "com.norverex.djspongbob.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Parameter name for the resource id for the array containing a theme's Track titles
     */
    public final static String EXTRA_TITLES_RES_ID = "com.norverex.djspongbob.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Parameter name for the resource id for the array containing a theme's Track descriptions
     */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.norverex.djspongbob.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Parameter name for the resource id for the array containing a theme's Track types
     */
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.norverex.djspongbob.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Parameter name for whether the Playlist is to be saved after expanding
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.norverex.djspongbob.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Parameter name for the maximum age in milliseconds of the file to be loaded
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.norverex.djspongbob.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can use it. Broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The current playlist is static, so it is shared by every instance of this service and by
     * other classes. EXPAND and SAVE read it, so it must be set before those intents are sent. If
     * it is null, expand ends as ERROR_EXPANDING and save ends as ERROR_SAVING.
     */
    static void setCurrentPlaylist(Playlist cp) {
        currentPlaylist = cp;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The Playlist that is currently in use
     * (used to switch to another Playlist when that is loaded)
     */
    private static Playlist currentPlaylist;

    /**
     * Current Playlist status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker thread runs it.
     */
    private volatile Playlist.Expander expander;

    /**
     * Shared by load and save. onDestroy tells them apart by the SAVING status, so a save is not
     * cancelled.
     */
    private volatile Playlist.Storage loader;


    /**
     * Builds an {@link Intent} for loading a {@link Playlist}.
     * @param context Context to use when building the Intent
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Explicit intent for this service. A max age of 0 turns the age check off. An intent
        // without this extra gets one day instead (see onHandleIntent).
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585267188_196f6b45ca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    public Audioplayer_1585267188_196f6b45ca_PlaylistManager() {
        super("Audioplayer_1585267188_196f6b45ca_PlaylistManager");
    }

    /**
     * Loads a {@link Playlist} from an internal file
     *
     * @param filename The name of the file from which to load the Playlist
     * @param maxAgeMillis Maximum age in milliseconds of the file to be loaded. If the
     *                     age of the file is outside this range nothing will be loaded
     * @return The loaded {@link Playlist}, or <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing or unreadable, when loading is cancelled,
        // or when the storage state is FAILED. For the last two no status is set here, so the
        // caller's LOADING remains.
        Playlist playlist = null;
        loader = new Playlist.Storage();
        // FileNotFoundException is a subclass of IOException and must be caught first, so a
        // missing file gives NOT_FOUND rather than ERROR_LOADING.
        try {
            // Taken before reading, so time spent loading does not count toward the age.
            // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give a
            // diff of 90,000,000, so the playlist is STALE. A timestamp later than now gives a
            // negative diff and is also STALE.
            long now = System.currentTimeMillis();
            // load from file
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
                // age of the file in milliseconds
                long diff = now - loader.timestamp;
                // if file is older than maxAgeMillis, do not use the playlist
                // do not check when maxAgeMillis <= 0
                if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                    // playlist too old / new
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // successful
                    playlist = new Playlist(loader, this);
                    // The status is written before AudioService is told, and both happen
                    // before the caller sends PLAYLIST_LOADED.
                    setStatus(PlaylistStatus.FRESH);
                    // hand the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                   
                }
            }
            
        } catch (FileNotFoundException e) {
            // file is not there or could not be opened
           setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // reading the file failed
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
    /**
     * Reads the last persisted status, so it works while the service is not running. Gives UNKNOWN
     * when nothing has been written. The value is whatever the last run left, not necessarily
     * current work. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            status = sp.contains(PREF_STATUS) ? PlaylistStatus.valueOf(sp
                    .getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : status;
        }
        return status;
    }
    /**
     * Name for the constant prefix for intent actions specific to this playlist manager
     *
     * @return The prefix for the intent actions
     */
    public static String getActionPrefix() {
        // Must stay equal to the common prefix of the ACTION_ and BROADCAST_ constants, so change
        // them together.
        return "com.norverex.djspongbob.Audioplayer_1585267188_196f6b45ca.PlaylistManager.";
    }

    /**
     * Save the Playlist to an internal file
     *
     * @param filename The name of the file in which to save the Playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // always set the status first
        if (playlist == null || filename == null || "".equals(filename)) {
            // On null or empty input, the error broadcast carries the status, and carries the
            // filename only when it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // The status goes to SAVING before loader is replaced, so an onDestroy in between sees
            // SAVING and leaves the new storage alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Storage(playlist);
            try {
                loader.save(this, filename);
                // setStatus commits synchronously, so SAVED is stored before the broadcast reaches
                // receivers.
                setStatus(PlaylistStatus.SAVED);
                // broadcast that the Playlist has been saved
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        
    }
    /**
     * Sends a broadcast that the Playlist has been saved.
     *
     * @param filename The name of the file the Playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Set the PlaylistStatus, also saving it in {@link SharedPreferences}
     * @param status the new PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        // keep current status in this object
        this.status = status;
        // The field feeds EXTRA_STATUS in error and not-loaded broadcasts. The stored copy serves
        // the static readStatus queries.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Saves a {@link PlaylistStatus} in the local {@link SharedPreferences}.
     * @param key SharedPreferences key
     * @param status Status to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes to disk before returning, so the status survives a process death
                // right after. Blocking is acceptable because every caller runs on the worker
                // thread.
                spe.commit();
            }
        }
    }

    /**
     * Sends a broadcast about the occurrence of an error.
     * @param filename Name of the file where the Playlist is saved
     * @param id The id that uniquely identifies the Playlist
     */
    private void broadcastError(String filename, String id) {
        // Sends the current status field, so callers set the status first. The filename and id
        // extras are added only when non-null.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {   
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
    @Override
    public void onDestroy() {
        // only cancel running load / expand tasks
        // a running save is never cancelled
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING)) {
            // Only pending or running load/expand work is marked cancelled.
            loader.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Expands a {@link Playlist} with the Tracks listed in the given resource arrays
     * @param trackFilesResId The resource id for an array in resources containing Track filenames
     * @param trackTitlesResId The resource id for an array in resources containing Track titles
     * @param trackDescriptionsResId The resource id for an array in resources containing Track descriptions
     * @param trackTypesResId The resource id for an array in resources containing Track types
     */
    private Playlist expandPlaylist(Playlist playlist, int trackFilesResId, int trackTitlesResId, int trackDescriptionsResId, int trackTypesResId) {
        // Returns null if playlist or resources is null. A missing resource-id extra arrives as 0,
        // and getStringArray(0) throws Resources.NotFoundException, which is not caught here.
        // Title, position, order and mix are copied so the built playlist keeps them.
        Playlist expanded = null;
        if (playlist != null) {
            // get the Resources object
            Resources resources = getResources();
            if (resources != null) {
                // instantiate expander with the playlist's id and tracks
                expander = new Playlist.Expander(playlist.id, playlist.tracks);
                // get the strings that identify the tracks to load
                String[] trackFiles = resources.getStringArray(trackFilesResId);
                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.title = playlist.title;
                expander.position = playlist.position;
                expander.order = playlist.order;
                expander.mix = playlist.mix;
                expanded = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
            }
        }
        return expanded;
    }

    /*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before anything else, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                // loading, get parameters
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. buildLoadIntent always sends 0,
                // which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // cannot load, broadcast an error
                    broadcastError(filename, null);
                } else {
                    // load playlist
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so a cancel takes precedence
                    // over a loaded playlist and replaces a FRESH status.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcast that the Playlist has been loaded
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // broadcast that the Playlist has not been loaded
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expanding, get current Playlist info
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                // expanding, get parameters
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here. A null filename with the flag set
                // reaches savePlaylist and ends as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                // A cancel received before this point skips expansion and ends the request.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    expanded = expandPlaylist(playlist, filesResId, titlesResId,
                            descriptionsResId, trackTypesResId);
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    if (expanded != null) {
                        // Order: EXPANDED is stored, AudioService is told, then the broadcast
                        // makes the expanded playlist current. The optional save runs last and
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        // broadcast that the Playlist has been expanded
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist, which after an expand is the expanded one.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check if the service is to be cancelled
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so CANCEL acts at once instead
            // of waiting behind the running request. The queued CANCEL itself does nothing in
            // onHandleIntent.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel loading or expanding
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent. Skipping this would drop every action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends a broadcast that the Playlist has been loaded.
     *
     * @param playlist The Playlist that has been loaded
     * @param filename The name of the file the Playlist was loaded from
     */
    private void broadcastPlaylistLoaded(final Playlist playlist,
                                         final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers calling getCurrentPlaylist get the loaded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);

        }
    }

    /**
     * Sends a broadcast that the Playlist has been expanded.
     *
     * @param playlist The expanded Playlist
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends a broadcast that the Playlist has NOT been loaded.
     * 
     * @param filename The name of the file from which the Playlist was expected to be loaded
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * These read the persisted status, so they reflect the latest status written. For example,
     * EXPANDING stays until EXPANDED or an error status replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }
     static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }
}
