/*
 * Drives the playlist manager intent service under Robolectric and checks four things: the local
 * broadcasts it sends, the JSON file it writes, the shared current playlist and what the screen
 * then lists. The receiver turns each broadcast into a short string in got, so a test can compare
 * the whole sequence at once. setUp clears the static current playlist, because it outlives each
 * test. Each service run is followed by AppHost.idle before got is read. The last tests check the
 * Playlist stepping rules on their own.
 */
package com.selberia.radioAcidJazz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 3: the stored playlist through Radio168876_PlaylistManager and the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action prefix shared by the manager's intents: commands are P + "action." + name and
	 * broadcasts are P + "broadcast." + name.
	 */
	private static final String P = "com.selberia.radioAcidJazz.Radio168876.PlaylistManager.";
	private static final String X = "com.selberia.radioAcidJazz.PlaylistManager.extra.";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's private file, which the helpers pass by name as the FILENAME extra, so the manager
	 * and the test touch the same file.
	 */
	private final File file = app.getFileStreamPath("Radio168876_playlist.json");
	private final List<String> got = new ArrayList<>();
	private ActivityController<Radio168876> screen;
	private AppHost host;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(X + "STATUS");
			// The offset P.length() + 10 skips the prefix and "broadcast." (10 chars), so a
			// NOT_LOADED broadcast with status STALE is recorded as "PLAYLIST_NOT_LOADED:STALE",
			// and one without a status as just its name.
			got.add(intent.getAction().substring(P.length() + 10) + (status == null ? "" : ":" + status));
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		// One filter covers every broadcast a test asserts on, so got holds them in the order they
		// were sent.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(P + "broadcast." + name);
		// A filter rejects any intent carrying a category it lacks, so the default category is
		// listed to let broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The current playlist is static and would otherwise leak from the previous test into SAVE
		// and EXPAND.
		Radio168876_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Stops the screen, so its receiver leaves the shared LocalBroadcastManager. */
	@After
	public void tearDown() {
		// Null when the test never opened the screen.
		if (screen != null)
			screen.pause().stop().destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Explicit intent to the manager class, always naming the test file; callers may override
	 * FILENAME.
	 */
	private Intent intent(String action) {
		return new Intent(P + "action." + action, null, app, Radio168876_PlaylistManager.class)
				.putExtra(X + "FILENAME", file.getName());
	}

	private Intent load(long maxAge) {
		return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Runs exactly one intent through a fresh service instance and then idles, so the broadcasts
	 * it sent are in got before the caller asserts.
	 */
	private void run(Intent intent) {
		Robolectric.buildIntentService(Radio168876_PlaylistManager.class, intent).create().handleIntent().destroy();
		AppHost.idle();
	}

	/**
	 * A playlist that has only its resource path and no items; EXPAND fills it, and sameAs checks
	 * against it later.
	 */
	private static Playlist skeleton() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.playlistPath = "Radio168876/radio_playlist_0";
		return expander.build();
	}

	/** The screen's EXPAND with saving, run by the manager; returns the expanded playlist. */
	private Playlist expandAndSave() {
		Radio168876_PlaylistManager.setCurrentPlaylist(skeleton());
		run(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Radio168876_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Radio168876_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio168876_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio168876_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true));
		// Only broadcasts sent after this setup reach the test's assertions.
		got.clear();
		return Radio168876_PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * Replaces only the saved timestamp and keeps every other field, to make a saved file look
	 * older or newer.
	 */
	private void setSavedAt(long timestamp) throws Exception {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
	}

	private Radio168876 startScreen(AppHost host) throws Exception {
		// setup takes the activity through create, start and resume; the services it started then
		// run, so the load-or-expand chain has finished on return.
		screen = Robolectric.buildActivity(Radio168876.class).setup();
		host.runStartedServices();
		return screen.get();
	}

	/**
	 * One "uri title type" string per adapter item, in adapter order.
	 */
	private static List<String> shown(Radio168876 activity) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			rows.add(adapter.getItem(i).uri + " " + adapter.getItem(i).title + " " + adapter.getItem(i).type);
		return rows;
	}

	/**
	 * Rows expected from the track resource arrays, with each uri, title and type joined by
	 * spaces.
	 */
	private static final List<String> STATIONS = Arrays.asList("http://localhost:8000/; Acid Jazz One LIVE_STREAM",
			"http://localhost:8001/; Acid Jazz Two LIVE_STREAM");

	/**
	 * While a refresh runs, the refresh item shows its expanded action view; the refresh test
	 * checks that this stops once the services finish.
	 */
	private static MenuItem refreshItem(Radio168876 activity) {
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void firstStartExpandsTheStationsAndSavesThem() throws Exception {
		Radio168876 activity = startScreen(host);
		// With no file, the load reports NOT_FOUND, and the screen then expands the resources and
		// saves them.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
		assertEquals(STATIONS, shown(activity));
		assertTrue(file.exists());
		assertFalse(refreshItem(activity).isActionViewExpanded());
	}

	@Test
	public void secondStartLoadsTheFreshFile() throws Exception {
		expandAndSave();
		Radio168876 activity = startScreen(host);
		// The screen saves the loaded playlist straight back.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
		assertEquals(STATIONS, shown(activity));
		// The user's repeat and order choices are applied to the playlist the next start loads.
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		screen.pause().stop().destroy();
		startScreen(host);
		assertEquals(Playlist.Repeat.ALL_TRACKS, Radio168876_PlaylistManager.getCurrentPlaylist().repeat);
		assertEquals(Playlist.Order.SHUFFLE, Radio168876_PlaylistManager.getCurrentPlaylist().order);
	}

	@Test
	public void staleFileIsExpandedAgain() throws Exception {
		expandAndSave();
		// Saved 25 h ago, which is over the one-day limit the screen loads with.
		setSavedAt(System.currentTimeMillis() - DAY - 3600000L);
		Radio168876 activity = startScreen(host);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
		assertEquals(STATIONS, shown(activity));
	}

	@Test
	public void refreshExpandsAndSavesAgain() throws Exception {
		Radio168876 activity = startScreen(host);
		got.clear();
		// Calls the handler directly, as a tap on the refresh item would.
		activity.onOptionsItemSelected(refreshItem(activity));
		assertTrue(refreshItem(activity).isActionViewExpanded());
		host.runStartedServices();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
		assertFalse(refreshItem(activity).isActionViewExpanded());
		assertEquals(STATIONS, shown(activity));
	}

	@Test
	public void fileThatIsNotJsonOrNamesNoConstantIsErrorLoading() throws Exception {
		expandAndSave();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// A field naming no enum constant of Playlist.Order must fail the load as a whole, just as
		// broken JSON does.
		Files.write(file.toPath(), json.put("order", "SIDEWAYS").toString().getBytes("UTF-8"));
		run(load(DAY));
		assertEquals(PlaylistStatus.ERROR_LOADING, Radio168876_PlaylistManager.readStatus(app));
		// Truncated JSON, the second way to fail.
		Files.write(file.toPath(), "{\"items\": [".getBytes("UTF-8"));
		run(load(DAY));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), got);
	}

	@Test
	public void saveWithoutPlaylistOrFilenameIsErrorSaving() {
		// No current playlist, since setUp cleared it.
		run(intent("SAVE"));
		Radio168876_PlaylistManager.setCurrentPlaylist(skeleton());
		// A playlist now exists, but the empty FILENAME overrides the helper's name.
		run(intent("SAVE").putExtra(X + "FILENAME", ""));
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), got);
		assertEquals(PlaylistStatus.ERROR_SAVING, Radio168876_PlaylistManager.readStatus(app));
		// Neither failure leaves a file behind.
		assertFalse(file.exists());
	}

	@Test
	public void cancelDuringLoadIsCancelledLoading() {
		Playlist expanded = expandAndSave();
		IntentServiceController<Radio168876_PlaylistManager> manager =
				Robolectric.buildIntentService(Radio168876_PlaylistManager.class, load(DAY)).create();
		// The CANCEL reaches the service before the queued LOAD is handled, so the load must end
		// as CANCELLED_LOADING and leave the current playlist as the same instance.
		manager.get().onStartCommand(intent("CANCEL"), 0, 1);
		manager.handleIntent();
		AppHost.idle();
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), got);
		assertSame(expanded, Radio168876_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void orderRepeatAndCurrentIndexSurviveSaveAndLoad() {
		Playlist expanded = expandAndSave();
		expanded.order = Playlist.Order.SHUFFLE;
		expanded.repeat = Playlist.Repeat.ALL_TRACKS;
		expanded.setCurrentIndex(1);
		run(intent("SAVE"));
		run(load(DAY));
		Playlist loaded = Radio168876_PlaylistManager.getCurrentPlaylist();
		// A load builds a new Playlist; the checks that follow compare its fields one by one.
		assertNotSame(expanded, loaded);
		assertEquals(Playlist.Order.SHUFFLE, loaded.order);
		assertEquals(Playlist.Repeat.ALL_TRACKS, loaded.repeat);
		assertEquals(1, loaded.currentIndex());
		assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
		assertEquals(expanded.items, loaded.items);
		assertEquals("Radio168876", loaded.folder);
		// The loaded playlist must match both the expanded one and the itemless skeleton built
		// from the same path.
		assertTrue(loaded.sameAs(expanded) && loaded.sameAs(skeleton()));
	}

	@Test
	public void noAgeLimitLoadsOldFilesAndAFutureTimestampIsStale() throws Exception {
		expandAndSave();
		setSavedAt(System.currentTimeMillis() - 30 * DAY);
		// A max age of 0 loads a file that is 30 days old.
		run(load(0));
		// A timestamp one hour in the future is reported STALE, not loaded.
		setSavedAt(System.currentTimeMillis() + 3600000L);
		run(load(DAY));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE"), got);
	}

	private static Playlist three(Playlist.Order order, Playlist.Repeat repeat) {
		String[] names = { "a", "b", "c" };
		// Three FILE items named a, b and c, built without a context.
		Playlist playlist = new Playlist.PlaylistExpander("id", null)
				.expand(names, names, names, new String[] { "FILE", "FILE", "FILE" }).build();
		playlist.order = order;
		playlist.repeat = repeat;
		return playlist;
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist off = three(Playlist.Order.SEQUENTIAL, Playlist.Repeat.OFF);
		// With repeat OFF, stepping back from the first item gives -1 and leaves the index at 0;
		// stepping past the last gives -1 and leaves it at 2.
		assertEquals(-1, off.previous());
		assertEquals(0, off.currentIndex());
		assertEquals(1, off.advance(Playlist.Advance.MANUAL));
		assertEquals(2, off.advance(Playlist.Advance.AUTOMATIC));
		assertEquals(-1, off.advance(Playlist.Advance.MANUAL));
		assertEquals(2, off.currentIndex());

		Playlist all = three(Playlist.Order.SEQUENTIAL, Playlist.Repeat.ALL_TRACKS);
		// ALL_TRACKS wraps in both directions: back from 0 gives 2, on from 2 gives 0.
		assertEquals(2, all.previous());
		assertEquals(0, all.advance(Playlist.Advance.AUTOMATIC));

		Playlist one = three(Playlist.Order.SEQUENTIAL, Playlist.Repeat.ONE_TRACK);
		one.setCurrentIndex(2);
		// ONE_TRACK replays item 2 on an automatic advance, but a manual advance moves on and
		// wraps to 0.
		assertEquals(2, one.advance(Playlist.Advance.AUTOMATIC));
		assertEquals(0, one.advance(Playlist.Advance.MANUAL));
	}

	@Test
	public void shuffleMovesByTheShuffleOrder() {
		Playlist shuffled = three(Playlist.Order.SHUFFLE, Playlist.Repeat.OFF);
		// Order 2, 0, 1: starting at item 2 (first in the order), advance gives 0, then 1, then -1
		// at the end; previous from 1 goes back to 0.
		shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
		shuffled.setCurrentIndex(2);
		assertEquals(0, shuffled.advance(Playlist.Advance.MANUAL));
		assertEquals(1, shuffled.advance(Playlist.Advance.MANUAL));
		assertEquals(-1, shuffled.advance(Playlist.Advance.MANUAL));
		assertEquals(0, shuffled.previous());
	}
}
