package im.crisp.client.internal.network.events.inbound;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.c.ChatScenario;
import im.crisp.client.internal.c.ChatSnapshot;
import im.crisp.client.internal.c.Health;
import im.crisp.client.internal.c.LocationInfo;
import im.crisp.client.internal.c.Stats;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.data.UserContact;
import im.crisp.client.internal.event.InboundEvent;
import im.crisp.client.internal.j.Compose;
import im.crisp.client.internal.serialization.GsonProvider;
import im.crisp.client.internal.z.Routing;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

// Incoming

/**
 * Inbound SESSION_JOINED event.
 *
 * <p>
 * Includes information about the session and the latest messages.
 * </p>
 */
public final class SessionJoinedEvent extends InboundEvent implements Serializable {

    /**
     * Serial version UID
     *
     * @hide
     */
    static final long serialVersionUID = 1L;

    /**
     * The name of this event.
     */
    public static final String EVENT_NAME = "session:joined";
    /**
     * This session's identifier.
     */
    @SerializedName("session_id")
    private String sessionId;
    /**
     * This session's hash.
     */
    @SerializedName("session_hash")
    private String sessionHash;
    /**
     * The last active time for this session.
     */
    @SerializedName("last_active")
    private Date lastActive;
    /**
     * The buster value of this session.
     */
    @SerializedName("buster")
    private long buster;
    /**
     * Whether this session was initiated.
     */
    @SerializedName("initiated")
    private boolean initiated;
    /**
     * Whether the current connection is a socket.
     */
    @SerializedName("socket")
    private boolean socket;
    /**
     * The email of this session, if any was provided, otherwise <code>null</code>.
     */
    @SerializedName("email")
    private String email;
    /**
     * The phone number of this session, if any was provided, otherwise <code>null</code>.
     */
    @SerializedName("phone")
    private String phone;
    /**
     * The nickname of this session.
     */
    @SerializedName("nickname")
    private String nickname;
    /**
     * The URL of the avatar of this session.
     */
    @SerializedName("avatar")
    private URL avatar;
    /**
     * The company information, if any was provided.
     */
    @SerializedName("company")
    private Company company;
    /**
     * A list of segment names defined for this session, if it has any.
     */
    @SerializedName("segments")
    private List<String> segments;
    /**
     * A map of data defined for this session, if it has any.
     */
    @SerializedName("data")
    private JsonObject data;

    /**
     * Indicates whether users are currently available.
     */
    @SerializedName("users_available")
    private boolean usersAvailable;
    /**
     * Last available date.
     */
    @SerializedName("last_available")
    private Date lastAvailable;
    /**
     * Response metrics.
     */
    @SerializedName("response_metrics")
    private Stats responseMetrics;
    /**
     * Number of operators of this session.
     */
    @SerializedName("count_operators")
    private int countOperators;
    /**
     * Operators active for this session, if any.
     */
    @SerializedName("active_operators")
    private List<Operator> activeOperators;
    /**
     * Session status.
     */
    @SerializedName("status")
    private Health status;

    /**
     * Stored information and messages for the current context.
     */
    @SerializedName("storage")
    private ChatScenario storage;
    /**
     * Realtime chat information.
     */
    @SerializedName("sync")
    private ChatSnapshot sync;

    /**
     * Context information.
     */
    @SerializedName("context")
    private LocationInfo context;

    /**
     * Default constructor.
     *
     * @hide
     */
    public SessionJoinedEvent() {
        // Every instance reports "session:joined" as its event name, however it was created.
        super();
        this.eventName = EVENT_NAME;
    }

    /**
     * Returns the latest operator from this session if any.
     *
     * @return Latest operator, or <code>null</code> if there is none.
     */
    public Operator getLatestOperator() {
        // A null or empty operator list yields null. The sort runs on a copy, so activeOperators
        // keeps its received order, which onRoutingChanged relies on.
        if (activeOperators != null && !activeOperators.isEmpty()) {
            final List<Operator> mutableLatestOperators = new ArrayList<>(activeOperators);
            // Every operator must have a non-null last activity date, or the comparison throws a
            // NullPointerException.
            Collections.sort(
                mutableLatestOperators,
                SessionJoinedEvent::compareOperators
            );

            // After sorting, index 0 holds the most recently active operator. Collections.sort is
            // stable, so operators with equal times keep their list order.
            return mutableLatestOperators.get(0);
        }

        return null;
    }

