// Stand-in for ExoMedia's AudioPlayer: no sound output; it "plays" by the clock (SystemClock.uptimeMillis).
// prepareAsync fetches the source on a background thread and reads the duration from its WAV header;
// a fetch or format failure reports onError. Callbacks run on the main looper.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AudioPlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    private Uri uri;
    private int generation;
    private boolean preparing;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean running;
    private long duration;
    private long position;
    private long startedAt;

    /**
     * The context is ignored here, whereas ExoMedia's AudioPlayer uses it to build its underlying
     * player.
     */
    public AudioPlayer(Context context) {
    }

    /**
     * The stream type is dropped here, whereas ExoMedia applies it to its audio output.
     */
    public void setAudioStreamType(int streamType) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setDataSource(Uri uri) {
        stop();
        this.uri = uri;
    }

    public void prepareAsync() {
        if (uri == null || preparing || prepared) {
            return;
        }
        preparing = true;
        final int gen = generation;
        final String source = uri.toString();
        Thread thread = new Thread(() -> {
            long ms = 0;
            Exception error = null;
            try {
                ms = readWavDuration(source);
            } catch (Exception e) {
                error = e;
            }
            final long found = ms;
            final Exception failure = error;
            handler.post(() -> onFetched(gen, found, failure));
        }, "AudioPlayer-prepare");
        thread.setDaemon(true);
        thread.start();
    }

    public void start() {
        playWhenReady = true;
        resume();
    }

    public void pause() {
        playWhenReady = false;
        if (running) {
            position = clock();
            running = false;
            handler.removeCallbacks(completion);
        }
    }

    public void seekTo(long milliSeconds) {
        position = prepared ? Math.max(0, Math.min(milliSeconds, duration)) : Math.max(0, milliSeconds);
        if (running) {
            running = false;
            handler.removeCallbacks(completion);
            resume();
        }
    }

    public void stopPlayback() {
        stop();
    }

    public void reset() {
        stop();
        uri = null;
    }

    public void release() {
        reset();
    }

    public long getCurrentPosition() {
        return prepared ? clock() : 0;
    }

    public long getDuration() {
        return prepared ? duration : 0;
    }

    public boolean isPlaying() {
        return playWhenReady;
    }

    private void stop() {
        pause();
        generation++;
        preparing = false;
        prepared = false;
        position = 0;
        duration = 0;
    }

    private void onFetched(int gen, long ms, Exception error) {
        if (gen != generation) {
            return;
        }
        preparing = false;
        if (error != null) {
            if (errorListener != null) {
                errorListener.onError(error);
            }
            return;
        }
        duration = ms;
        position = Math.min(position, duration);
        prepared = true;
        if (preparedListener != null) {
            preparedListener.onPrepared();
        }
        resume();
    }

    private void resume() {
        if (!prepared || !playWhenReady || running || position >= duration) {
            return;
        }
        running = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(completion, duration - position);
    }

    private void complete() {
        position = duration;
        running = false;
        playWhenReady = false;
        if (completionListener != null) {
            completionListener.onCompletion();
        }
    }

    private long clock() {
        return running ? Math.min(duration, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    private static long readWavDuration(String source) throws IOException {
        URLConnection connection = new URL(source).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + source);
            }
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()))) {
            byte[] header = new byte[12];
            in.readFully(header);
            // Anything but a RIFF/WAVE source is rejected, while ExoMedia also plays formats such
            // as MP3 and AAC.
            if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                throw new IOException("Unsupported audio format (not WAV): " + source);
            }
            long byteRate = 0;
            byte[] id = new byte[4];
            while (true) {
                in.readFully(id);
                long size = littleEndian32(in);
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("data")) {
                    if (byteRate <= 0) {
                        throw new IOException("WAV data before a valid fmt chunk: " + source);
                    }
                    return size * 1000 / byteRate;
                }
                byte[] body = new byte[(int) (size + (size & 1))];
                in.readFully(body);
                if (chunk.equals("fmt ") && size >= 12) {
                    byteRate = (body[8] & 0xffL) | (body[9] & 0xffL) << 8 | (body[10] & 0xffL) << 16 | (body[11] & 0xffL) << 24;
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private static long littleEndian32(DataInputStream in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return (b[0] & 0xffL) | (b[1] & 0xffL) << 8 | (b[2] & 0xffL) << 16 | (b[3] & 0xffL) << 24;
    }
}
