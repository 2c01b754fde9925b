package com.mivorio.dev614087.app1005583;

import android.webkit.URLUtil;

import com.mivorio.dev614087.app1005583.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by audio URL: status, cached flag, file path and playback progress. Holds at most
 * capacity entries; adding one more drops the least recently used entry and deletes its file.
 * Called from the main thread and from background tasks, so access is synchronized.
 */
public class AudioCacheMap {

	public interface RemoveListener {
		void onRemoveResult(String key, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// Set by AudioCacheService.onCreate; the map itself has no Context.
	private static String directory = "";

	static void setDirectory(String dir) {
		directory = dir;
	}

	private static final class Entry {
		CacheState state = CacheState.NONE;
		boolean cached;
		String path = "";
		int progress;
	}

	private final int capacity;
	// Access order, so the first entry is the least recently used.
	private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);
	public AudioCacheApi.StatusListener statusListener;
	public RemoveListener removeListener;

	public AudioCacheMap(int capacity, RemoveListener removeListener) {
		this.capacity = capacity;
		this.removeListener = removeListener;
	}

	private Entry getOrCreate(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
			evict();
		}
		return entry;
	}

	private void evict() {
		Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
		while (entries.size() > capacity && it.hasNext()) {
			Map.Entry<String, Entry> eldest = it.next();
			it.remove();
			String path = eldest.getValue().path;
			if (path.length() > 0) {
				File file = new File(path);
				boolean success = !file.exists() || file.delete();
				if (removeListener != null)
					removeListener.onRemoveResult(eldest.getKey(), path, success);
			}
		}
	}

	/**
	 * Takes in the other map's entries; where both hold a key, the other map's entry wins.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		if (other == null || other == this) return;
		synchronized (other) {
			for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
				Entry entry = getOrCreate(e.getKey());
				entry.state = e.getValue().state;
				entry.cached = e.getValue().cached;
				entry.path = e.getValue().path;
				entry.progress = e.getValue().progress;
			}
		}
	}

	public synchronized void setFlag(String key, boolean cached) {
		getOrCreate(key).cached = cached;
	}

	public void setStatus(String key, CacheState status) {
		synchronized (this) {
			getOrCreate(key).state = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		getOrCreate(key).progress = progress;
	}

	public void setProgressStatus(String key, int progress, CacheState status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized CacheState getStatus(String key) {
		Entry entry = entries.get(key);
		return entry != null ? entry.state : CacheState.NONE;
	}

	public synchronized boolean isCached(String key) {
		Entry entry = entries.get(key);
		return entry != null && entry.cached;
	}

	public synchronized boolean hasItem(String key) {
		return entries.containsKey(key);
	}

	/**
	 * The entry's file path, or "" for an unknown key. The audio screens also pass an entry's path
	 * back in: a local path that is not a key stands for itself.
	 */
	public synchronized String getFilePath(String key) {
		Entry entry = entries.get(key);
		if (entry != null) return entry.path;
		return key != null && key.startsWith("/") ? key : "";
	}

	public synchronized String getFileName(String key) {
		Entry entry = entries.get(key);
		return entry != null ? AudioCacheService.getFileNameOnly(entry.path) : "";
	}

	public synchronized CacheItem getItem(String key) {
		Entry entry = entries.get(key);
		return entry != null ? new CacheItem(entry.cached, entry.path, entry.state) : CacheItem.empty();
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * Where the download for key is written: its final place in the cache directory. The URL's
	 * hash keeps tracks with the same file name apart.
	 */
	public String getPendingPath(String key) {
		return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
	}

	public synchronized void setPath(String key, String path) {
		getOrCreate(key).path = path != null ? path : "";
	}

	/**
	 * Writes the entries, least recently used first, so read restores the same order.
	 */
	public synchronized void write(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(entries.size());
		for (Map.Entry<String, Entry> e : entries.entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue().state.name());
			out.writeBoolean(e.getValue().cached);
			out.writeUTF(e.getValue().path);
			out.writeInt(e.getValue().progress);
		}
		out.flush();
	}

	public static AudioCacheMap read(InputStream stream, int capacity) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			Entry entry = map.getOrCreate(in.readUTF());
			entry.state = CacheState.valueOf(in.readUTF());
			entry.cached = in.readBoolean();
			entry.path = in.readUTF();
			entry.progress = in.readInt();
		}
		return map;
	}
}
