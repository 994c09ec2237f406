package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import com.cyvonor.app.LumiVpnService;
import com.cyvonor.app.MainActivity;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The host's part of the start console and the tests: MainActivity created, started and resumed
 * under Robolectric with the Flutter stand-in attached, and the system's part for LumiVpnService
 * (started-service intents delivered to it, the service destroyed once it stops itself) and for
 * the VPN consent dialog, answered with {@link #consentResult} (null leaves it open).
 */
public final class AndroidHost {

    public final ActivityController<MainActivity> activityController =
            Robolectric.buildActivity(MainActivity.class).create().start().resume();
    public final MainActivity activity = activityController.get();
    public ServiceController<LumiVpnService> serviceController;
    public int lastStartId;
    public Integer consentResult = Activity.RESULT_OK;

    /** A method call as the Dart side makes it; the answer goes to result. */
    public void call(String channel, String method, Object arguments, Result result) {
        activity.messenger.send(channel, new MethodCall(method, arguments), result);
        pump();
    }

    /** Lets the main looper and the background work run for ms milliseconds. */
    public void run(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pump();
        }
    }

    /** Delivers the intents started for the service, and destroys it once it stopped itself. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).peekNextStartedActivityForResult();
        // The consent is the one intent started for a result with no action; a picker or camera stays for the console.
        if (consent != null && consent.intent.getAction() == null && consentResult != null) {
            shadowOf(activity).getNextStartedActivityForResult();
            if (consentResult == Activity.RESULT_OK) {
                // Only an allowed consent makes prepare report no dialog afterwards, as the system
                // remembers a granted VPN app.
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(activity).receiveResult(consent.intent, consentResult, null);
        }
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            startService(intent);
        }
        if (serviceController != null) {
            ShadowService shadow = shadowOf(serviceController.get());
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId) {
                serviceController.destroy();
                serviceController = null;
            }
        }
    }

    /** Starts the service with an intent, as the system does for startService. */
    public LumiVpnService startService(Intent intent) {
        if (serviceController == null) {
            serviceController = Robolectric.buildService(LumiVpnService.class, intent).create();
        }
        // Start ids count up from 1 across starts, as the system numbers them.
        serviceController.withIntent(intent).startCommand(0, ++lastStartId);
        return serviceController.get();
    }
}
