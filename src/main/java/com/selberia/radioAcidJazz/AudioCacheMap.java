package com.selberia.radioAcidJazz;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the item's URI), oldest first. Past limit items the oldest
 * unpinned item is dropped, its file deleted and mapListener told. Setters add a missing item.
 * Synchronized, because the saver and updater services use maps on their own threads.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onItemRemoved(String key, String path, boolean deleted);
	}

	/**
	 * A shared placeholder that holds nothing.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Written first in a cache file, followed by the item count and, per item, key, file name,
	 * status name, pinned and progress.
	 */
	private static final int FILE_VERSION = 1;

	MapListener mapListener;
	StatusListener statusListener;
	private final int limit;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int limit, MapListener mapListener) {
		this.limit = limit;
		this.mapListener = mapListener;
	}

	/**
	 * The item for key, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isStored(String key) {
		return getFileName(key).length() > 0;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The item's file in the cache directory, or "" when it has no file name.
	 */
	public synchronized String getFilePath(String key) {
		String fileName = getFileName(key);
		return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setPinned(String key, boolean pinned) {
		obtain(key).pinned = pinned;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
		obtain(key).progress = progress;
		setStatus(key, status);
	}

	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	/**
	 * The last path segment of the key's URI ("download" if it has none), with "-1", "-2", ...
	 * put before the extension while another key holds that name. Names are compared without
	 * regard to case, as the device's shared storage does.
	 */
	public synchronized String generateFileName(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = "download";
		}
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String candidate = name;
		for (int n = 1; isNameTaken(candidate, key); n++) {
			candidate = base + "-" + n + extension;
		}
		return candidate;
	}

	private boolean isNameTaken(String fileName, String key) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && entry.getValue().fileName.equalsIgnoreCase(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The app's downloads folder on external storage, "" while that storage is not mounted.
	 */
	public String getDirectory() {
		File dir = RadioApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		return (dir != null) ? dir.getAbsolutePath() : "";
	}

	/**
	 * Copies other's items into this map. Where both hold a key, other's item wins: callers pass
	 * the map in use, which is newer than the one read from a file.
	 */
	public void mergeFrom(AudioCacheMap other) {
		LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
		synchronized (this) {
			items.putAll(copies);
			trim(null);
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim(key);
		}
		return item;
	}

	/**
	 * Drops the oldest unpinned items, other than keep, while the map is over its limit.
	 */
	private void trim(String keep) {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while ((items.size() > limit) && iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			CacheItem item = entry.getValue();
			if (!item.pinned && !entry.getKey().equals(keep)) {
				iterator.remove();
				if (item.fileName.length() > 0) {
					File file = new File(getDirectory(), item.fileName);
					boolean deleted = !file.exists() || file.delete();
					if (mapListener != null) {
						mapListener.onItemRemoved(entry.getKey(), file.getPath(), deleted);
					}
				}
			}
		}
	}

	/**
	 * Replaces the file's content with this map, in one step: a failed write leaves the old file.
	 */
	public synchronized void write(File file) throws IOException {
		AtomicFile atomicFile = new AtomicFile(file);
		FileOutputStream stream = atomicFile.startWrite();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			out.writeInt(FILE_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.pinned);
				out.writeInt(item.progress);
			}
			out.flush();
			atomicFile.finishWrite(stream);
		} catch (IOException e) {
			atomicFile.failWrite(stream);
			throw e;
		}
	}

	/**
	 * Adds the items written by write(File). A missing file throws FileNotFoundException, a
	 * damaged one IOException.
	 */
	public synchronized void read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
		try {
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown cache file version: " + file);
			}
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				try {
					item.status = CacheItem.Status.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException("Unknown status in " + file, e);
				}
				item.pinned = in.readBoolean();
				item.progress = in.readInt();
				items.put(key, item);
			}
			trim(null);
		} finally {
			in.close();
		}
	}
}
