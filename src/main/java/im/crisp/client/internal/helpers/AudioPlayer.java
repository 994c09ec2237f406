/*
 * One MediaPlayer is held in static fields, together with the address it loaded, so loading a new
 * address first stops and releases the old one. Each callback loops over a copy of the listeners
 * registered for one address. Playback is prepared asynchronously and started at the requested
 * speed once ready. While it plays, a runnable on the main thread reports the position. Pause and
 * speed changes act only on the address that is loaded now.
 */
package im.crisp.client.internal.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the audio messages of the chat, one at a time. Listeners follow the playback of one
 * message, keyed by its address, and get its progress while it plays.
 */
public final class AudioPlayer {

    public interface PlaybackListener {
        void onPlaybackReady();

        void onPlaybackFailed();

        void onIsPlayingChanged(boolean isPlaying);

        void onPlaybackProgress(long positionMs);

        void onStop();

        void onPlaybackEnded();
    }

    /**
     * Gap between position reports, in milliseconds: four reports a second while playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Null when nothing is loaded; current is the address the player was loaded from.
     */
    private static MediaPlayer player;
    private static Uri current;
    private static AudioPlayer instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Uri, List<PlaybackListener>> listeners = new HashMap<>();
    /**
     * Posts itself again only while the player is playing, so a pause, the end of the track or a
     * release stops the loop at its next tick.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                for (PlaybackListener listener : listenersOf(current)) {
                    listener.onPlaybackProgress(player.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Keeps the application context rather than the one passed in, since the single instance
     * outlives its callers.
     */
    private AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first call's context is kept; later calls get the same instance whatever context they
     * pass.
     */
    public static synchronized AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    /**
     * Stops and releases the current playback, if any.
     */
    public static synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
            if (instance != null) {
                // Before the first getInstance there is no instance and so no listeners to tell.
                for (PlaybackListener listener : instance.listenersOf(current)) {
                    listener.onStop();
                }
            }
            // Cleared only after the callbacks, so listenersOf(current) above still finds the
            // listeners of the stopped address.
            current = null;
        }
    }

    /**
     * Registers the listener first, then either resumes the loaded address at the given speed or
     * replaces the player. Example: playing A and then B calls onStop on A's listeners before B
     * starts preparing.
     */
    public synchronized void play(Uri uri, PlaybackListener listener, float speed) {
        addListener(uri, listener);
        if (player != null && uri.equals(current)) {
            start(speed);
            return;
        }
        stop();
        current = uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            for (PlaybackListener l : listenersOf(uri)) l.onPlaybackReady();
            start(speed);
        });
        player.setOnCompletionListener(mp -> {
            for (PlaybackListener l : listenersOf(uri)) l.onPlaybackEnded();
        });
        // Returning true marks the error as handled, so MediaPlayer does not call the completion
        // listener as well.
        player.setOnErrorListener((mp, what, extra) -> {
            for (PlaybackListener l : listenersOf(uri)) l.onPlaybackFailed();
            stop();
            return true;
        });
        // A source that cannot be opened fails here at once, before any prepare callback, and stop
        // then releases the new player.
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            for (PlaybackListener l : listenersOf(uri)) l.onPlaybackFailed();
            stop();
        }
    }

    /**
     * Does nothing unless this address is loaded and playing; the progress loop ends by itself
     * once isPlaying turns false.
     */
    public synchronized void pause(Uri uri) {
        if (player != null && uri.equals(current) && player.isPlaying()) {
            player.pause();
            for (PlaybackListener l : listenersOf(uri)) l.onIsPlayingChanged(false);
        }
    }

    /**
     * Acts only while playing; a paused player gets its speed from the next play call.
     */
    public synchronized void setSpeed(Uri uri, float speed) {
        if (player != null && uri.equals(current) && player.isPlaying()) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    /**
     * Lists are created when first needed, and a listener is added once per address however often
     * play is called with it.
     */
    public synchronized void addListener(Uri uri, PlaybackListener listener) {
        List<PlaybackListener> list = listeners.computeIfAbsent(uri, key -> new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    public synchronized void removeListener(Uri uri, PlaybackListener listener) {
        List<PlaybackListener> list = listeners.get(uri);
        if (list != null) list.remove(listener);
    }

    /**
     * Returns a copy, so a callback may add or remove listeners while the caller loops; a null
     * address gives an empty list.
     */
    private synchronized List<PlaybackListener> listenersOf(Uri uri) {
        List<PlaybackListener> list = uri == null ? null : listeners.get(uri);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * The speed is set before each start, and the progress loop is posted after listeners hear
     * that playback is on.
     */
    private void start(float speed) {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        player.start();
        for (PlaybackListener l : listenersOf(current)) l.onIsPlayingChanged(true);
        handler.post(progress);
    }
}
