package console;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start console: the host's part of the Flutter engine stand-in. It runs MainActivity under
 * Robolectric and reads the Dart side's calls from standard input, one command per line:
 * <pre>
 *   call &lt;channel&gt; &lt;method&gt; [&lt;JSON object of arguments&gt;]
 *   wait &lt;ms&gt;
 *   quit
 * </pre>
 * Each answer is printed as the JSON of the success value, "error &lt;code&gt; &lt;message&gt;" or
 * "notImplemented". A JSON array of numbers is passed as a byte array. A call waits up to 20 s
 * for its answer; one that comes later is printed when it comes. Robolectric runs inside its JUnit
 * runner, so main runs this class through JUnitCore; it is not a test. The host shadows are named
 * in src/test/resources/robolectric.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // The device's media player, a plain stand-in: every source plays for a minute.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 4);
            try {
                if (words[0].equals("quit")) {
                    break;
                } else if (words[0].equals("wait") && words.length == 2) {
                    host.run(Long.parseLong(words[1]));
                } else if (words[0].equals("call") && words.length >= 3) {
                    Map<String, Object> arguments = words.length == 4
                            ? toMap(new JSONObject(words[3])) : new HashMap<>();
                    Answer answer = new Answer();
                    host.call(words[1], words[2], arguments, answer);
                    for (int waited = 0; !answer.answered && waited < 20000; waited += 10) {
                        host.run(10);
                    }
                } else if (words[0].equals("send") && words.length >= 3) {
                    MessageCommands.send(host, line);
                } else if (words[0].matches("crisp|operator|server")) {
                    ChatCommands.run(line.trim());
                } else if (words[0].matches("open|screen|tap|type|back")) {
                    ScreenCommands.run(host, line.trim());
                } else if (words[0].matches("web|intents|notification|grant")) {
                    HelpdeskCommands.run(host, line.trim());
                } else if (words[0].matches("pick|pinch")) {
                    MediaCommands.run(host, line.trim());
                } else if (!words[0].isEmpty()) {
                    System.out.println("? call <channel> <method> [<json>] | wait <ms> | quit");
                }
            } catch (JSONException | NumberFormatException | java.io.IOException e) {
                System.out.println("? " + e.getMessage());
            }
        }
    }

    /** Prints the answer to one call when it comes. */
    static final class Answer implements MethodChannel.Result {

        volatile boolean answered;

        @Override
        public void success(Object result) {
            print(toJson(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            print("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            print("notImplemented");
        }

        private void print(String text) {
            answered = true;
            System.out.println(text);
            System.out.flush();
        }
    }

    static String toJson(Object value) throws RuntimeException {
        if (value instanceof String) {
            return JSONObject.quote((String) value).replace("\\/", "/");
        }
        return value == null ? "null" : String.valueOf(JSONObject.wrap(value));
    }

    static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof JSONArray)) {
            return value;
        }
        JSONArray array = (JSONArray) value;
        boolean numbers = array.length() > 0;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toValue(array.get(i)));
            numbers &= array.get(i) instanceof Number;
        }
        if (!numbers) {
            return list;
        }
        byte[] bytes = new byte[array.length()];
        for (int i = 0; i < bytes.length; i++) {
            // A number outside a byte keeps only its low 8 bits, so 300 arrives as 44.
            bytes[i] = (byte) array.getInt(i);
        }
        return bytes;
    }
}
