/*
 * Checks the track info dialog from a row's context menu. Stations are served by a local HTTP
 * server whose status page the fetch reads. Files and assets get their tags from Robolectric's
 * metadata retriever. Each test opens the screen, repoints a playlist item, picks Track info,
 * waits on the returned MetadataTask, and then reads the latest dialog. Parsing of the status page
 * is also tested directly through StreamInfo.
 */
package com.selberia.radioAcidJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Track info of a row's context menu: a station's status page, a file's and an asset's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins its lines with the platform separator, so the expected strings use it too.
	 */
	private static final String NL = System.getProperty("line.separator");
	private HttpServer station;
	private Radio168876 activity;

	@After
	public void stopStation() {
		if (station != null)
			station.stop(0);
	}

	@Test
	public void stationShowsWhatItsStatusPageReports() throws Exception {
		AudioItem item = openScreen().items.get(0);
		// The fields are listeners 3, online 1, peak 5, maximum 32, unique 2, bitrate 128, then
		// the title; the expected text below shows this mapping.
		item.uri = startStation("3,1,5,32,2,128,Miles Davis, John Coltrane - So What", null);

		Dialog info = infoDialog(chooseTrackInfo(0));
		assertEquals("Acid Jazz One" + NL + NL + "Miles Davis, John Coltrane - So What", text(info, R.id.title_text));
		assertEquals("Online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 5" + NL + "Maximum listeners: 32" + NL
				+ "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void stationWhoseServerIsDownShowsItsTitleAndDescriptionOnly() throws Exception {
		AudioItem item = openScreen().items.get(0);
		// The port is reserved and released at once, so a connect to it is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			item.uri = "http://127.0.0.1:" + closed.getLocalPort() + "/;";
		}

		Dialog info = infoDialog(chooseTrackInfo(0));
		assertEquals("Acid Jazz One", text(info, R.id.title_text));
		assertEquals(item.description, text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void fileAndAssetShowTheTitleAndBitrateOfTheirTags() throws Exception {
		Playlist playlist = openScreen();
		AudioItem file = playlist.items.get(0);
		file.uri = "http://127.0.0.1:1/so-what.mp3";
		file.type = AudioItem.Type.FILE;
		// Retriever metadata is keyed by data source; 320000 bps shows as 320 kbps.
		ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "So What");
		ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "320000");
		AudioItem asset = playlist.items.get(1);
		asset.uri = "sample.mp3";
		asset.type = AudioItem.Type.FILE;
		// An asset is opened by file descriptor, so each descriptor source is mapped to the key
		// "asset"; 191872 bps rounds to 192 kbps.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Blue in Green");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "191872");

		Dialog info = infoDialog(chooseTrackInfo(0));
		assertEquals("Acid Jazz One" + NL + NL + "So What", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 320 kbps"));
		info.dismiss();
		// Robolectric calls onPrepareDialog only when it creates a managed dialog; Android calls it on every show.
		activity.removeDialog(2);
		info = infoDialog(chooseTrackInfo(1));
		assertEquals("Acid Jazz Two" + NL + NL + "Blue in Green", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 192 kbps"));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		AudioItem item = openScreen().items.get(0);
		// The server holds its answer until the latch opens, so the cancel happens while the fetch
		// is still waiting.
		CountDownLatch answer = new CountDownLatch(1);
		item.uri = startStation("1,1,1,32,1,128,Late", answer);

		MetadataTask task = chooseTrackInfo(0);
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		assertTrue(task.isCancelled());
		answer.countDown();
		// Polls for up to 100 × 50 ms = 5 s after the answer is released, idling each time so work
		// on the main looper runs.
		for (int i = 0; i < 100 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(50);
			AppHost.idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		// A cancelled fetch shows no info dialog.
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void statusPageTitleKeepsItsCommasAndMissingFieldsAreZero() {
		// The empty fourth field gives maxListeners 0, and everything after the sixth field,
		// commas included, is the title.
		StreamInfo info = StreamInfo.fromStatusPage("<html><body>7,1,9,,4,96,A, B, C</body></html>");
		assertEquals("A, B, C", info.getSongTitle());
		assertEquals(0, info.maxListeners);
		assertEquals(4, info.uniqueListeners);
		assertEquals(96, info.bitrate);

		// With only two fields, every missing number is 0 and the title is empty.
		info = StreamInfo.fromStatusPage("<html><body>2,1</body></html>");
		assertEquals(2, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(0, info.peakListeners + info.maxListeners + info.uniqueListeners + info.bitrate);
		assertEquals("", info.getSongTitle());
	}

	@Test
	public void pageThatIsNotAStatusPageGivesEmptyInfo() throws Exception {
		String uri = startStation("<h1>Not found</h1>", null);
		// A body that does not parse yields the shared empty instance itself, not a copy.
		assertSame(StreamInfo.empty(), new StreamMetadataTask(null).doInBackground(uri));
	}

	private Playlist openScreen() throws Exception {
		AppHost host = new AppHost();
		activity = Robolectric.buildActivity(Radio168876.class).setup().get();
		host.runStartedServices();
		return Radio168876_PlaylistManager.getCurrentPlaylist();
	}

	/** A station on 127.0.0.1 whose /7.html serves the body, after the latch opens if one is given. */
	private String startStation(String status, CountDownLatch answer) throws Exception {
		station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The returned uri ends in "/;", but the status text is served at /7.html.
		station.createContext("/7.html", exchange -> {
			try {
				if (answer != null)
					answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Each answer wraps the text in the html and body tags the parser looks for.
			byte[] body = ("<html><body>" + status + "</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		station.start();
		return "http://127.0.0.1:" + station.getAddress().getPort() + "/;";
	}

	/** Long-presses the row and picks "Track info"; returns the fetch it started. */
	private MetadataTask chooseTrackInfo(int row) {
		assertTrue(AppHost.stations(activity).getChildAt(row).performLongClick());
		ListView entries = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Every entry whose label matches is clicked.
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItemAtPosition(i).toString().equals(activity.getString(R.string.audio_context_menu_track_info)))
				shadowOf(entries).performItemClick(i);
		}
		// The fetch that the Track info entry started.
		return activity.pendingTask;
	}

	private Dialog infoDialog(MetadataTask task) throws Exception {
		// Waits up to 10 s for the background result, then idles so its main-thread step shows the
		// dialog.
		task.get(10, TimeUnit.SECONDS);
		AppHost.idle();
		assertTrue(activity.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
