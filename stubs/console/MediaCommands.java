/*
 * Answers the foreground activity's pending picker or camera request with a file of this machine,
 * and sends a two-finger pinch to the gallery's current page. For a camera request, pick copies
 * the file into the request's EXTRA_OUTPUT uri and returns no data; for any other request it
 * returns a PickedFiles content uri; both cases deliver RESULT_OK. Pinch uses the first ViewPager
 * in the open dialog and the child whose left edge equals the pager's scroll offset.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowActivity;

/**
 * The console's commands for the device's camera, document picker and touch screen:
 * <pre>
 *   pick &lt;path&gt;   answers the picker or camera the foreground activity started with a file of this
 *                 machine: the picker hands back its document, the camera writes it as its picture
 *   pinch         two fingers move apart on the gallery's shown page
 * </pre>
 */
public final class MediaCommands {

    static void run(AndroidHost host, String line) throws InterruptedException, IOException {
        String[] words = line.split("\\s+", 2);
        host.run(500);
        Activity activity = ScreenCommands.foreground(host);
        if (words[0].equals("pick") && words.length == 2) {
            File file = new File(words[1]);
            ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
            if (!file.isFile()) {
                System.out.println("? no file " + words[1]);
            } else if (started == null) {
                System.out.println("? nothing asks for a file");
            } else {
                shadowOf(activity).getNextStartedActivityForResult();
                Intent result = null;
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                    try (OutputStream out = activity.getContentResolver().openOutputStream(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                        Files.copy(file.toPath(), out);
                    }
                } else {
                    result = new Intent().setData(PickedFiles.pick(file));
                }
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
            }
        } else if (words[0].equals("pinch")) {
            Dialog dialog = ScreenCommands.openDialog();
            ViewPager pager = dialog != null ? find(dialog.getWindow().getDecorView()) : null;
            View page = null;
            for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
            }
            if (page == null) {
                System.out.println("? no gallery page");
                return;
            }
            pinch(page);
            System.out.println("page scale " + page.getScaleX());
        } else {
            System.out.println("? pick <path> | pinch");
        }
        host.run(500);
    }

    private static ViewPager find(View view) {
        if (view instanceof ViewPager) return (ViewPager) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Two fingers moving apart on the view. */
    public static void pinch(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(time, MotionEvent.ACTION_DOWN, 400, 400));
        view.dispatchTouchEvent(event(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 700));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(event(time + step * 20, MotionEvent.ACTION_MOVE, 400 - step * 60, 700 + step * 60));
        }
        view.dispatchTouchEvent(event(time + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 1000));
    }

    private static MotionEvent event(long time, int action, float x0, float x1) {
        boolean two = action != MotionEvent.ACTION_DOWN;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[two ? 2 : 1];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[properties.length];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
