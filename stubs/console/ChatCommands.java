/*
 * Runs the console's chat lines against the chat SDK and a local chat server, with one-time setup
 * on the class's first use: the server is started, the SDK's settings URL system property is
 * pointed at it, and a callback that prints SDK events is registered. A crisp line is dispatched
 * by reflection to a static Crisp method whose name and argument count match, converting each JSON
 * argument to its parameter type and skipping any method an argument does not fit. Operator lines
 * need a session and are forwarded to the server.
 */
package console;

import android.content.Context;

import chatserver.ChatServer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * The console's chat commands: the app's calls of the chat SDK's public API, and the chat
 * server's part, played by the stand-in (stubs/chatserver), which starts on the first of them:
 * <pre>
 *   crisp &lt;method&gt; [&lt;JSON list of arguments&gt;]
 *   operator say &lt;text&gt; | operator send &lt;type&gt; &lt;JSON content&gt; | operator typing | operator read | operator feedback
 *   server session
 * </pre>
 */
final class ChatCommands {

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private static final ChatServer server = start();

    private static ChatServer start() {
        try {
            ChatServer server = ChatServer.start();
            System.setProperty("crisp.settings.url", server.settingsUrl());
            System.out.println("chat server: website " + server.websiteId() + ", settings " + server.settingsUrl());
            Crisp.addCallback(new PrintingCallback());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void run(String line) {
        String[] words = line.split("\\s+", 3);
        String command = words[0] + " " + (words.length > 1 ? words[1] : "");
        if (words[0].equals("crisp") && words.length > 1) {
            try {
                crisp(words[1], words.length > 2 ? JsonParser.parseString(words[2]).getAsJsonArray() : new JsonArray());
            } catch (JsonParseException | IllegalStateException e) {
                System.out.println("? " + e.getMessage());
            }
        } else if (words[0].equals("operator") && server.session() == null) {
            System.out.println("no session");
        } else if (command.equals("operator say") && words.length > 2) {
            server.say(words[2]);
        } else if (command.equals("operator send") && words.length > 2 && words[2].contains(" ")) {
            // operator send <type> <JSON content>
            String[] message = words[2].split("\\s+", 2);
            try {
                System.out.println("sent " + server.send(message[0], JsonParser.parseString(message[1])));
            } catch (JsonParseException e) {
                System.out.println("? " + e.getMessage());
            }
        } else if (command.equals("operator typing")) {
            server.typing();
        } else if (command.equals("operator read")) {
            server.read();
        } else if (command.equals("operator feedback")) {
            server.feedback();
        } else if (command.equals("server session")) {
            System.out.println(server.session() != null ? gson.toJson(server.session()) : "no session");
        } else {
            System.out.println("? crisp <method> [<json list>] | operator say <text>|send <type> <json>|typing|read|feedback | server session");
        }
    }

    /**
     * Calls the static method of Crisp of that name whose parameters the arguments fit, with the
     * app's Context first where it takes one.
     */
    private static void crisp(String name, JsonArray arguments) {
        for (Method method : Crisp.class.getMethods()) {
            Type[] types = method.getGenericParameterTypes();
            int first = types.length > 0 && types[0] == Context.class ? 1 : 0;
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || types.length - first != arguments.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            values[0] = first == 1 ? RuntimeEnvironment.getApplication() : null;
            try {
                for (int i = 0; i < arguments.size(); i++) {
                    values[first + i] = read(arguments.get(i), method.getParameterTypes()[first + i], types[first + i]);
                }
            } catch (JsonParseException | IllegalArgumentException e) {
                continue;
            }
            try {
                Object result = method.invoke(null, values);
                System.out.println(method.getReturnType() == void.class ? "ok" : gson.toJson(result));
            } catch (IllegalAccessException | InvocationTargetException e) {
                System.out.println("error " + (e.getCause() != null ? e.getCause() : e));
            }
            return;
        }
        System.out.println("? no Crisp." + name + " for " + arguments);
    }

    /**
     * The argument as the parameter's type, refused where its JSON kind does not fit. A message
     * content is {"type": "<message type>", "content": {<its fields>}}, read as the content class
     * of that type.
     */
    private static Object read(JsonElement value, Class<?> raw, Type type) {
        if (raw == Content.class && value.isJsonObject() && value.getAsJsonObject().has("content")) {
            Message.Type kind = gson.fromJson(value.getAsJsonObject().get("type"), Message.Type.class);
            for (Map.Entry<Class<? extends Content>, Message.Type> entry : Message.Type.getTypeMap().entrySet()) {
                if (entry.getValue() == kind) {
                    return gson.fromJson(value.getAsJsonObject().get("content"), entry.getKey());
                }
            }
        }
        JsonPrimitive primitive = value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
        boolean fits = raw == boolean.class || raw == Boolean.class ? primitive != null && primitive.isBoolean()
                : raw.isPrimitive() || Number.class.isAssignableFrom(raw) ? primitive != null && primitive.isNumber()
                : raw == String.class || raw.isEnum() ? primitive == null ? value.isJsonNull() : primitive.isString()
                : primitive == null;
        if (!fits) {
            throw new IllegalArgumentException(raw.getName());
        }
        return gson.fromJson(value, type);
    }

    /** Prints each callback of the SDK when it fires. */
    private static final class PrintingCallback implements EventsCallback {

        public void onSessionLoaded(String sessionId) {
            System.out.println("onSessionLoaded " + sessionId);
        }

        public void onChatOpened() {
            System.out.println("onChatOpened");
        }

        public void onChatClosed() {
            System.out.println("onChatClosed");
        }

        public void onMessageReceived(Message message) {
            System.out.println("onMessageReceived " + new Gson().toJson(message));
        }

        public void onMessageSent(Message message) {
            System.out.println("onMessageSent " + new Gson().toJson(message));
        }

        public void onNotificationReceived(Map<String, String> data) {
            System.out.println("onNotificationReceived " + data);
        }
    }
}
