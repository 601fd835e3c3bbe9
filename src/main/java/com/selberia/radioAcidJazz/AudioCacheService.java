/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by source URI and hands slow work to
 * other services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write map files, and AudioCacheUpdater records downloads that finish for a cache file other than
 * the current one. Their results come back as local broadcasts to four inner receivers, registered
 * in onCreate. These receivers update the map, the pending-download set and the download counter,
 * then re-broadcast AudioCache events for listeners. The savingFilename and loadingFilename fields
 * each mark one save or load in flight, so a repeated request for the same file is dropped. A
 * static registry of maps by filename lets the loader and saver exchange maps with this service,
 * and a foreground notification is held while downloads are counted.
 */
package com.selberia.radioAcidJazz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheHost {
	/**
	 * Names the cache file whose map is in cacheMap; it stays empty until selectCacheFile sets it.
	 * Downloader events whose AUDIO_CACHE_FILENAME extra equals this name count as belonging to
	 * the current file.
	 */
	String currentFilename = "";
	/**
	 * Name of the file a save is running for. startSaver refuses a second save of the same name
	 * until the saver receiver sees SAVED, CANCELLED or ERROR for it and resets this to "".
	 */
	private String savingFilename;
	/**
	 * Name of the file a load is running for. loadCache refuses to load the same name again until
	 * a loader result for it resets this to "".
	 */
	private String loadingFilename;
	/**
	 * A file to load once the running save ends; the saver receiver loads it on any save outcome,
	 * and loadCache clears it when that file is loaded directly.
	 */
	private String queuedFilename = "";

	/**
	 * isPendingSave compares these two stamps. For example, an update at 1000 ms and a save at 900
	 * ms leave a save pending; a save at 1100 ms clears it.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;

	/**
	 * Keys whose downloader results this service still waits for. The field is set back to null
	 * once the set empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts downloads under way: download() calls that showed the foreground notification, and
	 * downloads from elsewhere that are tracked as pending. finishDownload lowers it and leaves
	 * the foreground state at zero; a download() that starts no download lowers it at once.
	 */
	private int activeDownloads;

	/**
	 * Each receiver is created and registered at most once in onCreate, and is unregistered and
	 * nulled in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private StatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Assigned in onCreate; every broadcast method below uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Static and shared by every caller of getMap and registerMap; the map is created lazily by
	 * the first registerMap call that has a non-empty name.
	 */
	private static Map<String, AudioCacheMap> mapRegistry;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int cacheLimit() {
		return 1024;
	}

	/**
	 * Every download() call for a key that is not already pending passes through here, so each
	 * such call must be matched by exactly one finishDownload to keep the count balanced.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Runs on every item status change and after loads; a later save compares against this stamp.
	 */
	private void markUpdated() {
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Runs only when all three values are non-empty. The extras of the downloader intent are
	 * copied first, so the three keys written afterwards replace any extras of the same name.
	 */
	private void sendDownloadedToUpdater(String cacheFilename, String fromUri, String toPath, Intent extras) {
		boolean cacheFilenameOK = (cacheFilename != null) && !cacheFilename.isEmpty();
		boolean fromUriOK = (fromUri != null) && !fromUri.isEmpty();
		boolean toPathOK = (toPath != null) && !toPath.isEmpty();
		if (cacheFilenameOK && fromUriOK && toPathOK) {
			Context context = getApplicationContext();
			Intent intent = new Intent("com.selberia.radioAcidJazz.AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class);
			if (extras != null) {
				intent.putExtras(extras.getExtras());
			}
			intent.putExtra("com.selberia.radioAcidJazz.extra.AUDIO_CACHE_FILENAME", cacheFilename);
			intent.putExtra("com.selberia.radioAcidJazz.extra.KEY", fromUri);
			intent.putExtra("com.selberia.radioAcidJazz.extra.PATH", toPath);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Writes the boolean "notfound_" plus the filename into this service's private preferences.
	 * apply() writes to disk in the background, and empty or null names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver receives only the filename and reaches the map through the static registry, which
	 * is why the map is registered before the service starts. A second request for the name
	 * already being saved is ignored.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		boolean valid = (filename != null) && (filename.length() > 0) && (map != null);
		if (valid && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Register the map so the saver can look it up by filename.
			registerMap(filename, map);
			intent.putExtra("com.selberia.radioAcidJazz.extra.FILENAME", filename);
			// Set before the service starts, so a second call that comes before the saver's result
			// is dropped.
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for an empty name, for a name not registered, or when no map has been
	 * registered yet.
	 */
	public static AudioCacheMap getMap(String filename) {
		AudioCacheMap map = null;
		if ((filename != null) && (filename.length() > 0)) {
			if (mapRegistry != null) {
				map = mapRegistry.get(filename);
			}
		}
		return map;
	}

	/**
	 * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
	 * values.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		boolean valid = (filename != null) && (filename.length() > 0);
		if (valid) {
			if (mapRegistry == null) {
				mapRegistry = new ConcurrentHashMap<>();
			}
			if (mapRegistry != null) {
				if (map != null) {
					mapRegistry.put(filename, map);
				} else {
					mapRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Writes the map to the named cache file in the app's files folder, on the calling thread.
	 */
	static void writeCacheFile(String filename, AudioCacheMap map) {
		try {
			// getFileStreamPath resolves the name inside the app's private files folder. An
			// IOException is printed and swallowed, so callers cannot tell a failed write from a
			// successful one.
			map.write(RadioApplication.getAppContext().getFileStreamPath(filename));
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the map registered under filename without writing it; callers write it first with
	 * writeCacheFile.
	 */
	final void releaseCacheFile(String filename) {
		registerMap(filename, null);
	}

	/**
	 * Handles a merge-and-delete load. It takes the map the loader registered under filename,
	 * merges the current map into it, and makes it current while currentFilename stays unchanged.
	 * It then deletes that file, flags it as not found and drops its registry entry. For example,
	 * with current "a" and loaded "b": map b absorbs a's items, is registered as "a", file b is
	 * deleted, and "notfound_b" is set. Returns true only when a map for filename was found.
	 */
	private boolean switchToMap(String filename) {
		boolean mapSwitched = false;
		// Do nothing if the specified filename is empty or already selected.
		if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
			// Get the map for the specified filename, if it has been loaded into memory.
			AudioCacheMap targetMap = getMap(filename);
			// Merge the current map into the loaded map and make the loaded map current.
			if (targetMap != null) {
				if (targetMap != null) {
					// Re-attaching both listeners makes status changes and removals on the new map
					// reach this service.
					targetMap.mapListener = mapListener;
					targetMap.statusListener = statusListener;
					if (targetMap != cacheMap) {
						if (cacheMap != null) {
							targetMap.mergeFrom(cacheMap);
						}
					}
				}
				cacheMap = targetMap;
				// Register the new current map under the current filename.
				registerMap(currentFilename, cacheMap);
				mapSwitched = true;
				// Automatically delete the file corresponding to the specified filename.
				File file = getFileStreamPath(filename);
				String path = file.getAbsolutePath();
				if (file.exists()) {
					// The delete runs in FileDeleter and its result is ignored; the not-found flag
					// below is written whether or not the delete succeeds.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean ok) {
						}
					}).execute(path);
				}
				// Mark the file as not found.
				markNotFound(this, filename);
				// Remove the specified filename from the registry.
				if ((filename != null) && (filename.length() > 0)) {
					if (mapRegistry != null) {
						mapRegistry.remove(filename);
					}
				}
			}
		}
		return mapSwitched;
	}

	/**
	 * Starts a save of the current file only when an update is newer than the last save.
	 */
	private void saveIfPending() {
		if (isPendingSave()) {
			long now = System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Sent by download() when the requested file is already on disk, in place of a download.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", key);
		intent.putExtra("com.selberia.radioAcidJazz.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void markSaved() {
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * Both stamps start at zero, so nothing is pending until the first update.
	 */
	private boolean isPendingSave() {
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Built once and reused. Text and progress set on it for one notification carry over to later
	 * ones until they are set again. Its channel "audio_cache" is created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * False for a null key and whenever the set has been dropped to null.
	 */
	final boolean isPendingDownload(String key) {
		return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
	}

	/**
	 * Dropping the emptied set keeps the rule that null means no pending downloads.
	 */
	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Clamps at zero, so extra calls never push the count negative. Example: two downloads raise
	 * it to 2; the first finish leaves 1 and keeps the notification, and the second reaches 0,
	 * saves pending changes and removes the notification.
	 */
	private void finishDownload() {
		activeDownloads -= 1;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfPending();
			stopForeground(true);
		}
	}

	/**
	 * Uses the last '/' and falls back to the last '\\' only when there is no '/'. Examples:
	 * "/a/b/c.mp3" gives "c.mp3", "dir\\x.mp3" gives "x.mp3", "x.mp3" is returned whole, "a/"
	 * gives "", and null gives "".
	 */
	static String fileNameOf(String pathName) {
		String fileName;
		if (pathName != null) {
			int slash = pathName.lastIndexOf('/');
			if (slash < 0) {
				slash = pathName.lastIndexOf('\\');
			}
			if (slash >= 0) {
				fileName = pathName.substring(slash + 1);
			} else {
				fileName = pathName;
			}
		} else {
			fileName = "";
		}
		return fileName;
	}

	/**
	 * ArraySet keeps one entry per key, so adding a key twice still needs only one removal.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Every item status change stamps an update, so the next save check sees pending work. It then
	 * re-broadcasts STATUS_CHANGE and forwards the change to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			markUpdated();
			broadcastStatusChange(key, status);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Reports item removals from the map: DELETED when the file went away, and ERROR with a
	 * message naming the path when it did not.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onItemRemoved(String filename, String path, boolean status) {
			if (status) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in order, so mapListener above is already set here. statusListener is
	 * attached later, in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheLimit(), mapListener);

	/**
	 * If no map is registered under filename, the service starts from a new empty map, registers
	 * it and asks the loader for the file. The loader's LOADED result later comes back here with
	 * merge set to true. If a map is registered, its listeners are re-attached, the current map is
	 * merged in when requested, and it becomes current. currentFilename is set in both cases.
	 */
	final void selectCacheFile(String filename, boolean merge) {
		// Get the target map for the filename, if it's already loaded into memory.
		AudioCacheMap loadTarget = getMap(filename);
		if (loadTarget == null) {
			cacheMap = new AudioCacheMap(cacheLimit(), mapListener);
			cacheMap.statusListener = statusListener;
			registerMap(filename, cacheMap);
			loadCache(filename);
		} else {
			loadTarget.mapListener = mapListener;
			loadTarget.statusListener = statusListener;
			// Merge the current map into the target map if requested and there is a different
			// current map.
			if (merge && (cacheMap != null)) {
				if (loadTarget != cacheMap) {
					loadTarget.mergeFrom(cacheMap);
				}
			}
			cacheMap = loadTarget;
		}
		currentFilename = filename;
	}

	/**
	 * Falls back to CacheItem.empty() when cacheMap is null, as it is after onDestroy; the
	 * accessors below likewise answer false or "" in that case.
	 */
	public final CacheItem getItem(String key) {
		CacheItem item;
		if (cacheMap != null) {
			item = cacheMap.getItem(key);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	public final boolean isItemPresent(String key) {
		boolean result;
		if (cacheMap != null) {
			result = cacheMap.hasItem(key);
		} else {
			result = false;
		}
		return result;
	}

	public final boolean isItemStored(String key) {
		boolean result;
		if (cacheMap != null) {
			result = cacheMap.isStored(key);
		} else {
			result = false;
		}
		return result;
	}

	public final String getItemFilePath(String key) {
		String result;
		if (cacheMap != null) {
			result = cacheMap.getFilePath(key);
		} else {
			result = "";
		}
		return result;
	}

	public final String getItemFileName(String key) {
		String result;
		if (cacheMap != null) {
			result = cacheMap.getFileName(key);
		} else {
			result = "";
		}
		return result;
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Proceeds only with a non-empty key, an available network and an item marked stored, and then
	 * returns true before the asynchronous delete finishes. When the file is already missing on
	 * disk, the entry is only unpinned and reset to READY, with no broadcast. An empty stored path
	 * does nothing but still returns true.
	 */
	public final boolean deleteItem(final String key) {
		boolean result;
		if ((cacheMap != null) && (key != null) && (key.length() > 0) && NetworkUtils.isAvailable() && cacheMap.isStored(key)) {
			final String path = cacheMap.getFilePath(key);
			if (path != null && (path.length() > 0)) {
				if ((new File(path)).exists()) {
					// The callback runs after FileDeleter finishes; on success the item is
					// unpinned and reset to READY so a later download fetches it again.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean ok) {
							if (ok) {
								cacheMap.setPinned(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cacheMap.setPinned(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	public final void setItemPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setPinned(key, pinned);
		}
	}

	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setProgressStatus(key, progress, status);
		}
	}

	/**
	 * Defaults: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(String key) {
		return download(key, false, false, null);
	}

	/**
	 * A key that is already pending returns true without a new notification or count. Otherwise
	 * the count is raised first, and each branch that starts no download calls finishDownload to
	 * undo it. Outcomes: file already on disk gives READY, ALREADY_IN_CACHE and true; no network
	 * gives false; no map or empty key gives false; a started download gives true, leaving the key
	 * pending until a downloader result lowers the count.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		boolean result;
		if (isPendingDownload(key)) {
			result = true;
		} else {
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// startForeground runs before any work; this is why every branch below that starts
			// nothing must call finishDownload.
			showForegroundNotification(notification);
			if (cacheMap != null && (key != null) && (key.length() > 0)) {
				boolean mustDownload;
				// Do not download if a file for the key already exists.
				String destPath;
				// A stored entry whose file has vanished from disk falls through to a fresh
				// download.
				if (!overwrite && cacheMap.isStored(key)) {
					destPath = cacheMap.getFilePath(key);
					if ((new File(destPath)).exists()) {
						mustDownload = false;
						cacheMap.setStatus(key, CacheItem.Status.READY);
						broadcastAlreadyInCache(key, destPath);
					} else {
						mustDownload = true;
					}
				} else {
					mustDownload = true;
				}
				if (mustDownload) {
					if (NetworkUtils.isAvailable()) {
						// QUEUED marks the wait until the downloader reports DOWNLOADING.
						cacheMap.setStatus(key, CacheItem.Status.QUEUED);
						// Create the cache directory if it doesn't exist.
						File cacheDir = new File(cacheMap.getDirectory());
						cacheDir.mkdirs();
						// Generate a file name for the download destination.
						String filename = cacheMap.generateFileName(key);
						// Map a URI to a file in the cache directory.
						cacheMap.setFileName(key, filename);
						// Send the intent to the file downloader.
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", key);
						intent.putExtra("com.selberia.radioAcidJazz.extra.TO_PATH", cacheMap.getFilePath(key));
						intent.putExtra("com.selberia.radioAcidJazz.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY", autoPlay);
						// The current filename travels with the request, so that a result arriving
						// after a switch to another cache file is forwarded to the updater.
						intent.putExtra("com.selberia.radioAcidJazz.extra.AUDIO_CACHE_FILENAME", currentFilename);
						intent.putExtra("com.selberia.radioAcidJazz.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoPlayIntent != null) {
							intent.putExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY_INTENT", autoPlayIntent);
						}
						intent.putExtra("com.selberia.radioAcidJazz.extra.OVERWRITE", false);
						ArrayList<String> badMimes = new ArrayList<>();
						badMimes.add("text/html");
						intent.putStringArrayListExtra("com.selberia.radioAcidJazz.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
						startService(intent);
						// The key is recorded only after the request is sent; from then on the
						// guard at the top turns repeat requests for it into no-ops until a result
						// clears it.
						addPendingDownload(key);
						result = true;
					} else {
						finishDownload();
						result = false;
					}
				} else {
					finishDownload();
					result = true;
				}
			} else {
				finishDownload();
				result = false;
			}
		}
		return result;
	}

	public final String getCacheDirectory() {
		String result;
		if (cacheMap != null) {
			result = cacheMap.getDirectory();
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * loadingFilename is set before the service starts, so a second call for the same file made
	 * before the result is ignored. Loading the queued file directly clears the queue.
	 */
	final void loadCache(String filename) {
		// Do nothing if the specified filename is empty.
		if ((filename != null) && (filename.length() > 0)) {
			// Do nothing if the specified file is being loaded.
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.selberia.radioAcidJazz.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * Always saves the current cacheMap, even under another name: SAVE_CACHE with FILENAME "b"
	 * writes the current map as "b".
	 */
	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * This and the broadcast methods below send in-process local broadcasts in the DEFAULT
	 * category; receivers tell them apart by action.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", key);
		intent.putExtra("com.selberia.radioAcidJazz.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", key);
		intent.putExtra("com.selberia.radioAcidJazz.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the status as its enum constant name, so receivers can parse it back with valueOf.
	 */
	final void broadcastStatusChange(String key, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.STATUS", status.name());
		intent.putExtra("com.selberia.radioAcidJazz.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.selberia.radioAcidJazz.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radioAcidJazz.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every bind gets a new CacheBinder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder<AudioCacheService>(this);
	}

	/**
	 * broadcastManager is obtained first because every receiver below registers with it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from API 26 on. This one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared static EMPTY map is replaced, so listeners below are never attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheLimit(), mapListener);
		}
		// The field initializer gave the map only mapListener, so the status listener is attached
		// here.
		cacheMap.statusListener = statusListener;

		// Each receiver is registered only if it is missing. Registering the saver and loader
		// receivers also resets their in-flight names to "", so no stale name blocks the first
		// request.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selberia.radioAcidJazz.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.selberia.radioAcidJazz.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.selberia.radioAcidJazz.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.selberia.radioAcidJazz.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.selberia.radioAcidJazz.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selberia.radioAcidJazz.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.selberia.radioAcidJazz.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.selberia.radioAcidJazz.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Receivers are removed first so no result arrives during teardown. saveIfPending then starts
	 * the saver before cacheMap is nulled; startSaver registers the map in the static registry, so
	 * the saver can still reach it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfPending();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Adds nothing beyond the base class.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. An empty or missing FILENAME for save and load falls back
	 * to currentFilename. START_NOT_STICKY tells the system not to restart the service after it is
	 * killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		String action = intent.getAction();

		if (action.equals("com.selberia.radioAcidJazz.AudioCache.action.START")) {
			// Does nothing other than start the service.
		} else if (action.equals("com.selberia.radioAcidJazz.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			boolean onlyIfChange = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, a last update at 500 ms and a last save at 800 ms mean no
			// save starts.
			if (!onlyIfChange || isPendingSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.selberia.radioAcidJazz.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals("com.selberia.radioAcidJazz.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.selberia.radioAcidJazz.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.selberia.radioAcidJazz.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FROM_URI");
			deleteItem(key);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles loader results. The MERGE_AND_DELETE extra separates merge loads, which go through
	 * switchToMap, from ordinary loads. An ordinary load's result is applied only for the current
	 * file and otherwise just frees the loading slot.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			boolean loadAndDelete;
			if ("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					// If the loader returned a map, merge the current map into it.
					loadAndDelete = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.MERGE_AND_DELETE", false);
					if (loadAndDelete) {
						if (switchToMap(filename)) {
							markUpdated();
							broadcastLoaded(filename);
						}
					} else {
						// Select the loaded map if it is for the current filename.
						if (filename.equals(currentFilename)) {
							// With merge set, the map now registered under filename absorbs the
							// previously current map, keeping changes made while the load ran.
							selectCacheFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
							markUpdated();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			} else if ("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
				loadAndDelete = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.MERGE_AND_DELETE", false);
				// For a merge load, a missing file is only recorded as not found; for an ordinary
				// load, ERROR is sent only when it is the file being loaded.
				if (loadAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.selberia.radioAcidJazz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
				loadAndDelete = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.MERGE_AND_DELETE", false);
				// Errors on merge loads are ignored.
				if (!loadAndDelete) {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the file being saved. Every outcome frees the saving slot and
	 * starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.selberia.radioAcidJazz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					// The save stamp is taken when the result arrives, so any update after this
					// instant makes a save pending again.
					markSaved();
					broadcastSaved(filename);
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.selberia.radioAcidJazz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.selberia.radioAcidJazz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

		/**
		 * Tells listeners that the named file was written.
		 */
		void broadcastSaved(String filename) {
			Intent intent = new Intent();
			intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selberia.radioAcidJazz.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Handles FileDownloader events. forCurrentFile comes from the AUDIO_CACHE_FILENAME extra that
	 * download() attached, and each event is applied only if it is for the current file or its key
	 * is in the current map. A null cacheMap is not checked here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Determine if the event applies to the current cache file.
			String filename = intent.getStringExtra("com.selberia.radioAcidJazz.extra.AUDIO_CACHE_FILENAME");
			// A missing extra counts as another file.
			boolean forCurrentFile = (filename != null) && filename.equals(currentFilename);
			String key;
			String path;
			if ("com.selberia.radioAcidJazz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					// Do nothing unless the event is for the current file or the item is in the cache map.
					if (forCurrentFile || cacheMap.hasItem(key)) {
						path = intent.getStringExtra("com.selberia.radioAcidJazz.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
						// A download already running elsewhere is tracked as pending and counted, so
						// its later result clears the entry and lowers the count it raised.
						if (!isPendingDownload(key)) {
							activeDownloads += 1;
						}
						addPendingDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.selberia.radioAcidJazz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					// Do nothing unless the event is for the current file or the item is in the cache map.
					if (forCurrentFile || cacheMap.hasItem(key)) {
						path = intent.getStringExtra("com.selberia.radioAcidJazz.extra.TO_PATH");
						// A finished download is pinned; deleteItem unpins it again.
						cacheMap.setPinned(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Nothing to be done.
								}
							}
						}
						// Read before removePendingDownload, since removing the key would make
						// isPendingDownload false.
						boolean pendingDownload = forCurrentFile || isPendingDownload(key);
						removePendingDownload(key);
						broadcastDownloaded(key, path);
						// Only mark the download as done if it originated in this instance,
						// so as not to mess up the notification.
						if (pendingDownload) {
							finishDownload();
						}
					}
					// If the download was not for the current cache file, pass it on to AudioCacheUpdater.
					if (!forCurrentFile) {
						path = intent.getStringExtra("com.selberia.radioAcidJazz.extra.TO_PATH");

						sendDownloadedToUpdater(filename, key, path, intent);
					}
				}
			} else if ("com.selberia.radioAcidJazz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					// Do nothing unless the event is for the current file or the item is in the cache map.
					if (forCurrentFile || cacheMap.hasItem(key)) {
						long bytes = intent.getLongExtra("com.selberia.radioAcidJazz.extra.PROGRESS_BYTES", 0);
						long bytesTotal = intent.getLongExtra("com.selberia.radioAcidJazz.extra.TOTAL_BYTES", 0);
						String currentFileName = null;
						String pathName = intent.getStringExtra("com.selberia.radioAcidJazz.extra.TO_PATH");
						if (pathName != null) {
							currentFileName = fileNameOf(pathName);
						}
						if (currentFileName == null) {
							currentFileName = "";
						}
						// Uses the foreground notification id, so notify() replaces the
						// notification shown by download().
						Notification notification = getNotificationBuilder()
								.setContentText(currentFileName)
								.setProgress((int) bytesTotal, (int) bytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.selberia.radioAcidJazz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					// Do nothing unless the event is for the current file or the item is in the cache map.
					if (forCurrentFile || cacheMap.hasItem(key)) {
						// The count is lowered only when this download was counted, so a cancel
						// for an untracked download leaves the notification alone.
						cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
						if (forCurrentFile || isPendingDownload(key)) {
							removePendingDownload(key);
							finishDownload();
						}
					}
				}
			} else if ("com.selberia.radioAcidJazz.FileDownloader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					// Do nothing unless the event is for the current file or the item is in the cache map.
					if (forCurrentFile || cacheMap.hasItem(key)) {
						cacheMap.setStatus(key, CacheItem.Status.ERROR);
						// A non-empty message is forwarded with the key; otherwise the generic
						// error without a key is sent.
						String errorMessage = intent.getStringExtra("com.selberia.radioAcidJazz.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.selberia.radioAcidJazz.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.selberia.radioAcidJazz.extra.FILE", key);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (forCurrentFile || isPendingDownload(key)) {
							removePendingDownload(key);
							finishDownload();
						}
					}
				}
			}
		}

		/**
		 * Tells listeners that the key is now downloading to the given path.
		 */
		final void broadcastDownloading(String key, String path) {
			Intent intent = new Intent();
			intent.setAction("com.selberia.radioAcidJazz.AudioCache.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selberia.radioAcidJazz.extra.FROM_URI", key);
			intent.putExtra("com.selberia.radioAcidJazz.extra.TO_PATH", path);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Handles results from AudioCacheUpdater for downloads forwarded by sendDownloadedToUpdater.
	 * The key is read from the KEY extra. Only keys still pending lower the download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key;
			String path;
			if ("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					path = intent.getStringExtra("com.selberia.radioAcidJazz.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.selberia.radioAcidJazz.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Nothing to be done.
							}
						}
					}
					// If the downloader receiver already removed and finished this key, it is no
					// longer pending here, so the count is not lowered twice.
					boolean pendingDownload = isPendingDownload(key);
					removePendingDownload(key);
					broadcastDownloaded(key, path);
					// Only mark the download as done if it originated in this instance,
					// so as not to mess up the notification.
					if (pendingDownload) {
						finishDownload();
					}
				}
			} else if ("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Only mark the download as done if it originated in this instance,
					// so as not to mess up the notification.
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			} else if ("com.selberia.radioAcidJazz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.selberia.radioAcidJazz.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Only mark the download as done if it originated in this instance,
					// so as not to mess up the notification.
					if (isPendingDownload(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			}
		}
	}
}
