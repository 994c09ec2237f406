/*
 * Represents a carousel message made of a text and a list of targets, each with a title,
 * description, image and a list of labelled link actions, all mapped to serialized names for Gson.
 * fromExternal and toContent walk the nested lists in both directions, converting every target
 * and, inside each one, every action, keeping their order. createSample builds fixed demo content
 * whose two targets share one single-action list. The constructors store the lists they receive by
 * reference.
 */
package im.crisp.client.internal.content;

import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CarouselMessage extends MessageContent {
    /**
     * Kept in the order given; conversion in both directions preserves that order.
     */
    @SerializedName("targets")
    private List<CarouselTarget> targets;

    @SerializedName("text")
    private String text;

    private CarouselMessage(String text, List<CarouselTarget> targets) {
        this.text = text;
        this.targets = targets;
    }

    /**
     * Builds fixed demo content with two targets from the three-argument constructor, so both get
     * the default description. Both targets reference the same immutable single-element action
     * list.
     */
    public static CarouselMessage createSample() {
        List<CarouselTarget.CarouselAction> actions = Collections.singletonList(new CarouselTarget.CarouselAction(0));
        CarouselTarget options = new CarouselTarget(
                "Acme Scissors",
                "https://media.example/mockup_carousel_1.jpg",
                actions
        );

        CarouselTarget notation = new CarouselTarget(
                "Lockwise Co",
                "https://media.example/mockup_carousel_2.gif",
                actions
        );

        return new CarouselMessage(
                "Here are 3 other brands that are using our feature",
                Arrays.asList(options, notation)
        );
    }

    /**
     * getTargets must be non-null, because fromExternalList sizes its result from it.
     */
    public static CarouselMessage fromExternal(CarouselContent carouselContent) {
        return new CarouselMessage(
                carouselContent.getText(),
                CarouselTarget.fromExternalList(carouselContent.getTargets())
        );
    }

    @Override
    public Content toContent() {
        // Converts each target, and each target's actions, back to the public types.
        return new CarouselContent(this.text, CarouselTarget.toExternalTargets(this.targets));
    }

    public List<CarouselTarget> getTargets() {
        return this.targets;
    }

    public String getText() {
        return this.text;
    }

    /**
     * One carousel card. The private constructor takes all four fields, while the public one
     * supplies a fixed description.
     */
    public static final class CarouselTarget {
        @SerializedName("actions")
        private List<CarouselAction> actions;

        @SerializedName("description")
        private String description;

        @SerializedName("image")
        private String image;

        @SerializedName("title")
        private String title;

        private CarouselTarget(String title, String description, String image, List<CarouselAction> actions) {
            this.title = title;
            this.description = description;
            this.image = image;
            this.actions = actions;
        }

        public String getTitle() {
            return this.title;
        }

        public String getImage() {
            return this.image;
        }

        /**
         * Delegates with a fixed description string, so callers only supply title, image and
         * actions.
         */
        public CarouselTarget(String title, String image, List<CarouselAction> actions) {
            this(title, "See how they leverage our features to scale globally", image, actions);
        }

        public List<CarouselAction> getActions() {
            return this.actions;
        }

        public String getDescription() {
            return this.description;
        }

        /**
         * Builds a new list presized to the input and converts each target and its actions in
         * order. An empty input yields an empty list, and a null input throws
         * NullPointerException.
         */
        public static List<CarouselTarget> fromExternalList(List<CarouselContent.Target> targets) {
            List<CarouselTarget> carouselTargets = new ArrayList<>(targets.size());
            for (CarouselContent.Target target : targets) {
                CarouselTarget carouselTarget = new CarouselTarget(
                        target.getTitle(),
                        target.getDescription(),
                        target.getImage(),
                        CarouselAction.fromExternalList(target.getActions())
                );
                carouselTargets.add(carouselTarget);
            }
            return carouselTargets;
        }

        private static List<CarouselContent.Target> buildTargets(List<CarouselTarget> carouselTargets) {
            List<CarouselContent.Target> targets = new ArrayList<>(carouselTargets.size());
            for (CarouselTarget action : carouselTargets) {
                targets.add(action.toExternal());
            }
            return targets;
        }

        /**
         * Accepts a raw List and passes it to buildTargets, so every element must be a
         * CarouselTarget or the loop throws ClassCastException.
         */
        public static List toExternalTargets(List targets) {
            return buildTargets(targets);
        }

        /**
         * Title, description and the converted actions go to the builder constructor, while the
         * image is passed separately through setImage.
         */
        private CarouselContent.Target toExternal() {
            return new CarouselContent.Target
                    .Builder(this.title, this.description, CarouselAction.toExternalActions(this.actions))
                    .setImage(this.image)
                    .build();

        }

        /**
         * A labelled URL attached to a carousel target.
         */
        public static final class CarouselAction {
            @SerializedName("label")
            private String label;

            @SerializedName("url")
            private String url;

            /**
             * Ignores its int argument and delegates with a fixed label and URL, as used by the
             * sample content.
             */
            public CarouselAction(int unused) {
                this("Whats The Story", "https://vendor.example/");
            }

            public String getUrl() {
                return this.url;
            }

            public String getLabel() {
                return this.label;
            }

            /**
             * Follows the same pattern as the target conversion: a presized list, one action per
             * input element, in the same order.
             */
            public static List<CarouselAction> fromExternalList(List<CarouselContent.Target.Action> actions) {
                List<CarouselAction> carouselActions = new ArrayList<>(actions.size());
                for (CarouselContent.Target.Action action : actions) {
                    CarouselAction carouselAction = new CarouselAction(action.getLabel(), action.getUrl());
                    carouselActions.add(carouselAction);
                }
                return carouselActions;
            }

            private static List<CarouselContent.Target.Action> buildActions(List<CarouselAction> carouselActions) {
                List<CarouselContent.Target.Action> actions = new ArrayList<>(carouselActions.size());
                for (CarouselAction action : carouselActions) {
                    actions.add(action.toExternal());
                }
                return actions;
            }

            private CarouselContent.Target.Action toExternal() {
                return new CarouselContent.Target.Action(this.label, this.url);
            }

            /**
             * Leaves both fields null. Gson can use a no-argument constructor when it
             * deserializes.
             */
            private CarouselAction() {
            }

            private CarouselAction(String label, String url) {
                this.label = label;
                this.url = url;
            }

            /**
             * Raw-typed like toExternalTargets, so every element must be a CarouselAction.
             */
            public static List toExternalActions(List actions) {
                return buildActions(actions);
            }
        }
    }
}
