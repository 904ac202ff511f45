/*
 * Keeps a per-URL record of downloaded audio files for the currently selected cache file, and runs
 * separate downloader, saver, loader and updater services to fill, persist and restore that
 * record. Requests arrive as onStartCommand actions or as direct calls on the bound instance, and
 * the other services report back through local broadcasts picked up by four inner receivers
 * registered in onCreate. Every status change on the current map stamps lastChangeTime and is
 * re-broadcast locally. When the count of active downloads returns to zero, the map is saved if it
 * changed since the last confirmed save, and foreground mode ends. Maps are handed to the saver by
 * name through the static caches map, and savingFile and loadingFile track one save and one load
 * at a time.
 */
package com.MivaZo.SmoothJazz;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache field holds the map in use and currentFile names the file it belongs to. Every
 * download request is tagged with currentFile, so replies that arrive after a switch can be told
 * apart from replies for the current map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Passed as the capacity to every AudioCacheMap created here and exposed through getCapacity.
	 */
	private static final int CAPACITY = 1024;
	/**
	 * Empty until switchCache sets it. It is compared with the AUDIO_CACHE_FILENAME extra of
	 * downloader broadcasts to decide whether a reply belongs to the current map.
	 */
	String currentFile = "";
	/**
	 * Static, so it outlives any one service instance. It stays null until the first putCache, and
	 * getCache checks for that. Entries are looked up by cache file name.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Stamped by every status change on the current map and by each loader merge or load. Compared
	 * against lastSaveTime to decide whether a save is needed.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver confirms SAVED for savingFile. A cancelled or failed save leaves it
	 * unchanged, so the map still counts as changed.
	 */
	private long lastSaveTime;
	/**
	 * Name of the save in progress, or "" when idle. A second startSaver for the same name is
	 * ignored, and saver replies for any other name are dropped.
	 */
	private String savingFile;
	/**
	 * Name of the load in progress, or "" when idle. It works the same way as savingFile, but for
	 * the loader.
	 */
	private String loadingFile;
	/**
	 * A load to start once the running save ends. Each saver reply clears it after starting it,
	 * and startLoader clears it when it starts that name directly.
	 */
	private String pendingFile = "";
	/**
	 * Raised by one for each download started and lowered by each receiver that sees a pending
	 * download end. Every decrement clamps it at zero before deciding to save and leave the
	 * foreground.
	 */
	private int activeDownloads;
	/**
	 * URLs with a download in flight. It is reset to null whenever it becomes empty and recreated
	 * by addPendingUrl.
	 */
	private Set<String> pendingUrls;
	/**
	 * Each receiver field is null while unregistered. onCreate registers only null ones and
	 * onDestroy unregisters and nulls them, so a receiver is never registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// Turns the map's file-deletion results into a DELETED broadcast, or into an ERROR
		// broadcast whose message names the target path.
		@Override
		public final void onDeleted(String from, String to, boolean wasDeleted) {
			if (wasDeleted) {
				AudioCacheService.this.broadcastDeleted(from, to);
			} else {
				AudioCacheService.this.broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};
	/**
	 * The map in use. It is replaced by switchCache and by a merge-and-delete load, and set to
	 * null in onDestroy, which is why the API methods check for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(CAPACITY, deleteListener);
	/**
	 * Attached as the status listener of whichever map is current. It stamps lastChangeTime,
	 * broadcasts STATUS_CHANGE with the status name and URL, and then forwards the change to
	 * externalListener when one is set.
	 */
	private StatusListener statusBroadcaster = new StatusListener() {
		@Override
		public final void onStatusChanged(String url, CacheItem.Status newStatus) {
			// This stamp is what makes saveCacheIfChanged save after downloads end; without it no
			// download would ever trigger a save.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra("com.MivaZo.SmoothJazz.extra.STATUS", newStatus.name());
			localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILE", url);
			localBroadcastManager.sendBroadcast(localIntent);
			if (AudioCacheService.this.externalListener != null) {
				AudioCacheService.this.externalListener.onStatusChanged(url, newStatus);
			}
		}
	};
	/**
	 * Optional second receiver of status changes, called after the local broadcast.
	 */
	private StatusListener externalListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Set in onCreate. Every broadcast helper and both listeners send through it.
	 */
	LocalBroadcastManager localBroadcastManager;


	/**
	 * Returns null for a null or empty name, before any putCache has created the map, or when no
	 * map is stored under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap result = null;

		if (filename != null && filename.length() > 0 && caches != null) {
			result = caches.get(filename);
		}

		return result;
	}

	/**
	 * Empty names are ignored, and a null map removes the entry instead of storing it, since
	 * ConcurrentHashMap rejects null keys and values. The map itself is created on first use.
	 */
	public static void putCache(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) { return; }
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (map != null) {
			caches.put(filename, map);
		} else {
			caches.remove(filename);
		}
    }

    static int getCapacity() { return CAPACITY; }

	// Cache files that were merged away are remembered as "not found".
	static boolean isNotFound(Context context, String url) {
		// The url must not be null; an empty url reads as false without touching preferences. The
		// flag lives under "notfound_" + url in the private "AudioCacheService" preferences and
		// defaults to false.
		boolean result = false;

		if (url.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean("notfound_" + url, false);
			}
		}

		return result;
	}

	private static void markNotFound(Context context, String url) {
		// Writes the same key isNotFound reads. apply() updates memory at once and writes to disk
		// later. Nothing in this class clears the flag again.
		if (url == null || url.length() <= 0) { return; }
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null) { return; }
		SharedPreferences.Editor prefsEdit = prefs.edit();
		if (prefsEdit == null) { return; }
		prefsEdit.putBoolean("notfound_" + url, true);
		prefsEdit.apply();
	}




	private void startSaver(String url, AudioCacheMap cache) {
		// Does nothing without a name or a map.
		if (url == null || url.length() <= 0 || cache == null) {
			return;
		}

		// A save already running for this name is not started twice; a save for a different name
		// replaces savingFile.
		if (url.equals(savingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is stored under the name before the saver starts, so the saver, which gets only
		// the FILENAME extra, can find it in the static caches.
		putCache(url, cache);
		intent.putExtra("com.MivaZo.SmoothJazz.extra.FILENAME", url);
		savingFile = url;
		// ContextCompat starts a foreground service on API 26 and later and a plain service before
		// that.
		ContextCompat.startForegroundService(this, intent);
	}

	void startLoader(String url) {
		if (url == null || url.length() <= 0) {
			return;
		}

		// A second load of the same name is ignored until a reply clears loadingFile.
		if (url.equals(loadingFile)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.MivaZo.SmoothJazz.extra.FILENAME", url);
		loadingFile = url;
		startService(intent);
		// Clearing pendingFile here keeps the saver receiver from starting this same load again
		// when the running save ends.
		if (url.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	private void saveCacheIfChanged() {
		// Always saves under currentFile. If currentFile is still empty, startSaver returns
		// without doing anything.
		if (!hasChangedSinceSave()) {
			return;
		}

		startSaver(currentFile, cache);
	}

	/**
	 * Saves the current map under any given name, whether or not it is currentFile, and without
	 * checking for changes.
	 */
	void saveCache(String filename) {
		startSaver(filename, cache);
	}

	// The map saved under the name stops reporting to this service. It stays in the static
	// caches, where its pending save finds it.
	void closeCache(String filename) {
		// Only a map already held in the static caches is touched. Clearing both listeners stops
		// its status and delete events from reaching this service.
		AudioCacheMap acm = getCache(filename);
		if (acm != null) {
			acm.statusListener = null;
			acm.deleteListener = null;
		}
	}

	/**
	 * Sent instead of a download when the file is already on disk. It carries the source URL and
	 * the local path.
	 */
	private void broadcastAlreadyInCache(String from, String to) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI", from);
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Strictly greater, so a change stamped in the same millisecond as the save confirmation
	 * counts as saved. For example, a change at 1000 and a save at 900 means a save is needed.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Sent when a download ends, either from the downloader or through the updater. It carries
	 * FROM_URI and TO_PATH.
	 */
	void broadcastDownloaded(String from, String to) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI", from);
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sent after a cached file is removed, with the same extras as broadcastDownloaded.
	 */
	void broadcastDeleted(String from, String to) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.DELETED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI", from);
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	// Makes the cache stored under newFilename the current one, loading it first if it is not in memory.
	void switchCache(String newFilename, boolean merge) {
		AudioCacheMap acm = getCache(newFilename);
		// Not in memory: an empty map becomes current at once and is stored under the name, and
		// the loader is started. When LOADED arrives, switchCache runs again with merge true. If a
		// different map is then stored under the name, it receives the interim map through merge.
		if (acm == null) {
			cache = new AudioCacheMap(CAPACITY, deleteListener);
			cache.statusListener = statusBroadcaster;
			putCache(newFilename, cache);
			startLoader(newFilename);
		} else {
			// An existing map takes both listeners so its events reach this service again, for
			// instance after closeCache detached them.
			acm.deleteListener = deleteListener;
			acm.statusListener = statusBroadcaster;
			// Merges only on request, only when a current map exists, and never a map into itself.
			// acm.merge is given the outgoing map.
			if (merge && cache != null && acm != cache) {
				acm.merge(cache);
			}
			cache = acm;
		}
		// Set in both branches, so downloads requested from now on carry the new name.
		currentFile = newFilename;
	}




	/**
	 * Sent when a load completes or a merge-and-delete finishes, naming the file involved.
	 */
	void broadcastLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.LOADED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sent when a save or load reports CANCELLED for the tracked name.
	 */
	void broadcastCancelled(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * An error with an empty FILE extra and no message, used when the failing side gave no
	 * details.
	 */
	void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILE", "");
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * An error that names the file and carries a readable message.
	 */
	void broadcastErrorMessage(String file, String error) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.ERROR_MESSAGE", error);
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILE", file);
		localBroadcastManager.sendBroadcast(localIntent);
	}


	public String getCacheDirectory() {
		// Returns "" while no map is current, for instance after onDestroy.
		if (cache == null) {
			return "";
		}
		return cache.getDirectory();
	}

	public void setStatus(String url, CacheItem.Status newStatus) {
		// This setter and the three after it forward to the current map and do nothing when there
		// is none. A status change made through them also fires statusBroadcaster.
		if (cache != null) {
			cache.setStatus(url, newStatus);
		}
	}

	public void setItemPosition(String url, int newPosition) {
		if (cache != null) {
			cache.setPosition(url, newPosition);
		}
	}

	public void setItemPositionAndStatus(String url, int newPosition, CacheItem.Status newStatus) {
		if (cache != null) {
			cache.setPosition(url, newPosition, newStatus);
		}
	}

	public void setDownloaded(String url, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(url, downloaded);
		}
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	public CacheItem getItem(String url) {
		if (cache != null) {
			return cache.getItem(url);
		} else {
			return CacheItem.empty();
		}
	}

	/**
	 * Same as download with no overwrite and no autoplay. It returns download's result.
	 */
	public boolean requestDownload(String urlString) {
		return download(urlString, false, false, null);
	}

	public boolean deleteCachedFile(final String filename) {
		// Returns false without a map or a name, without a network, or when the item is not
		// cached. Once past these checks it returns true even if the path is empty or the deletion
		// later fails. The outcome is reported later as a DELETED or ERROR broadcast.
		if (cache == null || filename == null || filename.length() <= 0) {
			return false;
		}

		if (!NetworkUtils.isAvailable()) {
			return false;
		}

		if (!cache.isCached(filename)) {
			return false;
		}

		final String filePath = cache.getFilePath(filename);
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (file.exists()) {
				// The map is changed only in the callback, after the file is gone. The callback
				// reads the cache field at that moment, so it updates whichever map is current
				// then.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleteFinished(boolean wasDeleted) {
						if (wasDeleted) {
							AudioCacheService.this.cache.setDownloaded(filename, false);
							AudioCacheService.this.cache.setStatus(filename, CacheItem.Status.READY);
							AudioCacheService.this.broadcastDeleted(filename, filePath);
						} else {
							AudioCacheService.this.broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
						}
					}
				}).execute(filePath);
			} else {
				// The file is already missing, so the flags are reset at once and no broadcast is
				// sent.
				cache.setDownloaded(filename, false);
				cache.setStatus(filename, CacheItem.Status.READY);
			}
		}

		return true;
	}

	/**
	 * False when there is no map; otherwise it answers whether the map has an entry for the URL.
	 */
	public boolean hasItem(String url) {
		if (cache != null) {
			return cache.contains(url);
		}

		return false;
	}

	/**
	 * False when there is no map. Otherwise it reports the map's cached flag, which download
	 * double-checks against the disk.
	 */
	public boolean isCached(String url) {
		if (cache != null) {
			return cache.isCached(url);
		} else {
			return false;
		}
	}

	/**
	 * Returns "" when there is no map.
	 */
	public String getFilePath(String filename) {
		if (cache != null) {
			return cache.getFilePath(filename);
		}

		return "";
	}


	// The full path of a cache item's stored path: the cache directory + path, or the path
	// itself when it is absolute.
	String getCachedFilePath(String path) {
		// An absolute stored path is returned unchanged; a relative one is joined to the cache
		// directory. For example, with directory "/d/c", "a.mp3" becomes "/d/c/a.mp3", while
		// "/e/a.mp3" stays as it is.
		if (new File(path).isAbsolute()) {
			return path;
		}
		return new File(getCacheDirectory(), path).getPath();
	}

	/**
	 * Returns "" when there is no map.
	 */
	public String getItemName(String url) {
		if (cache != null) {
			return cache.getItemName(url);
		} else {
			return "";
		}
	}

	boolean isPending(String url) {
		// Safe for a null URL and for the null set.
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	private void addPendingUrl(String url) {
		// The set is recreated on demand after it was nulled on emptying. Adding the same URL
		// twice keeps one entry.
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Sent when the downloader starts on a URL, with the source and target path.
	 */
	void broadcastDownloading(String from, String to) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.DOWNLOADING");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI", from);
		localIntent.putExtra("com.MivaZo.SmoothJazz.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(localIntent);
	}




    /**
     * Handles replies from the updater, which records downloads for cache files other than the
     * current one. The KEY extra is the source URL and PATH is the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SAVED fires any autoplay intent and always broadcasts DOWNLOADED. Only a URL still
            // pending here also ends the pending download. CANCELLED and ERROR only end the
            // pending download and broadcast nothing.
            String action = intent.getAction();
            if ("com.MivaZo.SmoothJazz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner is skipped silently; the
                                // download result still goes out.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    if (isPending(from)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Clamping keeps the count from going below zero. When it reaches zero,
                        // the map is saved if changed and stopForeground(true) also removes the
                        // download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.MivaZo.SmoothJazz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.MivaZo.SmoothJazz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.KEY");
                if (from != null && from.length() > 0 && isPending(from)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

	/**
	 * Handles downloader broadcasts. A reply counts for this map when its AUDIO_CACHE_FILENAME
	 * equals currentFile, or when the current map already has the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.AUDIO_CACHE_FILENAME");
			boolean matchingFile = false;
			// For example, a reply tagged "a" arrives after switchCache("b"): matchingFile is
			// false, so it updates the map only if the map holds the URL, and DOWNLOADED is also
			// forwarded to the updater.
			if (audioCacheFilename != null && audioCacheFilename.equals(currentFile)) {
				matchingFile = true;
			}

			if ("com.MivaZo.SmoothJazz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (matchingFile || cache.contains(from)) {
						String to = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.TO_PATH");
						// The status change reaches statusBroadcaster. The URL joins pendingUrls
						// so later replies can lower activeDownloads.
						cache.setStatus(from, CacheItem.Status.DOWNLOADING);
						addPendingUrl(from);
						broadcastDownloading(from, to);
					}
				}
			}
			if ("com.MivaZo.SmoothJazz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (matchingFile || cache.contains(from)) {
						String to = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.TO_PATH");
						// Marks the file as present before setting the status, so STATUS_CHANGE
						// listeners see the downloaded flag already set.
						cache.setDownloaded(from, true);
						cache.setStatus(from, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// A URL that is only present in the map, from a request tagged with
						// another file and not pending here, leaves activeDownloads alone.
						boolean mightDecrementActiveDownloads = false;
						if (matchingFile || isPending(from)) {
							mightDecrementActiveDownloads = true;
						}

						// The URL leaves the pending set whether or not the count is lowered.
						if (pendingUrls != null) {
							pendingUrls.remove(from);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						broadcastDownloaded(from, to);
						if (mightDecrementActiveDownloads) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download belongs to another cache file: let the updater record it there.
					if (!matchingFile) {
						String to = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.TO_PATH");
						// Forwarding needs all of the cache file name, source URL and target path;
						// a reply missing any of them is dropped.
						if (audioCacheFilename == null || audioCacheFilename.isEmpty() || from == null || from.isEmpty() || to == null || to.isEmpty()) {
							return;
						}

						// All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
						// copied before the three keys the updater reads are set. The updater's
						// later SAVED reply is handled by AudioCacheUpdaterReceiver.
						Intent updaterIntent = new Intent("com.MivaZo.SmoothJazz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}

						updaterIntent.putExtra("com.MivaZo.SmoothJazz.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						updaterIntent.putExtra("com.MivaZo.SmoothJazz.extra.KEY", from);
						updaterIntent.putExtra("com.MivaZo.SmoothJazz.extra.PATH", to);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.MivaZo.SmoothJazz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Only updates the notification; map state and activeDownloads are not changed.
				String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (matchingFile || cache.contains(from)) {
						long downloaded = intent.getLongExtra("com.MivaZo.SmoothJazz.extra.PROGRESS_BYTES", 0);
						long length = intent.getLongExtra("com.MivaZo.SmoothJazz.extra.TOTAL_BYTES", 0);
						String to = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.TO_PATH");
						// The shown name is the part after the last '/', or failing that the last
						// '\\'. For example, "/x/y/t.mp3" gives "t.mp3", "c\\d.mp3" gives "d.mp3",
						// and "t.mp3" stays "t.mp3".
						String current = "";
						if (to != null) {
							current = to;
							int index = current.lastIndexOf('/');
							if (index < 0) {
								index = current.lastIndexOf('\\');
							}
							if (0 <= index) {
								current = current.substring(index + 1);
							}
						}
						// The casts keep the low 32 bits, so byte counts are exact only up to
						// Integer.MAX_VALUE. Reusing the shared builder and the foreground
						// notification id replaces the same notification on every update.
						Notification notification = getNotificationBuilder().setContentText(current).setProgress((int) length, (int) downloaded, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
                }
            } else if ("com.MivaZo.SmoothJazz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (matchingFile || cache.contains(from)) {
                        // Unlike DOWNLOADED, the URL leaves pendingUrls here only when the count
                        // is also lowered.
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                        boolean mightDecrementActiveDownloads = false;
                        if (matchingFile || isPending(from)) {
                            mightDecrementActiveDownloads = true;
                        }
                        if (mightDecrementActiveDownloads) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.MivaZo.SmoothJazz.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (matchingFile || cache.contains(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        // Uses the downloader's message when there is one; otherwise
                        // broadcastError sends an ERROR with an empty FILE.
                        String message = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.ERROR");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            localIntent.putExtra("com.MivaZo.SmoothJazz.extra.ERROR_MESSAGE", message);
                            localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        boolean mightDecrementActiveDownloads = false;
                        if (matchingFile || isPending(from)) {
                            mightDecrementActiveDownloads = true;
                        }
                        if (mightDecrementActiveDownloads) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Reacts to saver replies for savingFile only.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only SAVED stamps lastSaveTime, so after a cancelled or failed save the map still
            // counts as changed and will be saved at the next check. Each of the three replies
            // clears savingFile and then starts any load in pendingFile.
            String action = intent.getAction();
            if ("com.MivaZo.SmoothJazz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.MivaZo.SmoothJazz.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.MivaZo.SmoothJazz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.MivaZo.SmoothJazz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to loader replies. MERGE_AND_DELETE marks a load that folds another cache file into
     * the current one and then discards that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A merge-and-delete load never touches loadingFile, and its failures are ignored
            // apart from the not-found marking.
            String action = intent.getAction();
            if ("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap acm = getCache(filename);
                            if (acm != null) {
                                acm.deleteListener = deleteListener;
                                acm.statusListener = statusBroadcaster;
                                // The loaded map takes the listeners and receives the current map
                                // through merge. It is then stored under currentFile, so a later
                                // save writes the combined entries there.
                                if (acm != cache && cache != null) {
                                    acm.merge(cache);
                                }
                                cache = acm;
                                putCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleteTask, and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String deleteFrom = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean wasDeleted) {
                                        }
                                    }).execute(deleteFrom);
                                }
                                // Recording the name as not found and dropping it from the static
                                // caches keeps the merged file from being treated as a live cache
                                // again.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                // The new stamp makes hasChangedSinceSave true, so the merged map
                                // is saved at the next check.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
                // Reported only for the load being tracked.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.MERGE_AND_DELETE", false);
                // A merge candidate that is not on disk is only marked not found and raises no
                // error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped; errors for the tracked load are broadcast.
                if (!mergeAndDelete && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    public boolean download(String sourcePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true in three cases: a download for the URL is already pending, the file is
        // already on disk, or a new request was sent. It returns false when there is no map, the
        // URL is empty, or there is no network.
        if (isPending(sourcePath)) {
            return true;
        }

        if (cache != null && sourcePath != null && sourcePath.length() > 0) {
            boolean hasItem = false;
			// With overwrite, the on-disk check is skipped and a new download is always requested.
			// Otherwise both the map's cached flag and an existing file are needed.
			if (!overwrite) {
				if (cache.isCached(sourcePath)) {
					String filePath = cache.getFilePath(sourcePath);
					File file = new File(filePath);
					if (file.exists()) {
						hasItem = true;
					}
				}
			}

            if (hasItem) {
                // Status is set back to READY and ALREADY_IN_CACHE is broadcast in place of a
                // download.
                cache.setStatus(sourcePath, CacheItem.Status.READY);
                String path = cache.getFilePath(sourcePath);
                broadcastAlreadyInCache(sourcePath, path);
                return true;
            }

            if (NetworkUtils.isAvailable()) {
                // Each download started adds one to activeDownloads and keeps the service in the
                // foreground until the count returns to zero.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                // The status and file name are recorded before the intent is built, so TO_PATH
                // reflects the name chosen by createFileName. The directory is created first, and
                // mkdirs is harmless if it already exists.
                cache.setStatus(sourcePath, CacheItem.Status.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String path = cache.createFileName(sourcePath);
                cache.setFileName(sourcePath, path);
                Intent localIntent = new Intent(this, FileDownloader.class);
                localIntent.putExtra("com.MivaZo.SmoothJazz.extra.FROM_URI", sourcePath);
                localIntent.putExtra("com.MivaZo.SmoothJazz.extra.TO_PATH", cache.getFilePath(sourcePath));
                localIntent.putExtra("com.MivaZo.SmoothJazz.extra.ACCEPT_HEADER", "audio/*");
                localIntent.putExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY", autoplay);
                // This tag is what the downloader receiver compares with currentFile. A switch
                // before the reply arrives sends the result to the updater instead.
                localIntent.putExtra("com.MivaZo.SmoothJazz.extra.AUDIO_CACHE_FILENAME", currentFile);
                localIntent.putExtra("com.MivaZo.SmoothJazz.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    localIntent.putExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                localIntent.putExtra("com.MivaZo.SmoothJazz.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimes = new ArrayList<String>();
                unacceptableMimes.add("text/html");
                localIntent.putStringArrayListExtra("com.MivaZo.SmoothJazz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(localIntent);
                // The URL is marked pending only after the service start, and the isPending check
                // at the top returns early for repeated requests.
                addPendingUrl(sourcePath);
                return true;
            }
        }

        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates change one builder. It posts to the
        // "audio_cache" channel that onCreate creates on API 26 and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Counts every download started, even when the service is already in the foreground.
        // Calling startForeground again with the same id only updates the notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each bind returns a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The broadcast manager is set first because statusBroadcaster and every receiver registration
     * need it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with a hidden lock screen, no badge, no lights and no vibration keeps
            // the download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so only a null map or the shared
        // AudioCacheMap.EMPTY is replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(CAPACITY, deleteListener);
		}
		// The map only reports status changes once this listener is attached.
		cache.statusListener = statusBroadcaster;

		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.MivaZo.SmoothJazz.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.MivaZo.SmoothJazz.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.MivaZo.SmoothJazz.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.MivaZo.SmoothJazz.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.MivaZo.SmoothJazz.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory("android.intent.category.DEFAULT");

			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.MivaZo.SmoothJazz.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.MivaZo.SmoothJazz.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.MivaZo.SmoothJazz.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory("android.intent.category.DEFAULT");

			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// Registering the saver receiver starts with no save tracked, and the loader receiver
			// below likewise starts with no load tracked.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.MivaZo.SmoothJazz.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");

			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.MivaZo.SmoothJazz.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.MivaZo.SmoothJazz.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.MivaZo.SmoothJazz.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory("android.intent.category.DEFAULT");

			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
    }

    /**
     * Receivers are unregistered before the final save, so replies to it are no longer handled.
     * Clearing savingFile lets startSaver run even if an earlier save of currentFile is still
     * tracked.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started while the map is still current; startSaver places it in the static
        // caches where the saver finds it.
        saveCacheIfChanged();

        // Detaching the listeners stops the map from reporting to this service after it is
        // destroyed. The field is then nulled, so the API methods fall back to their defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects a non-null intent with an action. Every path returns START_NOT_STICKY, so the system
     * does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only bring the service up and do nothing more.
        if (action.equals("com.MivaZo.SmoothJazz.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.MivaZo.SmoothJazz.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED, the save is skipped unless something changed since the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; saveCache itself does no change check.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }

            return START_NOT_STICKY;
        }

        if (action.equals("com.MivaZo.SmoothJazz.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoader ignores an empty name and a load already
            // running for the same name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
            return START_NOT_STICKY;
        }

        if (action.equals("com.MivaZo.SmoothJazz.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.MivaZo.SmoothJazz.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI makes download return false without doing anything.
            String downloadUrl = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.MivaZo.SmoothJazz.extra.AUTOPLAY_INTENT");
            download(downloadUrl, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals("com.MivaZo.SmoothJazz.AudioCache.action.DELETE")) {
            // Only files the current map marks as cached are deleted, and only while the network
            // is available.
            String downloadUrl = intent.getStringExtra("com.MivaZo.SmoothJazz.extra.FROM_URI");
            deleteCachedFile(downloadUrl);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }
}
