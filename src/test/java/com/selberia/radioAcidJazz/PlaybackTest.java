/*
 * Robolectric tests that drive the Radio168876 screen as a user would and check AudioService's
 * state and the screen's views. Each station URI gets fake media from ShadowMediaPlayer, and
 * AppHost binds the real AudioService before the screen starts. Each helper performs a tap, click,
 * menu choice or service intent and then runs the services that it started. after(ms) moves the
 * main looper's clock forward, and that clock drives the fake player's preparation, playback and
 * track end as well as the screen's timers. The last helpers read a view's text or visibility.
 */
package com.selberia.radioAcidJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The screen plays the stations through AudioService, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The station URIs from the saved playlist; they must match the data sources given fake media
	 * below.
	 */
	private static final String ONE = "http://localhost:8000/;";
	private static final String TWO = "http://localhost:8001/;";
	private AppHost host;
	private AudioService service;
	private Radio168876 activity;

	@Before
	public void openScreen() throws Exception {
		// The stations' media as the player would find them: 60 s long, ready after 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(60000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new MediaInfo(60000, 500));
		// Created before the screen, so that the screen's binds reach the real services.
		host = new AppHost();
		service = host.service(AudioService.class);
		activity = Robolectric.buildActivity(Radio168876.class).setup().get();
		host.runStartedServices();
	}

	@Test
	public void tappedStationPlaysAndPauseResumeStopAndMenuStopWork() throws Exception {
		tapRow(0);
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals("Acid Jazz One", text(R.id.track_title));
		// 500 ms is the fake preparation delay, after which playback begins.
		after(500);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		after(2000);
		// TimeFormatter turns the 2000 ms of position into "0:02".
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// 600 ms into the pause, the blinking time label is in its hidden phase.
		after(600);
		assertEquals("time label blinks", View.INVISIBLE, visibility(R.id.time_current));

		click(R.id.play);
		assertEquals("resumed, not restarted", AudioService.PlaybackState.Playing, service.getState());
		// Position 2 s: playback went on from the pause instead of starting again from 0.
		assertEquals(2, service.getPosition() / 1000);
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", text(R.id.track_title));
		// Stop clears the title and resets the time label.
		assertEquals("0:00", text(R.id.time_current));

		// A pause while the station still loads leaves it paused once it is ready.
		tapRow(1);
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		click(R.id.pause);
		// Preparation completes during this wait, but the state stays Paused.
		after(500);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// Two ticks: the blink goes on from where the first pause left it.
		after(1100);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void trackEndAdvancesByRepeatAndPrevNextMove() throws Exception {
		tapRow(0);
		// 60600 ms = 500 ms preparation + 60000 ms of audio + 100 ms to spare, so the track has
		// ended.
		after(60600);
		assertEquals("advanced", "Acid Jazz Two", service.currentTitle());
		after(60600);
		// With repeat off, the end of the last station stops playback rather than wrapping.
		assertEquals("repeat off stops at the end", AudioService.PlaybackState.Stopped, service.getState());

		menu(R.id.repeat_mode_all);
		tapRow(1);
		after(60600);
		assertEquals("repeat all wraps", "Acid Jazz One", service.currentTitle());
		menu(R.id.repeat_mode_single);
		// 61000 ms covers another 500 + 60000 ms run of the same station.
		after(61000);
		assertEquals("repeat one replays", "Acid Jazz One", service.currentTitle());

		// The service's next and prev actions, sent as service intents, move through the list.
		start(service.getNextAction());
		assertEquals("Acid Jazz Two", service.currentTitle());
		start(service.getPrevAction());
		assertEquals("Acid Jazz One", service.currentTitle());
		// The new station loads again, so the state is Preparing.
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
	}

	@Test
	public void shareSendsThePlayingStationElseTheCurrentItemElseTheTitle() throws Exception {
		tapRow(1);
		after(500);
		// While a station plays, the text is "Listening to", its title and its URI.
		assertEquals("Listening to Acid Jazz Two " + TWO, share());

		click(R.id.stop);
		AudioItem item = service.getPlaylist().itemAt(1);
		item.artist = "Band";
		item.album = "Album";
		item.year = "1999";
		// Artist, album and year that are set go in parentheses, joined by ", ".
		assertEquals("Listening to Acid Jazz Two (Band, Album, 1999) " + TWO, share());
		item.artist = null;
		// A null field is left out, together with its separator.
		assertEquals("Listening to Acid Jazz Two (Album, 1999) " + TWO, share());

		service.getPlaylist().setCurrentIndex(-1);
		// With no current item, only the fixed text is shared.
		assertEquals("Listening to Radio Acid Jazz", share());
	}

	@Test
	public void menuSetsShuffleAndRepeatAndGoToCurrentTrackToasts() throws Exception {
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.Order.SHUFFLE, service.getOrder());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.Order.SEQUENTIAL, service.getOrder());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.Repeat.ONE_TRACK, service.getPlaylist().repeat);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.Repeat.OFF, service.getPlaylist().repeat);
		// The indicators toggle shuffle and cycle the repeat modes.
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.Order.SHUFFLE, service.getOrder());
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.Order.SEQUENTIAL, service.getOrder());
		// repeat_mode_off was set just above, so each tap moves on from OFF to one track, to all
		// tracks and back to off.
		for (Playlist.Repeat repeat : new Playlist.Repeat[] { Playlist.Repeat.ONE_TRACK, Playlist.Repeat.ALL_TRACKS, Playlist.Repeat.OFF }) {
			tap(R.id.indicator_repeat);
			assertEquals(repeat, service.getPlaylist().repeat);
		}

		menu(R.id.goto_current_track);
		// With nothing current, going to the current track only shows a toast.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerErrorStopsAndShowsItsMessageAsTheTitle() throws Exception {
		MediaInfo broken = new MediaInfo(60000, 500);
		// The error fires 1000 ms into playback, after the 500 ms preparation.
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Replaces the media info for TWO that openScreen registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), broken);
		tapRow(1);
		after(2000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// After the error the title reads "Can't play" and the station's title.
		assertEquals("Can't play Acid Jazz Two", text(R.id.track_title));
	}

	@Test
	public void playForAnUnheldPlaylistWaitsUntilTheManagerLoadsIt() throws Exception {
		String id = service.getPlaylist().playlistId;
		// A second service asks to play a playlist it does not hold, passing a load intent.
		AudioService fresh = waitingService(id);
		// Runs the load intent, after which the waiting play starts on track 1.
		host.runStartedServices();
		assertEquals(id, fresh.getPlaylist().playlistId);
		assertEquals("Acid Jazz Two", fresh.currentTitle());
		assertEquals(AudioService.PlaybackState.Preparing, fresh.getState());

		fresh = waitingService(id);
		// Dropping the wait before the load runs means nothing plays afterwards.
		fresh.setPlayWhenReady(false);
		host.runStartedServices();
		assertNull("the dropped wait plays nothing", fresh.getPlaylist());

		fresh = waitingService(id);
		// Takes the load intent out of the queue, so that menu() below runs only the refresh's
		// services.
		Intent load = shadowOf(activity.getApplication()).getNextStartedService();
		menu(R.id.refresh);
		// The load runs only after the refresh has run.
		Robolectric.buildIntentService(Radio168876_PlaylistManager.class, load).create().handleIntent();
		AppHost.idle();
		assertNull("the expansion ended the wait", fresh.getPlaylist());
	}

	@Test
	public void timeIsMinutesSecondsFromAnHourUpHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms truncates to 65 s, "1:05"; it is not rounded up.
		assertEquals("1:05", TimeFormatter.format(65999));
		// 3723000 ms is 1 h 2 min 3 s, so the hour form is used.
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	/** A new service (as after the app's process ended) gets the cache's autoplay PLAY for track 1. */
	private AudioService waitingService(String playlistId) {
		// Not registered with AppHost, so runStartedServices never sends it an intent.
		AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
		Intent play = new Intent(fresh.getPlayAction(), null, activity, AudioService.class);
		play.putExtra("com.selberia.radioAcidJazz.extra.TRACK_INDEX", 1);
		play.putExtra("com.selberia.radioAcidJazz.extra.PLAYLIST_ID", playlistId);
		Intent load = Radio168876_PlaylistManager.createLoadIntent(activity, "Radio168876_playlist.json");
		play.putExtra("com.selberia.radioAcidJazz.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(activity, UniqueIds.next(), load, PendingIntent.FLAG_IMMUTABLE));
		// The PLAY goes straight to the new service, as a restart after the process ended would
		// deliver it.
		fresh.onStartCommand(play, 0, 1);
		return fresh;
	}

	private String share() throws Exception {
		menu(R.id.share);
		// Reads EXTRA_TEXT from the activity intent that the share menu starts.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	private void tapRow(int row) throws Exception {
		// AppHost.stations lays the list out first, otherwise it has no child rows to click.
		AppHost.stations(activity).getChildAt(row).performClick();
		host.runStartedServices();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.runStartedServices();
	}

	/** No layout holds the indicators, so their taps go straight to onClick. */
	private void tap(int id) {
		View indicator = new View(activity);
		indicator.setId(id);
		activity.onClick(indicator);
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		host.runStartedServices();
	}

	private void start(String action) throws Exception {
		// Sent the way the screen sends its commands, then run by runStartedServices.
		activity.startService(new Intent(action, null, activity, AudioService.class));
		host.runStartedServices();
	}

	private void after(int millis) throws Exception {
		// Moves the main looper's clock forward and runs everything that falls due, including the
		// fake player's events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.runStartedServices();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}
}
