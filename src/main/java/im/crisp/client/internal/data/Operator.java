/*
 * Holds an operator's avatar URL, nickname, timestamp and user id as Gson maps them from JSON, and
 * routes Java serialization through that same JSON form: writeObject writes one JSON string and
 * readObject parses it back.
 */
package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.serialization.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * Data class to hold an Operator's info.
 */
public final class Operator implements Serializable {

    static final long serialVersionUID = 1L;

    @SerializedName("avatar")
    private URL avatar;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("timestamp")
    private Date timestamp;

    @SerializedName("user_id")
    private String userId;

    private Operator(String userId, Date timestamp, String nickname, URL avatar) {
        this.userId = userId;
        this.avatar = avatar;
        this.nickname = nickname;
        this.timestamp = timestamp;
    }

    /**
     * Parses the string written by writeObject into a separate instance with the default Gson and
     * copies its four fields onto this one.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        final Operator self = GsonProvider.getDefaultGson().fromJson(in.readUTF(), Operator.class);
        avatar = self.avatar;
        nickname = self.nickname;
        timestamp = self.timestamp;
        userId = self.userId;
    }

    /**
     * writeUTF throws UTFDataFormatException once the encoded JSON passes 65535 bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(GsonProvider.getDefaultGson().toJson(this));
    }

    public URL getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }

}
