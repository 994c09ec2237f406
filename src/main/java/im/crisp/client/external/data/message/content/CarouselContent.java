/*
 * Models a carousel message: a text plus a list of Target cards, each with a title, a description,
 * a list of Action buttons (label and URL) and an optional image. Targets are made through
 * Target.Builder, whose constructor takes the three required values; setImage adds the image
 * before build copies all four into an immutable Target. The lists are stored as the references
 * passed in. toString nests the Action and Target strings inside the carousel's own, giving one
 * readable line for the whole tree.
 */
package im.crisp.client.external.data.message.content;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

public final class CarouselContent extends Content {

    // Content data

    public static final class Target {

        // Target action

        public static final class Action {

            // Public data

            @SerializedName("label")
            private final String label;

            @SerializedName("url")
            private final String url;

            // Constructor

            public Action(final String label, final String url) {
                this.label = label;
                this.url = url;
            }

            // Getters

            public String getLabel() {
                return this.label;
            }

            public String getUrl() {
                return this.url;
            }

            // Overridden methods

            @Override
            public String toString() {
                // Has no type prefix because it is only printed inside a Target's actions list,
                // e.g. {label: "Open", url: "u"}.
                return '{'
                        + "label: \""
                        + this.label
                        + "\", url: \""
                        + this.url
                        + "\"}";
            }

        }

        // Public data

        @SerializedName("title")
        private final String title;

        @SerializedName("description")
        private final String description;

        @SerializedName("actions")
        private final List<Action> actions;

        @SerializedName("image")
        private final String image;

        // Internal constructor

        private Target(final Target.Builder builder) {
            // Only reachable through Builder.build; a Target whose builder never called setImage
            // keeps the builder's default of null for image.
            this.title = builder.title;
            this.description = builder.description;
            this.actions = builder.actions;
            this.image = builder.image;
        }

        // Getters

        public List<Action> getActions() {
            return this.actions;
        }

        public String getDescription() {
            return this.description;
        }

        public String getImage() {
            return this.image;
        }

        public String getTitle() {
            return this.title;
        }

        // Overridden methods

        @Override
        public String toString() {
            // The actions list prints through List's toString, which calls each Action's toString.
            // The image part is left out when null, e.g. {title: "T", description: "D", actions:
            // [{label: "L", url: "U"}]}.
            return '{'
                    + "title: \""
                    + this.title
                    + "\", description: \""
                    + this.description
                    + "\", actions: "
                    + this.actions
                    + (this.image != null ? ", image: \"" + this.image + "\"" : "")
                    + '}';
        }

        // Builder

        public static final class Builder {

            // Private data

            private final String title;

            private final String description;

            private final List<Action> actions;

            /**
             * Image is the only optional value, so it is the only one with a setter and a null
             * default.
             */
            private String image = null;

            // Constructor

            public Builder(final String title, final String description, final List<Action> actions) {
                this.title = title;
                this.description = description;
                this.actions = actions;
            }

            // Setters

            public Target.Builder setImage(final String image) {
                this.image = image;
                // Returning the same builder allows chaining, as in new Builder(t, d,
                // a).setImage(i).build().
                return this;
            }

            // Builder

            public Target build() {
                // Each call makes a new Target from the builder's current values, so one builder
                // can produce several Targets, for example before and after setImage.
                return new Target(this);
            }

        }

    }

    // Public data

    @SerializedName("text")
    private final String text;

    @SerializedName("targets")
    private final List<Target> targets;

    // Constructor

    public CarouselContent(final String text, final List<Target> targets) {
        this.text = text;
        this.targets = targets;
    }

    // Getters

    public List<Target> getTargets() {
        return this.targets;
    }

    public String getText() {
        return this.text;
    }

    // Overridden methods

    @Override
    public String toString() {
        // Targets print through List's toString, so each Target's braces appear inside the square
        // brackets.
        return "["
                + Message.Type.CAROUSEL
                + ", {text: \""
                + this.text
                + "\", targets: "
                + this.targets
                + '}'
                + ']';
    }

}
