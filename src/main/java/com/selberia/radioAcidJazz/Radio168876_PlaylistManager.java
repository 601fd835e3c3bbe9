/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. The action of the incoming intent picks the job.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static is… helpers can check progress from any Context. The playlist that was loaded or expanded
 * is kept in a static field shared across the process. EXPAND takes its template from that field
 * and SAVE writes out whatever it holds, so one of them needs an earlier LOAD or
 * setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand on the main thread, where
 * it flags the running PlaylistFile or PlaylistExpander; onDestroy does the same for unfinished
 * work.
 */
package com.selberia.radioAcidJazz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.selberia.radioAcidJazz.Playlist.PlaylistExpander;
import com.selberia.radioAcidJazz.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168876_PlaylistManager extends IntentService {

    // Playlist actions
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * Action intents the service accepts. CANCEL is acted on in onStartCommand, while the other
     * actions are queued to onHandleIntent.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them; each one also carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    // Playlist extras
    private static final String EXTRA_FILENAME =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.FILENAME";
    /**
     * Holds a PlaylistStatus name() read from the status field at the moment of the broadcast, so
     * setStatus must run before the broadcast that reports it.
     */
    private static final String EXTRA_STATUS =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds. A value of zero or less turns the staleness check in
     * loadPlaylist off, and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource IDs read only by EXPAND; each is passed to getStringArray, so each
     * must name an existing array resource.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Together with a non-empty EXTRA_FILENAME, this makes EXPAND write the expanded playlist to
     * that file straight away.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.selberia.radioAcidJazz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The action prefix without its trailing dot. readStatus and saveStatusPref both use this
     * name, so what the service writes is what static callers read.
     */
    private static final String SHARED_PREFS =
            getActionPrefix().substring(0, getActionPrefix().length() - 1);

    // Current Playlist
    private static Playlist currentPlaylist = null;
    /**
     * The worker thread writes this field and main-thread lifecycle callbacks read it, hence
     * volatile; setStatus mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file and expander of the job in flight are kept here so that onStartCommand and
     * onDestroy can cancel them while the worker still uses them.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by CANCEL; the worker checks it after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio168876_PlaylistManager() {
        super("Radio168876_PlaylistManager");
    }

    /**
     * A max age of 0L disables the staleness check, so any completely loaded file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio168876_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist built from the file, or null. Null comes back when loading was cancelled
     * or never reached DONE (the caller's status is left as it is), when the file is stale
     * (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING). On success the status becomes
     * FRESH and AudioService is told before the playlist is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from the start of loading, so a slow read cannot push a fresh
                // file over the limit.
                long timeLoadingStarted = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()
                        || (playlistFile.loadState != PlaylistFile.LoadState.DONE)) {
                    return null;
                }
                long ageOfPlaylist = timeLoadingStarted - playlistFile.timestamp;
                // Example: with a max age of 86400000 and a file stamped 90000000 ms before the
                // start, the age exceeds the limit and the result is STALE. A timestamp later than
                // the start gives a negative age, which is also STALE.
                if ((maxAgeMillisecs > 0L)
                        && ((ageOfPlaylist < 0) || (ageOfPlaylist > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; a missing file is reported as NOT_FOUND rather than as a load
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. If the stored name matches no PlaylistStatus
     * constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null)
                && (prefs.contains("STATUS"))) {
            String statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.selberia.radioAcidJazz.Radio168876.PlaylistManager.";
    }

    /**
     * Replaces the playlist that EXPAND uses as its template and that SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && ("".equals(filename) == false)) {
            // SAVING is set before the file object exists, so that onDestroy leaves this
            // PlaylistFile alone instead of marking it cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the field, which this instance's broadcasts read, and the stored preference,
     * which readStatus reads elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus already sees the new value when a
                // broadcast follows.
                editor.commit();
            }
        }
    }

    /**
     * The filename and the playlist ID are attached only when known: expand errors carry an ID,
     * and load and save errors carry a filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a field, so it works from any Context in the app.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the service Context is not usable before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still in LOADING or PARSING is flagged CANCELLED. This is skipped while SAVING,
        // when playlistFile holds the save in progress.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)
                && ((playlistFile.loadState == PlaylistFile.LoadState.LOADING)
                || (playlistFile.loadState == PlaylistFile.LoadState.PARSING))) {
            playlistFile.loadState = PlaylistFile.LoadState.CANCELLED;
        }
        if ((playlistExpander != null)
                && ((playlistExpander.expandState == PlaylistExpander.ExpandState.EXPANDING)
                || (playlistExpander.expandState == PlaylistExpander.ExpandState.BUILDING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so jobs never overlap one another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding holds for the whole job,
                // including the empty-filename failure below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers stale, missing, unreadable and incomplete files; the status extra
                        // tells receivers which one it was.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist, nothing is expanded and the job ends in
                // ERROR_EXPANDING with a null playlist ID.
                final Playlist template = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int displayDescriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFilename = null;
                boolean savePlaylist = false;
                if (template != null) {
                    playlistId = template.playlistId;
                    filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    displayDescriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only if it was requested and the filename is not the empty
                    // string.
                    savePlaylist = (("".equals(saveFilename) == false)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(template.playlistId, template.service);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] displayDescriptions = resources.getStringArray(displayDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.folder = template.folder;
                                playlistExpander.title = template.title;
                                playlistExpander.description = template.description;
                                playlistExpander.category = template.category;
                                // build is called on whatever expand returns; both run on this
                                // thread and can be stopped through playlistExpander.cancel().
                                expandedPlaylist = playlistExpander.expand(
                                        files, titles, displayDescriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancellation during expansion wins over any result, in the same way as the
                // load path.
                if ((template != null) && (playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the template while it is still current; only after
                    // that does the expanded playlist replace it and get broadcast.
                    AudioService.onPlaylistExpanded(template);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (savePlaylist) {
                        // This reuses savePlaylist, so the status moves on from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast, so receivers calling
            // getCurrentPlaylist get the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
        // LOADING when the file did not finish loading.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives; onHandleIntent would only
        // see CANCEL after the current job ended. The intent is still queued afterwards, and
        // onHandleIntent then ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.loadState = PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
