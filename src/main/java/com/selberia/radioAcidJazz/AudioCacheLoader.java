package com.selberia.radioAcidJazz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.selberia.radioAcidJazz.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.selberia.radioAcidJazz.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheLimit(), null);
			map.read(getFileStreamPath(filename));
			AudioCacheService.registerMap(filename, map);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
