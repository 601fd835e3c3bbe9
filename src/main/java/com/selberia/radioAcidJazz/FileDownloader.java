package com.selberia.radioAcidJazz;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, PROGRESS and
 * then DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A file this download wrote and did not complete
 * is deleted.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.selberia.radioAcidJazz.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.selberia.radioAcidJazz.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.selberia.radioAcidJazz.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.selberia.radioAcidJazz.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selberia.radioAcidJazz.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = "com.selberia.radioAcidJazz.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.selberia.radioAcidJazz.extra.AUTOPLAY_INTENT";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * URIs a CANCEL named. CANCEL arrives through onStartCommand on the main thread, so it reaches
	 * a download that is running or still queued; the CANCEL intent itself clears its entry when
	 * the queue gets to it, after the downloads queued before it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String fromUri = request.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(request.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		if (cancelled.contains(fromUri)) {
			send(result(request, "CANCELLED"));
			return;
		}
		File file = new File(request.getStringExtra(EXTRA_TO_PATH));
		send(result(request, "DOWNLOADING"));
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra("com.selberia.radioAcidJazz.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if ((code < 200) || (code > 299)) {
				throw new IOException(getString(R.string.cache_download_http_error, code, fromUri));
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra("com.selberia.radioAcidJazz.extra.UNACCEPTABLE_MIME_TYPES");
			if ((contentType != null) && (unacceptable != null)) {
				String mimeType = contentType.split(";")[0].trim();
				for (String bad : unacceptable) {
					if (bad.equalsIgnoreCase(mimeType)) {
						throw new IOException(getString(R.string.cache_download_type_error, mimeType, fromUri));
					}
				}
			}
			long total = connection.getContentLength();
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long bytes = 0;
			long lastProgress = SystemClock.uptimeMillis();
			int count;
			while ((count = in.read(buffer)) != -1) {
				if (cancelled.contains(fromUri)) {
					out.close();
					file.delete();
					send(result(request, "CANCELLED"));
					return;
				}
				out.write(buffer, 0, count);
				bytes += count;
				long now = SystemClock.uptimeMillis();
				if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
					lastProgress = now;
					sendProgress(request, bytes, total);
				}
			}
			// A connection dropped before Content-Length bytes may simply end the stream.
			if ((total >= 0) && (bytes != total)) {
				throw new IOException(getString(R.string.cache_download_incomplete, fromUri));
			}
			out.close();
			sendProgress(request, bytes, total);
			send(result(request, "DOWNLOADED"));
		} catch (IOException e) {
			// Only a file this download opened is deleted: one it never reached stays as it was.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
					// The file is deleted below either way.
				}
				file.delete();
			}
			if (cancelled.contains(fromUri)) {
				send(result(request, "CANCELLED"));
			} else {
				Intent error = result(request, "ERROR");
				error.putExtra("com.selberia.radioAcidJazz.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
				send(error);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
					// Nothing more is read.
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * TOTAL_BYTES is left out when the server did not give a length.
	 */
	private void sendProgress(Intent request, long bytes, long total) {
		Intent progress = result(request, "PROGRESS");
		progress.putExtra("com.selberia.radioAcidJazz.extra.PROGRESS_BYTES", bytes);
		if (total >= 0) {
			progress.putExtra("com.selberia.radioAcidJazz.extra.TOTAL_BYTES", total);
		}
		send(progress);
	}

	private Intent result(Intent request, String event) {
		Intent intent = new Intent(BROADCAST + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		intent.putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
