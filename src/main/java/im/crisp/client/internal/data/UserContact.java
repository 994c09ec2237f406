/*
 * Holds the enum of contact channels a visitor can be reached on, each constant carrying its wire
 * name and a display label.
 */
package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

public final class UserContact {

    /**
     * A way to reach the visitor back.
     */
    public enum Type {
        @SerializedName("email")
        EMAIL("email", "Email"),
        @SerializedName("phone")
        PHONE("phone", "Phone");

        /**
         * value repeats the constant's SerializedName string, so getValue() and Gson agree on the
         * name.
         */
        private final String value;
        private final String label;

        Type(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }
    }
}
