/*
 * Describes a message author by type, user id, nickname and avatar, written by Gson under those
 * keys. Values are set through Builder's chained setters; any field not set stays null.
 */
package im.crisp.client.external.data.message;

import com.google.gson.annotations.SerializedName;

public final class User {

    /**
     * WEBSITE and PARTICIPANT are written as "website" and "participant".
     */
    public enum Type {
        @SerializedName("website")
        WEBSITE,
        @SerializedName("participant")
        PARTICIPANT
    }

    public static final class Builder {

        private Type type;
        private String userId;
        private String nickname;
        private String avatar;

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public Builder setAvatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public User build() {
            return new User(this);
        }

    }

    @SerializedName("type")
    private final Type type;

    @SerializedName("user_id")
    private final String userId;

    @SerializedName("nickname")
    private final String nickname;

    @SerializedName("avatar")
    private final String avatar;

    /**
     * Public, unlike Message's constructor, so a User can be made directly from a Builder as well
     * as through build(); a null builder throws NullPointerException.
     */
    public User(Builder builder) {
        type = builder.type;
        userId = builder.userId;
        nickname = builder.nickname;
        avatar = builder.avatar;
    }

    public Type getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

}
