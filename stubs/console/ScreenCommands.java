package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The console's screen commands: the device's part, acting on the foreground activity as a user
 * would.
 * <pre>
 *   open &lt;activity class&gt;      starts an activity of the app by an explicit intent
 *   screen                      prints the visible views: id name, class, text, enabled/checked
 *   tap &lt;id name&gt;              clicks the visible, enabled view of that id (or showing that text
 *                               or description), or the first one around it that takes clicks,
 *                               or else the link of that text
 *   type &lt;id name&gt; &lt;text&gt;      puts the text in the visible field of that id
 *   back                        presses back (on the open dialog, if any)
 * </pre>
 * Each command first lets the main looper run for a moment, so the screen shows what came in.
 */
final class ScreenCommands {

    private static final long SETTLE_MS = 500;

    /** The activities started here, the foreground one last; MainActivity lies under them. */
    private static final Deque<ActivityController<? extends Activity>> started = new ArrayDeque<>();

    static void run(AndroidHost host, String line) throws InterruptedException {
        String[] words = line.split("\\s+", 3);
        host.run(SETTLE_MS);
        Activity activity = foreground(host);
        switch (words[0]) {
            case "open":
                if (words.length < 2) break;
                open(host, activity, words[1]);
                return;
            case "screen":
                System.out.println("activity " + activity.getClass().getName());
                print(activity.getWindow().getDecorView(), activity.getResources(), "  ");
                android.app.Dialog dialog = openDialog();
                if (dialog != null) {
                    System.out.println("dialog");
                    print(dialog.getWindow().getDecorView(), activity.getResources(), "  ");
                }
                return;
            case "tap": {
                String target = words.length > 1 ? line.substring(4).trim() : "";
                View view = words.length > 1 ? find(activity, target) : null;
                // A touch goes to the first view under it that takes clicks.
                for (View up = view; up != null && !view.isClickable() && up.getParent() instanceof View; ) {
                    up = (View) up.getParent();
                    if (up.isClickable()) view = up;
                }
                if (view == null && words.length > 1 && tapLink(activity.getWindow().getDecorView(), target)) {
                    host.run(SETTLE_MS);
                } else if (view == null) {
                    System.out.println("? no view " + target);
                } else if (!view.isEnabled()) {
                    System.out.println("? " + target + " is not enabled");
                } else {
                    view.performClick();
                    host.run(SETTLE_MS);
                }
                return;
            }
            case "type": {
                View view = words.length > 2 ? find(activity, words[1]) : null;
                if (!(view instanceof EditText)) {
                    System.out.println("? no field " + (words.length > 1 ? words[1] : ""));
                } else {
                    view.requestFocus();
                    ((EditText) view).setText(words[2]);
                    host.run(SETTLE_MS);
                }
                return;
            }
            case "back":
                android.app.Dialog shown = openDialog();
                if (shown != null) {
                    // Back goes to the dialog's window first.
                    shown.onBackPressed();
                    host.run(SETTLE_MS);
                    System.out.println("dialog " + (shown.isShowing() ? "stays" : "closed"));
                    return;
                }
                activity.onBackPressed();
                host.run(SETTLE_MS);
                System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " finished" : " stays"));
                foreground(host);
                return;
            default:
        }
        System.out.println("? open <activity class> | screen | tap <id> | type <id> <text> | back");
    }

    /** Starts the activity as the app does, with an explicit intent from the foreground one. */
    private static void open(AndroidHost host, Activity from, String className) throws InterruptedException {
        Class<? extends Activity> type;
        try {
            type = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            System.out.println("? no activity " + className);
            return;
        }
        from.startActivity(new Intent(from, type));
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        if (intent == null) intent = new Intent(from, type);
        started.push(Robolectric.buildActivity(type, intent).setup());
        host.run(SETTLE_MS);
        System.out.println("opened " + className);
    }

    /** The foreground activity; the finished ones on top are destroyed first. */
    static Activity foreground(AndroidHost host) {
        while (!started.isEmpty() && started.peek().get().isFinishing()) {
            started.pop().pause().stop().destroy();
        }
        return started.isEmpty() ? host.activity : started.peek().get();
    }

    /** The dialog open over the foreground activity, or null. */
    static android.app.Dialog openDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view of that id name, or else the view showing that text or description, in the activity or its open dialog. */
    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        android.app.Dialog dialog = openDialog();
        for (View root : dialog != null
                ? new View[]{dialog.getWindow().getDecorView(), activity.getWindow().getDecorView()}
                : new View[]{activity.getWindow().getDecorView()}) {
            View found = id != 0 ? find(root, id) : findText(root, idName);
            if (found != null) return found;
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Touches the shown link of that text, as a link movement does; false if there is none. */
    private static boolean tapLink(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned) {
            android.text.Spanned spanned = (android.text.Spanned) ((TextView) view).getText();
            for (android.text.style.ClickableSpan link : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
                if (text.equals(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString())) {
                    link.onClick(view);
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapLink(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The first shown view of that id: a layout may reuse an id in nested parts. */
    private static View find(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One line per shown view that has an id name or a text, indented by depth. */
    private static void print(View view, Resources resources, String indent) {
        if (!view.isShown()) return;
        String name = null;
        if (view.getId() != View.NO_ID) {
            try {
                name = resources.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
                // An id made at run time
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        boolean hasText = text != null && text.length() > 0;
        String next = indent;
        if (name != null || hasText) {
            StringBuilder out = new StringBuilder(indent).append(name != null ? name : "-").append(' ').append(view.getClass().getSimpleName());
            if (hasText) out.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
            if (!view.isEnabled()) out.append(" disabled");
            if (view instanceof Checkable && ((Checkable) view).isChecked()) out.append(" checked");
            System.out.println(out);
            next = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), resources, next);
            }
        }
    }
}
