/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * to the rest of the app through in-process broadcasts. A load intent reads a playlist file
 * through a PlaylistLoader and checks its age. An expand intent takes the current playlist and
 * builds a fuller one from four string-array resources. A save intent writes the current playlist
 * back through a loader. Each step records a PlaylistStatus both in the instance and in shared
 * preferences, so callers can query progress with readStatus, isLoading, isExpanding and isBusy.
 * The static current playlist is the hand-off point between these steps and their callers.
 */
package com.mivorio.dev614087.app1005583;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app1005583.Playlist.PlaylistExpander;
import com.mivorio.dev614087.app1005583.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app1005583.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565188_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.action.LOAD";
		
	private static final String ACTION_EXPAND
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.action.EXPAND";
		
	private static final String ACTION_SAVE
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_LOADED";
		
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
	private static final String BROADCAST_PLAYLIST_SAVED
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
	private static final String BROADCAST_ERROR
		= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager.broadcast.ERROR";
		
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 hours in milliseconds (86,400,000). It applies only when a load intent has no max-age
	 * extra at all.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	private static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILENAME
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME";
		
	private static final String EXTRA_STATUS
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev614087.app1005583.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This field is static, so it holds its value across service instances. Callers read it
	 * through currentPlaylist(), and the expand and save actions take their input from it.
	 */
	private static Playlist				currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistLoader		loader;
	private volatile PlaylistExpander	builder;
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcaster;
	
	private static final String PREFS_NAME	= "com.mivorio.dev614087.app1005583.Audio565188.PlaylistManager";
	
	/**
	 * The returned name is PREFS_NAME with a trailing dot, so it differs from the name that
	 * readStatus and persistStatus open.
	 */
	public static String getPrefsName() { return PREFS_NAME + "."; }
	
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Set from the main thread by a cancel intent. It is never reset, so it lasts for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565188_PlaylistManager.class);
		if (intent != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded
			// through this intent is never reported STALE.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		}
		return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when the key is absent. A
	 * stored name that matches no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static Playlist currentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * EXPANDING also counts as loading here, so this returns true for the whole LOADING to
	 * EXPANDING sequence.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOADING does not count as busy here, while SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	public Audio565188_PlaylistManager() {
		super("Audio565188_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// The loader is left alone while saving, because at that point the field holds the save
		// loader from savePlaylist.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}

		if (builder != null) {
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore takes effect at
	 * once, even while another intent is being handled on the worker thread.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();

				stopSelf();
			}
		}

		// Cancel intents are still passed on to the queue, where onHandleIntent ignores them.
		return super.onStartCommand(intent,  flags,  startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked after the load returns and takes priority over the
					// result. A cancelled load is reported as an error even if a playlist came
					// back.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else
						broadcastNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist();
				String playlist_id = (playlist != null ? playlist.id : null);
				// Resource ids missing from the intent read as 0.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String save_filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the first test, because "".equals(null) is false. In that
				// case savePlaylist later reports ERROR_SAVING.
				boolean save_after_expanding = (!"".equals(save_filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expanded_playlist = null;
				
				// With no current playlist nothing is built here. The final block below then
				// reports ERROR_EXPANDING with a null id.
				if (playlist == null) {
				} else if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						builder = new PlaylistExpander(playlist.id, playlist.title);
						if (builder != null) {
							String[] filenames = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] track_types = resources.getStringArray(trackTypesResID);
							builder.title = playlist.title;
							builder.author = playlist.author;
							builder.description = playlist.description;
							builder.image = playlist.image;
							// The key carries the asset folder of the playlist's asset tracks.
							builder.key = playlist.key;
							expanded_playlist = builder
								.expand(filenames, titles, descriptions, track_types)
								.build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand or onDestroy while expand runs.
				// That case is reported instead of success.
				if (playlist != null && builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				} else if (expanded_playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded_playlist);
					broadcastExpanded(expanded_playlist);
					if (save_after_expanding)
						savePlaylist(expanded_playlist, save_filename);
				} else if (playlist == null || !cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist() holds. A null playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,  filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Every status change is written to the field and to preferences. Broadcasts then read the
	 * field, and other components read preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_KEY_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is already stored before the
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			if (intent != null) {
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The current playlist is set before the broadcast, so a receiver that looks it up
				// by the id in the intent finds it.
				setCurrentPlaylist(playlist);
				
				// Just send the ID of the playlist
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				localBroadcaster.sendBroadcast(intent);
			}
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status carried here explains why no playlist was loaded, for example STALE,
			// NOT_FOUND or ERROR_LOADING.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			if (intent != null) {
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				setCurrentPlaylist(playlist);
				
				// Just send the ID of the playlist
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				localBroadcaster.sendBroadcast(intent);
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow for
	 * either extra being absent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				intent.putExtra(EXTRA_FILENAME, filename);
			if (playlist_id != null)
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

			localBroadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * Returns a playlist only when the file opens without failure or cancellation and passes the
	 * age check. Every other path returns null with the status describing why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long before = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()
					|| loader.hasFailed()) {
				} else {
					long loadedAt = loader.timestamp;
					// The age is taken from the time just before opening. For example, with a max
					// age of 86,400,000 and a file stamped 90,000,000 ms earlier, the age exceeds
					// the limit and the file is STALE.
					long age = before - loadedAt;
					// A negative age means the timestamp is later than the load start. It is also
					// treated as stale.
					if (maxAgeInMillisecs > 0
						&& (age < 0 || age > maxAgeInMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			// SAVING is set again here because the expand path calls this method directly, without
			// going through the SAVE action.
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with one wrapping the playlist. onDestroy leaves it
			// untouched while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
