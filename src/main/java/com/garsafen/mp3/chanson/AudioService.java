/*
 * A started and bound Service that owns at most one MediaPlayer at a time, plus the Playlist
 * handed to it through setPlaylist. The start actions move through the playlist and call play.
 * play releases the old player, broadcasts the new text and TRACK_CHANGED, and prepares
 * asynchronously. onPrepared then starts playback, onCompletion advances to the next track, and
 * onError stops. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts STATE_CHANGED.
 */
package com.garsafen.mp3.chanson;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: bundled tracks from the playlist's asset folder, others from
 * their URL or path. Every change of state, track, text and position is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; isReady counts only Playing and Paused
     * as having a usable player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.garsafen.mp3.chanson.";

    /**
     * Milliseconds to seek to on the next prepare. It is applied only while resumePending is set
     * and the value is positive.
     */
    public int restorePosition;
    /**
     * One-shot: onPrepared clears it after any prepare, so the restore position is used at most
     * once per setResumePending(true).
     */
    private boolean resumePending;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired,
     * because unregistering a receiver that is not registered throws.
     */
    private CacheReceiver cacheReceiver;

    /**
     * Plays a track that AudioCacheService downloaded, or found in its cache, for "play and
     * cache" (AUTOPLAY), from the cached file.
     */
    private class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
            // Broadcasts without AUTOPLAY, without a playlist or without a URL are ignored. The
            // URL must equal a track's fileUrl exactly; it is not normalized.
            if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && playlist != null && fromUri != null) {
                for (int i = 0; i < playlist.getTrackCount(); i++) {
                    if (fromUri.equals(playlist.getFileUrl(i))) {
                        playlist.setCurrentIndex(i);
                        // The first matching track becomes current; a null toPath makes play fall
                        // back to the item's own source.
                        play(playlist.getItem(i), toPath);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Action strings for start intents; onStartCommand compares the incoming action against these.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts, and the
        // receiver above acts only on those requested with AUTOPLAY.
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new CacheReceiver();
        // RECEIVER_NOT_EXPORTED exists from TIRAMISU on and limits the receiver to broadcasts from
        // this app; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        // Releases the player without broadcasting Stopped.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A PLAY without TRACK_INDEX passes -1, meaning resume the paused track or play the
            // current one.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // When moveToPrevious returns false, whatever is playing is left as it is.
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentItem(), null);
            }
        } else if (getNextAction().equals(action)) {
            // NEXT passes MANUAL while onCompletion passes COMPLETION, so the playlist is told
            // whether a track was skipped or ran out.
            if (playlist != null && playlist.moveToNext(Playlist.PlaybackTrigger.MANUAL)) {
                play(playlist.getCurrentItem(), null);
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the track paused at index, or plays it from the start; an index outside the
     * playlist plays its current track, or the first.
     */
    private void play(int index) {
        // A missing or empty playlist broadcasts ERROR and leaves the state unchanged.
        if (playlist == null || playlist.getTrackCount() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: paused at track 3, PLAY with -1 or 3 resumes the existing player where it
        // stopped. PLAY with 5 falls through and starts track 5 from the beginning.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrent(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An out-of-range index keeps the current track, and an invalid current index resets to 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        play(playlist.getCurrentItem(), null);
    }

    /**
     * Prepares item, from path when one is given, and starts it once prepared.
     */
    private void play(AudioItem item, String path) {
        // The previous player is released first, so this service never holds two players at once.
        releasePlayer();
        // Uses the title, or the fileUrl when the title is null or empty; onError also puts this
        // text in its message.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.fileUrl;
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A path from the cache receiver takes precedence over the item's own source.
            if (path != null) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                // openFd gives a window into the package file, so the start offset and length must
                // go to setDataSource along with the descriptor.
                AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.assetFolder, item.fileUrl));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has finished with the descriptor once it returns, so the
                // descriptor is closed right away.
                afd.close();
            } else {
                player.setDataSource(item.fileUrl);
            }
            // Preparing is broadcast before prepareAsync, so listeners see it before onPrepared
            // can fire.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks only for a pending resume with a positive position; otherwise playback starts at
        // the beginning.
        if (resumePending && restorePosition > 0) {
            mp.seekTo(restorePosition);
        }
        resumePending = false;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When moveToNext returns false, the service stops instead of sitting on a finished
        // player.
        if (playlist != null && playlist.moveToNext(Playlist.PlaybackTrigger.COMPLETION)) {
            play(playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    /**
     * The track cannot be played: its message goes out as ERROR and the service stops.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public void pause() {
        // In any other state this does nothing; Playing also guarantees that player is non-null
        // here.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    public void stop() {
        // Also reached from onCompletion at the end of the playlist and from onError.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int ms) {
        // Seeks only with a prepared player. During Preparing or Stopped the request is dropped
        // and nothing is broadcast.
        if (isReady()) {
            player.seekTo(ms);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so both are updated together here.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePending(boolean pending) {
        resumePending = pending;
    }

    public int getPosition() {
        // -1 signals that no prepared player exists, for example while Preparing.
        return isReady() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isReady() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Checks only the item's URL, so it stays true while a remote track plays from a cached
        // file path.
        return item != null && item.isRemote();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist this reports SEQUENTIAL, and getRepeatMode reports OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the new mode is dropped rather than stored.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }
}
