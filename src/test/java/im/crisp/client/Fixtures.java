package im.crisp.client;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.cache.SiteConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Fresh SDK state for each test, and the JSON the chat server sends. */
public final class Fixtures {

    public static final String USER = "{\"user_id\": \"op-1\", \"type\": \"participant\", \"nickname\": \"Ann\", \"avatar\": \"https://img.example/ann.png\"}";

    /** A message of the given type and content JSON, from an operator. */
    public static String message(long fingerprint, String type, String content) {
        return "{\"fingerprint\": " + fingerprint + ", \"from\": \"operator\", \"timestamp\": 1700000000000, \"origin\": \"urn:crisp.im:bot:0\", \"type\": \""
                + type + "\", \"content\": " + content + ", \"read\": true, \"user\": " + USER + "}";
    }

    public static String sessionJoined(String sessionId, String messages) {
        return "{\"session_id\": \"" + sessionId + "\", \"session_hash\": \"h\", \"email\": \"v@example.com\", \"segments\": [\"vip\"], \"data\": {\"plan\": \"pro\"},"
                + " \"active_operators\": [{\"user_id\": \"op-1\", \"nickname\": \"Ann\", \"timestamp\": 1700000000000}],"
                + " \"status\": {\"health\": \"healthy\", \"since\": 1700000000000},"
                + " \"storage\": {\"state\": {\"game\": \"default\", \"feedback\": false, \"identity\": \"email\", \"unread\": 2}, \"message\": []},"
                + " \"sync\": {\"messages\": [" + messages + "]}}";
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the stored SDK data, the SiteConfig instance and Crisp's queued calls. */
    public static void reset() throws Exception {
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
        Field field = Crisp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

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
