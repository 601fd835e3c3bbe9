package com.selberia.radioAcidJazz;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist with MediaPlayer. Clients bind it to read its state and start it
 * with PLAY, PAUSE, STOP, PREV and NEXT intents; it answers with local broadcasts. A PLAY naming a
 * playlist the service does not hold sends the intent's PLAYLIST_LOAD_INTENT and waits until the
 * playlist manager hands that playlist over through onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.selberia.radioAcidJazz.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.selberia.radioAcidJazz.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.selberia.radioAcidJazz.audio.action.STOP";
	private static final String ACTION_PREV = "com.selberia.radioAcidJazz.audio.action.PREV";
	private static final String ACTION_NEXT = "com.selberia.radioAcidJazz.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.selberia.radioAcidJazz.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.selberia.radioAcidJazz.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.selberia.radioAcidJazz.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.selberia.radioAcidJazz.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = "com.selberia.radioAcidJazz.extra.STATE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.selberia.radioAcidJazz.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.selberia.radioAcidJazz.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.selberia.radioAcidJazz.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.selberia.radioAcidJazz.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.selberia.radioAcidJazz.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.selberia.radioAcidJazz.broadcast.ERROR";

	/**
	 * The running service, set in onCreate and cleared in onDestroy, so the playlist manager's
	 * static calls reach it.
	 */
	private static AudioService instance;

	/** The client's player type, echoed in STATE_CHANGED. */
	int playerMode;
	private Playlist playlist;
	/** The track in the player; null when nothing is loaded. */
	private AudioItem item;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean active;
	/** True when a PAUSE came while preparing: the prepared track is then left paused. */
	private boolean pauseWhenPrepared;
	/** True while a PLAY waits for the playlist waitingPlaylistId to be loaded. */
	private boolean playWhenReady;
	private String waitingPlaylistId;
	private int waitingIndex;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The playlist manager calls this on its worker thread once it has loaded a playlist; a
	 * service waiting for that playlist takes it and plays the waited track.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if ((service != null) && service.isWaitingFor(loaded.playlistId)) {
					service.playWhenReady = false;
					service.setPlaylist(loaded);
					service.playTrack(service.waitingIndex);
				}
			}
		});
	}

	/**
	 * The playlist manager calls this on its worker thread after expanding the template. A service
	 * waiting for the template's playlist stops waiting: the expanded playlist reaches it through
	 * the screen.
	 */
	static void onPlaylistExpanded(final Playlist template) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if ((service != null) && service.isWaitingFor(template.playlistId)) {
					service.playWhenReady = false;
				}
			}
		});
	}

	private boolean isWaitingFor(String playlistId) {
		return playWhenReady && (waitingPlaylistId != null) && waitingPlaylistId.equals(playlistId);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.Order getOrder() {
		return (playlist != null) ? playlist.order : Playlist.Order.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.Repeat repeat) {
		if (playlist != null) {
			playlist.repeat = repeat;
		}
	}

	/** False drops a wait for a playlist to be loaded. */
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public AudioItem currentItem() {
		return item;
	}

	public String currentTitle() {
		return (item != null) ? item.title : "";
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isLoaded() {
		return item != null;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return isPlaying() && item.type.isLiveStream();
	}

	/** The position in the loaded track in ms; -1 when nothing is loaded, 0 while preparing. */
	public int getPosition() {
		if (item == null) {
			return -1;
		}
		return (state == PlaybackState.Preparing) ? 0 : player.getCurrentPosition();
	}

	public void stopPlayback() {
		stop();
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		active = true;
		instance = this;
	}

	@Override
	public void onDestroy() {
		stop();
		active = false;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			} else if (state == PlaybackState.Preparing) {
				pauseWhenPrepared = true;
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null) {
				playTrack(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playTrack(playlist.advance(Playlist.Advance.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	/** Resumes when the track asked for is the paused one, else plays it. */
	private void play(Intent intent) {
		playerMode = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerMode);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
			waitingPlaylistId = playlistId;
			waitingIndex = index;
			playWhenReady = true;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					playWhenReady = false;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		if ((state == PlaybackState.Paused) && AudioItem.isSame(item, playlist.itemAt(index))) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	/** Loads the track at index into a new player and prepares it; an invalid index does nothing. */
	private void playTrack(int index) {
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}
		releasePlayer();
		pauseWhenPrepared = false;
		playlist.setCurrentIndex(index);
		item = playlist.itemAt(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			fail();
			return;
		}
		Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		send(intent);
		setState(PlaybackState.Preparing);
		intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
		send(intent);
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (pauseWhenPrepared) {
			pauseWhenPrepared = false;
			setState(PlaybackState.Paused);
			return;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on by the playlist's order and repeat, and stops at the end. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int next = (playlist != null) ? playlist.advance(Playlist.Advance.AUTOMATIC) : -1;
		if (next == -1) {
			stopPlayback();
		} else {
			playTrack(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/** Stops, then reports; in that order the screen's title keeps the message. */
	private void fail() {
		String title = item.title;
		stopPlayback();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, title));
		send(intent);
	}

	private void stop() {
		releasePlayer();
		item = null;
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** The state is kept in the playlist too, and every change is broadcast. */
	private void setState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.state = state;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerMode);
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