    /**
     * Checks if the current session meets visitor requirements.
     *
     * @return <code>true</code> if the visitor requirements are met, <code>false</code> otherwise.
     */
    private boolean hasVisitorRequirements() {
        // If settings are not loaded yet, the requirements count as not met. storage must be
        // present here.
        final SettingsEvent settingsEvent = SiteConfig.getInstance().getSettings();
        final SessionStatus status = storage.getState();
        // The site must demand contact details, and the visitor must already have given a phone,
        // an email or some other contact.
        return (
            settingsEvent != null &&
            settingsEvent.settings.isContactRequired() &&
            (status.isPhoneCollected() || status.isEmailCollected() || status.isContactProvided())
        );
    }

    /**
     * Compares two operators in a sort friendly comparator.
     *
     * <p>
     * Comparison is based on {@link Operator#getTimestamp()} only.
     * </p>
     *
     * @param o1 First operator.
     * @param o2 Second operator.
     * @return Smaller than 0 if o1 should come first, or bigger than 0 if o2 should come first.
     */
    private static int compareOperators(Operator o1, Operator o2) {
        return compareByLastActivity(o1, o2);
    }

    /**
     * Compares two operators by their last activity dates.
     *
     * <p>
     * The most recently active operator comes first.
     * </p>
     *
     * @param o1 First operator.
     * @param o2 Second operator.
     * @return Result of the comparison.
     */
    private static int compareByLastActivity(Operator o1, Operator o2) {
        // The arguments are swapped to sort in descending order. For example, o1 at 1000 ms and o2
        // at 2000 ms gives compare(2000, 1000) = 1, so o2 sorts first.
        return Long.compare(o2.getTimestamp().getTime(), o1.getTimestamp().getTime());
    }

    /**
     * Deserializes the event from the object input stream.
     *
     * @hide
     * @param in The object input stream.
     * @throws IOException If an I/O error occurs during deserialization.
     */
    private void readObject(final ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        // The stream holds one string object written by writeObject. The two methods must stay in
        // step. A session stored before holds a UTF string instead, read as such.
        String json;
        try {
            json = (String) in.readObject();
        } catch (OptionalDataException e) {
            json = in.readUTF();
        }
        final SessionJoinedEvent deserializedEvent = GsonProvider
            .getDefaultGson()
            .fromJson(json, SessionJoinedEvent.class);

        // Set properties
        this.eventName = EVENT_NAME;
        // requestId is inherited and is copied too. eventName is reset to the constant rather than
        // read from the stream.
        this.requestId = deserializedEvent.requestId;
        this.sessionId = deserializedEvent.sessionId;
        this.sessionHash = deserializedEvent.sessionHash;
        this.lastActive = deserializedEvent.lastActive;
        this.buster = deserializedEvent.buster;
        this.initiated = deserializedEvent.initiated;
        this.socket = deserializedEvent.socket;
        this.email = deserializedEvent.email;
        this.phone = deserializedEvent.phone;
        this.nickname = deserializedEvent.nickname;
        this.avatar = deserializedEvent.avatar;
        this.company = deserializedEvent.company;
        this.segments = deserializedEvent.segments;
        this.data = deserializedEvent.data;
        this.usersAvailable = deserializedEvent.usersAvailable;
        this.lastAvailable = deserializedEvent.lastAvailable;
        this.responseMetrics = deserializedEvent.responseMetrics;
        this.countOperators = deserializedEvent.countOperators;
        this.activeOperators = deserializedEvent.activeOperators;
        this.status = deserializedEvent.status;
        this.storage = deserializedEvent.storage;
        this.sync = deserializedEvent.sync;
        // Every serialized field has to be listed here. A field added to the class but not copied
        // here is lost on a serialization round trip.
        this.context = deserializedEvent.context;
    }

    /**
     * Serializes the event to the object output stream.
     *
     * @hide
     * @param out The object output stream.
     * @throws IOException If an I/O error occurs during serialization.
     */
    private void writeObject(final ObjectOutputStream out)
        throws IOException {
        // Written as a string object, which has no length limit, unlike writeUTF's 65535 bytes.
        out.writeObject(GsonProvider.getDefaultGson().toJson(this));
    }

