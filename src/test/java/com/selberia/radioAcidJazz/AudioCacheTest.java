/*
 * Robolectric tests that drive AudioCacheService and AudioCacheMap and check item status, files on
 * disk and the cache's local broadcasts. Before each test, setUp clears the service's static map
 * registry and starts an HTTP server on a free local port whose answers depend on the requested
 * file name. It then builds an AppHost, which binds the real services, and records every matching
 * AudioCache broadcast in got. Most tests call a service method and then runStartedServices, so
 * that the intents the service starts (downloader, saver and so on) run before the checks. The
 * last three tests use AudioCacheMap directly: eviction and naming, merging, and the round trip
 * through a file.
 */
package com.selberia.radioAcidJazz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The audio cache's jobs through AudioCacheService, with a local server standing in for the web. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of the cache's broadcast actions; an event name such as "DOWNLOADED" is appended to
	 * it.
	 */
	private static final String B = "com.selberia.radioAcidJazz.AudioCache.broadcast.";
	/**
	 * Prefix of the extra keys the broadcasts and intents carry, e.g. X + "TO_PATH".
	 */
	private static final String X = "com.selberia.radioAcidJazz.extra.";
	/**
	 * Every broadcast heard since setUp, in order of arrival; only the main looper's idling adds
	 * to it.
	 */
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Handler threads for the server; a cached pool lets the 10 s slow.mp3 answer run beside other
	 * requests instead of queueing them.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer server;
	private String base;
	private String song;
	private AppHost host;
	private AudioCacheService acs;

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps statics from test to test: maps an earlier test registered would answer too.
		Field registry = AudioCacheService.class.getDeclaredField("mapRegistry");
		// setAccessible lets the test write the static field whatever its declared access.
		registry.setAccessible(true);
		registry.set(null, null);
		// Port 0 lets the system pick a free port; base reads the real one back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		// page.mp3 is html, missing.mp3 a 404, drop.mp3 breaks off, slow.mp3 trickles for 10 s.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only page.mp3 is labelled text/html; every other path, the 404 included, claims
			// audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
			try {
				if (path.endsWith("slow.mp3")) {
					// A length of 0 makes the JDK server send a chunked body of open length, so
					// the client cannot know when the data will end.
					exchange.sendResponseHeaders(200, 0);
					// 200 writes of 1 KB, 50 ms apart: about 200 KB spread over about 10 s.
					for (int i = 0; i < 200; i++) {
						exchange.getResponseBody().write(new byte[1024]);
						exchange.getResponseBody().flush();
						Thread.sleep(50);
					}
				} else {
					// drop.mp3 announces 1000 bytes but gets only 100, so its body ends short;
					// missing.mp3 gets a 404 with a 3000-byte body.
					exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, path.endsWith("drop.mp3") ? 1000 : 3000);
					exchange.getResponseBody().write(new byte[path.endsWith("drop.mp3") ? 100 : 3000]);
				}
				exchange.close();
			} catch (IOException | InterruptedException e) {
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		song = base + "a/song.mp3";
		// Built only after the registry is cleared, so the services it binds start from an empty
		// registry.
		host = new AppHost();
		acs = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(B + event);
		}
		// IntentFilter matching needs every category of the intent to appear in the filter, so
		// intents that carry the default category match only with this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Stops at once, with no grace period for open exchanges.
		server.stop(0);
		// shutdownNow interrupts a handler still sleeping inside the slow.mp3 loop.
		pool.shutdownNow();
	}

	/**
	 * Returns the most recent broadcast of the given event, since later matches overwrite earlier
	 * ones, or null if there was none.
	 */
	private Intent last(String event) {
		Intent found = null;
		for (Intent intent : got) {
			if ((B + event).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/** song, downloaded as the cache holds it. */
	private void keepSong() {
		// Sets name, pin and status straight on the service, with no download, so the item looks
		// like a finished pinned download.
		acs.cacheMap.setFileName(song, "song.mp3");
		acs.setItemPinned(song, true);
		acs.setItemStatus(song, CacheItem.Status.DOWNLOADED);
	}

	private void select(String filename) throws Exception {
		// runStartedServices then runs whatever the selection started, e.g. the load that the save
		// test expects to broadcast LOADED.
		acs.selectCacheFile(filename, false);
		host.runStartedServices();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of 20 ms sleep, about 10 s plus looper time; each round first drains
		// the main looper so posted callbacks and broadcasts happen.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			AppHost.idle();
			Thread.sleep(20);
		}
		// Checks the condition one last time, so a wait that ran out fails here with an assertion.
		assertTrue(condition.call());
	}

	@Test
	public void screenBindSelectsAudioCacheReconcilesItAndMergesItsOldFile() throws Exception {
		// Left by an earlier run: the stations' playlist, and a cache in which station one played, pinned, with its
		// file gone, and station two was downloaded, unpinned. The device's storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writes the stations' playlist file that the screen finds at start-up.
		Playlist.PlaylistExpander stations = new Playlist.PlaylistExpander(host.app);
		stations.playlistPath = "Radio168876/radio_playlist_0";
		new Playlist.PlaylistFile(stations.withContext(host.app).build()).save(host.app, "Radio168876_playlist.json");
		String one = "http://localhost:8000/;";
		String two = "http://localhost:8001/;";
		// The first argument bounds the item count, as the eviction test shows with 2; null leaves
		// removals unreported.
		AudioCacheMap left = new AudioCacheMap(10, null);
		left.setFileName(one, "one.mp3");
		left.setPinned(one, true);
		left.setStatus(one, CacheItem.Status.PLAYING);
		left.setFileName(two, "two.mp3");
		left.setStatus(two, CacheItem.Status.DOWNLOADED);
		// Only station two gets a real file, so one is the pinned item whose file is gone.
		File twoFile = new File(left.getFilePath(two));
		// The non-short-circuit | runs both calls; mkdirs returns false when the folder already
		// exists, and the assertion only needs one of the two to create something.
		assertTrue(twoFile.getParentFile().mkdirs() | twoFile.createNewFile());
		left.write(host.app.getFileStreamPath("audio_cache.dat"));
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFileName(song, "song.mp3");
		old.setStatus(song, CacheItem.Status.DOWNLOADED);
		File oldFile = host.app.getFileStreamPath("Radio168876_cache.dat");
		// A file under the older name, holding song, which the service is expected to merge in and
		// then delete.
		old.write(oldFile);
		// setup() creates, starts and resumes the screen, which binds the cache service.
		Robolectric.buildActivity(Radio168876.class).setup();
		host.runStartedServices();
		assertEquals("audio_cache.dat", acs.currentFilename);
		assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem(song).status);
		assertEquals("song.mp3", acs.getItemFileName(song));
		await(() -> !oldFile.exists());
		// Pins follow the files: one, whose file is missing, loses its pin, and two, whose file
		// exists, gains one.
		await(() -> !acs.getItem(one).pinned && acs.getItem(two).pinned);
		// One's PLAYING, left from the earlier run, is expected to come back as STOPPED.
		assertEquals(CacheItem.Status.STOPPED, acs.getItem(one).status);
	}

	@Test
	public void downloadStoresPinnedFileAutoplaysAndIsThenAlreadyInCache() throws Exception {
		select("audio_cache.dat");
		// The test's PendingIntent; sending it shows up as a plain broadcast of test.PLAY in the
		// shadow application.
		PendingIntent play = PendingIntent.getBroadcast(host.app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(acs.download(song, false, true, play));
		host.runStartedServices();
		String path = acs.getItemFilePath(song);
		// 3000 bytes, the full body the server sends for any path other than the special ones.
		assertEquals(3000, new File(path).length());
		assertEquals(CacheItem.Status.DOWNLOADED, acs.getItem(song).status);
		assertTrue(acs.getItem(song).pinned);
		assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		// The PendingIntent handed to download was sent, and it was the first broadcast of the
		// run.
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// Asking again for an item already downloaded still returns true.
		assertTrue(acs.download(song));
		AppHost.idle();
		// Nothing to download: only the saver starts, for the READY status, and the notification goes again.
		assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
		// Exactly one service was started: no second download was queued.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		// No foreground notification remains on the service.
		assertNull(shadowOf(acs).getLastForegroundNotification());
	}

	@Test
	public void htmlMissingAndBrokenDownloadsEndInErrorAndNoNetworkRefuses() throws Exception {
		select("audio_cache.dat");
		for (String name : new String[] {"page.mp3", "missing.mp3", "drop.mp3"}) {
			String key = base + name;
			// download only reports that the job was accepted; the failure appears once the
			// started downloader runs.
			assertTrue(acs.download(key));
			host.runStartedServices();
			assertEquals(name, CacheItem.Status.ERROR, acs.getItem(key).status);
			assertEquals(name, key, last("ERROR").getStringExtra(X + "FILE"));
			// The error message names the URI that failed.
			assertTrue(name, last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains(key));
			// A failed download leaves no file behind, whether it failed on content type, on
			// status or mid-body.
			assertFalse(name, new File(acs.getItemFilePath(key)).exists());
		}
		// A forced download that fails before it opens the file keeps the cached copy.
		File kept = new File(acs.getItemFilePath(base + "missing.mp3"));
		assertTrue(kept.createNewFile());
		assertTrue(acs.download(base + "missing.mp3", true, false, null));
		host.runStartedServices();
		assertTrue(kept.exists());
		// With no active network, download refuses at once with false.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(acs.download(song));
		assertNull(shadowOf(acs).getLastForegroundNotification());
	}

	@Test
	public void cancelActionEndsRunningDownload() throws Exception {
		select("audio_cache.dat");
		String key = base + "slow.mp3";
		// Only queues the downloader's intent; nothing runs until it is handed to the controller
		// below.
		acs.download(key);
		// Both intents go to the service's own worker thread, one after the other, as on a device.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		// The test runs the downloader's worker itself rather than through runStartedServices, so
		// that the cancel can reach it while slow.mp3 is still trickling.
		downloader.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		// slow.mp3 takes about 10 s, which leaves time to see DOWNLOADING and send the cancel
		// before the download ends.
		await(() -> acs.getItem(key).status == CacheItem.Status.DOWNLOADING);
		// As the screen's context menu (group 13) sends it.
		Intent cancel = new Intent("com.selberia.radioAcidJazz.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
		// FROM_URI names the download to cancel.
		downloader.get().onStartCommand(cancel.putExtra(X + "FROM_URI", key), 0, 2);
		await(() -> acs.getItem(key).status == CacheItem.Status.CANCELLED);
		// The partial file is removed on cancel.
		assertFalse(new File(acs.getItemFilePath(key)).exists());
		// Destroying the service ends its worker.
		downloader.destroy();
	}

	@Test
	public void downloadFinishingAfterFileSwitchGoesThroughUpdater() throws Exception {
		select("old.dat");
		acs.download(song);
		// Takes the queued download intent without running it, so it finishes only after the
		// switch below.
		Intent download = shadowOf(host.app).getNextStartedService();
		// What the screen's cacheConnection does while another file is current.
		AudioCacheService.writeCacheFile("old.dat", acs.cacheMap);
		acs.releaseCacheFile("old.dat");
		select("audio_cache.dat");
		// The download now runs while audio_cache.dat is the current file.
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
		// Runs what the downloader started once it was done, the updater that the test's name
		// refers to.
		host.runStartedServices();
		AudioCacheMap old = new AudioCacheMap(10, null);
		// Reads old.dat from disk: the result has to be in the file, since old.dat is no longer in
		// memory.
		old.read(host.app.getFileStreamPath("old.dat"));
		assertEquals(CacheItem.Status.DOWNLOADED, old.getStatus(song));
		assertTrue(old.getItem(song).pinned);
		assertEquals(old.getFilePath(song), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
		// The current map never gains the item.
		assertFalse(acs.isItemPresent(song));
	}

	@Test
	public void deleteRemovesFileAndItemIsReadyAgain() throws Exception {
		select("audio_cache.dat");
		keepSong();
		File file = new File(acs.getItemFilePath(song));
		assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
		// True means the delete was accepted; the test then polls for DELETED instead of expecting
		// it on return.
		assertTrue(acs.deleteItem(song));
		await(() -> last("DELETED") != null);
		assertFalse(file.exists());
		assertEquals(CacheItem.Status.READY, acs.getItem(song).status);
		assertFalse(acs.getItem(song).pinned);
	}

	@Test
	public void saveOnlyIfChangedWritesAfterChangeAndLoadReadsItBack() throws Exception {
		select("audio_cache.dat");
		// Drops what the selection broadcast, so the ERROR and SAVED checks below see only this
		// test's own events.
		got.clear();
		Intent load = new Intent("com.selberia.radioAcidJazz.AudioCache.action.LOAD_CACHE");
		acs.onStartCommand(load, 0, 1);
		host.runStartedServices();
		// No audio_cache.dat exists yet, so LOAD_CACHE ends in an ERROR broadcast.
		assertNotNull("no file yet", last("ERROR"));
		Intent save = new Intent("com.selberia.radioAcidJazz.AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
		acs.onStartCommand(save, 0, 2);
		host.runStartedServices();
		// Nothing changed since the load, so a save with ONLY_IF_CHANGED writes nothing and
		// broadcasts no SAVED.
		assertNull(last("SAVED"));
		keepSong();
		acs.onStartCommand(save, 0, 3);
		host.runStartedServices();
		assertNotNull(last("SAVED"));
		// Nothing in memory any more: selecting the file loads it.
		AudioCacheMap saved = acs.cacheMap;
		acs.releaseCacheFile("audio_cache.dat");
		select("audio_cache.dat");
		assertNotNull(last("LOADED"));
		// A new map object was read from the file rather than the old one being reused.
		assertNotSame(saved, acs.cacheMap);
		assertEquals("song.mp3 true DOWNLOADED", acs.getItemFileName(song) + " " + acs.getItem(song).pinned + " " + acs.getItem(song).status);
	}

	@Test
	public void mapDropsOldestUnpinnedWithItsFileAndMakesUniqueNames() throws Exception {
		List<String> removed = new ArrayList<>();
		// Capacity 2; the listener records each removed key with whether its file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + deleted));
		String a = "http://h/a/song.mp3";
		// generateFileName takes the last path segment, here "song.mp3", which becomes a's name.
		map.setFileName(a, map.generateFileName(a));
		File file = new File(map.getFilePath(a));
		assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
		// song.mp3 is already a's, so another URI ending in SONG.mp3 gets "-1" before the
		// extension and drops its query; toLowerCase makes the check blind to letter case.
		assertEquals("song-1.mp3", map.generateFileName("http://g/SONG.mp3?x=1").toLowerCase());
		// a's own name does not count as taken when the name is made for a again.
		assertEquals("song.mp3", map.generateFileName(a));
		// A URI with no file name in its path gets "download".
		assertEquals("download", map.generateFileName("http://h/"));
		map.setPinned("b", true);
		// The third item goes over the capacity of 2, so a, the oldest unpinned, is dropped and
		// its file deleted.
		map.setStatus("c", CacheItem.Status.QUEUED);
		assertEquals(Arrays.asList(a + " true"), removed);
		assertFalse(file.exists());
		map.setStatus("d", CacheItem.Status.QUEUED);
		// Adding d drops c, now the oldest unpinned; the pinned b stays even though it is older.
		assertEquals("true false true", map.hasItem("b") + " " + map.hasItem("c") + " " + map.hasItem("d"));
	}

	@Test
	public void mergeLetsTheGivenMapWinAndCacheFileRoundTrips() throws Exception {
		AudioCacheMap target = new AudioCacheMap(10, null);
		target.setStatus("a", CacheItem.Status.DOWNLOADED);
		target.setStatus("b", CacheItem.Status.DOWNLOADED);
		AudioCacheMap current = new AudioCacheMap(10, null);
		current.setFileName("b", "b.mp3");
		current.setProgressStatus("b", 42, CacheItem.Status.PAUSED);
		current.setPinned("c", true);
		// b comes from current (its file, progress 42 and PAUSED), a is kept, and c is added with
		// its pin.
		target.mergeFrom(current);
		File file = host.app.getFileStreamPath("t.dat");
		target.write(file);
		AudioCacheMap read = new AudioCacheMap(10, null);
		read.read(file);
		CacheItem b = read.getItem("b");
		// A single string shows every field at once; b ends unpinned because neither map pinned
		// it.
		assertEquals("DOWNLOADED b.mp3 42 PAUSED false true", read.getStatus("a") + " " + b.fileName + " " + b.progress + " " + b.status + " " + b.pinned + " " + read.getItem("c").pinned);
	}
}
