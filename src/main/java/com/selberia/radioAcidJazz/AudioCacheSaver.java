package com.selberia.radioAcidJazz;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getMap(FILENAME) to that cache file in the app's files folder and
 * broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.selberia.radioAcidJazz.extra.FILENAME";
	private static final int NOTIFICATION_ID = 0x5A7E;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * On API 26 and later a service started with startForegroundService must call startForeground.
	 * The "audio_cache" channel is AudioCacheService's; it is created here when that service has
	 * not run yet.
	 */
	static void startForeground(Service service, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager.getNotificationChannel("audio_cache") == null) {
				NotificationChannel channel = new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
				channel.setShowBadge(false);
				manager.createNotificationChannel(channel);
			}
			Notification notification = new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.cache_saving))
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setOngoing(true)
					.setShowWhen(false)
					.build();
			service.startForeground(id, notification);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				// Reported as ERROR.
			}
		}
		Intent intent = new Intent("com.selberia.radioAcidJazz.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
