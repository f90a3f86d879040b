package com.dalvivik.gaanapehchana.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.dalvivik.gaanapehchana.ConstantsFlavor;
import com.dalvivik.gaanapehchana.R;
import com.dalvivik.gaanapehchana.enums.PlayerType;
import com.dalvivik.gaanapehchana.models.response.PlayList;
import com.dalvivik.gaanapehchana.utility.EventUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class MusicService extends Service
        implements AudioManager.OnAudioFocusChangeListener {

    // region: global variables

    public static final String TAG = "MusicService";
    public static final String ACTION_STOP = "gaanapehchana.dalvivik.ACTION_STOP";

    private PlayerType playerType = PlayerType.NONE;

    private AudioManager audioManager;
    private AudioPlayer audioPlayer;
    private boolean isPlaying;

    private String currentPlayListName;
    private String currentPlayListId;
    private ArrayList<PlayList> mPlaylist;
    private PlayList currentAudio;
    // Cleared by a pause that comes while the track loads, so it stays paused once loaded.
    private boolean startWhenPrepared;
    // Each time thread runs only while it is the latest one started.
    private volatile int timeThreads;
    /**
     * -1 means nothing has been played yet.
     */
    private int mPlayPos = -1; // position of the audio file
    private long duration; // audio file length, in milliseconds

    // Binder given to clients
    private final IBinder mBinder = new PlayerServiceBinder();

    private PlayerServiceListener notificationListener;

    private List<PlayerServiceListener> playerServiceListeners;

    // music control variables
    private boolean isRepeatMode; // used to repeat current song
    private boolean isShuffleMode; // used to shuffle songs
    private Random mRandom;
    private boolean isPausedFromOutside; // used to handle the other audio streams' interference

    // disposable object to continue the listener count
    private CompositeDisposable mDisposable;

    // endregion global variables


    // region: interface to send callback to client

    public interface PlayerServiceListener {
        void onPreparing(int position);

        void onPlaying();

        void onPaused();

        void onCompletedAudio();

        void onContinueAudio();

        void onTimeChanged(long currentDuration, long totalDuration);

        void onPreparedAudio(String currentPlayingSong, long totalDuration);
    }

    // endregion callback to client


    // region: register listener

    public void registerServicePlayerListener(PlayerServiceListener playerServiceListener) {
        if (playerServiceListeners == null) playerServiceListeners = new CopyOnWriteArrayList<>();
        // Duplicate registrations are ignored; the list is created on first use. The time updates read
        // it on their own thread while screens register and unregister on the main one.
        if (!playerServiceListeners.contains(playerServiceListener)) {
            playerServiceListeners.add(playerServiceListener);
        }
    }

    public void unregisterServicePlayerListener(PlayerServiceListener playerServiceListener) {
        if (playerServiceListeners == null)
            return;
        if (playerServiceListeners.contains(playerServiceListener)) {
            playerServiceListeners.remove(playerServiceListener);
        }
    }

    // endregion register listener


    // region: binder to interact with activities

    public class PlayerServiceBinder extends Binder {
        public MusicService getService() {
            // Return this instance so clients can call public methods
            return MusicService.this;
        }
    }


    // Set song/playList to the music playing service
    public void setPlayList(ArrayList<PlayList> list) {
        this.mPlaylist = list;
    }

    // getPlayList of the music playing service
    public ArrayList<PlayList> getPlayList() {
        return mPlaylist;
    }

    /**
     * function to check the audio focus of the device
     *
     * @return true-device under audio focus, otherwise false
     */
    public boolean requestAudioFocus() {
        // Request audio focus for playback
        if (audioManager != null) {
            // Returns false when audioManager is not yet assigned, so play does nothing before
            // onCreate.
            int result = audioManager.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("AudioFocus", "Audio focus received");
                return true;
            } else {
                Log.d("AudioFocus", "Audio focus NOT received");
                return false;
            }
        } else
            return false;
    }

    // endregion binder to interact with activities


    // region: lifecycle callbacks

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mRandom = new Random();
        // assign the audio manager
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // subscribing disposable for listener count functionality
        mDisposable = new CompositeDisposable();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // any loss of focus pauses; any gain resumes playback paused by the loss
        if (focusChange <= 0) {
            // Set only when something was playing, so regaining focus after a user pause does not
            // start playback.
            if (isPlaying) isPausedFromOutside = true;
            pause();
        } else if (isPausedFromOutside) {
            isPausedFromOutside = false;
            // The player is still held and isPlaying is false, so play resumes the loaded track
            // instead of reloading it.
            play(mPlayPos);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Releases the player and stops the service.
                if (action.equals(ACTION_STOP)) {
                    destroy();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion lifecycle callbacks


    // region: music playing controller methods

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isShuffling() {
        return isShuffleMode;
    }

    public boolean isRepeating() {
        return isRepeatMode;
    }

    // pause the media
    public void pause() {
        startWhenPrepared = false;
        if (audioPlayer != null) {
            audioPlayer.pause();
            isPlaying = false;
        }
        if (playerServiceListeners != null) {
            for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                playerServiceListener.onPaused();
            }
        }
        if (notificationListener != null) {
            notificationListener.onPaused();
        }
    }

    public void destroy() {
        stop();
        stopSelf();
    }

    // stop the media
    public void stop() {
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
            audioPlayer.release();
            audioPlayer = null;
        }
        isPlaying = false;
    }

    public void play(int position) {
        if (mPlaylist.size() > 0 && position >= 0
                && position <= mPlaylist.size()) {

            // Without focus nothing changes, not even mPlayPos.
            if (!requestAudioFocus()) return;

            try {
                PlayList previous = currentAudio;
                // new song is being started, so assign the new song position
                mPlayPos = position;
                currentAudio = mPlaylist.get(mPlayPos);
                if (audioPlayer == null) {
                    audioPlayer = new AudioPlayer(this);
                    audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    // Each run of whitespace becomes a single %20. For example "my  song.mp3"
                    // becomes "my%20song.mp3".
                    audioPlayer.setDataSource(Uri.parse(
                            (ConstantsFlavor.SONGS_URL + currentAudio.mp3File)
                                    // encode whitespace in the file path
                                    .replaceAll("\\s+", "%20")));

                    startWhenPrepared = true;
                    audioPlayer.prepareAsync();
                    audioPlayer.setOnPreparedListener(this::onPrepared);
                    audioPlayer.setOnCompletionListener(this::onCompletion);
                    audioPlayer.setOnErrorListener(this::onError);

                    if (playerServiceListeners != null) {
                        for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                            playerServiceListener.onPreparing(position);
                        }
                    }
                } else { // check if other song is playing or we can play the same song
                    // A playing track, or a paused one of another song, is released first, so the
                    // recursive call takes the new-player branch for position.
                    if (isPlaying || previous != currentAudio) {
                        stop();
                        play(position);
                    } else {
                        // continue the current song; one still loading starts once loaded
                        startWhenPrepared = true;
                        audioPlayer.start();
                        isPlaying = true;
                        if (playerServiceListeners != null) {
                            for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                                playerServiceListener.onContinueAudio();
                            }
                        }
                    }
                }
                // On the new-player path isPlaying is still false, so this thread ends at once.
                // onPrepared starts the thread that actually reports progress.
                updateTimeAudio();

                if (playerServiceListeners != null) {
                    for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                        playerServiceListener.onPlaying();
                    }
                }

                if (notificationListener != null) {
                    notificationListener.onPlaying();
                }

            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    public void seekTo(int progress) {
        // progress is a percentage of duration. For example, 25 with a duration of 200000 ms seeks
        // to 50000 ms. Before onPrepared, duration is 0, so this seeks to 0.
        int currentPosition = (int) (progress * duration) / 100;
        if (audioPlayer != null)
            audioPlayer.seekTo(currentPosition);
    }

    // function to update the time of the current audio
    private void updateTimeAudio() {
        // Polls once a second until isPlaying turns false or a later call starts another thread.
        // Listeners are called on this background thread, not the main thread. Caught exceptions
        // are printed and the loop carries on.
        final int thread = ++timeThreads;
        new Thread() {
            @Override
            public void run() {
                while (isPlaying && thread == timeThreads) {
                    try {
                        if (playerServiceListeners != null) {
                            for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                                playerServiceListener.onTimeChanged
                                        (audioPlayer != null ? audioPlayer.getCurrentPosition()
                                                : 0, duration);
                            }
                        }
                        if (notificationListener != null) {
                            notificationListener.onTimeChanged
                                    (audioPlayer != null ? audioPlayer.getCurrentPosition()
                                            : 0, duration);
                        }
                        Thread.sleep(1000);
                    } catch (IllegalStateException | InterruptedException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    // endregion music playing controller methods


    // region: audio life-cycle callbacks

    public void onCompletion() {
        // Then advances through next(), which replays the same song in repeat mode.
        if (playerServiceListeners != null) {
            for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                playerServiceListener.onCompletedAudio();
            }
        }
        if (notificationListener != null) {
            notificationListener.onCompletedAudio();
        }
        next();
    }

    public boolean onError(Throwable e) {
        Log.d(TAG, e + "");
        return false;
    }

    public void onPrepared() {
        if (startWhenPrepared) {
            audioPlayer.start();
            // Must be set before updateTimeAudio, whose loop runs only while isPlaying is true.
            isPlaying = true;
        }
        duration = audioPlayer.getDuration();
        updateTimeAudio();

        // clear the disposable first, then log a listen event once the song
        // has played for 5 seconds
        mDisposable.clear();
        // Clearing first cancels the pending event of the previous track, so a track left within
        // five seconds is not counted.
        mDisposable.add(
                Observable.timer(5, TimeUnit.SECONDS)
                        .subscribe(tick -> {
                                    EventUtils.INSTANCE.
                                            logClickEvent("Song_listen_Count",
                                                    "");
                                },
                                Throwable::printStackTrace));

        if (playerServiceListeners != null) {
            for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                playerServiceListener.onPreparedAudio(currentAudio.song, duration);
            }
        }
    }

    public PlayList getCurrentAudio() {
        return currentAudio;
    }

    public int getSongPosition() {
        return mPlayPos;
    }

    public long getCurrentPosition() {
        if (audioPlayer != null)
            return audioPlayer.getCurrentPosition();
        else
            return 0;
    }

    public long getDuration() {
        if (audioPlayer != null)
            return audioPlayer.getDuration();
        else
            return 0;
    }

    public void next() {
        synchronized (this) {
            if (mPlaylist.size() <= 0) return;
            int playPos = getNextPosition();
            play(playPos);
        }
    }

    /**
     * play already sends onPreparing when it builds a new player, so listeners can receive it
     * twice here.
     */
    public void prev() {
        synchronized (this) {
            int newPosition = getPreviousPlayPosition();
            if (newPosition < 0) return;
            play(newPosition);

            if (playerServiceListeners != null) {
                for (PlayerServiceListener playerServiceListener : playerServiceListeners) {
                    playerServiceListener.onPreparing(newPosition);
                }
            }

            if (notificationListener != null) {
                notificationListener.onPreparing(newPosition);
            }
        }
    }

    /**
     * Repeat takes precedence: it returns the current position, or 0 if nothing has played.
     * Shuffle picks a random position and stores it. Otherwise the position advances, and past the
     * last item -1 is returned, which play ignores.
     */
    private int getNextPosition() {
        if (mPlaylist != null && !mPlaylist.isEmpty()) {
            if (isRepeatMode) {
                if (mPlayPos < 0) {
                    return 0;
                }
                return mPlayPos;
            }
            if (isShuffleMode) {
                int value = mRandom.nextInt(mPlaylist.size());
                // The size check keeps a one-song list from looping forever looking for a
                // different index.
                while (mPlaylist.size() > 1 && value == mPlayPos) {
                    value = mRandom.nextInt(mPlaylist.size());
                }
                mPlayPos = value;
                return mPlayPos;
            } else if (mPlayPos >= mPlaylist.size() - 1) {
                return -1;
            } else {
                mPlayPos++;
                return mPlayPos;
            }
        } else {
            return -1;
        }
    }

    /**
     * Shuffle picks a random position without storing it; play stores it. Without shuffle, the
     * first item yields -1, so prev does nothing.
     */
    private int getPreviousPlayPosition() {
        synchronized (this) {
            if (isShuffleMode) {
                int value = mRandom.nextInt(mPlaylist.size());
                while (mPlaylist.size() > 1 && value == mPlayPos) {
                    value = mRandom.nextInt(mPlaylist.size());
                }
                return value;
            } else if (mPlayPos > 0) {
                mPlayPos--;
                return mPlayPos;
            } else {
                return -1;
            }
        }
    }

    // endregion audio life-cycle callbacks


    // region: set listener to receive the call from activity

    public void setPlayerType(PlayerType playerType) {
        this.playerType = playerType;
    }

    public PlayerType getPlayerType() {
        return this.playerType;
    }

    public void setPlayListName(String currentPlayListName) {
        this.currentPlayListName = currentPlayListName;
    }

    public String getPlayListName() {
        // Falls back to the radio name when no playlist name is set.
        return this.currentPlayListName == null ? getString(R.string.dalvivik_radio) :
                currentPlayListName;
    }

    public void setPlayListId(String currentPlayListId) {
        this.currentPlayListId = currentPlayListId;
    }

    public String getPlayListId() {
        // Returns an empty string instead of null.
        return this.currentPlayListId == null ? "" : currentPlayListId;
    }

    public void repeatSongs(boolean isRepeat) {
        this.isRepeatMode = isRepeat;
    }

    public void shuffleSongs(boolean isShuffle) {
        this.isShuffleMode = isShuffle;
    }

    // endregion set listener to receive the call from activity


    // region: work on service destroy

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear the listener count disposable object
        mDisposable.clear();

        if (audioManager != null) {
            // Gives focus back so other apps can play.
            audioManager.abandonAudioFocus(this);
        }
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
            audioPlayer.release();
            audioPlayer = null;
        }
        // Ends the time thread.
        isPlaying = false;
    }

    // endregion work on service destroy


}
