package loudness;

import android.media.LoudnessCodecController;

import audio.LoudnessUpdateListener;
import executor.SameThreadExecutor;

public abstract class LoudnessCodecFactory {

    // Creates a loudness controller for the given audio session.
    public static LoudnessCodecController createLoudnessCodec(int mAudioSessionId, LoudnessUpdateListener mSpatEventCb)
    {
       // Callbacks run on the thread that delivers the update, since the executor runs each task
       // in place rather than handing it to another thread.
       return LoudnessCodecController.create(mAudioSessionId,
               SameThreadExecutor.INSTANCE, mSpatEventCb);
    }

}
