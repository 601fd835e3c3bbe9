package com.selberia.radioAcidJazz;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: marks KEY
 * downloaded and pinned at PATH in that file's map (the registered one, else the file's content),
 * writes the file and broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_KEY = "com.selberia.radioAcidJazz.extra.KEY";
	private static final String EXTRA_PATH = "com.selberia.radioAcidJazz.extra.PATH";
	private static final String EXTRA_AUTOPLAY = "com.selberia.radioAcidJazz.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.selberia.radioAcidJazz.extra.AUTOPLAY_INTENT";
	private static final int NOTIFICATION_ID = 0x5A7F;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (!"com.selberia.radioAcidJazz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
			return;
		}
		String filename = request.getStringExtra("com.selberia.radioAcidJazz.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra(EXTRA_KEY);
		String path = request.getStringExtra(EXTRA_PATH);
		File file = getFileStreamPath(filename);
		Intent intent;
		try {
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.cacheLimit(), null);
				try {
					map.read(file);
				} catch (FileNotFoundException e) {
					// A file never saved starts with this item alone.
				}
			}
			map.setFileName(key, new File(path).getName());
			map.setPinned(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(file);
			intent = new Intent("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.SAVED");
			intent.putExtra(EXTRA_PATH, path);
			intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
			intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} catch (IOException e) {
			intent = new Intent("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.ERROR");
		}
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
