package com.selberia.radioAcidJazz;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item click and
 * context menu listener, so every row tap and long-press lands in onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio168876 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener{
	private static boolean isFirstLaunch = true;
	/**
	 * Static and shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Index of this class's name in R.array.activity_000_classes, found in onCreate; stays -1 when
	 * no entry matches, and ActivityTitles.getTitle uses it for the share fallback text.
	 */
	int activityIndex = -1;
	/**
	 * Both pending fields hold -1 when no ringtone request waits; onActivityResult resumes a
	 * request only when both differ from -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Created lazily by showToast and reused, so a new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Starting value only; applyToolbarTint overwrites it and uses it to tint the play, pause and
	 * stop icons and the title and time text.
	 */
	private int iconColor = -536870913;  
	/**
	 * Derived from the toolbar theme and iconColor in applyToolbarTint.
	 */
	private int accentColor = -536870913;  
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * These three flags gate the ringtone, notification and alarm context menu entries, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled adds the Share entry to the row context menu, and shareActionEnabled keeps the
	 * toolbar share action and shows it as an icon.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each Blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean timeVisible = false;

	/**
	 * The track info fields are the content of dialog 2: applyTrackInfo fills them,
	 * onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info dialog 3 is fetching, and pendingTask the metadata task
	 * running for it; the progress dialog's cancel and onDestroy cancel that task.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * A live stream whose uri equals this value skips the metadata request and shows empty info;
	 * it is carried through the saved instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when a stored playlist exists; it enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;	
    /**
     * When true, the first track starts once both a playlist and the audio service are present;
     * onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance across a configuration change.
     */
    private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, null until onCreateOptionsMenu runs or when the refresh action is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress should show; it lets a request made before the menu exists be
	 * replayed when the menu is created.
	 */
	private boolean progressActive;
	/**
	 * Whether the refresh action stays in the menu; set when a stored playlist exists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheHost cacheStatus;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it survives
	 * recreation and can be compared with the no_track string.
	 */
	private String statusText;
	/**
	 * The view references below are looked up lazily on first use; onStop clears trackTitleView
	 * and seekBar so they are found again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one cache reconciliation task runs; startCacheStatusTask cancels the previous one.
	 */
	private CacheStatusTask cacheTask;
	private View trackInfoView;
	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * touch dialogs on that thread.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Holds what bindService returned, so a failed bind leaves it false and the next onStart tries
	 * again.
	 */
	private boolean cacheBound;
	/**
	 * Track position from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * cleared once that track has been played.
	 */
	private int autoPlayTrack = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Background of the player controls, set from onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Builds the share text for an item. With a title, the artist, album and year that are
	 * non-empty follow in parentheses, separated by commas; for example title "Blue", artist
	 * "Ann", empty album and year "1999" give "Blue (Ann, 1999)". A shareable item then gets a
	 * space and its uri. Without a title, the uri alone is used. The result is always passed
	 * through the listening_to format string.
	 */
	private String buildNowPlayingLabel(AudioItem item) {
		String text = "";
		if (item != null) {
			String label = item.title;
			if ((label != null) && (label.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				boolean hasAlbum;
				if ((album == null) || (album.length() <= 0)) {
					hasAlbum = false;
				} else {
					hasAlbum = true;
				}
				boolean hasYear;
				if ((year == null) || (year.length() <= 0)) {
					hasYear = false;
				} else {
					hasYear = true;
				}
				// The parentheses are added only when at least one of the three parts is present,
				// so a bare title stays as it is.
				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					label = label + " (";
					if (hasArtist) {
						label = label + artist;
						if (hasAlbum)
							label = label + ", " + album;
						if (hasYear)
							label = label + ", " + year;
					} else if (hasAlbum) {
						label = label + album;
						if (hasYear)
							label = label + ", " + year;
					} else if (hasYear) {
						label = label + year;
					}
					label = label + ")";
				}
				// Only shareable items carry their uri in the text.
				if (item.isShareable())
				{
					if (label.length() <= 0) {
						label = "";
					}else{
						label = label + " ";
					}
					label = label + item.uri;			
				}
				return getString(R.string.listening_to, label);
			}
			// Reached only when the title is null or empty; artist, album and year are then
			// ignored and the uri is the only content.
			String uri = item.uri;
			if ((uri != null) && (uri.length() > 0))
				text = item.uri;
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The request code (1 ringtone, 2 notification, 3 alarm) is reused as the permission request
	 * code, and position is the playlist position from the context menu. Both wait
	 * in the pending fields until the permission flow ends, and every exit resets them to -1.
	 */
	private void startRingtoneRequest(int requestCode, int position) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = position;
		// Without the storage permission the flow pauses here; either a rationale dialog or the
		// system prompt follows, and onRequestPermissionsResult later reads the pending fields to
		// finish the job.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						switch (paramInt) {
						// The negative button, or any other outcome, drops the pending
						// request.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							return;
						// The positive button asks again with the saved request code, so
						// onRequestPermissionsResult can route the answer.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio168876.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									pendingRequestCode);
							return;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							return;
						}
					}
				};
				showPermissionRationale(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface paramDialogInterface) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
				return;
			}
			// The system prompt reuses requestCode (1, 2 or 3), which onRequestPermissionsResult
			// maps back to a sound type.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// Permission already held: the request code is turned into a RingtoneManager type and the
		// work runs right away.
		switch (requestCode) {
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Private preferences that keep the user's PLAYLIST_MODE and REPEAT_MODE as enum names; a
	 * stored name that is not an enum constant makes valueOf throw when read back.
	 */
	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("com.selberia.radioAcidJazz.AudioActivity", MODE_PRIVATE);
	}

	/** The order the user last chose, stored as PLAYLIST_MODE; else the playlist's or service's. */
	private Playlist.Order getPlaylistMode() {
		String str = getPlaylistPrefs().getString("PLAYLIST_MODE", null);
		Playlist.Order localOrder = (str != null) ? Playlist.Order.valueOf(str) : null;
		if (localOrder == null)
			if (this.playlist != null)
				localOrder = this.playlist.order;
			else if (this.audioService != null)
				localOrder = this.audioService.getOrder();
			else
				localOrder = Playlist.Order.SEQUENTIAL;
		return localOrder;
	}

	/** The repeat mode the user last chose, stored as REPEAT_MODE; OFF when none is stored. */
	private Playlist.Repeat defaultRepeat() {
		String str = getPlaylistPrefs().getString("REPEAT_MODE", null);
		return (str != null) ? Playlist.Repeat.valueOf(str) : Playlist.Repeat.OFF;
	}

	/**
	 * Asks the playlist manager service to load Radio168876_playlist.json, passing the largest age
	 * in milliseconds that the caller accepts; onCreate and onRestart pass 86400000, which is 24
	 * hours. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent localIntent = new Intent("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.action.LOAD", null, this, Radio168876_PlaylistManager.class);
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.FILENAME", "Radio168876_playlist.json");
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(localIntent);
	}

	/**
	 * Called from metadata callbacks and from onPrepareDialog. The pending fields are cleared
	 * first, so cancelling the progress dialog no longer cancels a finished task. The dialog work
	 * is posted to the main thread, where it removes progress dialog 3, fills the info fields,
	 * resets the scroll and shows dialog 2, whose content onPrepareDialog then lays out.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gets two line separators and the current song title
	 * appended, and the status text lists the online state, current and unique listeners, peak,
	 * maximum and bitrate, one per line. Any other case leaves only the item's title. Artist,
	 * album and year are always cleared, so their rows are hidden in dialog 2.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// The second test compares identity with the instance that StreamInfo.empty() returns.
		if ((info != null) && (info != StreamInfo.empty())) {
			String property = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
			shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + property
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + property
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected when possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService == null) || (newPlaylist == null))
			return;
		Playlist servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureInitialized();
			Playlist current = this.playlist;
			// Counts as unchanged when the activity's playlist is the service's own object, or
			// when all ten compared fields are equal; a null activity playlist always counts as
			// changed.
			boolean unchanged = true;
			if (current != servicePlaylist) {
				if (current != null) {
					if (!ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) || !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
							|| !ObjectUtils.equal(servicePlaylist.sourcePath, current.sourcePath) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
							|| !ObjectUtils.equal(servicePlaylist.order, current.order) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)
							|| !ObjectUtils.equal(servicePlaylist.repeat, current.repeat) || !ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex)
							|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)) {
						unchanged = false;
					}
				} else {
					unchanged = false;
				}
			}
			if (!unchanged) {
				// When the playlists differ and the service's playlist is not sameAs the new one,
				// the method returns early and the service keeps its playlist.
				if (!servicePlaylist.sameAs(newPlaylist)) {
					return;
				}
				// The service's own index is kept only while it still points at the item the
				// service is playing. Otherwise the new playlist is searched, first by item
				// equality and then by case-insensitive uri, and -1 remains when neither finds a
				// match.
				int index = servicePlaylist.currentIndex();
				if ((index == -1) || (!AudioItem.isSame(servicePlaylist.itemAt(index), this.audioService.currentItem()))) {
					index = -1;
					AudioItem item = this.audioService.currentItem();
					if (item != null) {
						if (newPlaylist.items != null) {
							int size = newPlaylist.items.size();
							for (int k = 0; k < size; k++) {
								if (item.equals(newPlaylist.items.get(k))) {
									index = k;
									break;
								}
							}
						}
						if (index == -1) {
							String uri = item.uri;
							if ((newPlaylist.items != null) && (uri != null)) {
								int size = newPlaylist.items.size();
								for (int k = 0; k < size; k++) {
									if (uri.equalsIgnoreCase(newPlaylist.items.get(k).uri)) {
										index = k;
										break;
									}
								}
							}
						}
					}
				}
				// An index of -1 or one outside the list leaves the new playlist's selection as it
				// was.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Takes over the service's playback state, so the adapter shows the same playing or
			// paused state after the swap.
			newPlaylist.state = this.audioService.getState();
		}
		this.audioService.setPlaylist(newPlaylist);
		// Sets playerMode to 3, matching the other places in this class that hand a playlist to
		// the service.
		this.audioService.playerMode = 3;
	}

	/**
	 * The first call creates the adapter with this activity as both listeners; later calls only
	 * swap in the current playlist. The saved scroll position is then restored.
	 */
	private void refreshPlaylistAdapter() {
		if (this.playlistView == null)
			return;
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		boolean samePlaylist;
		restoreScrollPosition();
		// Auto-play runs only with a playlist and a bound service; otherwise the pending values
		// stay for onServiceConnected. A track starts only when the service is active, or is
		// paused on a different playlist. For example, with autoPlayTrack 2 and the service paused
		// on this same playlist, nothing starts and autoPlayTrack is still cleared.
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
				if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!samePlaylist)))
					playTrackAt(this.autoPlayTrack);
				this.autoPlayTrack = -1;
			}
			else {
				// Without a pending request this returns before autoPlayPending is cleared,
				// leaving it unchanged.
				if (!this.autoPlayPending)
					return;
				samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
				if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!samePlaylist)))
					playTrackAt(0);
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Reads listIndex from this activity's own preferences, written by saveListState; it defaults
	 * to the top when nothing is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
		if (localSharedPreferences != null) {
			int i = localSharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(i);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, plus the
	 * playlist's state name and current index. commit writes synchronously, so a load started
	 * right after sees the values.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
			if (localSharedPreferences != null) {
				SharedPreferences.Editor localEditor = localSharedPreferences.edit();
				if (localEditor != null) {
					localEditor.putInt("listIndex", i);
					if (this.playlist != null) {
						localEditor.putString("playerState", this.playlist.state.name());
						localEditor.putInt("currentTrack", this.playlist.currentIndex());
					}
					localEditor.commit();
				}
			}
		}
	}

	/**
	 * Most of the playback UI work is gated on this: the service must be bound and playing a
	 * playlist that sameAs the one shown here.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.sameAs(this.audioService.getPlaylist()));
	}

	/**
	 * Before API 23 the write-settings permission needs no runtime grant, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
	}

	/**
	 * Without a TelephonyManager, the device counts as having telephony.
	 */
	private boolean hasTelephony(){
		TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only a writable mount counts here, while CacheStatusTask also accepts a read-only mount.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the menu item does not exist yet, progressActive stays true and onCreateOptionsMenu
	 * calls this again once the item has been found.
	 */
	private void showRefreshAction() {
		boolean pending = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}
		this.progressActive = pending;
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null)
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		this.progressActive = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is refreshed only while
	 * trackTitleView is null, which happens after playTrackAt or onStop clear it. The time comes
	 * from getPosition, with -1 shown as 0:00, and while playing progressUpdater is scheduled one
	 * second later to keep the display ticking.
	 */
	private void updatePlaybackUi() {
		if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
			if (this.audioService.isLoaded()) {
				if (this.trackTitleView == null)
					setTrackTitle(this.audioService.currentTitle());
				int i = this.audioService.getPosition();
				setCurrentTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
				if ((this.audioService.isPlaying()) && (this.currentTimeView != null))
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
			}else{
				
				setCurrentTimeText("0:00");
			}

			// Runs whether or not a track is loaded, so the play and pause buttons always follow
			// the service.
			setPlayControlsVisible(this.audioService.isPlaying());
			
		}

	}

	/**
	 * Applies the order to both the activity's and the service's playlist, then stores it by enum
	 * name as PLAYLIST_MODE. A null or empty paramString shows no toast.
	 */
	private void setPlaybackOrder(Playlist.Order paramOrder, String paramString) {
		if (this.playlist != null)
			this.playlist.order = paramOrder;
		Playlist localPlaylist = null;
		if (this.audioService != null)
			localPlaylist = this.audioService.getPlaylist();
		if (localPlaylist != null)
			localPlaylist.order = paramOrder;
		SharedPreferences localSharedPreferences = getPlaylistPrefs();
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString("PLAYLIST_MODE", paramOrder.name());
				localEditor.commit();
			}
		}
		if ((paramString != null) && (paramString.length() > 0))
			showToast(paramString);
	}

	/**
	 * Applies the repeat mode to the service and to the activity's playlist, then stores it by
	 * enum name as REPEAT_MODE; a null or empty paramString shows no toast.
	 */
	private void setRepeatMode(Playlist.Repeat paramRepeat, String paramString)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(paramRepeat);
		if (this.playlist != null)
			this.playlist.repeat = paramRepeat;
		SharedPreferences localSharedPreferences = getPlaylistPrefs();
		if (localSharedPreferences != null) {
			SharedPreferences.Editor localEditor = localSharedPreferences.edit();
			if (localEditor != null) {
				localEditor.putString("REPEAT_MODE", paramRepeat.name());
				localEditor.commit();
			}
		}
		if ((paramString != null)&& (paramString.length() > 0))
			showToast(paramString);
	}

	/**
	 * The playlist is published through the manager's static holder before the service starts,
	 * because the SAVE action carries only the file name.
	 */
	private void savePlaylist() {
		Intent localIntent = new Intent("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.action.SAVE", null, this, Radio168876_PlaylistManager.class);
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.FILENAME", "Radio168876_playlist.json");
		Radio168876_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(localIntent);
	}

	/**
	 * A null uri counts as not different, so showTrackInfo and onPrepareDialog treat it like a
	 * known bad source.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return (uri != null) && (!uri.equals(this.lastBadHtml));
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise it checks that the
	 * file exists inside the service's cache directory.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCacheDirectory(), fileName).exists());
	}


	/**
	 * Maps a RingtoneManager type to its display name for error toasts; TYPE_ALARM leaves the
	 * switch and reaches the alarm string after it, while any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
		}
		return getString(R.string.alarm_sound);
	}

	/**
	 * Unlike startRingtoneRequest, this always shows the rationale first. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * the ringtone request from the pending fields. Cancel, any other button or dismissing the
	 * dialog drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				switch (paramInt) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					localIntent.setData(Uri.parse("package:com.selberia.radioAcidJazz"));
					startActivityForResult(localIntent, 50);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					return;
				}
			}
		};
		showPermissionRationale(getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface paramDialogInterface) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * A single Toast is reused, so a new message replaces the one showing instead of queueing.
	 * Null or empty text is ignored.
	 */
	private void showToast(String text) {
		if ((text == null) || (text.length() <= 0))
			return;
		if (this.toast == null)
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (this.toast != null) {
			this.toast.setText(text);
			this.toast.show();
		}
	}

	/**
	 * The time view is looked up once and then reused; the text is dropped when the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

	/**
	 * A color of -1 means the icon color comes from the toolbar theme attribute; if that attribute
	 * resolves to 0, the previous iconColor stays. accentColor starts as the icon color and is
	 * then derived from the theme. The five control views are then tinted, and any that are
	 * missing are skipped.
	 */
	private void applyToolbarTint(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.iconColor = ThemeUtils.getIconColor(ThemeUtils.getTheme(this, themeId));
			}
		}
		else {
			this.iconColor = color;
		}
		this.accentColor = this.iconColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeId), this.iconColor);
		}

		ImageView localImageView = (ImageView)findViewById(R.id.play);
		if (localImageView != null) {
			localImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		localImageView = (ImageView)findViewById(R.id.pause);
		if (localImageView != null) {
			localImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView localTextView = (TextView)findViewById(R.id.track_title);
		if (localTextView != null) {
			localTextView.setTextColor(this.iconColor);
		}
		localTextView = (TextView)findViewById(R.id.time_current);
		if (localTextView != null) {
			localTextView.setTextColor(this.iconColor);
		}
		localImageView = (ImageView)findViewById(R.id.stop);
		if (localImageView != null) {
			localImageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * position is the playlist position and type the sound type (1 ringtone, 2 notification, 4
	 * alarm). Checks run in order: storage mounted, playlist present, valid position, not a live
	 * stream, and a phone radio for a ringtone. SetRingtoneService then receives the item, its
	 * folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.itemAt(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Wi-Fi-only devices can still set notification and alarm sounds; only the
					// ringtone type is refused.
					if ((!hasTelephony())&&(type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The copy runs in SetRingtoneService, which receives the item, the playlist's
					// asset folder and the RingtoneManager type.
					Intent localIntent = new Intent(this, SetRingtoneService.class);
					localIntent.putExtra("com.selberia.radioAcidJazz.SetRingtoneService.AUDIO_ITEM", item);
					localIntent.putExtra("com.selberia.radioAcidJazz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					localIntent.putExtra("com.selberia.radioAcidJazz.SetRingtoneService.RINGTONE_TYPE", type);
					startService(localIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * statusText is updated before the view lookup, so the text is still remembered when the view
	 * does not exist.
	 */
	private void setTrackTitle(String title){
		this.statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = ((TextView)findViewById(R.id.track_title));
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}

	/**
	 * Selects the track in the activity's playlist, looks the item up through the adapter and
	 * stops there when there is no item or no bound service, leaving the new selection in place.
	 * Otherwise it hands the playlist to the service and starts the play action with the track
	 * index.
	 */
	private void playTrackAt(int position)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(position);

		}
		if ((item == null) || (this.audioService == null)) {
			return;
		}
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerMode = 3;
		// The service starts through the play intent below instead of the play-when-ready flag.
		this.audioService.setPlayWhenReady(false);
		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.selberia.radioAcidJazz.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached title view makes updatePlaybackUi fetch and set the new track's
		// title.
		this.trackTitleView = null;
		if (!this.serviceBound){
			this.bindRequested = true;
			// updatePlaybackUi then runs from onServiceConnected.
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
			return;
		}
		updatePlaybackUi();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows
	 * only while playing and while the service plays this playlist.
	 */
	private void setPlayControlsVisible(boolean playing){
		boolean showPause = (playing) && (isPlayingCurrentPlaylist());
		if (this.playButton == null)
			this.playButton = ((ImageButton)findViewById(R.id.play));
		if (this.playButton != null) {
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = ((ImageButton)findViewById(R.id.pause));
		if (this.pauseButton != null)
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * Produces "radio_event" from the activity type string.
	 */
	private static String getEventName(){
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource path with automatic expansion, the stored order and
	 * repeat OFF, and publishes it as the manager's current playlist before the EXPAND action
	 * runs. The intent passes the four resource arrays that describe the tracks and asks for a
	 * save once expansion is done. Refresh progress stays visible until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void loadExpandedPlaylist()
	{
		Intent localIntent = new Intent("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168876_PlaylistManager.class);
		Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
		localExpander.playlistPath = "Radio168876/radio_playlist_0";
		localExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		localExpander.order = getPlaylistMode();
		localExpander.defaultRepeat = Playlist.Repeat.OFF;
		localExpander.ownerName = getClass().getName();
		Radio168876_PlaylistManager.setCurrentPlaylist(localExpander.build());
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168876_track_files);
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168876_track_titles);
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168876_track_descriptions);
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168876_track_types);
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.FILENAME", "Radio168876_playlist.json");
		localIntent.putExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(localIntent);
		showRefreshAction();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share, 6 track info) and its item id carries the row position, which onContextItemSelected
	 * reads back. A row without an item gets a generic header and no info entry.
	 */
	@Override
	public void onCreateItemContextMenu (ContextMenu menu, int position){
		if (this.playlist == null) {
			return;
		}
		if (!this.playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = this.playlist.itemAt(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}else{
			menu.setHeaderTitle(R.string.audio_context_menu_title);			
		}
		// The ringtone entry needs telephony too, matching the check in setAsRingtone.
		if((this.ringtoneEnabled == true)&& (hasTelephony())){
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);		
		}
		if(this.notificationEnabled == true){
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);		
		}
		if(this.alarmEnabled == true){
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);		
		}
		if (this.shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}


	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio168876_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The same array that onCreate searches to find activityIndex.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the static checker shared by all instances, using the "material" tag.
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On connect, the service is taken from the binder's reference and the controls are updated;
	 * the blinker starts if the service is paused on this playlist. The playlists are then
	 * reconciled: an empty service receives this playlist, and a service already on an equivalent
	 * playlist has its instance adopted, keeping its index and state. Last, any auto-play request
	 * waiting from onCreate runs, with autoPlayTrack taking priority over autoPlayPending.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {  
		@Override
		public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
			audioService = (AudioService)((CacheBinder)paramIBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)){
				if ((blinker != null) && (!blinker.running)) {
					blinker.handler.postDelayed(blinker.task, blinker.interval);
					blinker.running = true;
				}
			}

			if(playlist != null && audioService != null){
				Playlist localPlaylist = audioService.getPlaylist();
				// Covers a service with no playlist at all as well as one with an empty playlist.
				if ((localPlaylist == null) || (localPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerMode = 3;
					audioService.setPlayWhenReady(false);
				}
				else if (playlist.sameAs(localPlaylist))
				{
					// Switching to the service's own instance keeps the activity and service
					// pointing at one shared object, so index changes made by either side are seen
					// by both.
					playlist = localPlaylist;
					audioService.playerMode = 3;
					audioService.setPlayWhenReady(false);
					PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)playlistView.getAdapter();
					if (localPlaylistAdapter != null)
					{
						localPlaylistAdapter.setPlaylist(localPlaylist);
					}
				
				}
					
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending){
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName paramComponentName) {
			// Only serviceBound is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Makes audio_cache.dat the service's active cache file. It is selected directly when no map
	 * is loaded, and with the second argument true when no file name is current. When another file
	 * is current, that file's map is written and released before the switch, so its entries are
	 * kept. The activity's own Radio168876_cache.dat is then handed to AudioCacheLoader to merge
	 * and delete, unless the service has recorded it as not found or it is already current.
	 * Finally the status task reconciles the playlist with the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
			audioCacheService = (AudioCacheService)((CacheBinder)paramIBinder).serviceRef.get();
			cacheBound = true;
			AudioCacheService localAudioCacheService = audioCacheService;
			String filename = "audio_cache.dat";
			if (filename.length() > 0) {
				if ((localAudioCacheService.cacheMap == null)) {
					localAudioCacheService.selectCacheFile(filename, false);
				}
				else if (!filename.equals(localAudioCacheService.currentFilename)) {
					if ((localAudioCacheService.currentFilename == null) || (localAudioCacheService.currentFilename.length() <= 0))
					{
						localAudioCacheService.selectCacheFile(filename, true);
					}
					else
					{
						AudioCacheService.writeCacheFile(localAudioCacheService.currentFilename, localAudioCacheService.cacheMap);
						localAudioCacheService.releaseCacheFile(localAudioCacheService.currentFilename);
						localAudioCacheService.selectCacheFile(filename, false);
					}

				}

			}

			localAudioCacheService = audioCacheService;
			filename = "Radio168876_cache.dat";
			if (filename.length() > 0) {
				boolean notFound = false;
				if (filename.length() > 0) {
					// The notfound_ flag lives in the service's preferences, so a missing file is
					// not requested again on every bind.
					SharedPreferences localSharedPreferences = localAudioCacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
					if (localSharedPreferences != null)
						notFound = localSharedPreferences.getBoolean("notfound_" + filename, false);
				}
				if (notFound == false) {
					if (!filename.equals(localAudioCacheService.currentFilename)) {
						Intent localIntent = new Intent(localAudioCacheService, AudioCacheLoader.class);
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.FILENAME", filename);
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.MERGE_AND_DELETE", true);
						localAudioCacheService.startService(localIntent);
					}
				}
			}
			startCacheStatusTask();
		}

		public void onServiceDisconnected(ComponentName paramComponentName) {
			cacheBound = false;
			// The cached status is dropped with the binding, since it belonged to the old
			// connection.
			cacheStatus = null;
		}
	};
	/** A cache file loaded after the service was connected is reconciled once it is in memory. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context paramContext, Intent paramIntent) {
			if ("audio_cache.dat".equals(paramIntent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME"))) {
				startCacheStatusTask();
			}
		}
	}

	/**
	 * Cancelling with interruption means a running pass stops at its next isCancelled check, and
	 * only the newest task refreshes the list. owner must be set before execute, since
	 * doInBackground reads it.
	 */
	private void startCacheStatusTask() {
		if (this.cacheTask != null)
			this.cacheTask.cancel(true);
		this.cacheTask = new CacheStatusTask();
		this.cacheTask.owner = this;
		this.cacheTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so playback of
			// another playlist never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			RecyclerView.Adapter adapter;
			if ("com.selberia.radioAcidJazz.broadcast.STATE_CHANGED".equals(action)) {
				String state = paramIntent.getStringExtra("com.selberia.radioAcidJazz.extra.STATE");
				paramIntent.getIntExtra("com.selberia.radioAcidJazz.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; a missing or unknown
				// name makes valueOf throw.
				AudioService.PlaybackState localPlaybackState = AudioService.PlaybackState.valueOf(state);
				switch (localPlaybackState) {
				// Playing stops the blinker and leaves the time visible, and the controls switch
				// to pause.
				case Playing:
					updatePlaybackUi();
					setPlayControlsVisible(true);
					if ((blinker != null) && (currentTimeView != null)) {
						blinker.handler.removeCallbacks(blinker.task);
						blinker.running = false;
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused starts the blinker only if it is not running, so repeated broadcasts
				// don't stack tasks.
				case Paused:
					setPlayControlsVisible(false);
					if ((blinker != null) && (!blinker.running)) {
						blinker.handler.postDelayed(blinker.task, blinker.interval);
						blinker.running = true;
					}
					break;	

				// Stopped resets the seek bar and time and clears the title, unless the title
				// already shows the no_track text.
				case Stopped:
					if (seekBar == null)
						seekBar = ((SeekBar)findViewById(R.id.seekbar));
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");				
					setPlayControlsVisible(false);
					if ((blinker != null) && (currentTimeView != null)) {
						blinker.handler.removeCallbacks(blinker.task);
						blinker.running = false;
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if ((statusText != null) && (!statusText.equals(Radio168876.this.getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;
				// Preparing shows the new track's title and the pause control before any sound
				// plays, and resets the progress display.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.currentTitle());
					}
					setPlayControlsVisible(true);					
					if ((blinker != null) && (currentTimeView != null)) {
						blinker.handler.removeCallbacks(blinker.task);
						blinker.running = false;
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");				
					break;
				default:
					break;
				}
				// Every state change redraws the rows, so the playing marker in the list follows
				// the service.
				adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// The seek bar, when present, and the time text both take the reported position, which
			// goes through TimeFormatter for display.
			if ("com.selberia.radioAcidJazz.broadcast.POSITION_CHANGED".equals(action)) {
				int i;
				if (seekBar != null) {
					i = paramIntent.getIntExtra("com.selberia.radioAcidJazz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
					return;
				}
				i = paramIntent.getIntExtra("com.selberia.radioAcidJazz.extra.SEEK_POSITION", 0);
				setCurrentTimeText(TimeFormatter.format(i));
				return;
			}
			if ("com.selberia.radioAcidJazz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				String text = paramIntent.getStringExtra("com.selberia.radioAcidJazz.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While stopped, a title other than no_track is
				// blanked instead of being replaced, so a stopped player shows no stale title.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(Radio168876.this.getString(R.string.no_track))))
				{
					text = "";
				}

				setTrackTitle(text);
				return;
			}

			// TRACK_CHANGED needs no work here; the STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED
			// broadcasts update the title and controls.
			if ("com.selberia.radioAcidJazz.broadcast.TRACK_CHANGED".equals(action)){
				return;
			}
			String message;
			// An error message takes the title's place; an error without a message changes
			// nothing.
			if ("com.selberia.radioAcidJazz.broadcast.ERROR".equals(action)){
				message = paramIntent.getStringExtra("com.selberia.radioAcidJazz.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
				return;
			}
		}
	}

	/**
	 * Routes the playlist manager's broadcasts. A loaded or expanded playlist replaces the current
	 * one, gets the stored repeat and order, is synced with the service and shown. NOT_LOADED
	 * falls back to expanding from resources. SAVED needs nothing, and ERROR clears the refresh
	 * progress only for an ERROR_EXPANDING status.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();

			boolean loaded = "com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loaded) {
				// Computed before the playlist field changes: true when the service is bound and
				// either has no playlist or plays one that sameAs the old playlist, so the service
				// keeps following this screen after the swap.
				boolean repointService = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().sameAs(playlist))));
				Playlist.Repeat localRepeat = defaultRepeat();
				Playlist.Order localOrder = getPlaylistMode();
				Playlist localPlaylist = Radio168876_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeat = localRepeat;
					playlist.order = localOrder;
					// Sync has to come before the adapter refresh, because it sets the current
					// index and state that the rows draw.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Once the stored repeat and order are applied, the loaded playlist is saved
					// straight back.
					savePlaylist();
					if (repointService) {
						audioService.setPlaylist(playlist);
						audioService.playerMode = 3;
					}
					updatePlaybackUi();
					// A service paused on this playlist restarts the blinker, the same check
					// onServiceConnected makes.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if ((blinker != null) && (!blinker.running)) {
							blinker.handler.postDelayed(blinker.task, blinker.interval);
							blinker.running = true;
						}
					}
				}
			}else if ("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();
			}else if ("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				// Works like the loaded case, without the save, because the EXPAND request already
				// asked the manager to save after expanding.
				boolean repointService = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().sameAs(playlist))));
				Playlist.Repeat localRepeat = defaultRepeat();
				Playlist.Order localOrder = getPlaylistMode();
				Playlist localPlaylist = Radio168876_PlaylistManager.getCurrentPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					playlist.repeat = localRepeat;
					playlist.order = localOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					if (repointService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerMode = 3;
					}
				}
				// Hidden even when no playlist was published, so the progress indicator cannot
				// stick.
				hideRefreshAction();
			}
			else if (!"com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				if ("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.ERROR".equals(action)) {
					// The STATUS extra must be a PlaylistStatus name; other statuses leave the
					// refresh progress as it is.
					String stat = paramIntent.getStringExtra("com.selberia.radioAcidJazz.PlaylistManager.extra.STATUS");
					if (stat != null) {
						PlaylistStatus localStatus = PlaylistStatus.valueOf(stat);
						switch (localStatus)
						{
						default:
							return;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver{
		public void onReceive(Context paramContext, Intent paramIntent){
			String action = paramIntent.getAction();
			if (!"com.selberia.radioAcidJazz.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.selberia.radioAcidJazz.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}
	/**
	 * Walks the playlist off the main thread and makes the cache service's entries match storage
	 * and playback, returning Boolean true when any entry changed; onPostExecute then redraws the
	 * list. It reads owner's fields directly, so owner must be set before execute.
	 */
	final class CacheStatusTask extends AsyncTask{
		Radio168876 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist localPlaylist = this.owner.playlist;
			boolean changed = false;
			// With no playlist or no bound cache service there is nothing to check, so the result
			// is false.
			if ((localPlaylist == null) || (this.owner.audioCacheService == null)) {
				return Boolean.valueOf(false);
			}

			String state = Environment.getExternalStorageState();
			// A read-only mount is enough here, since cached files are only checked for existence.
			boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
			boolean wifiAvailable = NetworkUtils.isWifiAvailable();
			boolean samePlaylist;
			AudioItem currentItem;
			int i;
			if (this.owner.audioService != null) {
				// Without the same playlist on the service, the current item is AudioItem.empty()
				// and samePlaylist gates all playback status updates below.
				samePlaylist = this.owner.playlist.sameAs(this.owner.audioService.getPlaylist());
				if (samePlaylist)
					currentItem = this.owner.audioService.currentItem();
				else {
					currentItem = AudioItem.empty();
				}
				i = this.owner.playlist.size();
				for (int k = 0; (k < i) && (!isCancelled()); k++) {
					AudioItem item = this.owner.playlist.itemAt(k);
					if (item != null) {
						String key = item.uri;
						boolean isEqual;
						if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null)) {
							// uris are normalized and compared ignoring case, so two spellings of
							// one source count as the current item.
							isEqual = AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));
						}
						else {
							isEqual = false;
						}

						CacheItem localCacheItem;
						
						// A pinned entry whose file is gone or whose storage is unavailable is
						// unpinned. An unpinned DOWNLOADED entry is pinned when its file exists,
						// and otherwise reset to NONE.
						if (this.owner.audioCacheService.isItemPresent(key)){
							localCacheItem = this.owner.audioCacheService.getItem(key);
							if (localCacheItem.pinned){
								if (!(storageAvailable && this.owner.isCachedFileAvailable(localCacheItem.fileName))) {
									this.owner.audioCacheService.setItemPinned(key, false);
									changed = true;
								}
							}else if (localCacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (storageAvailable && this.owner.isCachedFileAvailable(localCacheItem.fileName)) {
									this.owner.audioCacheService.setItemPinned(key, true);
								}else{
									this.owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status localStatus = localCacheItem.status;
							// Queued items start downloading only on Wi-Fi, and only when they are
							// downloadable and not live streams.
							if ((wifiAvailable) && (localStatus == CacheItem.Status.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									this.owner.audioCacheService.download(item.uri);
								}
							}else if (((localStatus == CacheItem.Status.PLAYING) || (localStatus == CacheItem.Status.STREAMING)) && ((!samePlaylist) || (!isEqual))) {
								this.owner.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// The current item's entry mirrors the service: STREAMING or PLAYING while
						// it plays, PAUSED while it is paused, and unchanged otherwise.
						if (samePlaylist){
							if (isEqual){
								if(this.owner.audioService.isPlaying()){
									if(this.owner.audioService.isStreaming()){
										this.owner.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);										
									}else{
										this.owner.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
									}
									changed = true;
								}else if(this.owner.audioService.isPaused()){
									this.owner.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
									changed = true;
									
								}
							}
						}
					}
				}
			}
			else {
				// Without a bound audio service only the pin reconciliation runs, and no playback
				// status is touched.
				i = this.owner.playlist.size();
				for (int j = 0; (j < i) && (!isCancelled()); j++) {
					AudioItem item = this.owner.playlist.itemAt(j);
					if (item != null) {
						String key = item.uri;
						if (this.owner.audioCacheService.isItemPresent(key)) {
							CacheItem localCacheItem = this.owner.audioCacheService.getItem(key);
							if (localCacheItem.pinned) {
								if (storageAvailable && this.owner.isCachedFileAvailable(localCacheItem.fileName)) {
									continue;
								}
								this.owner.audioCacheService.setItemPinned(key, false);
							}
							else {
								if (localCacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (storageAvailable && this.owner.isCachedFileAvailable(localCacheItem.fileName))
									this.owner.audioCacheService.setItemPinned(key, true);
								else
									this.owner.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}
		@Override
		protected final void onCancelled() {
		}


		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task skips the redraw, since a newer task will report its own result.
			if (!isCancelled()) {
				if ((changed) && (this.owner.playlistView != null))
				{
					RecyclerView.Adapter localAdapter = this.owner.playlistView.getAdapter();
					if (localAdapter != null)
						localAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The menu item id is the playlist row position set in onCreateItemContextMenu, and the group
	 * id selects the action. Groups 1 to 3 first need the write-settings grant and then the
	 * storage grant; for example group 2 without write-settings opens the settings screen,
	 * onActivityResult with 50 calls startRingtoneRequest(2, position), and once storage is
	 * granted setAsRingtone runs with TYPE_NOTIFICATION.
	 */
	public boolean onContextItemSelected(MenuItem paramMenuItem) {
		int i = paramMenuItem.getItemId();
		// -1 means no position was recorded, so the base class handles it.
		if (i == -1)
			return super.onContextItemSelected(paramMenuItem);
		AudioItem audioItem;
		Intent localIntent = null;
		switch (paramMenuItem.getGroupId())
		{
		case 3:
			if (this.alarmEnabled == true) {
				if (canWriteSettings() == true){
					startRingtoneRequest(3, i);					
				}else{
					requestWriteSettingsPermission(3, i);					
				}
			}
			break;
		case 2:
			if (this.notificationEnabled == true) {
				if (canWriteSettings() == true){
					startRingtoneRequest(2, i);					
				}else{
					requestWriteSettingsPermission(2, i);					
				}
			}
			break;
		case 1:
			if (this.ringtoneEnabled == true) {
				if (canWriteSettings() == true){
					startRingtoneRequest(1, i);					
				}else{
					requestWriteSettingsPermission(1, i);					
				}
			}
			break;
		case 4:
			if (this.shareEnabled == true) {
				// Builds the same labelled text as the toolbar share, falling back to this
				// screen's title when the label is empty, and sends it as plain text.
				if(this.playlist != null){
					audioItem = this.playlist.itemAt(i);
					if (audioItem != null) {
						String pre = buildNowPlayingLabel(audioItem);
						String event = pre;
						if (pre.length() == 0){
							event = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
						}
						localIntent = new Intent("android.intent.action.SEND");
						localIntent.setType("text/plain");
						localIntent.putExtra("android.intent.extra.TEXT", event);
					}else{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (localIntent != null) {
					startActivity(localIntent);
				}
					
			}
			break;
		// Only records the item and opens progress dialog 3; onPrepareDialog starts the metadata
		// fetch for it.
		case 6:
			if(this.playlist != null){
				audioItem = this.playlist.itemAt(i);
				if(audioItem != null){
					this.pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Downloads an item and plays it once the download finishes. Both PendingIntents get fresh
		// request codes from UniqueIds.next, so they do not replace each other or other pending
		// intents for the same component. The play intent carries the row, player type, playlist
		// id, manager prefix, title and a pending load intent for the stored playlist.
		case 11:
			if(this.playlist != null){
				audioItem = this.playlist.itemAt(i);
				if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
					int requestCode = UniqueIds.next();
					Playlist localPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.selberia.radioAcidJazz.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.selberia.radioAcidJazz.extra.TRACK_INDEX", i);
					playIntent.putExtra("com.selberia.radioAcidJazz.extra.PLAYER_TYPE", 3);
					if (localPlaylist != null)
						playIntent.putExtra("com.selberia.radioAcidJazz.extra.PLAYLIST_ID", localPlaylist.playlistId);
					playIntent.putExtra("com.selberia.radioAcidJazz.extra.PLAYLIST_MANAGER_PREFIX", Radio168876_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty()))
						playIntent.putExtra("com.selberia.radioAcidJazz.extra.TITLE", title);
					Intent loadIntent = Radio168876_PlaylistManager.createLoadIntent(this, "Radio168876_playlist.json");
					playIntent.putExtra("com.selberia.radioAcidJazz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service is called directly; otherwise the download goes
						// through an intent to AudioCacheService that carries the same autoplay
						// intent.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else
						{
							localIntent = new Intent("com.selberia.radioAcidJazz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							localIntent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", audioItem.uri);
							localIntent.putExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY", true);
							localIntent.putExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(localIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Download without auto-play, with the same downloadable and not-live conditions.
		case 12:
			if(this.playlist != null){
				audioItem = this.playlist.itemAt(i);
				if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())){
					if (this.audioCacheService == null) {
						localIntent = new Intent("com.selberia.radioAcidJazz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", audioItem.uri);
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY", false);
						startService(localIntent);
					}else {
						this.audioCacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case 14:
		case 15:
			playTrackAt(i);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Cancels only a download that is QUEUED or DOWNLOADING; the FileDownloader cancel intent
		// names the uri, the time and the active cache file.
		case 13:
			if((this.playlist == null)||(this.audioCacheService == null)){
				break;
			}
			audioItem = this.playlist.itemAt(i);
			if (audioItem != null) {
				AudioCacheService localAudioCacheService = this.audioCacheService;
				String key = audioItem.uri;
				if ((localAudioCacheService.cacheMap != null) && (key != null) && (key.length() > 0)){
					CacheItem.Status localStatus = localAudioCacheService.cacheMap.getStatus(key);
					String action = "com.selberia.radioAcidJazz.FileDownloader.action.CANCEL";
					if ((localStatus == CacheItem.Status.QUEUED) || (localStatus == CacheItem.Status.DOWNLOADING)) {
						localIntent = new Intent(action, null, localAudioCacheService.getApplicationContext(), FileDownloader.class);
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", key);
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.TIMESTAMP", System.currentTimeMillis());
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.AUDIO_CACHE_FILENAME", localAudioCacheService.currentFilename);
						localAudioCacheService.startService(localIntent);
					}
				}
			}
			break;
		// Pause and stop (group 17) act only when the service is on this playlist and the playlist
		// allows changing that row.
		case 16:
			if(this.playlist == null||this.audioService == null){
				break;
			}
			if ((this.playlist.sameAs(this.audioService.getPlaylist()) == true)&&(this.playlist.canModify(i) == true)){
				this.audioService.playerMode = 3;
				this.audioService.setPlayWhenReady(false);
				localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(localIntent);
			}
			break;
		case 17:
			if(this.playlist == null||audioService == null){
				break;
			}
			if ((this.playlist.sameAs(this.audioService.getPlaylist()) == true)&&(this.playlist.canModify(i) == true)){
				this.audioService.playerMode = 3;
				this.audioService.setPlayWhenReady(false);
				localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(localIntent);
			}
			break;	
		// Resets a track's stored progress to 0, stopping playback first when the service is on
		// this playlist and the row can be changed; the rows are redrawn only when something was
		// reset.
		case 18:
			if(this.playlist == null||this.audioService == null){
				break;
			}
			boolean reset = false;
			if ((this.playlist.sameAs(this.audioService.getPlaylist()) == true)&&(this.playlist.canModify(i) == true)){
				this.audioService.playerMode = 3;
				this.audioService.setPlayWhenReady(false);
				this.audioService.stopPlayback();
				if (this.audioCacheService != null)
					this.audioCacheService.setItemProgress(this.playlist.itemKey(i), 0);
				reset = true;
			}else{
				if (this.audioCacheService != null){
					this.audioCacheService.setItemProgress(this.playlist.itemKey(i), 0);
					reset = true;
				}
			}
			if (reset){
				RecyclerView.Adapter localAdapter = this.playlistView.getAdapter();
				if (localAdapter != null)
					localAdapter.notifyDataSetChanged();
			}
			break;	
		// Deletes the cached file, directly through a bound cache service or by a DELETE intent.
		case 19:
			if(this.playlist != null){
				audioItem = this.playlist.itemAt(i);
				if(audioItem != null){
					if (this.audioCacheService == null) {
						localIntent = new Intent("com.selberia.radioAcidJazz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						localIntent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", audioItem.uri);
						startService(localIntent);
					}else 
						audioCacheService.deleteItem(audioItem.uri);
				}
			}
			break;
		case 5:
		case 9:
		case 10:
		default:
			return super.onContextItemSelected(paramMenuItem);
		}
		return true;
	}

	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdLoader.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * Runs once a second while playing: it shows the position from the service, with -1 shown as
	 * 0:00, and reschedules itself on the seek bar or, without one, on the time view. It stops by
	 * not rescheduling once playback ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Radio168876.this.audioService == null) {
				return;
			}
			if (Radio168876.this.seekBar != null){
				int i = Radio168876.this.audioService.getPosition();
				if (i != -1) {
					seekBar.setProgress(i);
					setCurrentTimeText(TimeFormatter.format(i));
				}else{
					seekBar.setProgress(i);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}
			int i = audioService.getPosition();
			setCurrentTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
			if (audioService.isPlaying()) {
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible, so the time flashes while
	 * paused; the receiver stops it on Playing, Stopped and Preparing and leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable(){
		public void run()
		{
			if (Radio168876.this.currentTimeView != null) {
				TextView textView;
				int visibility;
				if(timeVisible == true){
					textView = Radio168876.this.currentTimeView;
					visibility = View.VISIBLE;
				}else{
					textView = Radio168876.this.currentTimeView;
					visibility = View.INVISIBLE;
				}

				textView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.Repeat localRepeat;
		switch (item.getItemId())
		{
		// Saves the scroll position before re-expanding, so the rebuilt list returns to the same
		// rows.
		case R.id.refresh:			
			saveListState();
			loadExpandedPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case R.id.stop:
			if (this.audioService != null) {
				Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(localIntent);
			}
			return true;		
		case R.id.goto_current_track:
			Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		// Prefers the service's loaded track: its title goes into listening_to, unless it is empty
		// or the no_track text, and a shareable item adds a space and its uri. Without a loaded
		// track it uses the playlist's current item label, and an empty result falls back to this
		// screen's title.
		case R.id.share:
			String ptitle = "";
			if (this.audioService != null && this.audioService.isLoaded()){
				ptitle = this.audioService.currentTitle();
				if (((ptitle == null) || (ptitle.length() <= 0)|| (ptitle.equals(getString(R.string.no_track))))){
					ptitle = "";
				}else{
					ptitle = getString(R.string.listening_to, ptitle);					
				}
				AudioItem localc = this.audioService.currentItem();
				if((localc != null) && (localc.isShareable() == true )){
					if(ptitle.length() > 0)
						ptitle = ptitle + " ";
					ptitle = ptitle + localc.uri;					
				}
			}else if(this.playlist != null){
				if(this.playlist.currentIndex() != -1){
					AudioItem ai = this.playlist.currentItem();
					ptitle = buildNowPlayingLabel(ai);
				}
			}
			String event = ptitle;
			if (ptitle.length() == 0){
				event = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
			}
			Intent localIntent = new Intent("android.intent.action.SEND");
			localIntent.setType("text/plain");
			localIntent.putExtra("android.intent.extra.TEXT", event);
			startActivity(localIntent);
			return true;
		// The shuffle cases fall through to the base class after storing the order.
		case R.id.shuffle_mode_off:
			setPlaybackOrder(Playlist.Order.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaybackOrder(Playlist.Order.SHUFFLE, null);
			break;
		// The repeat cases are handled only with a playlist; without one the base class gets the
		// item.
		case R.id.repeat_mode_off:
			localRepeat = Playlist.Repeat.OFF;
			if(this.playlist != null){
				setRepeatMode(localRepeat, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			localRepeat = Playlist.Repeat.ONE_TRACK;
			if(this.playlist != null){
				setRepeatMode(localRepeat, null);
				return true;
			}
			break;
		case R.id.repeat_mode_all:
			localRepeat = Playlist.Repeat.ALL_TRACKS;
			if(this.playlist != null){
				setRepeatMode(localRepeat, null);
				return true;
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
		// 50 is the request code that requestWriteSettingsPermission passes to the write-settings
		// screen. The grant is checked again instead of trusting the result code, and a granted
		// grant continues with the storage permission step.
		if (paramInt1 == 50) {
			if (canWriteSettings()) {
				if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1))
					startRingtoneRequest(this.pendingRequestCode, this.pendingRingtoneType);
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(paramInt1, paramInt2, paramIntent);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view == null)
		{
			return;
		}

		int id = view.getId();
		Intent intent;
		
		// Play hands this playlist to the service with its current index, or 0 without a playlist,
		// so the button always plays what this screen shows.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerMode = 3;
				intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.selberia.radioAcidJazz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
				intent.putExtra("com.selberia.radioAcidJazz.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null){
				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		}else if (id == R.id.stop) {
			if (this.audioService != null){
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		}else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this playlist; otherwise they
			// move the playlist's own selection and redraw the rows without starting playback.
			if (isPlayingCurrentPlaylist()){
				intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
				startService(intent);
			}else{
				if (this.playlist != null){
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}			
			}
		}else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()){
				intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			}else{
				if (this.playlist != null){
					this.playlist.advance(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}			
			}

		}else if (id == R.id.indicator_shuffle) {
			// Toggles against the stored order, not the playlist's field, so the toast always
			// matches what gets saved.
			if (getPlaylistMode() == Playlist.Order.SEQUENTIAL) {
				setPlaybackOrder(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}else{
				setPlaybackOrder(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		}else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
			// stored mode.
			switch (defaultRepeat())
			{
			case ALL_TRACKS:
				setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case OFF:
				setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}
		}
	}

	
	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio168876_activity_title);
		// Inflates the radio controls into the stub; -1 is View.NO_ID, so the inflated layout
		// keeps its own id. The stub is hidden if inflation returns nothing.
		ViewStub music_control = (ViewStub) findViewById(R.id.music_controls);
		if (music_control != null) {
			music_control.setLayoutResource(R.layout.radio_controls);
			music_control.setInflatedId(-1);
			if (music_control.inflate() == null) {
				music_control.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = ((ImageButton)findViewById(R.id.stop));
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.playlistView = ((RecyclerView)findViewById(R.id.recycler));
		// The RecyclerView field is used without null checks elsewhere, so the layout must contain
		// R.id.recycler.
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		// Finds this class in the parent class array by comparing its full name with the package
		// name, a dot and each entry; for example entry "Radio168876" matches when the class is
		// com.selberia.radioAcidJazz.Radio168876.
		if (this.activityIndex == -1){
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int i = -1;
			int count = classNames.length;
			int k = 0;
			while (k < count) {
				String entry = classNames[k];
				if (className.equals(packagePrefix + entry)) {
					i = k;
					break;
				}
				k++;
			}
			this.activityIndex = i;
		}
		boolean retainedGettingInfo;
		if (paramBundle != null)
		{
			retainedGettingInfo = paramBundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = retainedGettingInfo;
			this.lastBadHtml = paramBundle.getString("LastBad7Html");
			this.pendingItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
			
			// A track info fetch cut off by recreation counts as retained, so the load below keeps
			// a fresh request from being made.
			if(this.pendingItem != null){
				retainedGettingInfo = true;
			}
			this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
			this.trackInfoYear = paramBundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
			this.statusText = paramBundle.getString("StatusText");
			if(this.statusText != null){
				setTrackTitle(this.statusText);
			}

			this.progressActive = paramBundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
		   retainedGettingInfo = false;
		}

		Intent localIntent = getIntent();
		if (localIntent != null) {
			this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
			localIntent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is not already busy, a stored playlist is loaded asynchronously,
		// accepting a file up to 24 hours old unless track info is showing or being fetched, where
		// 0 is passed instead. Without a stored playlist one is built from resources at once and
		// shown.
		if (!Radio168876_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isStored(this);
			if (this.playlistExpandable){
				this.needRefreshAction = true;
				requestPlaylistLoad((!this.showingTrackInfo) && (!retainedGettingInfo) ? 86400000L : 0L);
			}else{
				Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
				localExpander.playlistPath = "Radio168876/radio_playlist_0";
				localExpander = localExpander.withContext(this);
				localExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				localExpander.order = getPlaylistMode();
				localExpander.defaultRepeat = Playlist.Repeat.OFF;
				localExpander.ownerName = getClass().getName();
				this.playlist = localExpander.build();
				refreshPlaylistAdapter();
			
			}

		}else{
			// A load or expansion is already running, so only the flags are set on a fresh start
			// and the result arrives later through PlaylistManagerReceiver after onStart registers
			// it.
			if (paramBundle == null){
				this.needRefreshAction = Playlist.isStored(this);
				this.playlistExpandable = this.needRefreshAction;
			}
			if (Radio168876_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		AdLoader.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read once here and recorded in displayRotation.
		Display localDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (localDisplay != null)
			this.displayRotation = localDisplay.getRotation();

		applyToolbarTint(-1);
	}

	/**
	 * Dialogs are managed by id: 2 shows the track info and 3 shows progress while it is fetched.
	 * Each is created once and refilled in onPrepareDialog; cancelling dialog 3 aborts the running
	 * metadata task.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch (id){
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface paramDialogInterface, int paramInt){
					Radio168876.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface paramDialogInterface){
					Radio168876.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface paramDialogInterface){
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing on, the share item is always shown in the toolbar with its icon; otherwise
		// it is removed.
		if (shareActionEnabled){
			MenuItem localMenuItem = menu.findItem(R.id.share);
			if (localMenuItem != null)
			{
				localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}else{
			menu.removeItem(R.id.share);
		}

		// A refresh requested before the menu existed is replayed here through progressActive.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressActive)
				showRefreshAction();
		}else{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(localMenuInflater, menu, false);
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cancelling the metadata task keeps its callback from showing dialogs for a destroyed
	 * activity.
	 */
	public void onDestroy() {
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	protected void onPrepareDialog(int id, Dialog paramDialog) {
		super.onPrepareDialog(id, paramDialog);
		switch (id){
		default:
			break;
		case 2:
			// Fills the info dialog: a missing title shows track_has_no_title, and each of artist,
			// album, year, status and description hides its heading, line and text when empty.
			if ((!this.showingTrackInfo) || (this.trackInfoView == null)){
				return;
			}
			TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
					titleView.setText(getString(R.string.track_has_no_title));
				}else{
					titleView.setText(this.trackInfoTitle);
				}
			}

			View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
			View lineView = this.trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)){
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}else{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = this.trackInfoView.findViewById(R.id.album_heading);
			lineView = this.trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)){
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}			
			}else{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);				
			}

			headingView = this.trackInfoView.findViewById(R.id.year_heading);
			lineView = this.trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)){
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}else{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}

			headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)){
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}			
			}else{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);				
			}

			headingView = this.trackInfoView.findViewById(R.id.description_heading);
			lineView = this.trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

			if ((this.trackInfoDescription != null)&& (this.trackInfoDescription.length() > 0)){
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is restored after the dialog has laid out, since scrollTo on an
					// unmeasured view would be lost.
					final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (localScrollView != null)
						localScrollView.post(new Runnable() {
							public void run() {
								localScrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					return;
				}			
			}else{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);				
			}
			return;
			
		// Starts the fetch for pendingItem. Live streams query stream metadata unless their uri
		// matches lastBadHtml, assets are read through a file descriptor from the playlist folder,
		// and other items are read by uri; every path ends in showTrackInfo.
		case 3:
			final AudioItem item = this.pendingItem;
			
			if (item != null){
				if (item.type.isLiveStream() == true){
						if (isDifferentFromLastBad(item.uri) == true){
							this.pendingItem = item;
							StreamMetadataTask liveStreamMetadata = new StreamMetadataTask(new MetadataCallback<StreamInfo>() {
								public void onResult(StreamInfo paramInfo){
									showTrackInfo(item, paramInfo);
								}
							});
							pendingTask = liveStreamMetadata;
							liveStreamMetadata.execute(new String[] {item.uri});
							return;
						}else{
							showTrackInfo(item, StreamInfo.empty());
							return;
						}
				}else{
					this.pendingItem = item;
					MetadataCallback<Metadata> metadataResultHandler = new MetadataCallback<Metadata>()
					{
						public void onResult(Metadata paramMetadata){
							showTrackInfo(item, new StreamInfo(paramMetadata.getTags()));
						}
					};
					if (item.isAsset()){
						AssetMetadataTask localAssetMetadataTask = new AssetMetadataTask(metadataResultHandler);
						pendingTask = localAssetMetadataTask;
						try{
							String path = item.uri;
							// The asset path gets the playlist's folder prefixed when there is
							// one.
							String folder = playlist.folder;
							if ((folder != null) && (!"".equals(folder)))
								path = folder + "/" + path;
							AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(path);
							localAssetMetadataTask.execute(new AssetFileDescriptor[]{ localAssetFileDescriptor });
							return;
						}catch (IOException localIOException){
							localIOException.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null)
								mainHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							return;
						}
					}else{
						FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataResultHandler);
						pendingTask = fileMetadataTask;
						fileMetadataTask.execute(new String[] { item.uri });
						return;
					}
				}
			}else if (this.mainHandler != null)
				this.mainHandler.post(new Runnable() {
					public void run(){
						removeDialog(3);
					}
				});
			break;
		}
	}


	/**
	 * The request code matches the one that startRingtoneRequest passed, and pendingRingtoneType
	 * holds the row position. A denied or empty result does nothing, and both pending fields are
	 * always cleared.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Only a stored playlist is refreshed: an EXPANDED status re-expands it, and a SAVED
		// status reloads a file up to 24 hours old.
		if(this.playlistExpandable == true){
			AdLoader.resume();
			PlaylistStatus localStatus = Radio168876_PlaylistManager.readStatus(this);
			if (localStatus == PlaylistStatus.EXPANDED){
				loadExpandedPlaylist();
			}else if (localStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}	
	}

	@Override
	protected void onRestoreInstanceState(Bundle paramBundle){
		super.onRestoreInstanceState(paramBundle);
	}

	public void onResume(){
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle paramBundle){
		super.onSaveInstanceState(paramBundle);
		// The item being fetched is saved so onCreate knows a fetch was cut off.
		if (this.pendingItem != null){
			paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		paramBundle.putString("LastBad7Html", this.lastBadHtml);
		paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is saved.
		if ((this.showingTrackInfo == true)&&(this.trackInfoView != null)){
			View localView = this.trackInfoView.findViewById(R.id.scrollview);
			if (localView != null){
				this.trackInfoScrollY = localView.getScrollY();
				paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
		paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
		paramBundle.putString("TrackInfoYear", this.trackInfoYear);
		paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
		paramBundle.putBoolean("StartProgressWhenActionReady", this.progressActive);
		paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		paramBundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service with the START action and player type 3, binds the cache service,
	 * and registers the four local receivers. Each receiver is registered only while its field is
	 * null, pairing with onStop's unregister and clear.
	 */
	public void onStart(){
		super.onStart();
		Intent localIntent;
		this.playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested covers the gap between bindService and onServiceConnected, so a second
		// onStart won't bind twice.
		if ((!this.serviceBound) && (!this.bindRequested)){
			this.bindRequested = true;
			localIntent = new Intent("com.selberia.radioAcidJazz.audio.action.START", null, this, AudioService.class);
			localIntent.putExtra("com.selberia.radioAcidJazz.extra.PLAYER_TYPE", 3);
			bindService(localIntent, this.audioConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selberia.radioAcidJazz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selberia.radioAcidJazz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selberia.radioAcidJazz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selberia.radioAcidJazz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selberia.radioAcidJazz.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.selberia.radioAcidJazz.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selberia.radioAcidJazz.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null){
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if(playlistReceiver == null){
			IntentFilter filter = new IntentFilter("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selberia.radioAcidJazz.Radio168876.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selberia.radioAcidJazz.AudioCache.broadcast.LOADED");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop(){
		super.onStop();
		// Saves only a stored playlist, and not while the manager is already saving or expanding
		// it.
		if ((this.playlistExpandable == true)&&(Radio168876_PlaylistManager.isSavingOrExpanding(this) == false)){
			savePlaylist();
		}
		
		if (this.cacheTask != null){
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding resets bindRequested too, so the next onStart binds again.
		if (this.serviceBound == true)
		{
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;	
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;	
		}
		if(this.playlistReceiver != null){
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// Cleared so the next start looks the views up again and updatePlaybackUi sets the title.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}


	/**
	 * One listener serves both buttons and tells them apart by the button constant; dismissing the
	 * dialog goes to the cancel listener instead.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener){
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
		// A toolbar color of -1 leaves the controls' background as it is; the icon color is still
		// applied, where -1 means the theme's color.
		if(toolbarColor != -1){
			this.toolbarColor = toolbarColor;
			LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (localLinearLayout != null)
				localLinearLayout.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarTint(iconColor);
	}

	@Override
	protected void onUserLeaveHint() { 	

	}

	/**
	 * Supplies the layout that holds the stub, the list and the ad area that onCreate looks up.
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
