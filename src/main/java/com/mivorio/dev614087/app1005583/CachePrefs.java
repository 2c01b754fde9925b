package com.mivorio.dev614087.app1005583;

/**
 * The cache settings. The app has no settings screen for them, so local caching and downloads
 * are always on.
 */
public final class CachePrefs {

	private CachePrefs() {
	}

	public static boolean isLocalCacheEnabled() {
		return true;
	}

	public static boolean isDownloadEnabled() {
		return true;
	}

	// Checked by the cache service before it downloads or deletes.
	public static boolean canDownload() {
		return isDownloadEnabled();
	}
}
