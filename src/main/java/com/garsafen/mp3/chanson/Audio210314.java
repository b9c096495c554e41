package com.garsafen.mp3.chanson;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport and mode buttons and as the TrackAdapter's listener
 * for row taps and row context menus, so every user action on the list reaches the methods below.
 */
public class Audio210314 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackSelectionListener, TrackAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares it; isAdEnabled computes the ad decision
     * once per process and keeps it in its checked and enabled flags.
     */
    private static AdState sAdState = new AdState();
    /**
     * Last background colour passed to applyColorTheme; it is applied to the music_controls layout
     * whenever a new one arrives.
     */
    private int controlsBackground;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether the title is blanked when playback stops.
     */
    private String statusText;
    /**
     * Stays null until playerConnection reports the service and is cleared again in onDestroy,
     * which is why nearly every use below checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache service's connect callback until it disconnects or onStop unbinds it;
     * onStart binds only while this is false.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop so it cannot deliver
     * results after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved and restored across recreation; showTrackInfo
     * resets it to 0 for every newly shown track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line station status text built by setTrackInfo; it stays empty when no station data
     * came back, and that hides its dialog section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog opens, cleared when
     * the result is shown or the fetch is cancelled, and saved as a parcelable so a recreated
     * activity fetches again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewBadHtml; when the two are equal the metadata fetch
     * is skipped and the dialog opens with empty station data.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (loaded or expanded) rather than
     * being built straight from resource arrays; it decides whether onStop saves the playlist and
     * whether onRestart refreshes content ads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts playback at the first
     * track and then clears the flag.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null when the menu is not built yet or the refresh
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is there, and the flag is also saved in
     * instance state.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh menu item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after a service connection it may be the very object the service
     * plays, so changes to it can reach the player directly.
     */
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; -1 means
     * not found and is also what share text receives in that case.
     */
    int activityIndex = -1;
    /**
     * Sound kind waiting for a permission answer (1 ringtone, 2 notification, 3 alarm) and, below,
     * the track it applies to; -1 in either means nothing is pending, and every end of the
     * permission flows resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast object reused by showToast for every message.
     */
    private Toast toast = null;
    /**
     * Theme and accent colours start with this fixed value and are replaced by applyThemeColors
     * during onCreate.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between the player connect callback and onStop or a disconnect;
     * serviceBindPending stops onStart and playTrackAt from requesting a second bind while one is
     * outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags control which entries buildTrackMenu adds and which groups onContextItemSelected
     * will act on; the share flag below decides whether the options menu keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase of the current time text: when true the next tick shows the view, otherwise the
     * next tick hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created it; metadata
     * callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Dialog ids for the legacy showDialog API: one shows the filled info dialog, the other is the
     * progress dialog whose preparation starts the metadata fetch.
     */
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Callbacks for the AudioService binding; on connect it links the service's playlist with this
     * activity's playlist and brings the controls up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's LocalBinder, so the service object is taken from it and its
            // methods are called directly rather than through intents.
            audioService = (AudioService) ((LocalBinder) binder).reference.get();
            serviceBound = true;
            // Sync the seek bar first; if the service is paused, start the blink straight away so
            // the paused state shows without waiting for a broadcast.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes: if the service plays a matching non-empty playlist, the activity
            // takes the service's object; if the service has no tracks, it receives this playlist;
            // if it plays some other non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // adopt the service's copy of this activity's playlist
                        playlist = servicePlaylist;
                        // Zero the service's restore position and drop any pending resume whenever
                        // this link is set up, as every other hand-off in this class does.
                        audioService.restorePosition = 0;
                        audioService.setResumePending(false);
                        // The adapter must show the adopted object too, otherwise rows would
                        // reflect the old copy's current index.
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.restorePosition = 0;
                    audioService.setResumePending(false);
                }
                // A refresh waiting on the service connection begins playback at the first track
                // once the link exists.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Indicators read the stored modes, so they are redrawn after the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the AudioCacheService binding; on connect it makes sure this activity's cache
     * file is the one loaded, then starts the background sync of cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).reference.get();
            cacheConnected = true;
            // If the service holds another cache file, ours is queued as pendingLoadFileName and
            // the current one is saved first; if it already holds ours, the queue is cleared; if
            // it holds none, ours is loaded at once.
            if ("Audio210314_cache.dat".length() > 0) {
                if (cacheService.cacheFileName != null && cacheService.cacheFileName.length() != 0) {
                    if (!"Audio210314_cache.dat".equals(cacheService.cacheFileName)) {
                        cacheService.pendingLoadFileName = "Audio210314_cache.dat";
                        cacheService.saveCache(cacheService.cacheFileName);
                    } else {
                        cacheService.pendingLoadFileName = "";
                    }
                } else {
                    cacheService.loadCache("Audio210314_cache.dat");
                }
            }
            // A fresh sync task each time: an AsyncTask can run only once, and onStop cancels and
            // drops the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio210314.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the connection also drops any cache request held for it.
            cacheConnected = false;
            cacheRequest = null;
        }
    };

    // toggles the current time text while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up; the phase flag only flips when
            // a view was toggled, so show and hide alternate on each tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar ticker: each run copies the service position into the bar and the time text, then
     * posts itself again one second later while the service is playing, so it stops on its own
     * when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service cannot report one, so the text falls back
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track. With a title, album, artist and year are added in
     * brackets, comma-separated and skipping empty parts: title "Song", album "A", empty artist
     * and year "1999" give "Song (A, 1999)". A remote item then gets a space and its URL. Without
     * a title the URL alone is used, or an empty string. The result is always wrapped in the
     * listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.fileUrl;
                }
            } else {
                String url = item.fileUrl;
                if (url != null && url.length() > 0) {
                    title = item.fileUrl;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Class names of the app's activities come from the activity_000_classes resource array;
     * onCreate searches the same array to find activityIndex.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Decided once per process and cached in the static sAdState: ads count as enabled whenever
     * AdHelper returns an ad configuration for this activity.
     */
    @Override
    protected final boolean isAdEnabled() {
        if (!sAdState.checked) {
            sAdState.enabled = !"none".equals("none") || AdHelper.getAdConfig(this) != null;
            sAdState.checked = true;
        }
        return sAdState.enabled;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio210314_activity_title);
    }

    /**
     * A background of -1 means none was given, so the controls keep their colour; the theme colour
     * is applied in either case.
     */
    @Override
    protected final void applyColorTheme(int background, int theme) {
        if (background != -1) {
            controlsBackground = background;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackground);
            }
        }
        applyThemeColors(theme);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row taps with a negative index are ignored; any other index starts that track through
     * playTrackAt.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getString(R.string.Audio210314_activity_title);
        }
    }

    /**
     * Context menu items carry their action in the group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the track index in the item id, which is how onContextItemSelected knows
     * what to do and to which track. Nothing is added for an invalid index. The info entry needs a
     * playlist item, and the ringtone entry also needs hasTelephony.
     */
    @Override
    public final void buildTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Transport and mode buttons. Play hands the service this activity's playlist and starts it at
     * the selected track, or at 0 without a playlist. Previous and next go through the service
     * only when it is on this playlist; otherwise they only move the activity's selection and
     * redraw the list, with no playback. The shuffle button flips the stored mode, and the repeat
     * button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // switch the audio service over to this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.restorePosition = 0;
                    // The play action is delivered through startService, so the service runs as
                    // started and not only bound, and it reads the track index and player type
                    // extras from this intent.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garsafen.mp3.chanson.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.garsafen.mp3.chanson.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio210314_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop also go out as started-service intents built from the action
                    // names the service itself reports.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        // redraw the list so the selected track is marked
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.PlaybackTrigger.MANUAL);
                        // redraw the list so the selected track is marked
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from shared preferences, not from the playlist, so the
                // toggle stays correct even with no playlist loaded.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the track index set by buildTrackMenu, and -1 leaves the item to the base
     * class. Sound groups 1 to 3 check write-settings access first and storage access second.
     * Group 4 shares and group 6 opens the info flow. Groups 11 and 12 download with or without
     * autoplay, 13 cancels an active download, 14 and 15 play, 16 to 18 pause, stop or restart the
     * service's current track, and 19 deletes the cached copy. Unknown groups return the base
     * class's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access the user is first sent to the system
                        // settings screen; the stored type and index resume the flow from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String prefix = describeItem(audioItem);
                                // describeItem always wraps its text in a format string; the
                                // activity-name fallback only matters if that result is empty.
                                if (prefix.length() == 0) {
                                    prefix = getString(R.string.listening_to,
                                            CommonUtils.getActivityName(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, prefix);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    // The progress dialog's preparation, not this handler, starts the metadata
                    // fetch, using the item stored in pendingTrackInfoItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                case 11: {
                    // play and cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Downloads are only requested for items that are cacheable and not live
                        // streams; with the cache service bound it is called directly, otherwise
                        // an intent starts it with the same URL and autoplay flag.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.fileUrl, false, true);
                            } else {
                                Intent intent = new Intent("com.garsafen.mp3.chanson.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", audioItem.fileUrl);
                                intent.putExtra("com.garsafen.mp3.chanson.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio210314_activity_title);
                        }
                    }
                    break;
                }
                case 12: {
                    // cache only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.fileUrl, false, false);
                            } else {
                                Intent intent = new Intent("com.garsafen.mp3.chanson.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", audioItem.fileUrl);
                                intent.putExtra("com.garsafen.mp3.chanson.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel a running download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fileUrl = audioItem.fileUrl;
                            // A cancel intent goes to FileDownloader only while the cache reports
                            // the URL as DOWNLOADING; queued or finished items are left alone.
                            if (cacheService.cache != null && fileUrl != null && fileUrl.length() > 0) {
                                CacheItem.CacheState state = cacheService.cache.getItemStatus(fileUrl);
                                if (state != CacheItem.CacheState.QUEUED && state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.garsafen.mp3.chanson.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", fileUrl);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrackAt(trackIndex);
                    getEventName();
                    getString(R.string.Audio210314_activity_title);
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this playlist and the
                        // chosen row is its current track, so long-pressing another row cannot
                        // stop what is playing.
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex);
                        if (isPlaying) {
                            audioService.restorePosition = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex);
                        if (isPlaying) {
                            audioService.restorePosition = 0;
                            audioService.setResumePending(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: {
                    // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean positionReset;
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex);
                        // Restart: for the current track the service seeks to 0 and the cache's
                        // stored position is zeroed; for any other track only the stored position
                        // is zeroed, which needs the cache service. The list is redrawn only when
                        // something was reset.
                        if (isPlaying) {
                            audioService.restorePosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getFileUrl(trackIndex), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getFileUrl(trackIndex), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.fileUrl);
                            } else {
                                Intent intent = new Intent("com.garsafen.mp3.chanson.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garsafen.mp3.chanson.extra.FROM_URI", audioItem.fileUrl);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every known group counts as handled even when its guards skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsPermission. If
     * access was granted and a request is pending, the flow continues to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        switch (request) {
            case 50: {
                // returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(request, result, intent);
    }

    /**
     * Can run on a metadata task's callback, so the task and pending item are cleared at once,
     * which keeps a saved state from refetching, while the dialog work is posted to the handler.
     * The posted step closes the progress dialog, fills the info fields, resets scroll to the top
     * and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.fileUrl);
                }
            });
        }
    }

    /**
     * Fills the fields the info dialog shows. With station data the title becomes the item title,
     * two line breaks and the station name (just the title if the name is empty), and the station
     * text joins status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are always blanked, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        // ShoutcastInfo.empty() is compared by identity, so only that shared empty object counts
        // as no station data.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcast.getStationName().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcast.getStationName();
            } else {
                trackInfoTitle = item.title;
            }
            String status = (shoutcast.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
            String max = getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
            String rate = getString(R.string.metadata_bitrate, shoutcast.bitrate);
            trackInfoShoutcast = status + lineSeparator + current + lineSeparator + peak + lineSeparator + max + lineSeparator + rate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL and any other value set the shuffle icon in the accent colour; SHUFFLE keeps the
     * current drawable and only tints it with the theme colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the icon, stores the mode name under PLAYLIST_MODE with a synchronous commit, and
     * shows the line as a toast when it is not empty; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String line) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Both playlists should shuffle the same way, so the service's copy takes the
                // activity's order when the sizes agree or the service has no items: an order of
                // 12 entries is copied to a 12-item service playlist, while a 10-item one
                // reshuffles on its own.
                boolean recycled = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                             playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // reuse this activity's shuffle order
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        recycled = true;
                    }
                }
                if (!recycled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // preserve in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.garsafen.mp3.chanson.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // toast to confirm
        if (line != null && line.length() > 0) {
            showToast(line);
        }
    }

    /**
     * The stored PLAYLIST_MODE value decides, defaulting to SEQUENTIAL; valueOf throws if the
     * stored name is not a ShuffleMode constant. The playlist, service and SEQUENTIAL fall-backs
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garsafen.mp3.chanson.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the theme
     * colour, while OFF and any other value use the plain repeat icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode through its setter and the activity playlist through its field;
     * the mode name is then committed under REPEAT_MODE, and a non-empty line is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String line) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // preserve in shared preferences
        SharedPreferences prefs = getSharedPreferences("com.garsafen.mp3.chanson.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // toast to confirm
        if (line != null && line.length() > 0) {
            showToast(line);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws on a stored name that is not a
     * RepeatMode constant, and the playlist and service fall-backs apply only without a
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garsafen.mp3.chanson.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Both indicators are drawn from the stored preferences, so they agree with the options menu
     * check marks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button code; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows, and play hides, only when enable is true and the service is on this
     * playlist; every other case shows play. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean enable) {
        // update visibility of pause and play buttons
        boolean paused = false;
        if (enable && isPlayingPlaylist()) {
            paused = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the path the service
     * gives for it exists on storage.
     */
    private boolean cachedFileExists(String fileUrl) {
        return cacheService != null && fileUrl != null && fileUrl.length() > 0
                && new File(cacheService.getItemPath(fileUrl)).exists();
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. The check is skipped when
     * the activity's playlist is the service's own object or equals it field by field. Otherwise,
     * if the service's playlist does not match the new one, the method returns without handing
     * anything over. With no service playlist at all, the new one is passed on directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                boolean skip;
                if (playlist == servicePlaylist) {
                    skip = true;
                } else if (playlist != null) {
                    skip = NullSafeEquals.equal(servicePlaylist.sourceType, playlist.sourceType) &&
                            NullSafeEquals.equal(servicePlaylist.path, playlist.path) &&
                            NullSafeEquals.equal(servicePlaylist.ownerClass, playlist.ownerClass) &&
                            NullSafeEquals.equal(servicePlaylist.assetFolder, playlist.assetFolder) &&
                            NullSafeEquals.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
                            NullSafeEquals.equal(servicePlaylist.sortOrder, playlist.sortOrder) &&
                            NullSafeEquals.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
                            NullSafeEquals.equal(servicePlaylist.trigger, playlist.trigger) &&
                            NullSafeEquals.equal(servicePlaylist.items, playlist.items) &&
                            NullSafeEquals.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                } else {
                    skip = false;
                }
                if (!skip) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            if (newPlaylist.items != null && item != null) {
                                int size = newPlaylist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (item.equals(newPlaylist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String itemName = item.fileUrl;
                                if (newPlaylist.items != null && itemName != null) {
                                    int size = newPlaylist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (itemName.equalsIgnoreCase(newPlaylist.items.get(k).fileUrl)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that was not found, or lies outside the new list, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service is
                // switched to it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.restorePosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache records of this playlist's tracks with storage and
     * with playback. A cached item whose file cannot be read is marked incomplete. On Wi-Fi,
     * queued items that are cacheable and not live are downloaded. PLAYING or STREAMING records
     * for tracks other than the one being played become STOPPED. The playing track is marked
     * STREAMING, PLAYING or PAUSED from the service. The pass returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute, since the nested task reads the activity's
         * playlist and services through this field.
         */
        Audio210314 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // assess state of external storage
                boolean canRead = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    canRead = true;
                }
                boolean autoCache = NetworkChecker.isWifiConnected();
                if (activity.audioService != null) {
                    // When the service is on another playlist, no track here counts as current, so
                    // AudioItem.empty() stands in for the current item.
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.getTrackCount();
                    changed = false;
                    // The cancel check in each loop step lets onStop end a long scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.fileUrl;
                            boolean current;
                            if (currentItem != null && item.fileUrl != null && currentItem.fileUrl != null) {
                                // URLs are compared after normalizeUrl and case-insensitively, so
                                // two spellings of the same address still mark the row as current.
                                current = AudioItem.normalizeUrl(item.fileUrl).equalsIgnoreCase(
                                        AudioItem.normalizeUrl(currentItem.fileUrl));
                            } else {
                                current = false;
                            }
                            if (activity.cacheService.hasItem(fileUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileUrl);
                                // fix status if the file is gone from storage
                                if (cacheItem.cached && !(canRead && activity.cachedFileExists(fileUrl))) {
                                    activity.cacheService.setItemComplete(fileUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // On Wi-Fi a QUEUED record triggers its download; any other QUEUED
                                // record falls through untouched, because the else branch only
                                // concerns PLAYING and STREAMING.
                                if (autoCache && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.fileUrl, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playing || !current)) {
                                    activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: streaming or local
                            // playing while it plays, PAUSED while paused, and no change when it
                            // is stopped.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the storage check runs, since nothing is
                    // known about playback.
                    int count = activity.playlist.getTrackCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUrl = item.fileUrl;
                            if (activity.cacheService.hasItem(fileUrl) && activity.cacheService.getItem(fileUrl).cached
                                    && !(canRead && activity.cachedFileExists(fileUrl))) {
                                activity.cacheService.setItemComplete(fileUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The change flag goes back to the UI thread boxed, as the raw AsyncTask works with
            // Object results.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when some record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Second permission step for setting a sound. The type and track are stored first. Without
     * storage write permission, a rationale dialog may come before the system request, and the
     * request code is the sound type (1 to 3), which is how onRequestPermissionsResult knows the
     * sound to set. With permission, the sound is set at once and the pending pair cleared.
     */
    private void requestRingtonePermission(int req, int trackIndex) {
        pendingRingtoneType = req;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds req here, so this request uses
                                // the same code as the direct request below.
                                ActivityCompat.requestPermissions(Audio210314.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        req);
            }
        } else {
            switch (req) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        switch (req) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(req, perms, grants);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receives the player service's broadcasts and ignores all of them unless the service is on
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.garsafen.mp3.chanson.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.garsafen.mp3.chanson.extra.STATE");
                    intent.getIntExtra("com.garsafen.mp3.chanson.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Preparing shows the service's now-playing text, shows the pause button
                        // and rewinds the bar and time text. Stopped resets them and blanks the
                        // title unless it already reads no_track. Playing resyncs the bar, which
                        // restarts the ticker. Paused shows play and starts the blink.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            // reset the seek bar and current time text
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows' play markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garsafen.mp3.chanson.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.garsafen.mp3.chanson.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.garsafen.mp3.chanson.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.garsafen.mp3.chanson.extra.NOW_PLAYING_TEXT");
                    // Empty text turns into the no_track string; while the service is stopped,
                    // other text is blanked unless the title already reads no_track, so a stopped
                    // player shows no stale title.
                    if (text != null && text.length() != 0) {
                        // keep the title cleared while the player is stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.garsafen.mp3.chanson.broadcast.TRACK_CHANGED".equals(action)
                        && "com.garsafen.mp3.chanson.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.garsafen.mp3.chanson.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garsafen.mp3.chanson.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garsafen.mp3.chanson.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's one, takes the stored repeat and shuffle modes, is synced to the service and
     * shown. A failed load starts an expansion. An expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean renew = true;
            String action = intent.getAction();
            if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // renew stays true only when the service exists and either has no playlist or has
                // one matching the old activity playlist; that same check also guarantees
                // audioService is non-null when renew is used below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    renew = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio210314_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved again at once; an expansion was already started
                    // with SAVE_AFTER_EXPANDING, so that branch does not save.
                    savePlaylist();
                    if (renew) {
                        audioService.setPlaylist(playlist);
                        audioService.restorePosition = 0;
                    }
                    updateSeekBar();
                    // restart blinking if the player is paused on this playlist
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();
            } else if ("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    renew = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio210314_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (renew) {
                        audioService.setPlaylist(playlist);
                        audioService.restorePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The running flag keeps repeated calls from stacking posts; the first toggle comes one
     * interval after the call.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.task, titleBlinker.interval);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; after stopping it leaves the time
     * visible whatever the blink phase was.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.handler.removeCallbacks(titleBlinker.task);
            titleBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewinds the bar to 0 and the time text to 0:00, looking the bar up again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Empty or null text shows nothing; otherwise the one Toast object gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the theme colour is the text colour of the toolbar theme, kept
     * unchanged if that attribute is missing. The accent is that theme's secondary text colour, or
     * the theme colour when there is no toolbar theme. Transport buttons and time texts take the
     * theme colour, the two mode indicators the accent.
     */
    private void applyThemeColors(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // change the color of the track title and current time text
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        // change the color of the prev and next buttons
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // change the color of the shuffle and repeat indicator
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // change the color of the total time text
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * The system write-settings check exists only from API 23 (M) on; older versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First permission step for setting a sound: stores the type and track, explains the need, and
     * on OK opens the system write-settings screen for this package with request code 50, whose
     * result comes back in onActivityResult. Any other button or a cancel drops the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garsafen.mp3.chanson"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * True when the service's playlist matches this activity's playlist, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.matches(audioService.getPlaylist());
        }
        return isPlaying;
    }

    /**
     * A device without a TelephonyManager is still treated as able to use a ringtone; only
     * PHONE_TYPE_NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Views are looked up lazily, since onStop and playTrackAt clear some cached references and
     * the controls come from an inflated stub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the bar up on every call because onStop drops it. The bar is enabled only while the
     * service is on this playlist. When the service is ready, it takes the duration as maximum,
     * the position (0 if unknown) and both time texts, and restarts the one-second ticker while
     * playing. Otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrackAt clears trackTitleView so this call rereads the now-playing text
                    // for the new track.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it is still on this
                        // playlist; the time text follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The play and pause buttons follow whether the service is actually playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the selection on the activity's playlist, then takes the item from the adapter's
     * playlist. Without an item or a service only the selection changes. Otherwise the service
     * gets this playlist and a play intent for the index, and either a bind is started, with the
     * connection callback then syncing the seek bar, or the bar is synced now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            // switch the audio service over to this activity's playlist
            audioService.setPlaylist(playlist);
            audioService.restorePosition = 0;
            audioService.setResumePending(false);
            // start the AudioService to play the selected track
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.garsafen.mp3.chanson.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // bind to the AudioService
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so are ringtones on devices without telephony. Otherwise SetRingtoneService receives the
     * item, the playlist's asset folder and the RingtoneManager type, and every failure is
     * reported as a long toast.
     */
    private void setAsSound(int index, int type) {
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            // check preconditions and send intent to the service
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garsafen.mp3.chanson.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garsafen.mp3.chanson.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.garsafen.mp3.chanson.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return name;
    }

    /**
     * The text is stored in statusText even when the title view is missing, so it is saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns "audio_event", built from a lowercased literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is filled
     * before the SAVE intent is started with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.SAVE",
                null, this, Audio210314_PlaylistManager.class);
        intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME",
                "Audio210314_playlist.json");
        Audio210314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts an empty playlist holding the path, source type, stored modes and owner class into the
     * manager's current slot, then sends the resource array ids for files, titles, descriptions
     * and types with SAVE_AFTER_EXPANDING set. The reply comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the spinner runs until then.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio210314_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio210314/playlist_687168_584538_210314";
        builder.sourceType = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio210314_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio210314_track_files);
        intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio210314_track_titles);
        intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio210314_track_descriptions);
        intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio210314_track_types);
        intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME",
                "Audio210314_playlist.json");
        intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
     * listIndex row that savePlaybackPosition stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                TrackAdapter adapter = new TrackAdapter(this,
                        this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A waiting refresh starts the first track when the service is stopped, or when it is
            // paused on another playlist (isStopped() || (isPaused() && !renew)); the flag is
            // cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean renew = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !renew) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getDefaultRepeatMode() {
        return getRepeatMode();
    }

    /**
     * Saves, in this activity's private preferences, the first fully visible row (0 when none) as
     * listIndex, which refreshPlaylistView scrolls back to, and, with a playlist, its player state
     * name and current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, finds
     * activityIndex, restores saved state, then gets a playlist. Depending on whether the manager
     * is busy and whether the playlist is expandable, it requests a load, builds the playlist from
     * resources, or only restores the refresh state.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setTitle(R.string.Audio210314_activity_title);
        }
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID leaves the inflated root with the id from its own
            // layout.
            stub.setInflatedId(View.NO_ID);
            // When the stub inflates nothing, the stub itself is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The class name is matched against package name plus "." plus each array entry; an entry
        // that equals the simple class name gives that entry's position.
        if (activityIndex == -1) {
            // find this activity's position in the activity list
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int k = 0; k < classes.length; k++) {
                if (name.equals(prefix + classes[k])) {
                    index = k;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // An info fetch was under way if a pending item was saved, or the dialog itself was
            // showing.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        pendingPlaylistRefresh = false;
        // While the manager is busy with this playlist no new load starts; only the refresh flags
        // are restored, for a fresh start, and the spinner shows if it is expanding.
        if (!Audio210314_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be at most a day old. The limit is 0 while
                // the info dialog is open or its data is being fetched.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent intent = new Intent("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.action.LOAD", null,
                        this, Audio210314_PlaylistManager.class);
                intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.FILENAME", "Audio210314_playlist.json");
                intent.putExtra("com.garsafen.mp3.chanson.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Playlists that are not expandable are built at once from the four resource
                // arrays and shown with the stored modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio210314/playlist_687168_584538_210314";
                builder.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio210314_track_files),
                        resources.getStringArray(R.array.Audio210314_track_titles),
                        resources.getStringArray(R.array.Audio210314_track_descriptions),
                        resources.getStringArray(R.array.Audio210314_track_types));
                builder.sourceType = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio210314_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.setUp(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The share item is pinned to the action bar with its share icon, or removed. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now. The base class's createMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createMenu(menuInflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service when it is ready (now-playing text, plus the URL for
     * a remote item), otherwise from describeItem of the selected track, and otherwise falls back
     * to the activity name. Shuffle items report false, so the base class also sees them, and
     * repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isReady()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.fileUrl;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, CommonUtils.getActivityName(this, activityIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh: {
                savePlaybackPosition();
                startPlaylistExpansion();
                getEventName();
                getString(R.string.Audio210314_activity_title);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stores the list position and playback state.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Content ads are refreshed on restart only for expandable playlists.
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.refresh();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player service with a START intent and player type 0 unless bound or already
     * binding, binds the cache service if needed, and registers the three receivers with
     * default-category filters, each once per start. Finally it syncs the seek bar in case the
     * service is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.garsafen.mp3.chanson.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garsafen.mp3.chanson.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            bindService(new Intent("com.garsafen.mp3.chanson.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsafen.mp3.chanson.broadcast.STATE_CHANGED");
            filter.addAction("com.garsafen.mp3.chanson.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garsafen.mp3.chanson.broadcast.POSITION_CHANGED");
            filter.addAction("com.garsafen.mp3.chanson.broadcast.TRACK_CHANGED");
            filter.addAction("com.garsafen.mp3.chanson.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsafen.mp3.chanson.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garsafen.mp3.chanson.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garsafen.mp3.chanson.Audio210314.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters every receiver and drops the cached title and seek bar
     * views so onStart works from fresh state. The refresh spinner stops too.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio210314_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * With the refresh item available its action view becomes a ProgressBar; otherwise the request
     * is kept in refreshAnimating until onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keys match those read in onCreate. The dialog's current scroll offset is read live from its
     * scroll view, and the item is stored only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Check marks in the shuffle and repeat sub-menus follow the stored preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // sub-menu check marks are set here, not in onCreateOptionsMenu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // update repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    default:
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, each section (title, artist, album, year, station, description) shows
     * its heading, divider and text only when its string is non-empty; a missing title shows
     * track_has_no_title. For the progress dialog, preparation starts the fetch that fits the
     * pending item, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = trackInfoView.findViewById(
                        R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position after the text has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Live streams get station metadata unless their URL equals lastBadHtml. Asset tracks
            // read their own file through an asset descriptor, and other tracks are read from
            // their URL. Every listener shows the result through showTrackInfo, or on cancel
            // clears the task and closes the dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.fileUrl)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onPreExecute() { }

                            @Override
                            public void onPostExecute(ShoutcastInfo shoutcast) {
                                showTrackInfo(item, shoutcast);
                            }

                            @Override
                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.fileUrl});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onPreExecute() { }

                        @Override
                        public void onPostExecute(ShoutcastInfo shoutcast) {
                            showTrackInfo(item, shoutcast);
                        }

                        @Override
                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String itemFile = item.fileUrl;
                            String folder = playlist.assetFolder;
                            // The asset path joins a non-empty asset folder and the file name:
                            // folder "music" and file "a.mp3" give "music/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + itemFile : itemFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.fileUrl});
                    }
                }
            } else {
                // Without a pending item the progress dialog is removed through a post, which runs
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for any non-null text that differs from lastBadHtml; null text always gives false.
     */
    private boolean isNewBadHtml(String text) {
        return (null != text && !text.equals(lastBadHtml));
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and its OK and
     * cancel handlers clear showingTrackInfo so it is not restored later. The progress dialog is
     * indeterminate, and cancelling it cancels the running fetch and removes the dialog, but only
     * when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = alertBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }
}
