package im.crisp.client.internal.data;

import com.google.gson.annotations.SerializedName;

/**
 * The state the client keeps for its session in the session's storage: the current user, unread
 * count, game and feedback prompts, and what is required from the visitor.
 */
public final class SessionStatus {

    public static final class Options {

        public enum GameState {
            POSSIBLE,
            ALREADY_PLAYED_OR_DECLINED;

            /**
             * The value of the picker choice for the state.
             */
            public static String getPickValue(GameState state) {
                return state == POSSIBLE ? "play" : "decline";
            }
        }

        public enum FeedbackState {
            DEFAULT,
            RATE,
            IGNORE,
            SUBMITTED;

            /**
             * Only RATE gives "rate". DEFAULT, IGNORE, SUBMITTED and null all give "ignore".
             */
            public static String getPickValue(FeedbackState state) {
                return state == RATE ? "rate" : "ignore";
            }
        }

        public enum IdentityState {
            PROVIDED_OR_NOT_REQUIRED,
            UNDECIDED,
            EMAIL,
            PHONE
        }
    }

    public static final class State {

        /**
         * The page of the chatbox the session was last used from.
         */
        public enum Source {
            /**
             * The stored names are lower case, so renaming a constant keeps the stored value.
             */
            @SerializedName("chat")
            CHAT,
            @SerializedName("helpdesk")
            HELPDESK
        }
    }

    @SerializedName("name")
    private String name;

    @SerializedName("source")
    private State.Source source;

    @SerializedName("flag")
    private boolean flag;

    @SerializedName("unread")
    private int unreadCount;

    @SerializedName("user")
    private UserInfo user;

    @SerializedName("ended")
    private boolean ended;

    @SerializedName("game")
    private Options.GameState game;

    @SerializedName("feedback")
    private Options.FeedbackState feedback;

    /**
     * Null until the requirements are computed from the settings.
     */
    @SerializedName("identity")
    private Options.IdentityState identity;

    @SerializedName("locked")
    private boolean locked;

    @SerializedName("contact_required")
    private boolean contactRequired;

    @SerializedName("contact_provided")
    private boolean contactProvided;

    @SerializedName("contact_channel")
    private UserContact.Type contactChannel;

    /**
     * The text left in the chat box input, put back when the box opens again.
     */
    @SerializedName("draft")
    private String draftMessage;

    @SerializedName("scroll")
    private int scrollOffset;

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(State.Source source) {
        this.source = source;
    }

    /**
     * Returns whether the flag changed.
     */
    public boolean setFlag(boolean flag) {
        boolean changed = this.flag != flag;
        this.flag = flag;
        return changed;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    /**
     * Both game checks are false while the game state is null, before it is set or after clear.
     */
    public boolean isGamePossible() {
        return game == Options.GameState.POSSIBLE;
    }

    public boolean isGameDone() {
        return game == Options.GameState.ALREADY_PLAYED_OR_DECLINED;
    }

    public void setGameState(Options.GameState game) {
        this.game = game;
    }

    public void setFeedbackState(Options.FeedbackState feedback) {
        this.feedback = feedback;
    }

    public boolean hasFeedback() {
        return feedback != null;
    }

    /**
     * The rating prompt stays while feedback is asked and not yet answered.
     */
    public boolean isFeedbackRequested() {
        return feedback == Options.FeedbackState.DEFAULT;
    }

    public boolean isEmailCollected() {
        return contactProvided && contactChannel == UserContact.Type.EMAIL;
    }

    public boolean isPhoneCollected() {
        return contactProvided && contactChannel == UserContact.Type.PHONE;
    }

    public boolean isContactProvided() {
        return contactProvided;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean hasRequirements() {
        return identity != null;
    }

    public void setRequirements(boolean locked, boolean contactRequired, Options.IdentityState identity) {
        this.locked = locked;
        this.contactRequired = contactRequired;
        this.identity = identity;
    }

    /**
     * Before the requirements are computed, no contact is required.
     */
    public Options.IdentityState getContactRequirement() {
        return identity != null ? identity : Options.IdentityState.PROVIDED_OR_NOT_REQUIRED;
    }

    /**
     * The channel the contact request asks for.
     */
    public UserContact.Type getContactChannel() {
        return contactChannel;
    }

    public void setContactChannel(UserContact.Type contactChannel) {
        this.contactChannel = contactChannel;
    }

    /**
     * The visitor left an email or phone: nothing more is required.
     */
    public void onContactUpdated() {
        contactProvided = true;
        if (identity != null) {
            identity = Options.IdentityState.PROVIDED_OR_NOT_REQUIRED;
        }
    }

    /**
     * Forgets the requirements, so they are computed again.
     */
    public void reset() {
        identity = null;
        locked = false;
        contactRequired = false;
    }

    /**
     * Forgets the prompts and the session's user.
     */
    public void clear() {
        reset();
        user = null;
        ended = false;
        game = null;
        feedback = null;
        unreadCount = 0;
    }

    public String getDraftMessage() {
        return draftMessage;
    }

    public void setDraftMessage(String draftMessage) {
        this.draftMessage = draftMessage;
    }

    /**
     * Whether the visitor may rate the conversation: the feedback is asked for or already given.
     */
    public boolean isFeedbackEnabled() {
        return isFeedbackRequested() || hasFeedback();
    }

    /**
     * How far down the message list was scrolled, in dp.
     */
    public int getScrollOffset() {
        return scrollOffset;
    }
}
