package com.selberia.radioAcidJazz;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies an item's audio to the public Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.selberia.radioAcidJazz.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.selberia.radioAcidJazz.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.selberia.radioAcidJazz.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.selberia.radioAcidJazz.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.selberia.radioAcidJazz.SetRingtoneService.ERROR";
	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = ERROR;
		try {
			Uri uri = save(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = RINGTONE_SET;
		} catch (Exception e) {
			// Covers a failed copy as well as a refused WRITE_SETTINGS (SecurityException).
			Log.e(TAG, "Could not set the sound of type " + type, e);
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the item's audio (an asset under the folder, else the file at its URL) into the public
	 * folder of the type and adds it to MediaStore with the type's flag. From Android 10 on,
	 * MediaStore places the file itself (apps may not name _data there; Android 14 refuses it);
	 * before that the app writes the file and names it.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		InputStream in;
		long length = -1;
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.uri);
		} else {
			// getInputStream throws for an HTTP error status.
			HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
			length = connection.getContentLengthLong();
		}
		Uri uri = null;
		File file = null;
		try {
			long copied;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copied = copy(in, resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				copied = copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri == null) {
				throw new IOException("MediaStore did not take " + name);
			}
			// A connection closed early may simply end the body short of its Content-Length.
			if ((length >= 0) && (copied != length)) {
				throw new IOException("Got " + copied + " of " + length + " bytes of " + name);
			}
			return uri;
		} catch (IOException e) {
			// What a failed copy added goes again, so that no broken sound of the type is left;
			// MediaStore deletes the file it placed with its row.
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
			if (file != null) {
				file.delete();
			}
			throw e;
		} finally {
			in.close();
		}
	}

	/** Returns the number of bytes copied. */
	private static long copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			long copied = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				copied += n;
			}
			return copied;
		} finally {
			out.close();
		}
	}
}
