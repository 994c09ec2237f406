/*
 * One shared instance keeps three maps keyed by fragment: the result launcher made in register,
 * the callback of a request now in the system dialog, and a rationale request waiting for resume.
 * A request first shows a dialog; OK launches the system request, whose result goes to the stored
 * callback, while Cancel or a missing launcher reports every permission as denied. unregister
 * drops all three entries for the fragment, since the maps hold fragments strongly.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permissions of the chat box: a dialog tells the visitor why, then the system asks.
 * Each fragment registers in onAttach, since a result launcher can only be made before it is
 * created; a request made while the fragment is not resumed waits for {@link #resume}.
 */
public final class PermissionManager {

    public enum Reason {
        LAUNCH_PERMISSION
    }

    public interface Callback {
        void onResult(@NonNull Map<String, Boolean> result);
    }

    private static final PermissionManager INSTANCE = new PermissionManager();

    /**
     * One launcher per fragment serves each of its requests, because registerForActivityResult has
     * to run before the fragment is created.
     */
    private final Map<Fragment, ActivityResultLauncher<String[]>> launchers = new HashMap<>();
    /**
     * Only one request per fragment can await a result; a second launch replaces the first
     * callback.
     */
    private final Map<Fragment, Callback> callbacks = new HashMap<>();
    /**
     * Only the latest deferred request per fragment is kept; an earlier one is replaced and never
     * shown.
     */
    private final Map<Fragment, Runnable> pending = new HashMap<>();

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public void register(@NonNull Fragment fragment) {
        launchers.put(fragment, fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Removing the callback before calling it makes each callback fire once and
                    // ignores a result with no open request.
                    Callback callback = callbacks.remove(fragment);
                    if (callback != null) callback.onResult(result);
                }));
    }

    public void unregister(@NonNull Fragment fragment) {
        launchers.remove(fragment);
        callbacks.remove(fragment);
        pending.remove(fragment);
    }

    public void resume(@NonNull Fragment fragment) {
        // The request is removed before it runs, so a second resume does not show the dialog
        // again.
        Runnable request = pending.remove(fragment);
        if (request != null) request.run();
    }

    public boolean shouldRequestPermission(@NonNull Context context, @NonNull String permission) {
        // True means the permission is not granted yet, so the caller should ask for it.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions, String title, String why, @ColorInt int color, @NonNull Callback callback) {
        // Uses the platform's own OK and Cancel labels.
        requestPermissions(fragment, permissions, title, why, color,
                fragment.getString(android.R.string.ok), fragment.getString(android.R.string.cancel),
                Reason.LAUNCH_PERMISSION, callback);
    }

    public void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions, String title, String why, @ColorInt int color, String ok, String no, @NonNull Reason reason, @NonNull Callback callback) {
        // The dialog is built inside the runnable, so requireContext is only called when the
        // request actually runs.
        Runnable request = () -> new MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle(title)
                .setMessage(why)
                .setPositiveButton(ok, (dialog, which) -> launch(fragment, permissions, callback))
                .setNegativeButton(no, (dialog, which) -> callback.onResult(denied(permissions)))
                .show();
        // A resumed fragment shows the dialog now; otherwise the request waits until resume is
        // called for this fragment.
        if (fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            request.run();
        } else {
            pending.put(fragment, request);
        }
    }

    private void launch(Fragment fragment, String[] permissions, Callback callback) {
        ActivityResultLauncher<String[]> launcher = launchers.get(fragment);
        // No launcher means register was never called or unregister already ran; the caller still
        // gets an answer, with every permission denied.
        if (launcher == null) {
            callback.onResult(denied(permissions));
            return;
        }
        callbacks.put(fragment, callback);
        launcher.launch(permissions);
    }

    /**
     * Example: {CAMERA} gives {CAMERA=false}; a permission listed twice becomes a single key.
     */
    private static Map<String, Boolean> denied(String[] permissions) {
        Map<String, Boolean> result = new HashMap<>();
        for (String permission : permissions) result.put(permission, false);
        return result;
    }
}
