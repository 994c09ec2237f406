package im.crisp.client.internal.helpers;

import android.media.MediaPlayer;

/**
 * Plays the audio messages of the chat, one at a time.
 */
public final class AudioPlayer {

    private static MediaPlayer player;

    /**
     * Stops and releases the current playback, if any.
     */
    public static synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
