package com.mivorio.dev614087.app1005583;

import com.mivorio.dev614087.app1005583.CacheItem.CacheState;

/**
 * What a bound client may change in the current cache map. Keys are the audio URLs.
 */
public interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String key, CacheState status);
	}

	void setCurrentFile(String filename);

	// The flag is the entry's cached flag.
	void setItemFlag(String key, boolean cached);

	void setItemStatus(String key, CacheState status);

	void setItemProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheState status);

	boolean downloadFile(String fromUrl);
}
