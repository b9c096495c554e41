/*
 * Keeps a cache of downloaded audio files inside an Android service, acting as a CacheStore that
 * forwards to an inner map and turns its changes into broadcasts. Commands arrive as intents to
 * onStartCommand or as direct calls, and start separate worker services to download, save or load.
 * Their results come back as broadcasts to three inner receivers registered in onCreate, which
 * update the map and rebroadcast under AudioCache actions. Saves and loads are tracked by the
 * filename in flight, so only results naming that file are acted on, and a load asked for during a
 * save waits in pendingLoadFileName until the save ends. onDestroy unregisters the receivers,
 * saves the map to the file it was last loaded from, and drops it, so later CacheStore calls
 * return empty defaults.
 */
package com.garsafen.mp3.chanson;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.garsafen.mp3.chanson.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method delegates to the cache field and falls back to a neutral value or does
 * nothing when that field is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {

	// Downloader
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Turns FileDownloader progress broadcasts into item state changes and AudioCache broadcasts;
	 * results for URIs the map does not hold are dropped without any broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			FileDownloader.broadcast.DOWNLOADED
			FileDownloader.broadcast.DOWNLOADING
			FileDownloader.broadcast.CANCELLED
			FileDownloader.broadcast.ERROR
			*/
			String action = intent.getAction();
			// A plain if rather than else-if, so a DOWNLOADING intent is also tested against the
			// chain below, where none of the actions match it.
			if ("com.garsafen.mp3.chanson.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FROM_URI"); 
				if (fromUri != null && fromUri.length() > 0) {
					// Only items already in the map are touched, so a download started for a URI
					// that has since left the map changes nothing here.
					if (cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.garsafen.mp3.chanson.extra.TO_PATH");
						cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
						broadcastDownloading(fromUri, toPath);
					}
				}
				
			}
			if ("com.garsafen.mp3.chanson.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FROM_URI"); 
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.garsafen.mp3.chanson.extra.TO_PATH");
						// The item is marked complete before its status becomes DOWNLOADED, and
						// the autoplay flag sent to the downloader is passed on unchanged so a
						// listener can start playback.
						cache.setItemComplete(fromUri, true);
						cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.garsafen.mp3.chanson.extra.AUTOPLAY", false);
						broadcastDownloaded(fromUri, toPath, autoplay);
					}
				}
				
			} else if ("com.garsafen.mp3.chanson.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FROM_URI"); 
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						cache.setItemStatus(fromUri, CacheState.CANCELLED);
					}
				}
				
			} else if ("com.garsafen.mp3.chanson.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FROM_URI"); 
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.hasItem(fromUri)) {
						cache.setItemStatus(fromUri, CacheState.ERROR);	
						String message = intent.getStringExtra("com.garsafen.mp3.chanson.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							// A non-empty downloader message travels in the FILE extra of the
							// ERROR broadcast; without a message the same action goes out with an
							// empty FILE.
							broadcastDownloadError(message);
						} else {
							broadcastError();
						}
					}
				}
				
			}
		}
		
	}
	
	// Cache Saving and Loading
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Ends the save in flight and then starts any load queued during it; all three outcomes clear
	 * the save state the same way.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			AudioCacheSaver.broadcast.SAVED
			AudioCacheSaver.broadcast.CANCELLED
			AudioCacheSaver.broadcast.ERROR
			*/
			String action = intent.getAction();
			if ("com.garsafen.mp3.chanson.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
				// Results for any file other than the one this service asked to save are ignored,
				// so a stray or late broadcast cannot end the current save. A null saveFileName
				// (before onCreate) never matches.
				if (filename != null && filename.equals(saveFileName)) {
					broadcastSaved(filename);
					// saving must be false before loadCache runs, otherwise loadCache would just
					// queue the pending file again and it would never load. Example: save of a.dat
					// running, load of b.dat queued; SAVED for a.dat clears saving, then
					// loadCache("b.dat") starts the loader.
					saving = false;
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.garsafen.mp3.chanson.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName)) {
					broadcastCancelled(filename);
					saving = false;
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.garsafen.mp3.chanson.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName)) {
					broadcastError();
					saving = false;
					saveFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
		
	}
	
	/**
	 * Swaps in the map read from disk when the load this service started finishes; cancel and
	 * error only clear the load state and leave the current map in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			/*
			AudioCacheLoader.broadcast.LOADED
			AudioCacheLoader.broadcast.CANCELLED
			AudioCacheLoader.broadcast.ERROR
			*/
			String action = intent.getAction();
			if ("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
				if (filename != null && filename.equals(loadFileName)) {
					// Remembering the loaded file lets onDestroy save the map back to the same
					// file.
					cacheFileName = filename;
					// The whole map is replaced by the one the loader sent back as a Parcelable
					// extra; items held before the load are not merged in.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.garsafen.mp3.chanson.extra.AUDIO_CACHE");
					if (filename.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
					// The replacement map gets the same relay listener that onCreate attaches, so
					// its status changes are still broadcast and passed to the external listener.
					cache.setListener(new CacheListener() {
						@Override
						public final void onStatusChanged(String fileName, CacheState status) {
							broadcastStatusChange(fileName, status);
							if (listener != null) {
								listener.onStatusChanged(fileName, status);
							}
						}
					});
					broadcastLoaded(filename);
					loading = false;
					loadFileName = "";
				}
			} else if ("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
				if (filename != null && filename.equals(loadFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadFileName = "";
				}
			} else if ("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
				if (filename != null && filename.equals(loadFileName)) {
					broadcastError();
					loading = false;
					loadFileName = "";
				}
			}
		}
		
	}
	
	//CacheStore implementation
	private CacheListener listener;
	/**
	 * Only one external listener is kept; a new call replaces the previous one, and null turns
	 * forwarding off.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	/**
	 * With no map, lookups answer as for an unknown item: CacheItem.empty(), false, an empty
	 * string or CacheState.NONE.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheState getItemStatus(String fromUri) {
		return cache != null ? cache.getItemStatus(fromUri) : CacheState.NONE;
	}

	@Override
	public final String getItemPath(String fromUri) {
		return cache != null ? cache.getItemPath(fromUri) : "";
	}
	
	@Override
	public final String getItemUrl(String toUri) {
		return cache != null ? cache.getItemUrl(toUri ) : "";
	}

	@Override
	public final String generateItemPath(String fromUri) {
		return cache != null ? cache.generateItemPath(fromUri) : "";
	}

	/**
	 * Writes are dropped when there is no map, so callers get no sign that nothing was stored.
	 */
	@Override
	public final void setItemProgress(String fromUri, int percent) {
		if (cache != null) {
			cache.setItemProgress(fromUri, percent);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, int percent, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(fromUri, percent, status);
		}
	}

	@Override
	public final void setItemStatus(String fromUri, CacheState status) {
		if (cache != null) {
			cache.setItemStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemPath(String fromUri, String toPath) {
		if (cache != null) {
			cache.setItemPath(fromUri, toPath);
		}
	}

	@Override
	public final void setItemComplete(String fromUri, boolean complete) {
		if (cache != null) {
			cache.setItemComplete(fromUri, complete);
		}
	}
	
	// Commands
	
	private final Handler handler = new Handler();

	/**
	 * All broadcasts carry CATEGORY_DEFAULT and an AudioCache action, so receivers listening for
	 * these actions must include that category in their filter.
	 */
	final void broadcastDownloading(String fromUri, String toPath)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.DOWNLOADING");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", fromUri);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.TO_PATH", toPath);
    	sendBroadcast(broadcastIntent);
    }

	final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.DOWNLOADED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", fromUri);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.TO_PATH", toPath);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.AUTOPLAY", autoplay);
    	sendBroadcast(broadcastIntent);
    }

	/**
	 * Sent instead of starting a download when the file is already on disk, with the same extras
	 * as DOWNLOADED so a receiver can handle both alike.
	 */
	final void broadcastAlreadyCached(String fromUri, String toPath, boolean autoplay)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.ALREADY_IN_CACHE");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", fromUri);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.TO_PATH", toPath);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.AUTOPLAY", autoplay);
    	sendBroadcast(broadcastIntent);
    }
    
    /**
     * Puts the message text in the FILE extra, unlike the two-argument broadcastError, which uses
     * ERROR_MESSAGE for the text and FILE for the URI.
     */
    final void broadcastDownloadError(String message)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FILE", message);
    	sendBroadcast(broadcastIntent);
    }

    final void broadcastError()
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FILE", "");
    	sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FILENAME", filename);
    	sendBroadcast(broadcastIntent);
    }
    
    final void broadcastLoaded(String filename)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.LOADED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FILENAME", filename);
    	sendBroadcast(broadcastIntent);
    }
    
    final void broadcastCancelled(String filename)
    {
    	
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.CANCELLED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FILENAME", filename);
    	sendBroadcast(broadcastIntent);
    }
	
	/**
	 * The status travels as the enum constant name, so a receiver must turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(String fileName, CacheState status) {
    	Intent intent = new Intent();
    	intent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.STATUS_CHANGE");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.garsafen.mp3.chanson.extra.STATUS", status.name());
    	intent.putExtra("com.garsafen.mp3.chanson.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Stays empty until a load succeeds; while it is empty the save in onDestroy is skipped by
	 * saveCache's guard.
	 */
	String cacheFileName = "";
	/**
	 * Null until onCreate sets it to empty; while a save runs it holds the file being written, and
	 * the saver receiver compares results against it.
	 */
	private String saveFileName;
	private boolean saving;
	private String loadFileName;
	private boolean loading;
	/**
	 * Holds at most one queued load; a second request during the same save overwrites the first.
	 */
	String pendingLoadFileName = "";
    /**
     * Starts AudioCacheSaver with the map and target file. A request for the file already being
     * saved is ignored, while a different file replaces saveFileName, so only the newer save's
     * result is acted on.
     */
    final void saveCache(String filename) {
    	if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saveFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			// The cast assumes the map is an AudioCacheMap, the only type this class assigns to
			// cache.
			saveIntent.putExtra("com.garsafen.mp3.chanson.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			saveIntent.putExtra("com.garsafen.mp3.chanson.extra.FILENAME", filename);
			saving = true;
			saveFileName = filename;
			startService(saveIntent);
    	}
    }
    
    /**
     * Starts AudioCacheLoader for the file unless the same file is already loading; a null map
     * also blocks the load, which is why onDestroy's teardown stops later loads.
     */
    final void loadCache(String filename) {
    	if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadFileName)) {
			// While a save runs, the load is queued; the saver's receiver starts it when the save ends.
			if (saving) {
				pendingLoadFileName = filename;
				return;
			}
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.garsafen.mp3.chanson.extra.FILENAME", filename);
			loading = true;
			loadFileName = filename;
			startService(loadIntent);
			// Clears the queue when the queued file is the one now starting, so the saver receiver
			// does not start it a second time.
			if (filename.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
    	}
    }

    /**
     * Deletes the downloaded file for a cached item and resets the item to READY and not complete.
     * Returns true once the request is accepted, even when the path is empty or deletion is still
     * running; the real result comes later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
    	if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable() && cache.isCached(fromUri)) {
	        final String path = cache.getItemPath(fromUri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
			        // FileDeleter reports back through this callback once it has run, so the map
			        // is changed only after the delete outcome is known.
			        FileDeleter.FileDeleteListener listener = new FileDeleter.FileDeleteListener() {
						@Override
						public void onDeleted(boolean deleted) {
							if (deleted) {
								cache.setItemComplete(fromUri, false);
								cache.setItemStatus(fromUri, CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								String message = getString(R.string.unable_to_delete_file, path);
								broadcastError(fromUri, message);
							}
						}
			        };
			        new FileDeleter(listener).execute(path);
				} else {
					// The file is already gone, so the item is reset at once and no DELETED
					// broadcast is sent.
					cache.setItemComplete(fromUri, false);
					cache.setItemStatus(fromUri, CacheState.READY);
				}
			}
			
			return true;
    	}
    	return false;
    }

    /**
     * Error for a specific item: the URI goes in FILE and the localised text in ERROR_MESSAGE.
     */
    final void broadcastError(String fromUri, String message)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.ERROR_MESSAGE", message);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FILE", fromUri);
    	sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after FileDeleter reports success, carrying both the URI and the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.garsafen.mp3.chanson.AudioCache.broadcast.DELETED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", fromUri);
    	broadcastIntent.putExtra("com.garsafen.mp3.chanson.extra.TO_PATH", toPath);
    	sendBroadcast(broadcastIntent);
    }

    /**
     * The item keeps the playback position it is to resume at; URIs the cache does not hold are left out.
     */
    public final void setPlaybackPosition(String fromUri, int ms) {
    	if (cache != null && fromUri != null && cache.hasItem(fromUri)) {
    		cache.getItem(fromUri).position = ms;
    	}
    }

    /**
     * Returns true when the file is already present or a download was started, false when the map
     * or URI is missing or the network check fails.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
    	if (cache != null && fromUri != null && fromUri.length() > 0) {
			// If the file already exists, alert the user
			if (!overwrite && cache.isCached(fromUri)) {
				// Only reached when overwrite is false and the map lists the item as cached; if
				// the file has vanished from disk the shortcut is skipped and a fresh download
				// follows.
				String filePath = cache.getItemPath(fromUri);
				if (new File(filePath).exists()) {
					cache.setItemStatus(fromUri, CacheState.READY);
					broadcastAlreadyCached(fromUri, filePath, autoplay);
					return true;
				}
			}

			// Even an item listed as cached gets no download without a network, and the method
			// returns false.
			if (NetworkChecker.isAvailable()) {
				cache.setItemStatus(fromUri, CacheState.QUEUED);

				// Ensure the cache directory exists
				new File(cache.getCacheDirectory()).mkdirs();
	
				// The generated path is stored on the item first and then read back from it, so
				// the downloader and later DOWNLOADED handling see the same path.
				String cacheFile = cache.generateItemPath(fromUri);
				cache.setItemPath(fromUri, cacheFile);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.garsafen.mp3.chanson.extra.TO_PATH", cache.getItemPath(fromUri));
				downloadIntent.putExtra("com.garsafen.mp3.chanson.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.garsafen.mp3.chanson.extra.AUTOPLAY", autoplay);
				// The downloader is always sent false here; the overwrite argument only decides
				// whether the existing-file shortcut above is skipped.
				downloadIntent.putExtra("com.garsafen.mp3.chanson.extra.OVERWRITE", false);
				// Responses typed text/html are listed as unacceptable, so an HTML page is not
				// saved as audio.
				ArrayList<String> errorMimeTypes = new ArrayList<String>();
				errorMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.garsafen.mp3.chanson.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);
				startService(downloadIntent);
				
				return true;
			}
    	}
    	return false;
    }
    
	/**
	 * Dispatches on the action name; the results of download and deleteItem are not reported back
	 * to the sender.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.garsafen.mp3.chanson.AudioCache.action.START")) {
			// Nothing to do; starting the service is enough
		} else if (action.equals("com.garsafen.mp3.chanson.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A missing or empty filename falls back to the same default file for both save
				// and load, so the two pair up.
				filename = "com.garsafen.mp3.chanson_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.garsafen.mp3.chanson.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.garsafen.mp3.chanson_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.garsafen.mp3.chanson.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.garsafen.mp3.chanson.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garsafen.mp3.chanson.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garsafen.mp3.chanson.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.garsafen.mp3.chanson.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.garsafen.mp3.chanson.extra.FROM_URI");
			deleteItem(fromUri);
		}
		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

	/**
	 * Created with the instance; onCreate only replaces it when it is null or the shared EMPTY
	 * map.
	 */
	CacheStore cache = new AudioCacheMap();
	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// This relay broadcasts each status change and then forwards it to the external listener,
		// if one is set.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String fileName, CacheState status) {
				broadcastStatusChange(fileName, status);
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});
        // Each receiver is registered once per instance, guarded by its null field, which
        // onDestroy resets after unregistering.
        if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garsafen.mp3.chanson.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garsafen.mp3.chanson.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garsafen.mp3.chanson.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garsafen.mp3.chanson.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	registerAppReceiver(downloaderReceiver, filter);
	        }
        }

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garsafen.mp3.chanson.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garsafen.mp3.chanson.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garsafen.mp3.chanson.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save and load tracking start empty only when the matching receiver is
				// registered, so results cannot be missed between the two.
				saving = false;
				saveFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garsafen.mp3.chanson.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadFileName = "";
			}
		}
	}

	/**
	 * From API 33 receivers are registered as not exported, so broadcasts from other apps cannot
	 * reach them.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Receivers go first so no result arrives during teardown; clearing saveFileName lets the
	 * final save below pass saveCache's guard.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			saveFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadFileName = "";
		}
		// Must run while cache is still set, because saveCache does nothing with a null map; with
		// no file ever loaded the name is empty and nothing is saved.
		saveCache(cacheFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here every CacheStore method returns its empty default.
		cache = null;
	}

	/**
	 * Hands out a binder wrapping this instance so bound clients can call its methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true makes Android call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
