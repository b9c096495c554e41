/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records
 * progress as a status string in shared preferences and reports each outcome as a broadcast.
 * onHandleIntent handles LOAD, EXPAND and SAVE one at a time, in arrival order. LOAD and EXPAND
 * replace the static current playlist, which EXPAND also uses as its template and SAVE writes out.
 * CANCEL is caught in onStartCommand on the main thread: it sets a flag and cancels whichever
 * PlaylistFile or PlaylistBuilder is in flight, and the worker checks these after its step. The
 * static queries read the stored status so that other components can tell whether work is under
 * way.
 */
package com.garsafen.mp3.chanson;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio210314_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread and read on the worker. Nothing here clears it, so once set, each
	 * later LOAD or EXPAND handled by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy reach it from the main thread while the worker
	 * reads or writes the file through it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the stored status; broadcasts attach its name so receivers can tell why an
	 * operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all actions and by outside callers through the accessors; LOAD and EXPAND replace
	 * it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * EXPANDING counts as both saving and loading, so isBusy is true throughout an expansion.
	 */
	static boolean isSaving(final ContextWrapper cxt)
	{
		final PlaylistStatus status = readStatus(cxt);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy(final ContextWrapper cxt)
	{
		return isSaving(cxt) || isLoading(cxt);
	}
	static boolean isLoading(final ContextWrapper cxt)
	{
		final PlaylistStatus status = readStatus(cxt);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(final ContextWrapper cxt)
	{
		final PlaylistStatus status = readStatus(cxt);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper cxt)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences savedPref = cxt.getSharedPreferences(
			"com.garsafen.mp3.chanson.Audio210314.PlaylistManager", Context.MODE_PRIVATE);
		if (savedPref != null && savedPref.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				savedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	/**
	 * commit writes synchronously, so another component calling readStatus after this returns sees
	 * the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences savedPref = this.getSharedPreferences(
			"com.garsafen.mp3.chanson.Audio210314.PlaylistManager", Context.MODE_PRIVATE);
		if (savedPref != null)
		{
			final SharedPreferences.Editor ed = savedPref.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	private void broadcastError(final String filename, final String templateId)
	{
		final Intent i = new Intent();
		i.setAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME", filename);
		if (templateId != null)
			i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.PLAYLIST_ID", templateId);
		sendBroadcast(i);
	}
	public Audio210314_PlaylistManager()
	{
		super("Audio210314_PlaylistManager");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	/**
	 * A file operation is marked cancelled unless the status is SAVING, so an in-progress write is
	 * left to finish; a pending or running builder is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistFile != null
			&& (playlistFile.state == Playlist.PlaylistFile.State.PENDING
				|| playlistFile.state == Playlist.PlaylistFile.State.RUNNING))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander != null
			&& (expander.mode == Playlist.PlaylistBuilder.BuilderMode.PENDING
				|| expander.mode == Playlist.PlaylistBuilder.BuilderMode.RUNNING))
			expander.cancel();
		super.onDestroy();
	}
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is busy. The intent is still passed to super and queued, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		Playlist playlist;
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME");
				// With no extra, a playlist older than one day counts as stale.
				final long max_age = intent.getLongExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips the read and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, max_age);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
					else
					{
						// loadPlaylist has already set the status to STALE, NOT_FOUND or
						// ERROR_LOADING; a cancelled read also returns null but is caught by the
						// first branch.
						final Intent i = new Intent();
						i.setAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the current playlist, so the template does not change if
				// currentPlaylist is replaced during expansion.
				final Playlist template = currentPlaylist;
				if (template != null)
				{
					final String templateId = template.id;
					playlist = null;
					String filename;
					boolean save_after_expanding;
					int files_res_id, titles_res_id, descriptions_res_id, track_types_res_id;
					// Each missing id defaults to 0, which is not a valid resource id, so callers
					// must supply all four.
					files_res_id = intent.getIntExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILES_RES_ID", 0);
					titles_res_id = intent.getIntExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptions_res_id = intent.getIntExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					track_types_res_id = intent.getIntExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still reads the flag,
					// and if it is true, savePlaylist reports ERROR_SAVING.
					if ("".equals(filename))
						save_after_expanding = false;
					else
						save_after_expanding = intent.getBooleanExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!cancelled)
					{
						if (template != null)
						{
							final Resources res = this.getResources();
							if (res != null)
							{
								expander = new Playlist.PlaylistBuilder(template.id, template.name);
								if (expander != null)
								{
									// carry the template's own attributes over to the expanded playlist
									final Playlist.PlaylistBuilder builder = expander;
									builder.title = template.title;
									builder.description = template.description;
									builder.artist = template.artist;
									builder.genre = template.genre;
									playlist = builder.addTracks(
										res.getStringArray(files_res_id),
										res.getStringArray(titles_res_id),
										res.getStringArray(descriptions_res_id),
										res.getStringArray(track_types_res_id)
										).build();
								}
							}
						}
					}
					// A cancel may arrive before the expansion starts, or from onStartCommand while
					// addTracks runs.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					}
					else if (playlist != null)
					{
						// The status moves on to SAVING and then to SAVED or ERROR_SAVING if a
						// save follows.
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent i = new Intent();
							i.setAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(i);
						}
						if (save_after_expanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.SAVE".equals(action))
			{
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING and
				// broadcasts the error.
				this.setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	/**
	 * Stores the new PlaylistFile in the field before reading, so a CANCEL can reach it during the
	 * read. Returns null for a stale, missing, failed or cancelled read.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age)
	{
		long start_tm, age;
		Playlist playlist = null;
		if ((playlistFile = new Playlist.PlaylistFile()) != null)
		{
			try
			{
				start_tm = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled read returns null without changing the status; the caller reports the
				// cancel. A failed read is ERROR_LOADING.
				if (!playlistFile.isCancelled() &&
					playlistFile.state != Playlist.PlaylistFile.State.FAILED)
				{
					// Example: a start time of 10,000,000 and a timestamp of 9,000,000 give an age
					// of 1,000,000, within the one-day default, so the playlist is FRESH. A
					// timestamp later than the start gives a negative age and counts as STALE. A
					// max_age of 0 or less turns the check off.
					age = start_tm - playlistFile.timestamp;
					if (max_age > 0 &&
						(age < 0 || age > max_age))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Writes the playlist to an app-private file, then broadcasts PLAYLIST_SAVED or an error with
	 * status ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean save_completed = true;
		if (playlist == null ||
			filename == null ||
			"".equals(filename))
		{
			save_completed = false;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL arriving during the write can mark it.
			playlistFile = new Playlist.PlaylistFile(playlist);
			final Playlist.PlaylistFile pf = playlistFile;
			if (pf != null)
			{
				pf.state = Playlist.PlaylistFile.State.RUNNING;
				DataOutputStream out = null;
				try
				{
					try
					{
						// MODE_PRIVATE replaces any existing file of that name in the app's
						// private files directory.
						out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
						pf.write(out);
						pf.state = Playlist.PlaylistFile.State.DONE;
					}
					catch (IOException ioe)
					{
						// Rethrown so the outer catch clears save_completed; the finally block
						// still flushes and closes the stream.
						pf.state = Playlist.PlaylistFile.State.FAILED;
						throw ioe;
					}
					finally
					{
						if (out != null)
						{
							try
							{
								out.flush();
							}
							finally
							{
								// close runs even if flush throws; an exception from either also
								// reaches the outer catch.
								out.close();
							}
						}
					}
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					save_completed = false;
				}
			}
		}
		// save_completed stays true unless the arguments were invalid or an IOException occurred.
		if (save_completed)
		{
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME", filename);
			this.sendBroadcast(i);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
