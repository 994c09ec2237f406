/*
 * Models a message author as an optional id, a website-or-participant type, a nickname and an
 * avatar URL. Three constructors cover the visitor, an operator and the website fallback, and all
 * of them funnel into the four-argument one. toExternal converts the author into the public User
 * model.
 */
package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.User;

import java.net.URL;
import java.util.Objects;

/**
 * The author of a message: an operator, the visitor of the session, or the website itself.
 */
public final class UserInfo {

    public enum UserType {
        @SerializedName("website")
        WEBSITE,
        @SerializedName("participant")
        PARTICIPANT
    }

    @SerializedName("user_id")
    private String userId;

    @SerializedName("type")
    private UserType type;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("avatar")
    private URL avatar;

    public UserInfo(String userId, String nickname, UserType type, URL avatar) {
        this.userId = userId;
        this.nickname = nickname;
        this.type = type;
        this.avatar = avatar;
    }

    /**
     * userId stays null here; createDefault uses this to make a website author with no id,
     * nickname or avatar.
     */
    public UserInfo(UserType type, String nickname, URL avatar) {
        this(null, nickname, type, avatar);
    }

    /**
     * The visitor of a session, identified by the session id.
     */
    public UserInfo(String sessionId, String nickname, URL avatar) {
        this(sessionId, nickname, UserType.PARTICIPANT, avatar);
    }

    /**
     * The website, for messages with no known author.
     */
    public static UserInfo createDefault() {
        return new UserInfo(UserType.WEBSITE, null, null);
    }

    /**
     * Operators always become PARTICIPANT authors, the same type as the visitor, so they can only
     * be told apart by id.
     */
    public static UserInfo fromOperator(Operator operator) {
        return new UserInfo(operator.getUserId(), operator.getNickname(), UserType.PARTICIPANT, operator.getAvatar());
    }

    public String getUserId() {
        return userId;
    }

    public boolean isWebsite() {
        return type == UserType.WEBSITE;
    }

    public String getNickname() {
        return nickname;
    }

    public URL getAvatar() {
        return avatar;
    }

    public UserType getType() {
        return type;
    }

    /**
     * Any type other than WEBSITE, including null, maps to PARTICIPANT, and the avatar is passed
     * on as its string form or null.
     */
    public User toExternal() {
        return new User.Builder()
                .setType(type == UserType.WEBSITE ? User.Type.WEBSITE : User.Type.PARTICIPANT)
                .setUserId(userId)
                .setNickname(nickname)
                .setAvatar(avatar != null ? avatar.toExternalForm() : null)
                .build();
    }

    @Override
    public boolean equals(Object other) {
        // A null argument fails the instanceof test, so equals(null) is false.
        if (!(other instanceof UserInfo)) {
            return false;
        }
        UserInfo user = (UserInfo) other;
        // Avatars are compared by their toExternalForm strings rather than with URL.equals, which
        // can resolve host names over the network.
        return Objects.equals(userId, user.userId) && type == user.type
                && Objects.equals(nickname, user.nickname)
                && Objects.equals(avatar != null ? avatar.toExternalForm() : null,
                user.avatar != null ? user.avatar.toExternalForm() : null);
    }

    @Override
    public int hashCode() {
        // The avatar is left out of the hash; that is still consistent because authors that are
        // equal always share an id, a type and a nickname.
        return Objects.hash(userId, type, nickname);
    }
}