    /**
     * Resets the session state.
     *
     * @hide
     */
    public void resetSession() {
        // This relies on the payload having contained "storage". The other storage and sync
        // accessors below depend on it in the same way.
        storage.getState().reset();
    }

    /**
     * Indicates whether the client is required to provide contact information
     *
     * @return <code>true</code> if contact info is required, <code>false</code> otherwise.
     */
    public boolean requiresContactInfo() {
        // Any requirement other than PROVIDED_OR_NOT_REQUIRED counts as still needing contact
        // info, including UNDECIDED.
        return (
            storage
                .getState()
                .getContactRequirement() != SessionStatus.Options.IdentityState.PROVIDED_OR_NOT_REQUIRED
        );
    }

    /**
     * Merges new data into the existing data set.
     *
     * @param newData The new data to merge.
     */
    public void mergeData(final JsonObject newData) {
        // data is created on first use, so a merge also works for a session that arrived without
        // data.
        if (this.data == null) {
            this.data = new JsonObject();
        }

        // Keys in newData replace existing entries with the same name. Other existing keys stay.
        // newData must be non-null.
        for (final Map.Entry<String, JsonElement> entry : newData.entrySet()) {
            this.data.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets the nickname for the session.
     *
     * @param nickname The new nickname.
     */
    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    /**
     * Sets the phone number for the session.
     *
     * @param phone The new phone number.
     */
    public void setPhone(final String phone) {
        this.phone = phone;

        // Unlike setNickname, this also signals the contact change to the session status.
        final SessionStatus status = this.getSessionData();
        status.onContactUpdated();
    }

    /**
     * Gets the avatar URL for the session.
     *
     * @return The avatar URL.
     */
    public URL getAvatar() {
        return this.avatar;
    }

    /**
     * Gets the buster value.
     *
     * @return The buster value associated with the session.
     * @hide
     */
    public long getBuster() {
        return this.buster;
    }

    /**
     * Gets the compose state of the realtime chat information.
     *
     * @hide
     */
    public Compose getSyncState() {
        // sync must have been present in the payload. getMessages and flushMessages depend on it
        // as well.
        return this.sync.getCompose();
    }

    /**
     * Gets the number of operators of the session.
     *
     * @return The count of operators.
     */
    public int getCountOperators() {
        return this.countOperators;
    }

    /**
     * Gets the last available date.
     *
     * @return The last availability date.
     */
    public Date getLastAvailable() {
        return this.lastAvailable;
    }

    /**
     * Gets the messages of the realtime chat information.
     *
     * @return A list of chat messages.
     */
    public List<ChatMessage> getMessages() {
        return this.sync.getMessages();
    }

    /**
     * Gets the nickname of the session.
     *
     * @return The nickname.
     */
    public String getNickname() {
        return this.nickname;
    }

    /**
     * Gets the response metrics for the session.
     *
     * @return The response metrics.
     */
    public Stats getResponseMetrics() {
        return this.responseMetrics;
    }

    /**
     * Gets the hash of the session.
     *
     * @hide
     */
    public String getSessionHash() {
        return this.sessionHash;
    }

    /**
     * Gets the ID of the session.
     *
     * @hide
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Gets the current session data.
     */
    public SessionStatus getSessionData() {
        return this.storage.getState();
    }

    /**
     * Gets the status of the session.
     *
     * @hide
     */
    public SessionStatus getStatus() {
        return this.storage.getState();
    }

    /**
     * Gets the stored messages.
     *
     * @hide
     */
    public List<ChatMessage> getStorageMessages() {
        return this.storage.getMessages();
    }

    /**
     * Checks if users are currently available.
     */
    public boolean isUsersAvailable() {
        return this.usersAvailable;
    }

    /**
     * Flushes the realtime chat messages.
     *
     * @hide
     */
    public void flushMessages() {
        this.sync.copyMessages();
    }

    /**
     * Synchronizes the contact requirements for the current session.
     *
     * @return <code>true</code> if requirements were updated, <code>false</code> otherwise.
     */
    public boolean syncContactRequirements() {
        final SessionStatus status = this.storage.getState();

        // Requirements are computed only once. Once the status has them, later calls return false
        // without reading the settings again.
        if (!status.hasRequirements()) {
            final SiteConfig config = SiteConfig.getInstance();
            // The status is locked whenever the site is not unlocked; see the first argument
            // below.
            final boolean unlocked = config.isUnlocked();

            final SettingsEvent event = config.getSettings();
            final boolean requireContact = (
                event != null && event.settings.isContactRequired()
            );

            // Missing settings give an empty scope set, and an empty set maps to
            // PROVIDED_OR_NOT_REQUIRED.
            final EnumSet<UserContact.Type> scopes = (
                (event != null)
                    ? event.settings.getScopes()
                    : EnumSet.noneOf(UserContact.Type.class)
            );
            final int scopeCount = scopes.size();
            // The set is copied into an array so the first scope can be read by index. EnumSet
            // iterates in ordinal order.
            final UserContact.Type[] scopesElements = new UserContact.Type[scopeCount];
            scopes.toArray(scopesElements);

            // If contact is not required or there are no scopes, the result is
            // PROVIDED_OR_NOT_REQUIRED. Exactly two scopes give UNDECIDED. Otherwise the first
            // scope decides: {PHONE} gives PHONE, and any other first scope gives EMAIL.
            status.setRequirements(
                !unlocked,
                requireContact,
                requireContact && scopeCount != 0
                    ? (scopeCount == 2
                            ? SessionStatus.Options.IdentityState.UNDECIDED
                            : (
                                scopesElements[0] == UserContact.Type.PHONE
                                    ? SessionStatus.Options.IdentityState.PHONE
                                    : SessionStatus.Options.IdentityState.EMAIL
                                )
                        )
                    : SessionStatus.Options.IdentityState.PROVIDED_OR_NOT_REQUIRED
            );

            return true;
        }

        return false;
    }

    /**
     * Clears the session state if it is not locked.
     *
     * @return <code>true</code> if the state is cleared, <code>false</code> otherwise.
     */
    public boolean clearIfUnlocked() {
        final SessionStatus status = this.storage.getState();

        // A locked status is left intact. The return value tells the caller whether anything was
        // cleared.
        if (!status.isLocked()) {
            status.clear();
            return true;
        }

        return false;
    }

    public boolean isEmailCollected() {
        return (
            this.storage.getState().isEmailCollected()
        );
    }

    public boolean isPhoneCollected() {
        return (
            this.storage.getState().isPhoneCollected()
        );
    }

    public boolean isAutoAssignable() {
        // Auto assignment needs all three conditions. hasVisitorRequirements reads the settings
        // again on its own.
        final SettingsEvent event = SiteConfig.getInstance().getSettings();
        return (
            event != null &&
            event.settings.isAutoAssignEnabled() &&
            this.hasVisitorRequirements()
        );
    }

    public List<Operator> getOperators() {
        return this.activeOperators;
    }

    public void setCompany(final Company company) {
        this.company = company;
    }

    public void setEmail(final String email) {
        this.email = email;

        final SessionStatus status = this.getSessionData();
        status.onContactUpdated();
    }

    public void setAvatar(final URL avatar) {
        this.avatar = avatar;
    }

    /**
     * With replace set, the caller's list is stored as is, so later appends change that same list.
     * Without replace, the current list must be non-null and mutable.
     */
    public void addSegments(final List<String> segments, final boolean replace) {
        if (replace) {
            this.segments = segments;
        } else {
            this.segments.addAll(segments);
        }
    }

    /**
     * Marks the first message of the visitor on the status; false when it was already marked.
     */
    public boolean applyFirstMessage() {
        return this.storage.getState().setFlag(true);
    }

    /**
     * The messages of the realtime chat information that the visitor has not read.
     */
    public int getUnreadCount() {
        int count = 0;
        for (final ChatMessage message : getMessages()) {
            if (message.isUnreadVisible()) {
                count++;
            }
        }
        return count;
    }

    public void setLastAvailable(final Date date) {
        this.lastAvailable = date;
    }

    public void setUsersAvailable(final boolean available) {
        this.usersAvailable = available;
    }

    public void onRoutingChanged(final Routing.Mode mode) {
        // Only DEFAULT resets the compose state. Other modes leave it unchanged.
        switch (mode) {
            case DEFAULT:
                this.sync.resetCompose();
                break;
        }

        // This takes the first operator in received order, not the most recently active one that
        // getLatestOperator returns. It is null when there are no operators.
        final Operator firstOperator = (
            this.activeOperators != null && !this.activeOperators.isEmpty()
                ? this.activeOperators.get(0)
                : null
        );

        this.storage.loadScenario(mode, firstOperator);
    }
}
