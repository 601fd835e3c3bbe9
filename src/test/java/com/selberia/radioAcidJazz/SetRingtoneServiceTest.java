/*
 * Runs SetRingtoneService with each request built as the screen builds it, and records the
 * RINGTONE_SET or ERROR broadcasts it sends. A local HTTP server serves one complete file and one
 * cut short. After the complete file, the test checks the media store row and the default alarm
 * uri. After the failures, it checks that nothing was stored.
 */
package com.selberia.radioAcidJazz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service as the screen's setAsRingtone starts it and returns the actions it broadcast. */
	private List<String> run(AudioItem item, int type) {
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra("com.selberia.radioAcidJazz.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.selberia.radioAcidJazz.SetRingtoneService.AUDIO_FOLDER", "music");
		intent.putExtra("com.selberia.radioAcidJazz.SetRingtoneService.RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Local broadcasts arrive through the main looper, so it is idled before the list is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return actions;
	}

	@Test
	public void httpFileBecomesTheAlarmSoundAndOneCutShortLeavesNothing() throws Exception {
		final byte[] audio = "ID3 a short alarm tone".getBytes("UTF-8");
		// Port 0 lets the system pick a free port; the test reads it back into url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tones/wake.mp3", exchange -> {
			exchange.sendResponseHeaders(200, audio.length);
			exchange.getResponseBody().write(audio);
			exchange.close();
		});
		// The connection closes after 10 of the 100 bytes it announced.
		server.createContext("/tones/cut.mp3", exchange -> {
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(audio, 0, 10);
			exchange.close();
		});
		server.start();
		List<String> actions;
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/";
			actions = run(new AudioItem(url + "cut.mp3", "Cut", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
			assertEquals(Collections.singletonList(SetRingtoneService.ERROR), actions);
			// The failed download must leave no audio row in the media store.
			assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					null, null, null, null).getCount());
			actions = run(new AudioItem(url + "wake.mp3", "Wake", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
		} finally {
			// Stopped in finally, so a failed assertion does not leave the port bound.
			server.stop(0);
		}

		assertEquals(Collections.singletonList(SetRingtoneService.RINGTONE_SET), actions);
		// The default alarm uri must point at the new row: its DATA path, a TITLE taken from the
		// item, and IS_ALARM set to 1.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
		assertTrue(row.moveToFirst());
		File file = new File(row.getString(0));
		assertEquals("Wake", row.getString(1));
		assertEquals(1, row.getInt(2));
		row.close();
		// The file lands in the alarms directory and holds exactly the served bytes.
		assertEquals(Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void unreadableAudioBroadcastsError() {
		// A relative URI is an asset under the folder; this one is not in the app's assets.
		List<String> actions = run(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.FILE),
				RingtoneManager.TYPE_RINGTONE);

		assertEquals(Collections.singletonList(SetRingtoneService.ERROR), actions);
		// No insert of any kind happens when the audio can't be read.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}
}
