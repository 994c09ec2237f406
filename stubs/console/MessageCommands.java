package console;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The start console's command for the engine's basic message channels (the plug-ins' pigeon
 * channels): {@code send <channel> <JSON list>} sends the list as the Dart side does and prints
 * the reply as JSON ("null" where no handler is set on the channel).
 */
final class MessageCommands {

    private MessageCommands() {
    }

    static void send(AndroidHost host, String line) throws JSONException, InterruptedException {
        String[] words = line.trim().split("\\s+", 3);
        JSONArray array = new JSONArray(words[2]);
        List<Object> message = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            message.add(Console.toValue(array.get(i)));
        }
        boolean[] answered = {false};
        host.activity.messenger.send(words[1], message, reply -> {
            answered[0] = true;
            System.out.println(Console.toJson(reply));
            System.out.flush();
        });
        for (int waited = 0; !answered[0] && waited < 20000; waited += 10) {
            host.run(10);
        }
    }
}
