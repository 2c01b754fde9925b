/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast whose action starts with
 * ACTION_PREFIX. Each status change is stored both in a field and in private SharedPreferences, so
 * the static is…Status helpers can ask about progress without a service instance. Load and expand
 * replace the static currentPlaylist before they broadcast; expand and save work on whatever
 * currentPlaylist holds. Cancel requests are acted on in onStartCommand on the main thread, which
 * sets flags that the worker checks after its long steps.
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

public class Audio565186_PlaylistManager extends IntentService {

	
	/**
	 * Passes a max age of 0, which loadPlaylist reads as no age limit, so the file is accepted
	 * however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio565186_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * The four volatile fields are written by onStartCommand and onDestroy on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * Loads a playlist, if found, and saves the resulting status.
     * @param filename
     * @param maxAgeMillisecs The maximum age of the loaded playlist
     * @return the loaded playlist, or null
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
		
		// Create the loader.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
        try {
            // Load the playlist.
            long now = System.currentTimeMillis();
            loader.open(this,
                    filename);
             // A cancelled or failed loader leaves the status as the caller set it (LOADING) and
             // returns null; onHandleIntent then tells cancellation apart from failure.
             if (loader.isCancelled() || loader.hasFailed())
            	;
             else {
            	 // Example: now 10000, timestamp 4000 and max age 5000 give newerBy 6000, which is
            	 // over 5000, so the status is STALE and null is returned. A timestamp in the
            	 // future makes newerBy negative and is also treated as stale.
            	 long newerBy = now - loader.timestamp;
            	 if (maxAgeMillisecs > 0 
            			 && (newerBy < 0 || newerBy > maxAgeMillisecs)) {
            		 // The playlist is too old.
            		 setStatus(PlaylistStatus.STALE);
            	 } else {
            		 // Read the playlist
            		 playlist = loader.createPlaylist(this);
            		 setStatus(PlaylistStatus.FRESH);
            		 // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
            		 AudioService.onPlaylistLoaded(playlist);
             	 }
             }
        } catch (FileNotFoundException fnf) {
        	
        	// A missing file returns null with NOT_FOUND, which the caller passes on in its
        	// PLAYLIST_NOT_LOADED broadcast.
        	setStatus(PlaylistStatus.NOT_FOUND);
        	
        } catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);

        }
 		return playlist;
	   
	}

    /**
     * Reads the last status saved to the SharedPreferences.
     * @param ctx
     * @return the current status
     */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
        // If the key was never written, UNKNOWN is returned; a stored value must be a
        // PlaylistStatus constant name, as saveStatus writes it, or valueOf throws.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILENAME, 
        		Context.MODE_PRIVATE 
        		);
        if (prefs != null) {
        	
        	if (prefs.contains(PREFS_STATUS)) {
            	playlistStatus = PlaylistStatus.valueOf(prefs.getString(
                        PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        	
        }
        
        return playlistStatus;
	}
	
	/**
	 * 
	 * @return The prefix of the actions and broadcasts of the PlaylistManager.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Broadcast actions are built from this prefix as well, for example
	 * "broadcast.PLAYLIST_LOADED", so receivers can match them through getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1005583.Audio565186.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.TITLES_RES_ID";    
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The same preferences file is written by saveStatus on the service and read by the static
     * readStatus from any ContextWrapper.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev614087.app1005583.Audio565186.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";      
    private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1005583.PlaylistManager.extra.PLAYLIST_ID";

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. On success the method returns early after SAVED; an IOException falls through to
     * the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename))
        	;
        else {
            setStatus(PlaylistStatus.SAVING);
            // Create the loader for saving.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            else
                try {
                    loader.save(this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set this before broadcastError, because the error broadcast carries the field's current
     * value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        saveStatus(PREFS_STATUS, status);    	
    }

    private LocalBroadcastManager broadcastManager; 
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
     }

	private void saveStatus(String preferenceName, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, 
		        Context.MODE_PRIVATE 
		        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(preferenceName, playlistStatus.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }  
        }
	}

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

	
	public Audio565186_PlaylistManager() {
		super("Audio565186_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they need only a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus readStatus = readStatus(ctx);
		return PlaylistStatus.LOADING == readStatus
		        || PlaylistStatus.EXPANDING == readStatus;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus readStatus = readStatus(ctx);
        return PlaylistStatus.SAVING == readStatus
                || PlaylistStatus.EXPANDING == readStatus;
    }

	

	@Override
    public void onCreate() {
    	super.onCreate();
    	// Each broadcast method uses this manager, so it must be set before any intent is handled,
    	// which onCreate ensures.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled only when the status is not SAVING, so a
		// save in progress is not interrupted; an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
                // turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                else
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even if a playlist was read.
                if (cancelled
                        || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                	// If we were cancelled, save the status
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast an error
                	broadcastError(filename, null);
                        

                } else {
                	if (playlist != null) {
                		if (playlist != null) {
                    // Broadcast the found playlist.
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                		}
                	}
                	else {
                	    // Broadcast the not-loaded status
                	    Intent notFoundIntent = new Intent();
                	    notFoundIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notFoundIntent);
                	}
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; if there is none, the request ends
                // at ERROR_EXPANDING with no filename or id.
                Playlist playlist = currentPlaylist;
				String playlistId = null;
				
	            Playlist tracks = null;
	            
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Callers must supply all four array ids; the default of 0 is not a valid
                    // resource id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Save?
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then ends in ERROR_SAVING.
					if ("".equals(filename))
                        ;
                    else
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                false);

                    // A cancel that arrived before expansion begins skips the work; tracks stays
                    // null, so the later branches send no second error.
                    if (cancelled) {
                        // Save the status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast an error
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
						Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (expander != null) {
                                // Expand the playlist.
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources
                                        .getStringArray(descriptionsResId);
                                String trackTypes[] = resources
                                        .getStringArray(trackTypesResId);
                                // These metadata fields are copied onto the expander, so the built
                                // playlist keeps them from the source playlist.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.key = playlist.key;
                                tracks = expander.expand(
                                        files, titles, 
                                        descriptions,
                                        trackTypes)
                                        .build();
							}
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (tracks != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(tracks);
                        // Broadcast the tracks.
                            if (tracks != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(getActionPrefix()
                                        + "broadcast.PLAYLIST_EXPANDED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast and before any save, so a later ACTION_SAVE saves it
                                // too.
                                currentPlaylist = tracks;
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, tracks.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                            // The save runs on the same worker thread right after the broadcast,
                            // and moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {

                                // Save the playlist.
                                savePlaylist(tracks, filename);
                            }
					}
                    else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
					}
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
           	} else if (ACTION_CANCEL.equals(action)) {
           		// Handled in the onStartCommand method. No code is needed here.
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel reaches
            // work already under way; the cancelled flag then stays true for the rest of this
            // instance's life.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null)
                    // Cancel the loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    // Cancel the expander
                    expander.cancel();
                // Stops the service
                stopSelf();
            }
        }
	    // The cancel intent is still queued by super, but onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	
	
}
