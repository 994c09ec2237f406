/*
 * Shared helpers for the chat SDK tests: JSON builders for operator messages and session joins,
 * and a chat server started once when the class loads, with the SDK's settings URL pointed at it.
 * await and awaitScreen run the main looper until a condition holds. reset uses reflection to
 * clear the SDK's static singletons, queued calls and cached files; ChatActivityTest calls it
 * before Crisp.init in each test. texts reads the visible screen for assertions and for timeout
 * messages.
 */
package im.crisp.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import chatserver.ChatServer;

import org.robolectric.RuntimeEnvironment;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.SiteConfig;

import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Fresh SDK state for each test, and the JSON the chat server sends. */
public final class Fixtures {

    /**
     * Operator op-1, Ann; the same id and nickname appear in sessionJoined's active_operators.
     */
    public static final String USER = "{\"user_id\": \"op-1\", \"type\": \"participant\", \"nickname\": \"Ann\", \"avatar\": \"https://img.example/ann.png\"}";

    /** A message of the given type and content JSON, from an operator. */
    public static String message(long fingerprint, String type, String content) {
        // fingerprint goes in unquoted as a JSON number and type is quoted, while content must
        // already be valid JSON, such as a quoted string.
        return "{\"fingerprint\": " + fingerprint + ", \"from\": \"operator\", \"timestamp\": 1700000000000, \"origin\": \"urn:crisp.im:bot:0\", \"type\": \""
                + type + "\", \"content\": " + content + ", \"read\": true, \"user\": " + USER + "}";
    }

    /**
     * messages fills the inside of the sync array, so several messages go in separated by commas,
     * and an empty string gives an empty array.
     */
    public static String sessionJoined(String sessionId, String messages) {
        return "{\"session_id\": \"" + sessionId + "\", \"session_hash\": \"h\", \"email\": \"v@example.com\", \"segments\": [\"vip\"], \"data\": {\"plan\": \"pro\"},"
                + " \"active_operators\": [{\"user_id\": \"op-1\", \"nickname\": \"Ann\", \"timestamp\": 1700000000000}],"
                + " \"status\": {\"health\": \"healthy\", \"since\": 1700000000000},"
                + " \"storage\": {\"state\": {\"game\": \"default\", \"feedback\": false, \"identity\": \"email\", \"unread\": 2}, \"message\": []},"
                + " \"sync\": {\"messages\": [" + messages + "]}}";
    }

    /** The chat server stand-in, started once; the SDK's settings URL points at it. */
    public static final ChatServer SERVER = startServer();

    /**
     * Runs once, from the static initializer of SERVER, so the system property is set before any
     * test configures the SDK. An IOException becomes IllegalStateException, which fails class
     * initialization.
     */
    private static ChatServer startServer() {
        try {
            ChatServer server = ChatServer.start();
            System.setProperty("crisp.settings.url", server.settingsUrl());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // waited counts rounds of 10, so the limit is about 3000 rounds. Each round sleeps 10 ms
        // of real time for other threads, then runs what is queued on the main looper without
        // moving its clock.
        for (int waited = 0; !condition.getAsBoolean(); waited += 10) {
            if (waited > 30_000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper, its clock moving on, until the condition holds; after 10 s of that clock it fails with the screen. */
    public static void awaitScreen(BooleanSupplier condition, Supplier<Object> screen) throws InterruptedException {
        // Each round moves the looper clock by 20 ms, so the limit of 10000 is about 500 rounds of
        // that clock. screen is only evaluated when the time runs out.
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > 10_000) {
                throw new AssertionError("timed out; screen: " + screen.get());
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * False when no view with that id is in the layout.
     */
    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The texts of the views on the activity's screen, and the descriptions of those without text. */
    public static List<String> texts(Activity activity) {
        return activity == null ? new ArrayList<>() : texts(activity.getWindow().getDecorView());
    }

    /** The texts of the view and the views inside it that are shown. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /**
     * A hidden view stops the walk at that view, its children included. Text views count by their
     * text, but edit texts are left out so typed input isn't taken as shown text. Other views
     * count by content description, and a text view's description is never read.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof TextView) && view.getContentDescription() != null) {
            texts.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the stored SDK data, the socket, the bus, the SiteConfig instance and Crisp's queued calls. */
    public static void reset() throws Exception {
        // SocketClient's private statics are reached by name through reflection. Its listeners are
        // removed before the socket is closed, so no close event reaches SDK handlers while state
        // is being cleared.
        Class<?> socketClient = Class.forName("im.crisp.client.internal.bus.SocketClient");
        Object client = field(socketClient, "instance").get(null);
        if (client != null) {
            Socket socket = (Socket) field(socketClient, "socket").get(client);
            socket.off();
            socket.close();
        }
        field(socketClient, "instance").set(null, null);
        field(socketClient, "loading").set(null, false);
        ((List<?>) field(socketClient, "waiting").get(null)).clear();
        // The bus gets onClose before its static instance is dropped.
        Object bus = field(CrispBus.class, "instance").get(null);
        if (bus != null) {
            ((CrispBus) bus).onClose();
        }
        field(CrispBus.class, "instance").set(null, null);
        // The cached files go before the SiteConfig instance is dropped, so the next getInstance
        // finds no stored session.
        deleteTree(new File(context().getCacheDir(), "im.crisp.client"));
        Field instance = SiteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Method clear = Crisp.class.getDeclaredMethod("clearSessionState");
        clear.setAccessible(true);
        clear.invoke(null);
        Crisp.setSocketDisconnected();
    }

    /** A private static field of Crisp. */
    public static Object crisp(String name) throws Exception {
        // getDeclaredField only finds fields declared on Crisp itself, and get(null) works only
        // for static ones.
        Field field = Crisp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Children go first, since a directory must be empty to be deleted. listFiles is null for a
     * plain or missing file, which ends the recursion, and a failed delete is ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
