/*
 * Runs playlist work as an IntentService: load, expand and save requests arrive as intents and are
 * handled one at a time on the worker thread in onHandleIntent. A cancel request is acted on at
 * once in onStartCommand on the main thread. Each status change is kept in a field and in private
 * SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding can query it
 * from other components. Results go out as local broadcasts. The latest loaded or expanded
 * playlist sits in a static field that expand and save requests work from, and it is also passed
 * to AudioService.
 */
package com.mivorio.dev614087.app1005583;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audio565181_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the last status under STATUS_KEY; saveStatus is only called with
	 * that key.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app1005583.Audio565181.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Shared prefix of request and broadcast actions, exposed through getActionPrefix.
	 */
	private static final String ACTION_TEMPLATE = "com.mivorio.dev614087.app1005583.Audio565181.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_TEMPLATE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_TEMPLATE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_TEMPLATE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_TEMPLATE + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_TEMPLATE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_TEMPLATE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_TEMPLATE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_TEMPLATE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_TEMPLATE + "broadcast.ERROR";
	/**
	 * Extra keys use their own prefix, separate from the action prefix.
	 */
	private static final String EXTRA_TEMPLATE = "com.mivorio.dev614087.app1005583.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_TEMPLATE + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_TEMPLATE + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_TEMPLATE + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_TEMPLATE + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_TEMPLATE + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_TEMPLATE + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_TEMPLATE + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_TEMPLATE + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_TEMPLATE + "extra.STATUS";
	/**
	 * Class-wide: set when a playlist is loaded or expanded or through setCurrentPlaylist, and
	 * read by expand and save requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Flag indicating that the current operation should be cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Object that loads or saves a playlist definition file.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Object that expands a playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Broadcast message manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current status of the last playlist operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio565181_PlaylistManager() {
		super("Audio565181_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the named playlist
	 * definition file, regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565181_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist accept the file however old it is; load requests
		// without this extra default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist definition from a named file.
	 *
	 * @param  playlistFilename
	 *         Filename of the playlist definition file.
	 *
	 * @param  maxAgeMilliseconds
	 *         Age in milliseconds beyond which the file is considered stale.
	 *         If this is no more than 0 then the file is not considered stale
	 *         regardless of how long ago it was modified.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
		// main thread while it runs here.
		if ((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before opening, so age counts from the start of the request.
				// Example: with a one-day limit, a file written two hours earlier is fresh and one
				// written three days earlier is stale.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMilliseconds = now - loader.timestamp;
					// A file with a negative age or older than the limit is stale.
					if (maxAgeMilliseconds <= 0L
							|| (ageMilliseconds >= 0L && ageMilliseconds <= maxAgeMilliseconds)) {
						// Only a fresh file becomes a Playlist; stale, cancelled, failed or
						// missing files leave the result null.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the new playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored values are enum names written by
	 * saveStatus, which valueOf turns back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_TEMPLATE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A missing playlist or empty filename is reported as a save error carrying the filename,
		// without touching any file.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The saving loader replaces the field like a loading one, but onDestroy leaves it running
		// while the status is SAVING.
		if ((loader = new Playlist.PlaylistLoader(playlist)) != null) {
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but the loader is left alone while the status is
		// SAVING so a save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 *
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
					// The result is reported only if nothing was cancelled; otherwise the status
					// becomes CANCELLED_LOADING and an error is broadcast. A null playlist is sent
					// as NOT_LOADED, carrying whatever status loadPlaylist left.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(playlistFilename, playlist);
						} else {
							broadcastNotLoaded(playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Works on a snapshot of the shared playlist taken once for this request.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Resource ids of the string arrays describing the tracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Should the playlist be saved after expanding?
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, and savePlaylist then reports
					// ERROR_SAVING for it.
					if (!"".equals(expandedFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (!cancelled) {
						if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the old playlist's id, title, description,
								// image and key, then builds a new playlist from the four string
								// arrays named by the intent.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
								if (expander != null) {
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = oldPlaylist.description;
									expander.image = oldPlaylist.image;
									expander.id = oldPlaylist.id;
									expander.key = oldPlaylist.key;
									playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					// The outcome is decided after the attempt. A cancelled expander takes
					// priority over any result. A result is broadcast and may be saved. An empty
					// result is an error only if the cancel flag did not already cause the error
					// broadcast above.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);
						// Saving happens only after the EXPANDED broadcast, under the filename
						// from the intent.
						if (saveAfterExpanding) {
							savePlaylist(playlist, expandedFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist, whichever request or caller set it.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel intent still reaches this queue because onStartCommand passes it on;
				// nothing more is done here.
				; // Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// even while the worker is busy with an earlier request.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The superclass call below still hands this intent to the worker queue.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the caller
				// continues.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, which keeps the field used in broadcasts and the
	 * stored copy read by readStatus in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed, such as CANCELLED_LOADING or
		// ERROR_SAVING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastLoaded(String playlistFilename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast is sent, so a receiver calling
			// getCurrentPlaylist sees the new one.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist becomes current before receivers are told.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand request may
		// end in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
