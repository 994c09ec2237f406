/*
 * Builds a UserInfo from a user JSON object, reading user_id, type, nickname and avatar only when
 * each is a string primitive. A result is made when a user id is present, or, without one, when
 * the type maps to WEBSITE, which uses the constructor that takes no id. Otherwise, and for
 * non-object input, it returns null.
 */
package im.crisp.client.internal.serialization;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.UserInfo;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;

public final class UserAdapter implements JsonDeserializer<UserInfo> {

    private final static String USER_ID_KEY = "user_id";
    private final static String TYPE_KEY = "type";
    private final static String NICKNAME_KEY = "nickname";
    private final static String AVATAR_KEY = "avatar";

    @Override
    public UserInfo deserialize(
            final JsonElement json,
            final Type typeOfT,
            final JsonDeserializationContext context) throws JsonParseException {
        UserInfo userInfo = null;
        // A user value that is not an object yields null rather than an error. A field that is
        // null, an object or an array counts as absent.
        if(!json.isJsonObject()) {
            return null;
        }
        final JsonObject dataMap = json.getAsJsonObject();

        String userId = null;
        if(dataMap.has(USER_ID_KEY)) {
            // The instanceof test rules out null, objects and arrays before getAsJsonPrimitive,
            // which would otherwise throw; numbers and booleans are then skipped by isString.
            final JsonPrimitive userIdElement = dataMap.get(USER_ID_KEY) instanceof JsonPrimitive ? dataMap.getAsJsonPrimitive(USER_ID_KEY) : null;
            if(userIdElement != null && userIdElement.isString()) {
                userId = userIdElement.getAsString();
            }
        }

        String type = null;
        UserInfo.UserType userType = null;
        if(dataMap.has(TYPE_KEY)) {
            final JsonPrimitive typeElement = dataMap.get(TYPE_KEY) instanceof JsonPrimitive ? dataMap.getAsJsonPrimitive(TYPE_KEY) : null;
            if(typeElement != null && typeElement.isString()) {
                type = typeElement.getAsString();
            }
            // Type is converted only when it is a string; any other kind leaves userType null.
            if(type != null) {
                // Conversion goes through the context, so with Gson's enum handling a string it
                // does not recognise comes back as a null userType.
                userType = context.deserialize(typeElement, UserInfo.UserType.class);
            }
        }

        String nickname = null;
        if(dataMap.has(NICKNAME_KEY)) {
            final JsonPrimitive nicknameElement = dataMap.get(NICKNAME_KEY) instanceof JsonPrimitive ? dataMap.getAsJsonPrimitive(NICKNAME_KEY) : null;
            if(nicknameElement != null && nicknameElement.isString()) {
                nickname = nicknameElement.getAsString();
            }
        }

        String avatar = null;
        if(dataMap.has(AVATAR_KEY)) {
            final JsonPrimitive avatarElement = dataMap.get(AVATAR_KEY) instanceof JsonPrimitive ? dataMap.getAsJsonPrimitive(AVATAR_KEY) : null;
            if(avatarElement != null && avatarElement.isString()) {
                avatar =  avatarElement.getAsString();
            }
        }

        // An avatar string the URL constructor rejects as malformed leaves avatarUrl null instead
        // of failing the whole user.
        URL avatarUrl = null;
        try {
            avatarUrl = new URL(avatar);
        } catch (MalformedURLException ignored) {
        }

        // Example: {"nickname":"Ann"} alone yields null; adding a user_id string such as "u1"
        // makes it a UserInfo even with no type, so userType can be null in the result.
        if(userId != null) {
            userInfo = new UserInfo(userId, nickname, userType, avatarUrl);
        } else if(UserInfo.UserType.WEBSITE.equals(userType)) {
            userInfo = new UserInfo(userType, nickname, avatarUrl);
        }
        return userInfo;
    }
}
