package com.meldetec.doaqunutoffline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist with a MediaPlayer. Clients
 * hand it the playlist through the binder, drive it with the action intents whose names the
 * get...Action methods return, and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * Each track that fails to play adds one; clients reset it before they start playback.
     */
    public int errorCount = 0;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    // The item being played or paused, or the last one played; null until a track starts.
    private AudioItem currentItem;
    private boolean loopTrack;
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra("com.meldetec.doaqunutoffline.extra.PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent.getIntExtra("com.meldetec.doaqunutoffline.extra.TRACK_INDEX", -1));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
                    playCurrent();
                }
            }
            // START only starts the service.
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.meldetec.doaqunutoffline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.meldetec.doaqunutoffline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.meldetec.doaqunutoffline.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.meldetec.doaqunutoffline.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.meldetec.doaqunutoffline.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * While set, a finished track starts again whatever the repeat mode.
     */
    public void setLoopTrack(boolean loopTrack) {
        this.loopTrack = loopTrack;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    // Only a started or paused player has a position and a duration.
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return state != State.Stopped && currentItem != null && currentItem.isRemote();
    }

    /**
     * The current item's title, its uri when it has no title, and "" before any track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        return player != null && isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return player != null && isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (player != null && isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.meldetec.doaqunutoffline.broadcast.POSITION_CHANGED");
            intent.putExtra("com.meldetec.doaqunutoffline.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at index, or the playlist's current one (the first when it has none) when
     * index is not valid. A request for the track already loaded resumes it when paused and
     * otherwise leaves it alone.
     */
    private void play(int index) {
        if (playlist == null || playlist.getCount() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (state != State.Stopped && playlist.isCurrentIndex(index) && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    /**
     * Loads the playlist's current item into a new player and prepares it; onPrepared starts it.
     * An asset is opened from the playlist's folder, anything else by its uri.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        boolean changed = currentItem == null || !currentItem.equals(item);
        currentItem = item;
        if (changed) {
            broadcast(new Intent("com.meldetec.doaqunutoffline.broadcast.TRACK_CHANGED"));
            Intent textIntent = new Intent("com.meldetec.doaqunutoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra("com.meldetec.doaqunutoffline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcast(textIntent);
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player keeps its own copy of the descriptor.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A released player's late callbacks are ignored here and below.
        if (mp != player) {
            return;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * A looped track or ONE_TRACK plays the track again. Otherwise the next track in play order
     * follows, except that OFF stops after the last one; ALL_TRACKS wraps to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        if (loopTrack || repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // start() on a completed player plays from the beginning.
            mp.start();
        } else if (playlist == null || (repeatMode == Playlist.RepeatMode.OFF && isLastTrack())) {
            stop();
        } else if (playlist.next(Playlist.ChangeReason.END_OF_TRACK)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Handled, so onCompletion does not follow.
        return true;
    }

    // Whether the current index is the last one in play order (the shuffle order while shuffling).
    private boolean isLastTrack() {
        int count = playlist.getCount();
        int last = count - 1;
        if (last >= 0 && getShuffleMode() == Playlist.ShuffleMode.SHUFFLE
                && playlist.shuffleOrder != null && playlist.shuffleOrder.size() == count) {
            last = playlist.shuffleOrder.get(last);
        }
        return playlist.getCurrentIndex() == last;
    }

    /**
     * Counts the failure, stops, and then broadcasts ERROR, so the message is the last thing a
     * client hears for the track.
     */
    private void fail(String detail) {
        errorCount++;
        releasePlayer();
        setState(State.Stopped);
        String message = "Unable to play " + getNowPlayingText();
        if (detail != null && detail.length() > 0) {
            message = message + ": " + detail;
        }
        Intent intent = new Intent("com.meldetec.doaqunutoffline.broadcast.ERROR");
        intent.putExtra("com.meldetec.doaqunutoffline.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // The playlist's playerState follows every change.
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.meldetec.doaqunutoffline.broadcast.STATE_CHANGED");
        intent.putExtra("com.meldetec.doaqunutoffline.extra.STATE", newState.name());
        intent.putExtra("com.meldetec.doaqunutoffline.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.meldetec.doaqunutoffline.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
