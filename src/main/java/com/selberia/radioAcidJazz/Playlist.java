package com.selberia.radioAcidJazz;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of AudioItems with its play order, repeat mode and current index. PlaylistExpander builds
 * one from the station arrays; PlaylistFile keeps one as JSON in the app's files folder.
 */
public class Playlist {
	public enum Order { SEQUENTIAL, SHUFFLE }

	public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum Advance { MANUAL, AUTOMATIC }

	/** Shared by every shuffle; ensureInitialized sets it up. */
	private static Random random;

	public List<AudioItem> items = new ArrayList<AudioItem>();
	/** A permutation of the item indices: the play order while order is SHUFFLE. */
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	public int startIndex;
	public String playlistId;
	/** The assets folder that asset items lie in. */
	public String folder;
	public String sourcePath;
	public String title;
	public String description;
	public String category;
	public String service;
	public String ownerClassName;
	public Order order;
	public Repeat repeat;
	public ExpandMode expandMode;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;

	private Playlist() {
	}

	/** The playlist a PlaylistFile has loaded; data the file lacks or cannot hold throws IOException. */
	public Playlist(PlaylistFile file, Context context) throws IOException {
		try {
			JSONObject json = file.json;
			playlistId = json.optString("playlistId", null);
			folder = json.optString("folder", null);
			sourcePath = json.optString("sourcePath", null);
			title = json.optString("title", null);
			description = json.optString("description", null);
			category = json.optString("category", null);
			service = json.optString("service", null);
			ownerClassName = json.optString("ownerClassName", null);
			expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			order = Order.valueOf(json.getString("order"));
			repeat = Repeat.valueOf(json.getString("repeat"));
			startIndex = json.getInt("startIndex");
			currentIndex = json.getInt("currentIndex");
			JSONArray list = json.getJSONArray("shuffleOrder");
			for (int i = 0; i < list.length(); i++) {
				shuffleOrder.add(list.getInt(i));
			}
			list = json.getJSONArray("items");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				items.add(item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			// IllegalArgumentException: a name that is no constant of its enum.
			throw new IOException(e);
		}
	}

	/** Null values are left out. */
	private JSONObject toJson() throws JSONException {
		JSONArray list = new JSONArray();
		for (AudioItem item : items) {
			list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("artist", item.artist).put("album", item.album).put("year", item.year)
					.put("description", item.description).put("type", item.type.name()));
		}
		return new JSONObject().put("playlistId", playlistId).put("folder", folder)
				.put("sourcePath", sourcePath).put("title", title).put("description", description)
				.put("category", category).put("service", service).put("ownerClassName", ownerClassName)
				.put("expandMode", expandMode.name()).put("order", order.name()).put("repeat", repeat.name())
				.put("startIndex", startIndex).put("currentIndex", currentIndex)
				.put("shuffleOrder", new JSONArray(shuffleOrder)).put("items", list);
	}

	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/** Whether the context's playlist is one the playlist manager keeps: the app holds its station arrays. */
	public static boolean isStored(Context context) {
		return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files",
				"array", context.getPackageName()) != 0;
	}

	/** -1 when there is none. */
	public int currentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem currentItem() {
		return itemAt(currentIndex);
	}

	public int size() {
		return items.size();
	}

	/** The same playlist: the same playlistId. */
	public boolean sameAs(Playlist other) {
		return (other != null) && ObjectUtils.equal(playlistId, other.playlistId);
	}

	public boolean canModify(int index) {
		return index == currentIndex;
	}

	/** The audio cache's key of the item. */
	public String itemKey(int index) {
		return items.get(index).uri;
	}

	/** Moves back one track in play order; returns the new index, or -1 when there is nowhere to go. */
	public int previous() {
		return moveTo(positionOf(currentIndex) - 1);
	}

	/**
	 * Moves on one track in play order; returns the new index, or -1 when there is nowhere to go.
	 * ONE_TRACK keeps the track only when it ended by itself (AUTOMATIC).
	 */
	public int advance(Advance advance) {
		if ((repeat == Repeat.ONE_TRACK) && (advance == Advance.AUTOMATIC) && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		return moveTo(positionOf(currentIndex) + 1);
	}

	/** The index's place in play order; -1 for none. */
	private int positionOf(int index) {
		return (order == Order.SHUFFLE) ? shuffleOrder.indexOf(index) : index;
	}

	/** Past either end it wraps round unless repeat is OFF, which leaves the index and returns -1. */
	private int moveTo(int position) {
		int size = items.size();
		if ((position < 0) || (position >= size)) {
			if ((repeat == Repeat.OFF) || (size == 0)) {
				return -1;
			}
			position = (position < 0) ? size - 1 : 0;
		}
		currentIndex = (order == Order.SHUFFLE) ? shuffleOrder.get(position) : position;
		return currentIndex;
	}

	/** A playlist kept as JSON in the app's files folder. */
	public static class PlaylistFile {
		public enum LoadState { LOADING, PARSING, DONE, CANCELLED }

		/** When the file was saved, in ms since the epoch. */
		public long timestamp;
		/** Another thread may set CANCELLED; load then stops and keeps it. */
		public volatile LoadState loadState;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		/** A missing file throws FileNotFoundException, text that is not the JSON form an IOException. */
		public void load(Context context, String filename) throws IOException {
			loadState = LoadState.LOADING;
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n; !isCancelled() && ((n = in.read(buffer)) != -1); ) {
					text.write(buffer, 0, n);
				}
			}
			if (isCancelled()) {
				return;
			}
			loadState = LoadState.PARSING;
			try {
				json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			if (!isCancelled()) {
				loadState = LoadState.DONE;
			}
		}

		public void save(Context context, String filename) throws IOException {
			timestamp = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/** Builds a playlist from station arrays. */
	public static class PlaylistExpander {
		public enum ExpandState { EXPANDING, BUILDING, DONE, CANCELLED }

		/** "folder/name": the playlist's sourcePath; its folder part is the default folder. */
		public String playlistPath;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public Order order = Order.SEQUENTIAL;
		public Repeat defaultRepeat = Repeat.OFF;
		public String ownerName;
		public String folder;
		public String title;
		public String description;
		public String category;
		/** Another thread may cancel(); expanding then stops and the state stays CANCELLED. */
		public volatile ExpandState expandState;
		private String playlistId;
		private String service;
		private Context context;
		private List<AudioItem> items = new ArrayList<AudioItem>();

		/** The context's own playlist: its id is playlistPath and the context's class owns it. */
		public PlaylistExpander(Context context) {
			ownerName = context.getClass().getName();
		}

		public PlaylistExpander(String playlistId, String service) {
			this.playlistId = playlistId;
			this.service = service;
		}

		/**
		 * build() then first expands the folder's station arrays ("<folder>_track_files", _titles,
		 * _descriptions, _types) from the context's resources, if it holds them.
		 */
		public PlaylistExpander withContext(Context context) {
			this.context = context;
			return this;
		}

		/** Adds one item a file; types holds AudioItem.Type names. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			setState(ExpandState.EXPANDING);
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			String dir = folder;
			if ((dir == null) && (playlistPath != null)) {
				dir = playlistPath.substring(0, Math.max(0, playlistPath.lastIndexOf('/')));
			}
			if ((context != null) && (array(dir + "_track_files") != 0)) {
				Resources res = context.getResources();
				expand(res.getStringArray(array(dir + "_track_files")), res.getStringArray(array(dir + "_track_titles")),
						res.getStringArray(array(dir + "_track_descriptions")), res.getStringArray(array(dir + "_track_types")));
			}
			setState(ExpandState.BUILDING);
			Playlist playlist = new Playlist();
			playlist.playlistId = (playlistId != null) ? playlistId : playlistPath;
			playlist.sourcePath = playlistPath;
			playlist.folder = dir;
			playlist.title = title;
			playlist.description = description;
			playlist.category = category;
			playlist.service = service;
			playlist.ownerClassName = ownerName;
			playlist.expandMode = expandMode;
			playlist.order = order;
			playlist.repeat = defaultRepeat;
			playlist.items = items;
			ensureInitialized();
			for (int i = 0; i < items.size(); i++) {
				playlist.shuffleOrder.add(i);
			}
			Collections.shuffle(playlist.shuffleOrder, random);
			if (playlist.isValidIndex(playlist.startIndex)) {
				playlist.currentIndex = playlist.startIndex;
			}
			setState(ExpandState.DONE);
			return playlist;
		}

		private int array(String name) {
			return context.getResources().getIdentifier(name, "array", context.getPackageName());
		}

		public void cancel() {
			expandState = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return expandState == ExpandState.CANCELLED;
		}

		private void setState(ExpandState state) {
			if (!isCancelled()) {
				expandState = state;
			}
		}
	}
}
