/*
 * Creates a platform loudness controller for an audio session, passing Guava's direct executor so
 * listener callbacks run on whatever thread delivers each update rather than a separate one.
 */
package loudness;

import android.media.LoudnessCodecController;
import android.media.LoudnessCodecController.OnLoudnessCodecUpdateListener;

import com.google.common.util.concurrent.MoreExecutors;

public abstract class LoudnessCodecFactory {

    // Creates a loudness controller for the given audio session.
    public static LoudnessCodecController createLoudnessCodec(int audioSessionId, OnLoudnessCodecUpdateListener listener)
    {
       return LoudnessCodecController.create(audioSessionId,
               MoreExecutors.directExecutor(), listener);
    }

}
