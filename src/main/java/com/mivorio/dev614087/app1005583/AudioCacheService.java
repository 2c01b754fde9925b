/*
 * Keeps an in-memory map of audio cache entries, keyed by download URL, for the cache file
 * currently selected, and reports every change as a local broadcast. Downloads go to the
 * FileDownloader service. Reading, writing and updating named cache files go to the
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Four receivers registered in
 * onCreate take those services' result broadcasts and update the current map, the set of pending
 * downloads and a count of foreground requests. When that count drops to zero, the service saves
 * if anything changed and leaves the foreground. Maps are also kept in a static registry by cache
 * file name, so a finished load can hand its map back and setCurrentFile can switch between maps.
 * Comparing lastChangeTime with lastSaveTime decides whether a save is needed.
 */
package com.mivorio.dev614087.app1005583;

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

import com.mivorio.dev614087.app1005583.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query or update is passed to the map in cache. When cache is null, which it
 * is after onDestroy, the queries return false, "" or CacheItem.empty() and the setters do
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Rises by one for each startForeground call made by download. It falls by one when a tracked
	 * download is reported downloaded, cancelled or failed. It is clamped at zero, and reaching
	 * zero runs saveIfChanged and stopForeground(true).
	 */
	private int foregroundCount;
	/**
	 * Size argument passed to each AudioCacheMap constructor in this service.
	 */
	static int getDefaultCacheSize() {return 1024;}
	
	/**
	 * Keys whose download was started by download or reported as DOWNLOADING. The set is created
	 * lazily and set back to null whenever it empties, so null means nothing is pending;
	 * isPendingDownload accounts for that.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Name of the cache file that the current map belongs to, empty until setCurrentFile picks
	 * one. Downloads are tagged with it so the receivers can tell whether a result belongs to the
	 * current map.
	 */
	private String currentFilename = "";
	/**
	 * Name of the save in flight. startSave sets it, and any saver result for that name clears it;
	 * a second save of the same name is refused while it is set. It is null until onCreate sets it
	 * to "".
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight. loadFile sets it, and a LOADED, CANCELLED, FILE_NOT_FOUND or
	 * ERROR result for that name clears it, so a repeated loadFile call for that name is ignored
	 * until then.
	 */
	private String loadingFilename;
	/**
	 * When this is non-empty after a save result arrives, the saver receiver loads that file and
	 * clears the field; loadFile also clears it when it loads the same name.
	 */
	private String pendingFilename = "";

	/**
	 * Records that a cache file was found missing, as key "notfound_" + filename set to true in
	 * the private preferences file named after this class. apply writes it in the background. Null
	 * or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		String notFoundKey = "notfound_"+filename;
		editor.putBoolean(notFoundKey, true);
		editor.apply();        
	}	
	
	/**
	 * Reads the flag that markNotFound writes. It is false for null or empty names and for names
	 * never marked, so mergeAndDelete only skips names the loader has reported missing.
	 */
	private static boolean isNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return false;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if (prefs == null) return false;
		String notFoundKey = "notfound_"+filename;
		return prefs.getBoolean(notFoundKey, false);
	}

	/**
	 * Every call must be matched by one decrement when its download ends, or the service would
	 * stay in the foreground. All calls use one notification id, so later calls replace the same
	 * notification.
	 */
	private void showForegroundNotification(Notification notification) {
    	foregroundCount++;
    	startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Built once and reused, so that progress updates change one notification rather than posting
     * new ones. The channel id "audio_cache" matches the channel created in onCreate on API 26 and
     * up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
    	if (notificationBuilder == null)
    	{
    		notificationBuilder =
	    	    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
			    .setSmallIcon(android.R.drawable.stat_sys_download)
			    .setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
    	}
    	return notificationBuilder;
    }
    
    /**
     * Adding a key that is already present leaves the set unchanged, so re-reported downloads are
     * not counted twice.
     */
    private void addPendingDownload(String filename){
    	if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
    	pendingDownloads.add(filename);
    }
    
	/**
	 * Returns the text after the last '/' or, if there is none, after the last '\\'. For example
	 * "a/b/c.mp3" gives "c.mp3", "c.mp3" is returned as is, and null gives "".
	 */
	static String getFileNameOnly(String s) {
		if (s == null) return "";
		int index = s.lastIndexOf('/');
		if (index < 0) index = s.lastIndexOf('\\');
		if (index >= 0) s = s.substring(index + 1);
		return s;
	}
    /**
     * The broadcast helpers send through LocalBroadcastManager, so only receivers registered in
     * this process get them. Each intent carries CATEGORY_DEFAULT, which a receiving filter must
     * also list.
     */
    final void broadcastDownloaded(String key, String path){
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", key);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String path){
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", key);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String key, String path){
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", key);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The key goes in the FILE extra and the text in ERROR_MESSAGE. broadcastError below sends the
     * same action with an empty FILE and no message, for failures that gave no text.
     */
    final void broadcastErrorMessage(String key, String msg){
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE", msg);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.FILE", key);
    	localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);	
    }
    /**
     * Loaded and cancelled broadcasts carry a cache file name, not a download key.
     */
    final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);	
    }
    final void broadcastCancelled(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
    	localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * AudioCacheMap calls this back with the result of removing an entry's file. Success becomes a
     * DELETED broadcast and failure an ERROR broadcast with a formatted message. The same listener
     * is attached to every map this service creates or adopts.
     */
    private AudioCacheMap.RemoveListener removeListener = new AudioCacheMap.RemoveListener() {
    	@Override
		public void onRemoveResult(String key, String filePath, boolean success){
	        if (success) 
	        	AudioCacheService.this.broadcastDeleted(key, filePath);
	        else
	        	AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
		}
    };

	/**
	 * Field initializers run in text order when the object is constructed, before onCreate.
	 * removeListener is declared above, so it is already set here; placing this line above it
	 * would pass null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), removeListener);
    
    /**
     * Static, so maps outlive a single service instance and can be reused when it is recreated in
     * the same process. The ConcurrentHashMap is created on the first putCache call. Passing a
     * null map removes the name, and an empty name is ignored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void putCache(String filename, AudioCacheMap cache) {
    	if (filename == null || filename.length() <= 0) return;
    	if (cacheMaps == null)
    		cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
    	if (cache != null)
    		cacheMaps.put(filename, cache);
    	else
    		cacheMaps.remove(filename);
    }
    /**
     * Returns null for a null or empty name, before any putCache call, or for a name never
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
    	return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }
    private void saveCache(String filename) {
    	startSave(filename, cache);
    }
    
    /**
     * Both times start at 0, so this is false until a status change, load or merge stamps
     * lastChangeTime. For example, a change at 5000 ms after a save confirmed at 4000 ms gives
     * true.
     */
    private boolean hasUnsavedChanges() {
    	return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Registers the current map under its name before saving, so a later selectCache of that name
     * reuses it rather than loading again.
     */
    private void saveCurrent() {
    	putCache(currentFilename, cache);
    	saveCache(currentFilename);
    }
    
    /**
     * With no registered map, a fresh map is registered (holding the current map's entries when
     * merge is true) and filled asynchronously by loadFile. The loader's LOADED broadcast then
     * comes back here with merge true. Otherwise the registered map is reused and rebound to this
     * service's listeners, which onDestroy clears.
     */
    private void selectCache(String filename, boolean merge) {
        // A registered map means an earlier load or save already produced this file's entries, so
        // no load is started.
        AudioCacheMap tempCache = getCache(filename);
        if (tempCache == null) {
            AudioCacheMap gathered = cache;
            // The new map replaces cache at once, so setters called before the load returns write
            // into it. The LOADED path later merges them into the loaded map.
            cache = new AudioCacheMap(getDefaultCacheSize(), removeListener);
            if (merge) cache.mergeFrom(gathered);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            this.loadFile(filename);
        } else {
            tempCache.removeListener = removeListener;
            tempCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && cache != null && tempCache != cache) {
                tempCache.mergeFrom(cache);
            }
            cache = tempCache;
        }
        currentFilename = filename;
    }
    
    /**
     * Switching from no file to a first file merges the entries gathered so far into that file's
     * map. Switching between two named files saves the old map first and does not merge. For
     * example, with currentFilename "" a call with "a" runs selectCache("a", true); a later call
     * with "b" saves "a" and runs selectCache("b", false). The same name returns early, and when
     * cache is null the new file's map is selected without a merge.
     */
    @Override
    public final void setCurrentFile(String filename) {
    	if (filename.length() <= 0) 
    		return;
        if (cache != null) {
            if (filename.equals(currentFilename)) 
            	return;
            if (currentFilename == null || currentFilename.length() <= 0) 
            	selectCache(filename, true);
            else {
                saveCurrent();
                selectCache(filename, false);
            }
        } else {
            selectCache(filename, false);
        }
    }

    /**
     * Status changes made here reach statusListener only through the map, which calls it once it
     * is attached.
     */
    @Override
    public final void setItemFlag(String key, boolean cached) {
        if (cache != null) cache.setFlag(key, cached);
    }

    @Override
    public final void setItemStatus(String key, CacheState status) {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheState status) {
        if (cache != null) cache.setProgressStatus(key, progress, status);
    }

    /**
     * A plain request: the cached check applies, there is no autoplay and no play intent.
     */
    @Override
    public final boolean downloadFile(String fromUrl) {
        return download(fromUrl, false, false, null);
    }

    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending or already cached with an existing file, or
     * once the download has been handed to FileDownloader. Returns false for a null map, a null or
     * empty key, or when CachePrefs.canDownload() refuses.
     */
    public final boolean download(String key, boolean overwrite, boolean playWhenReady, PendingIntent playIntent) {
    	if (isPendingDownload(key)) return true;
        if (cache == null || key == null || key.length() <= 0) return false;
        if (!overwrite && cache.isCached(key)) {
            String path = cache.getFilePath(key);
            // If the entry is flagged cached but its file is gone, the code falls through and
            // downloads again.
            if (new File(path).exists()) {
            	cache.setStatus(key, CacheState.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        if (CachePrefs.canDownload()) {
    		// Enters the foreground before starting the download. This call raises
    		// foregroundCount, which the result receivers later lower.
    		showForegroundNotification(getNotificationBuilder().setContentText("").build());
        	cache.setStatus(key, CacheState.QUEUED);
        	File dir = new File(cache.getDirectory());
        	// Creates the cache directory and any parent directories on first use.
        	if (!dir.exists()) dir.mkdirs();
        	// The entry's path is set to its pending path before getFilePath is read below, so
        	// TO_PATH names that pending path. Swapping these steps would send the old path.
        	cache.setPath(key, cache.getPendingPath(key));
    		Intent downloadIntent = new Intent(this, FileDownloader.class);
    		downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", key);
    		downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH", cache.getFilePath(key));
    		downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.ACCEPT_HEADER", "audio/*");
    		downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", playWhenReady);
    		// Tags the download with the cache file current now. If another file is selected
    		// before the download finishes, the receiver treats the result as not current and
    		// passes it to AudioCacheUpdater.
    		downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUDIO_CACHE_FILENAME", currentFilename);
    		downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.TIMESTAMP", System.currentTimeMillis());
    		if (playIntent != null)
    			downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY_INTENT", playIntent);
    		// The overwrite argument only decides whether the cached check above is skipped; the
    		// downloader always receives false here.
    		downloadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.mivorio.dev614087.app1005583.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
    		startService(downloadIntent);
            // Added after the service starts. From then on, repeated requests for this key return
            // true at the first line.
            addPendingDownload(key);
            return true;
        }
        return false;
    }

    public final boolean hasItem(String key) {
	    return cache != null && cache.hasItem(key);
    }
    public final boolean isCached(String key){
	    return cache != null && cache.isCached(key);
    }
    public final String getFilePath(String key){
	    return cache != null ? cache.getFilePath(key) : "";
    }
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final String getCacheDirectory(){
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set. The LOADED
     * handler then merges the current map into that file's map, adopts it, deletes the old file
     * and marks its name as not found. Empty names, names already marked not found and the current
     * file are skipped.
     */
    public final void mergeAndDelete(String filename) {
	    if (filename.length() <= 0) return;
	    if (isNotFound(this, filename)) return;
	    if (filename.equals(currentFilename)) return;
	    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
	    loadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
	    loadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.MERGE_AND_DELETE", true);
   		startService(loadIntent);
    }

    /**
     * Returns false for a null map, a null or empty key, a key that is not cached, or when
     * downloads are not allowed. It returns true for a cached key even when its path is empty, in
     * which case nothing changes. An existing file is deleted in the background. A missing one
     * only has its flag cleared and its status set to READY, right away.
     */
    public final boolean deleteCachedFile(String key) {

	    if (cache == null || key == null || key.length() <= 0) return false;
        if (!CachePrefs.canDownload()) return false;
        if (cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (path == null || path.length() <= 0) {
                return true;
            }
            File file = new File(path);
            if (file.exists()) {
                // The callback runs later and reads the service's cache field at that time, not
                // the map current when the deletion began.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback(){
                    @Override
                    public void onResult(boolean result){
                    	if (result) {
                            cache.setFlag(key, false);
                            cache.setStatus(key, CacheState.READY);
                            broadcastDeleted(key, path);
                    	} else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    	}
                    }
                });
                task.execute(path);
            } else {
                cache.setFlag(key, false);
                cache.setStatus(key, CacheState.READY);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Only QUEUED or DOWNLOADING entries can be cancelled. The request goes to FileDownloader as a
     * CANCEL action, and the outcome comes back as its CANCELLED broadcast to
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key){
	    if (cache == null || key == null || key.length() <= 0) return;
		CacheState status = cache.getStatus(key);
    	if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING)
			return;
        Intent cancelIntent = new Intent("com.mivorio.dev614087.app1005583.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", key);
        cancelIntent.putExtra("com.mivorio.dev614087.app1005583.extra.TIMESTAMP", System.currentTimeMillis());
		cancelIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancelIntent);
    }

    
    /**
     * Attached to every map in use. It stamps lastChangeTime so saveIfChanged sees the change as
     * unsaved, broadcasts STATUS_CHANGE with the state's enum name, and then forwards the change
     * to listener when that is set.
     */
    private StatusListener statusListener = new StatusListener()
    {
		@Override
		public void onStatusChanged(String key, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
	    	Intent intent = new Intent();
	    	intent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.STATUS", status.name());
	    	intent.putExtra("com.mivorio.dev614087.app1005583.extra.FILE", key);
	    	localBroadcastManager.sendBroadcast(intent);
			if (listener != null) listener.onStatusChanged(key, status);
		}
    };

    private AudioCacheApi.StatusListener listener;
    
    /**
     * A result is handled when the download was tagged with the current cache file or when the
     * current map holds its key. Other results are ignored, except DOWNLOADED, which is also
     * passed on for the file it was tagged with.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
    	
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
                // Re-adds the key to the pending set, so a download reported here is tracked even
                // if this service instance did not start it.
                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH");
                    cache.setStatus(key, CacheState.DOWNLOADING);
                    addPendingDownload(key);
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.DOWNLOADING");
            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI", key);
                	broadcastIntent.putExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH", path);
                	localBroadcastManager.sendBroadcast(broadcastIntent); 
                }
            }
            if ("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (isCurrent || cache.hasItem(key)) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH");
                    cache.setFlag(key, true);
                    cache.setStatus(key, CacheState.DOWNLOADED);
                    // Only downloads that were pending or tagged with the current file lower
                    // foregroundCount, keeping it matched to the showForegroundNotification calls.
                    boolean hadPending = false;
                    // Sends the caller's play intent; an intent that has already been cancelled is
                    // ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isCurrent || isPendingDownload(key)) {
                        hadPending = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    if (hadPending) {
                	    AudioCacheService.this.foregroundCount--;
                        // Clamping to zero keeps untracked results from driving the count
                        // negative; at zero the map is saved if changed and the notification is
                        // removed.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                    	    AudioCacheService.this.saveIfChanged();
                	        stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is written into that file through
                // AudioCacheUpdater, even when the current map also holds the key.
                if (!isCurrent) {
                    String path = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH");
                    startSetDownloaded(filename, key, path, intent);
                }
                return;
            }
            if ("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.PROGRESS".equals(action)) {
		            String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
		            if (key == null || key.length() <= 0) return;
		            if (!isCurrent && !cache.hasItem(key)) return;
		            // Missing extras give 0. The byte counts are cast to int for the
		            // notification's progress bar, which is updated in place under the same id as
		            // the foreground notification.
		            long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app1005583.extra.PROGRESS_BYTES", 0L);
		            long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app1005583.extra.TOTAL_BYTES", 0L);
		            String path = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.TO_PATH");
		            String name = path != null ? getFileNameOnly(path) : "";
		            Notification notification = getNotificationBuilder().setContentText(name)
		                    .setProgress((int) totalBytes, (int) progressBytes, false).build();
		            notificationManager.notify(R.id.audio_download_notification, notification);
		            return;
            }
            if ("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.CANCELLED".equals(action)) {
		            String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
		            if (key == null || key.length() <= 0) return;
		            if (!isCurrent && !cache.hasItem(key)) return;
		            // No return closes this branch, but the ERROR check below cannot match the
		            // same action, so nothing more runs.
		            cache.setStatus(key, CacheState.CANCELLED);
		            if (isCurrent || isPendingDownload(key)) {
		                if (pendingDownloads != null) {
		                    pendingDownloads.remove(key);
		                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
		                }
		                AudioCacheService.this.foregroundCount--;
		                if (foregroundCount <= 0) {
		                    foregroundCount = 0;
		                    AudioCacheService.this.saveIfChanged();
		                    stopForeground(true);
		                }
		            }
            } 
            if ("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.ERROR".equals(action)) {
		            String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
		            if (key == null || key.length() <= 0) return;
		            if (!isCurrent && !cache.hasItem(key)) return;
		            // The message from the downloader is passed on when it has one; otherwise a
		            // bare ERROR broadcast is sent.
		            cache.setStatus(key, CacheState.ERROR);
		            String msg = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.ERROR_MESSAGE");
		            if (msg != null && msg.length() > 0) {
		            	broadcastErrorMessage(key, msg);
		            } else {
		                broadcastError();
		            }
		            if (isCurrent || isPendingDownload(key)) {
		                if (pendingDownloads != null) {
		                    pendingDownloads.remove(key);
		                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
		                }
		                AudioCacheService.this.foregroundCount--;
		                if (foregroundCount <= 0) {
		                    foregroundCount = 0;
		                    AudioCacheService.this.saveIfChanged();
		                    stopForeground(true);
		                }
		            }
			}
		}	
    }
    
    /**
     * Only results for the save in flight (savingFilename) are handled. Each of the three results
     * clears savingFilename and then starts the deferred load named in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
            	// Stamping the save time makes hasUnsavedChanges false until the next status
            	// change or load.
            	lastSaveTime = System.currentTimeMillis();
            	Intent broadcastIntent = new Intent();
            	broadcastIntent.setAction("com.mivorio.dev614087.app1005583.AudioCache.broadcast.SAVED");
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		broadcastIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
        		localBroadcastManager.sendBroadcast(broadcastIntent);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } 
            else if ("com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } 
            else if ("com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastError();
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
		}	
    }

    /**
     * Loader results come in two kinds. Ordinary loads apply only while their file is still
     * current. Loads flagged MERGE_AND_DELETE come from mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
            	if (filename == null || filename.length() <= 0) return;
                // Example: with "b" current, mergeAndDelete("a") ends here. The loader's map for
                // "a" is expected in the registry under "a". It receives the current entries,
                // becomes cache, and is registered under "b". The stored file for "a" is deleted,
                // and "a" is marked not found and dropped from the registry.
                if (intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap loadedCache = getCache(filename);
                        if (loadedCache != null) {
                            loadedCache.removeListener = removeListener;
                            loadedCache.statusListener = statusListener;
                            if (loadedCache != cache && cache != null) 
                                loadedCache.mergeFrom(cache);
                            cache = loadedCache;
                            putCache(currentFilename, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion result is not used.
                            File oldFile = getFileStreamPath(filename);
                            final String path = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
            					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback(){
            				            @Override
										public void onResult(boolean result) {
            				            }
            				        });
            							task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                    	// Stamping the change time makes the merged map count as unsaved, so the
                    	// next saveIfChanged writes it under the current name.
                    	lastChangeTime = System.currentTimeMillis();
                    	broadcastLoaded(filename);
                    }
                } else {
                    if (filename.equals(currentFilename)) {
                        // By now the loader has registered the file's map, so selectCache takes
                        // its else branch, adopts it and merges in entries set while the load ran.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                    	broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } 
            else if ("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
           		String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) return;
            	broadcastCancelled(filename);
                loadingFilename = "";
            }
            else if ("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
                // For merge requests, a missing file is remembered so that mergeAndDelete will not
                // ask for it again. For ordinary loads, only the load in flight reports an error.
                if (intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.MERGE_AND_DELETE", false)) {
                	markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
            }
            else if ("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
                // Merge requests that fail are dropped without marking the name, so mergeAndDelete
                // can try the same file again.
                if (intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastError();
                loadingFilename = "";
            }
		}

    }

    /**
     * Handles AudioCacheUpdater results for downloads written into another cache file. The pending
     * set and foregroundCount change only when the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            	String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.KEY");
            	if (key == null || key.length() <= 0) return;
            	String path = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", false)) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A key that is no longer pending was already accounted for when its DOWNLOADED
                // broadcast was handled, so only the broadcast is repeated.
                if (!isPendingDownload(key)) {
                	broadcastDownloaded(key, path);
                	return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                broadcastDownloaded(key, path);
		    	foregroundCount--;
		    	if (foregroundCount <= 0) {
		    		foregroundCount = 0;
		    		saveIfChanged();
		    		stopForeground(true);
		    	}
            } 
            else if ("com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            	String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.KEY");
            	if (key == null || key.length() <= 0) return;
                if (!isPendingDownload(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            	String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.KEY");
            	if (key == null || key.length() <= 0) return;
                if (!isPendingDownload(key)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    stopForeground(true);
                }
            }
		}	
    }
    
    /**
     * Ignores a null or empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and up and startService below that.
     */
    private void startSave(String filename, AudioCacheMap cache) {
	    	if (filename == null || filename.length() <= 0) return;
	    	if (cache == null) return;
	    	if (filename.equals(savingFilename)) return;
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saveIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
            savingFilename = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);            
    }

    // Records a download finished for another cache file in that file.
    private void startSetDownloaded(String cacheFilename, String key, String path, Intent source) {
            // All three values must be non-empty; otherwise no update is started.
            if (cacheFilename == null || cacheFilename.isEmpty()) return;
            if (key == null || key.isEmpty()) return;
            if (path == null || path.isEmpty()) return;
            Intent updateIntent = new Intent("com.mivorio.dev614087.app1005583.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // Copies every extra of the downloader broadcast, including autoplay ones, and
                // then overrides the file name, key and path with the values passed in.
                updateIntent.putExtras(source.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev614087.app1005583.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updateIntent.putExtra("com.mivorio.dev614087.app1005583.extra.KEY", key);
            updateIntent.putExtra("com.mivorio.dev614087.app1005583.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
    }
    
    /**
     * Ignores a null or empty name and a name already loading. loadingFilename is set before the
     * service starts, so repeated calls for that name are ignored until a result clears it.
     */
    final void loadFile(String filename) {
            if (filename == null || filename.length() <= 0) return;
            if (filename.equals(loadingFilename)) return;
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev614087.app1005583.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
    }
    
    /**
     * Both times are in milliseconds from System.currentTimeMillis(). lastChangeTime is stamped on
     * status changes and loads; lastSaveTime only when a save is confirmed.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Saves under currentFilename, so nothing is saved before setCurrentFile, because startSave
     * ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast helper or receiver registration, all of which use this
        // manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // The maps have no Context: their downloads go to this directory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// The channel is low importance, with no badge, lights or vibration, and is hidden on
			// the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
        // The map built at construction is kept; a null map or the shared EMPTY map is replaced
        // with a fresh one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), removeListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only if its field is null, and onDestroy unregisters it and
        // nulls the field, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1005583.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1005583.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1005583.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev614087.app1005583.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no late result changes state during teardown.
     * saveIfChanged only starts a save in the saver service. Detaching the listeners stops the
     * registered map, which outlives this service in the static registry, from calling back into
     * it.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
           localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
           localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
           localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
           localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.removeListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
	public void onLowMemory () {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back
     * to currentFilename when no name is given, and DOWNLOAD and DELETE read the key from
     * FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev614087.app1005583.AudioCache.action.START")) {
        }
        else if(action.equals("com.mivorio.dev614087.app1005583.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes. For
            // example, a change at 5000 ms after a save at 4000 ms saves, while the reverse does
            // not.
            boolean doSave = intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.ONLY_IF_CHANGED", false) ? hasUnsavedChanges() : true;
            if (doSave)
            	saveCache(filename);
        }
        else if(action.equals("com.mivorio.dev614087.app1005583.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if(action.equals("com.mivorio.dev614087.app1005583.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.mivorio.dev614087.app1005583.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.OVERWRITE", false);
            boolean shouldPlay = intent.getBooleanExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1005583.extra.AUTOPLAY_INTENT");
            download(key, overwrite, shouldPlay, playIntent);
        }
        else if(action.equals("com.mivorio.dev614087.app1005583.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev614087.app1005583.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Assigned in onCreate. The map built at construction does not use it, but the broadcast
     * helpers do, so they depend on onCreate having run.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

}
