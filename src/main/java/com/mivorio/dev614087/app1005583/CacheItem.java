package com.mivorio.dev614087.app1005583;

/**
 * A copy of one cache entry as AudioCacheMap.getItem returns it.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	// True when the file at filePath holds the downloaded audio.
	public boolean pinned;
	public String filePath;
	public CacheState state;

	CacheItem(boolean pinned, String filePath, CacheState state) {
		this.pinned = pinned;
		this.filePath = filePath;
		this.state = state;
	}

	public static CacheItem empty() {
		return new CacheItem(false, "", CacheState.NONE);
	}
}
