/*
 * Checks Google Play services availability when it receives message 1 and, for four listed state
 * codes, posts the library's error notification for the application context. Any other message
 * code is only logged as a warning. The resolution PendingIntent is attached to the notification
 * when the library supplies a resolution intent, and is null otherwise.
 */
package app.vpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.base.zau;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ApiErrorHandler extends zau {
  public final GoogleApiAvailability apiAvailability;
  public final Context appContext;

  public ApiErrorHandler(GoogleApiAvailability apiAvailability, Context context) {
    // Binds to the calling thread's looper when it has one, otherwise to the main looper, so
    // construction on a thread without a looper still succeeds.
    super(
        Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper()
    );
    this.apiAvailability = apiAvailability;
    // Keeps the application context rather than the given one, so the handler does not hold a
    // shorter-lived context such as an activity.
    this.appContext = context.getApplicationContext();
  }

  @Override
  public final void handleMessage(Message message) {
    int messageType = message.what;
    if (messageType != 1) {
      Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + messageType);
    } else {
      int googlePlayServicesVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;

      GoogleApiAvailability apiAvailability = this.apiAvailability;
      Context appContext = this.appContext;
      int playServicesState = apiAvailability.isGooglePlayServicesAvailable(appContext, googlePlayServicesVersion);

      // Any other state, success included, posts no notification.
      if (playServicesState == 1 || playServicesState == 2 || playServicesState == 3 || playServicesState == 9) {
        Intent errorResolutionIntent = apiAvailability.getErrorResolutionIntent(appContext, playServicesState, "n");
        PendingIntent errorResolutionPendingIntent;
        // A null resolution intent gives a null PendingIntent, and the ConnectionResult is built
        // with that null unchanged.
        if (errorResolutionIntent == null) {
          errorResolutionPendingIntent = null;
        } else {
          errorResolutionPendingIntent = PendingIntent
              .getActivity(appContext, 0, errorResolutionIntent, 201326592);
        }
        apiAvailability.showErrorNotification(appContext,
            new ConnectionResult(playServicesState, errorResolutionPendingIntent));
      }
    }
  }
}
