/*
 * Creates a LoudnessCodecController through LoudnessCodecFactory for audio session 42. It then
 * reads the session id back by calling the controller's declared getSessionId through reflection,
 * and closes the controller at the end.
 */
package loudness;

import static org.junit.Assert.assertEquals;

import android.media.LoudnessCodecController;
import android.media.LoudnessCodecController.OnLoudnessCodecUpdateListener;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoudnessCodecFactoryTest {

    @Test
    public void createsAControllerForTheGivenAudioSession() throws Exception {
        LoudnessCodecController controller =
                LoudnessCodecFactory.createLoudnessCodec(42, new OnLoudnessCodecUpdateListener() {});
        Method sessionId = LoudnessCodecController.class.getDeclaredMethod("getSessionId");
        sessionId.setAccessible(true);
        assertEquals(42, sessionId.invoke(controller));
        controller.close();
    }
}
