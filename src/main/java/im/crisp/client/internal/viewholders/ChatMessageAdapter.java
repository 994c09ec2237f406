/*
 * Flattens a date-keyed map of chat messages into RecyclerView rows, with one date divider per
 * regular date section and one row per message, and binds each row to a holder chosen from the
 * message's content type and fingerprint. buildItems produces the items list and the
 * fingerprint-to-row index that getItemViewType, onBindViewHolder and getPositionById read, while
 * getItemCount recounts from the map by the same rules, so the two must stay in step. Each
 * onMessage* callback and onMessagesRead reloads the map from SiteConfig, rebuilds the rows and
 * notifies a full data change. Binding looks at neighbouring messages in the same section to group
 * rows by sender, to decide on the avatar and to set bottom spacing. A click on a failed message
 * resends or updates it through CrispBus, and the attached RecyclerView is kept so single rows can
 * be reset or given an Ask status.
 */
package im.crisp.client.internal.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.AnimationMessage;
import im.crisp.client.internal.content.AudioMessage;
import im.crisp.client.internal.content.CarouselMessage;
import im.crisp.client.internal.content.FieldMessage;
import im.crisp.client.internal.content.FileMessage;
import im.crisp.client.internal.content.PickerMessage;
import im.crisp.client.internal.content.TextMessage;
import im.crisp.client.internal.data.Ask;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.UserInfo;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.cache.SiteConfig;
import im.crisp.client.internal.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * RecyclerView adapter class that manages which view holder is to be displayed for each chat message.
 */
public final class ChatMessageAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Sections in the map's key order. The section number stored in each MessageItem is a position
     * in this iteration order, and onBindViewHolder and getItemList resolve it again through
     * toArray.
     */
    private TreeMap<Date, ArrayList<ChatMessage>> messagesByDate;
    /**
     * May be null until settings arrive, in which case onBindViewHolder shows the read status for
     * rows without a displayable operator.
     */
    private SettingsEvent settings;
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView. refreshRow
     * and setRowStatus do nothing while it is null.
     */
    private RecyclerView recyclerView;
    /**
     * Rows in display order, indexed by adapter position, including date dividers.
     */
    private ArrayList<MessageItem> items;
    /**
     * Fingerprint to row, used by getPositionById. If two messages share a fingerprint, the one
     * built later replaces the earlier entry.
     */
    private TreeMap<Long, MessageItem> itemsById;

    /**
     * Rows are built immediately so that getItemViewType and binding can index items before any
     * reload happens.
     */
    public ChatMessageAdapter(TreeMap<Date, ArrayList<ChatMessage>> messagesByDate, SettingsEvent settings) {
        this.messagesByDate = messagesByDate;
        this.settings = settings;
        this.buildItems();
    }

    /**
     * Enumeration used to map a {@link ChatMessage} to a specific ViewHolder class through the
     * adapter's view type.
     */
    public enum MessageViewType {
        /**
         * Ordinals serve as the RecyclerView view type integers, and onCreateViewHolder maps them
         * back through values(). Reordering the constants therefore changes the integer for each
         * type, though the mapping stays self-consistent.
         */
        DATE,
        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING,
        MESSAGE_CAROUSEL,
        MESSAGE_FEEDBACK,
        MESSAGE_GAME_INVITE,
        MESSAGE_NOTIFICATION;


        /**
         * Returns the view type of the ViewHolder that suits the message content best.
         *
         * @param message Chat message instance whose view type is requested
         * @return View type of the ViewHolder class that displays the message properly
         */
        public static MessageViewType typeOf(ChatMessage message) {
            return MessageViewType.fromMessage(message);

        }

        /**
         * Decides first by content type and then by fingerprint. A FILE message splits into image
         * or file by isImage, and a PICKER message splits by the fingerprints -10002, -10007,
         * -10005 and -10004, falling back to a regular picker. DATE is never returned here; it
         * only comes from MessageItem.createDate.
         */
        private static MessageViewType fromMessage(ChatMessage message) {
            switch (message.getType()) {
                // Although default is written first, Java still matches the named cases before it.
                // Any type without a case lands here, and only fingerprint -10003 turns into the
                // typing row; everything else becomes a text row.
                default:
                    if (message.getFingerprint() == -10003) {
                        return MESSAGE_TYPING;
                    }
                    return MESSAGE_TEXT;
                case FILE:
                    // The cast assumes FILE messages carry FileMessage content. Any other content
                    // class throws ClassCastException here.
                    FileMessage fileMessage = (FileMessage) message.getContent();
                    if (fileMessage.isImage()) {
                        return MESSAGE_IMAGE;
                    }
                    return MESSAGE_FILE;
                case FIELD:
                    return MESSAGE_FIELD;
                case PICKER:
                    long messageId = message.getFingerprint();
                    if (messageId == -10002) {
                        return MESSAGE_IDENTITY;
                    } else if (messageId == -10007) {
                        return MESSAGE_NOTIFICATION;
                    } else if (messageId == -10005) {
                        return MESSAGE_FEEDBACK;
                    } else if (messageId == -10004) {
                        return MESSAGE_GAME_INVITE;
                    } else {
                        return MESSAGE_PICKER;
                    }
                case AUDIO:
                    return MESSAGE_AUDIO;
                case ANIMATION:
                    return MESSAGE_ANIMATION;
                case CAROUSEL:
                    return MESSAGE_CAROUSEL;
            }
        }


        /**
         * Returns whether a message can be updated depending on its view type
         *
         * @param viewType View type of the message
         * @return {@code true} if the message can be updated, {@code false} otherwise
         */
        public static boolean isUpdatable(MessageViewType viewType) {
            return isUpdatableMessage(viewType);

        }

        /**
         * onMessageClick retries a failed non-user message through updateMessageContent only when
         * its type is one of these four.
         */
        private static boolean isUpdatableMessage(MessageViewType viewType) {

            switch (viewType) {
                case MESSAGE_PICKER:
                case MESSAGE_FIELD:
                case MESSAGE_IDENTITY:
                case MESSAGE_NOTIFICATION:
                    return true;
                default:
                    return false;
            }
        }


        /**
         * Returns whether the view type is one used for messages sent by the user
         *
         * @param viewType View type of the message
         * @return {@code true} if the view type is a user message type, {@code false} otherwise
         */
        public static boolean isUserType(MessageViewType viewType) {
            return isUserMessage(viewType);

        }

        /**
         * isLastInSequence uses this to pick the rows it checks. Picker, field, audio, typing and
         * the other types are never treated as user rows.
         */
        private static boolean isUserMessage(MessageViewType viewType) {

            switch (viewType) {
                case MESSAGE_TEXT:
                case MESSAGE_IMAGE:
                case MESSAGE_ANIMATION:
                case MESSAGE_FILE:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Every type except DATE inflates the shared row layout and replaces its ViewStub with a
     * content layout. Carousel, field, identity, feedback, game invite, notification and picker
     * rows use MATCH_PARENT width, and the rest use WRAP_CONTENT. Identity, feedback, game invite
     * and notification share the ask content layout and differ only in holder class.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the correct view based on the view type
        int TYPE_DATE = MessageViewType.DATE.ordinal();
        int TYPE_ANIMATION_MESSAGE = MessageViewType.MESSAGE_ANIMATION.ordinal();
        int TYPE_IMAGE_MESSAGE = MessageViewType.MESSAGE_IMAGE.ordinal();
        int TYPE_AUDIO_MESSAGE = MessageViewType.MESSAGE_AUDIO.ordinal();
        int TYPE_FIELD_MESSAGE = MessageViewType.MESSAGE_FIELD.ordinal();
        int TYPE_FILE_MESSAGE = MessageViewType.MESSAGE_FILE.ordinal();
        int TYPE_PICKER_MESSAGE = MessageViewType.MESSAGE_PICKER.ordinal();
        int TYPE_TEXT_MESSAGE = MessageViewType.MESSAGE_TEXT.ordinal();
        int TYPE_TYPING_MESSAGE = MessageViewType.MESSAGE_TYPING.ordinal();
        int TYPE_CAROUSEL_MESSAGE = MessageViewType.MESSAGE_CAROUSEL.ordinal();
        int TYPE_IDENTITY = MessageViewType.MESSAGE_IDENTITY.ordinal();
        int TYPE_FEEDBACK = MessageViewType.MESSAGE_FEEDBACK.ordinal();
        int TYPE_GAME_MESSAGE = MessageViewType.MESSAGE_GAME_INVITE.ordinal();
        int TYPE_NOTIFICATION = MessageViewType.MESSAGE_NOTIFICATION.ordinal();
        View view;
        // The round trip through values() throws ArrayIndexOutOfBoundsException for a view type
        // outside the enum's range.
        int type = MessageViewType.values()[viewType].ordinal();
        if (type == TYPE_DATE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_date,
                            parent,
                            false);
            return new DateHolder(view);
        } else if (type == TYPE_CAROUSEL_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            // The stub's layout params are set before inflate() because ViewStub hands its own
            // layout params to the inflated view, which is how the width choice reaches the
            // content.
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_carousel);
            placeholderStub.inflate();
            return new CarouselViewHolder(view);
        } else if (type == TYPE_FILE_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_file);
            placeholderStub.inflate();
            return new FileViewHolder(view);
        } else if (type == TYPE_IMAGE_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_image);
            placeholderStub.inflate();
            return new FileMessageHolder(view);
        } else if (type == TYPE_ANIMATION_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_animation);
            placeholderStub.inflate();
            return new ImageMessageHolder(view);
        } else if (type == TYPE_FIELD_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_field);
            placeholderStub.inflate();
            return new FieldViewHolder(view);
        } else if (type == TYPE_IDENTITY) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
            placeholderStub.inflate();
            return new IdentityViewHolder(view);
        } else if (type == TYPE_FEEDBACK) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
            placeholderStub.inflate();
            return new FeedbackViewHolder(view);
        } else if (type == TYPE_GAME_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
            placeholderStub.inflate();
            return new GameInviteViewHolder(view);
        } else if (type == TYPE_NOTIFICATION) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
            placeholderStub.inflate();
            return new NotificationViewHolder(view);
        } else if (type == TYPE_AUDIO_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_audio);
            placeholderStub.inflate();
            return new AudioMessageHolder(view);
        } else if (type == TYPE_TYPING_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_typing);
            placeholderStub.inflate();
            return new TypingDotsHolder(view);
        } else if (type == TYPE_TEXT_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_text);
            placeholderStub.inflate();
            return new TextViewHolder(view);
        } else if (type == TYPE_PICKER_MESSAGE) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_content,
                            parent,
                            false);
            ViewStub placeholderStub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
            placeholderStub.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            placeholderStub.setLayoutResource(R.layout.crisp_sdk_message_content_picker);
            placeholderStub.inflate();
            return new PickerViewHolder(view);
        }

        return null;
    }

    /**
     * Date rows resolve their date from the section number and return early. Message rows look up
     * their list and message from section and index, work out grouping with neighbours in the same
     * section, set the avatar or status and the bottom margin, attach a click handler and finally
     * bind the content by holder class.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DateHolder) {
            // Key-set order matches the section counter used in buildItems, so section n picks the
            // nth date. This holds even when placeholder or typing sections come earlier, because
            // they also take a section number.
            Object[] entries = this.messagesByDate.keySet().toArray();
            Date date = (Date) entries[MessageItem.getSection(items.get(position))];
            DateHolder dateHolder = (DateHolder) holder;
            dateHolder.setDate(date);
            return;
        }

        MessageItem item = items.get(position);
        List<ChatMessage> list = getItemList(item);
        ChatMessage chatMessage = getMessageAt(list, item);
        long messageId = chatMessage.getFingerprint();
        boolean isFromUser = chatMessage.isFromUser();
        UserInfo user = chatMessage.getUser();
        boolean isAutomated = chatMessage.isAutomated();
        // Marks the last read user message. For user rows A (read), B (read) and C (unread), only
        // B is steady: A has a later read user row, while for B the only later one, C, is unread.
        // isLastInSequence runs only when the first two conditions hold, because of the &&
        // short-circuit.
        boolean isSteady = isFromUser && chatMessage.isRead() && isLastInSequence(position);
        // True for the last message of its section, and always for fingerprints -10001 and -10003.
        // Those rows therefore get no next message and always get bottom spacing.
        boolean isLast = isLastMessage(messageId, list, item);
        ChatMessage previousMessage = getPreviousMessage(messageId, list, item);
        ChatMessage nextMessage = isLast ? null : getNextMessage(list, item);
        // Bottom spacing separates a row from a following message whose user or automated flag
        // differs, or ends a section.
        boolean hasBottomSpacing = isLast || !this.isSameSender(user, isAutomated, nextMessage);
        boolean  sameSender = this.isSameSender(
                user,
                isAutomated,
                previousMessage);
        BaseMessageHolder messageHolder = (BaseMessageHolder) holder;
        messageHolder.setAlignment(isFromUser);

        // A null operator, whether from a non-displayable message or a null user, takes the else
        // branch, which hides the avatar and uses the read-status layout instead.
        UserInfo operator = !chatMessage.isDisplayable() ? null : chatMessage.getUser();

        // Messages with a displayable sender are grouped by sender
        if (operator != null) {
            // By default, show the operator avatar
            boolean shouldShow = true;

            // System messages (messageId == -10001) always show the avatar, the typing indicator
            // (messageId == -10003) never does, and other messages only show it when the sender differs
            // from the previous sender
            if (messageId != -10001 && (messageId == -10003 || sameSender)) {
                shouldShow = false;
            }

            if (shouldShow) {
                messageHolder.bind(operator, isAutomated);
            }
            messageHolder.showOperator(shouldShow);
            messageHolder.showStatus(chatMessage.isDeliveryFailed(), chatMessage.isDelivering());

        } else {
            messageHolder.showOperator(false);
            // With no settings received yet, the read status is shown by default; otherwise
            // isFileUploadEnabled decides.
            boolean showReadStatus = this.settings == null || this.settings.isFileUploadEnabled();
            messageHolder.setStatusVisibility(
                    isSteady,
                    showReadStatus,
                    chatMessage.isDeliveryFailed(),
                    chatMessage.isDelivering());

        }

        messageHolder.updateBottomMargin(hasBottomSpacing, isLast);

        // The lambda captures this bind's message and row. When a reload rebinds the holder, the
        // listener is replaced, so a click never acts on a stale message for a bound row.
        holder.itemView.setOnClickListener(v -> onMessageClick(chatMessage, isFromUser, item, v));
        // Each cast below must match the content class that fromMessage relied on for that view
        // type, or a ClassCastException follows. ImageMessageHolder is the holder created for
        // MESSAGE_ANIMATION, which is why its content is read as AnimationMessage.
        if (holder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            textViewHolder.bind(((TextMessage) chatMessage.getContent()).getText());
            textViewHolder.setFirstPreview(chatMessage.getFirstPreview());
        } else if (holder instanceof ImageMessageHolder) {
            ((ImageMessageHolder) holder).bind(
                    (AnimationMessage) chatMessage.getContent());
        } else if (holder instanceof AudioMessageHolder) {
            ((AudioMessageHolder) holder).bind((AudioMessage) chatMessage.getContent());
        } else if (holder instanceof FieldViewHolder) {
            ((FieldViewHolder) holder).bind((FieldMessage) chatMessage.getContent(), chatMessage.getFingerprint());
        } else if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.bind((FileMessage) chatMessage.getContent());
        } else if (holder instanceof FileMessageHolder) {
            ((FileMessageHolder) holder).bind((FileMessage) chatMessage.getContent());
        } else if (holder instanceof PickerViewHolder) {
            ((PickerViewHolder) holder).bind((PickerMessage) chatMessage.getContent(), chatMessage.getFingerprint());
        } else if (holder instanceof PickerDetailViewHolder) {
            ((PickerDetailViewHolder) holder).bind((PickerMessage) chatMessage.getContent(), chatMessage.getFingerprint());
        } else if (holder instanceof CarouselViewHolder) {
            ((CarouselViewHolder) holder).bind((CarouselMessage) chatMessage.getContent());
        }
    }

    /**
     * Determines whether another message, if it exists, comes from the same sender as the current one.
     *
     * @param user        user of the current message
     * @param automated   whether the user is a robot
     * @param prevMessage message to compare with
     * @return {@code true} if they are from the same sender, {@code false} otherwise
     */
    private boolean
    isSameSender(UserInfo user, boolean automated, ChatMessage prevMessage) {
        // A null message counts as a null user that is not automated. So a message with a null
        // user and automated false counts as the same sender as no message at all: for example,
        // the first message of a section with such a user hides its avatar if it reaches the
        // operator branch.
        UserInfo prevUser = null;
        boolean prevAutomated = false;
        if (prevMessage != null) {
            prevUser = prevMessage.getUser();
            prevAutomated = prevMessage.isAutomated();
        }
        // Sender identity relies on UserInfo.equals, so two separately built but equal UserInfo
        // objects group together.
        return Objects.equals(user, prevUser) && automated == prevAutomated;
    }


    @Override
    public int getItemCount() {
        // This is recomputed from the map rather than taken from items.size(). It must count rows
        // exactly as buildItems does, with a date row for each section except DateUtils.PLACEHOLDER_DATE
        // and DateUtils.TYPING_DATE, plus one row per message.
        int totalItems = 0;
        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : this.messagesByDate.entrySet()) {
            Date date = entry.getKey();
            if (!date.equals(DateUtils.PLACEHOLDER_DATE) && !date.equals(DateUtils.TYPING_DATE)) {
                // Add 1 for a date item
                totalItems++;
            }
            totalItems += entry.getValue().size();
        }
        return totalItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the type fixed when the rows were built. A change to a message's content only
        // affects its view type after reload rebuilds the rows.
        return MessageItem.getType(this.items.get(position)).ordinal();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept for refreshRow and setRowStatus, which look up live holders by adapter position.
        this.recyclerView = recyclerView;

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;

    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Typing dots animate and audio holders are attached only while their view is on screen.
        // onViewDetachedFromWindow reverses each of these, so recycled holders do not keep
        // running.
        if (holder instanceof TypingDotsHolder) {
            ((TypingDotsHolder) holder).startAnimations();
        } else if (holder instanceof AudioMessageHolder) {
            ((AudioMessageHolder) holder).attach();

        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof TypingDotsHolder) {
            ((TypingDotsHolder) holder).stopAnimations();
        } else if (holder instanceof AudioMessageHolder) {
            ((AudioMessageHolder) holder).detach();

        }
    }

    /**
     * Sets the settings content.
     *
     * @param settings Retrieved settings content
     */
    public void setSettings(SettingsEvent settings) {
        // This only takes effect on the next bind. No notify is issued, so rows already on screen
        // keep their status visibility until they are rebound.
        this.settings = settings;
    }

    /**
     * Immutable row descriptor. It holds the view type fixed at build time, the section's position
     * in the map, the index inside that section's list (-1 for date rows) and the adapter
     * position. It is read only through the static getters.
     */
    public static final class MessageItem {
        private final MessageViewType type;
        private final int section;
        private final int index;
        private final int position;

        private MessageItem(MessageViewType type, int section, int index, int position) {
            this.type = type;
            this.section = section;
            this.index = index;
            this.position = position;
        }

        private static MessageItem create(ChatMessage message, int section, int index, int position) {
            MessageViewType type = MessageViewType.typeOf(message);
            return new MessageItem(type, section, index, position);
        }

        private static MessageItem createDate(int section, int position) {
            // An index of -1 marks a date row, so it must never reach getMessageAt, where
            // list.get(-1) would throw. onBindViewHolder returns for DateHolder before any lookup.
            return new MessageItem(MessageViewType.DATE, section, -1, position);
        }

        public static MessageViewType getType(MessageItem item) {
            return item.type;
        }

        public static int getSection(MessageItem item) {
            return item.section;
        }

        public static int getIndex(MessageItem item) {
            return item.index;
        }

        public static int getPosition(MessageItem item) {
            return item.position;
        }


    }

    /**
     * Only a message whose delivery failed and that is not being delivered reacts. The user's own
     * messages are sent again through sendLocalMessage, while others are pushed again through
     * updateMessageContent only when their row type is updatable; anything else does nothing.
     */
    private static void onMessageClick(ChatMessage message, boolean isFromUser, MessageItem item, View view) {
        // Failed messages can be sent again on click
        if (message.isDeliveryFailed() && !message.isDelivering()) {
            if (isFromUser) {
                CrispBus.getInstance().sendLocalMessage(message);

            } else if (MessageViewType.isUpdatable(MessageItem.getType(item))) {
                CrispBus.getInstance().updateMessageContent(message.getFingerprint(), message.getContent());

            }
        }

    }

    private List<ChatMessage> getItemList(MessageItem item) {
        // Builds an array of the whole entry set on every call, so each lookup costs time linear
        // in the number of sections. isLastInSequence calls this for each later user row it
        // inspects.
        return (List<ChatMessage>) ((Map.Entry) this.messagesByDate.entrySet().toArray()[MessageItem.getSection(item)]).getValue();
    }

    private ChatMessage getMessageAt(List<ChatMessage> list, MessageItem item) {
        return list.get(MessageItem.getIndex(item));
    }

    /**
     * Fingerprints -10001 and -10003 always count as last. Otherwise, for a section of 3 messages,
     * only index 2 is last.
     */
    private boolean isLastMessage(long messageId, List<ChatMessage> list, MessageItem item) {
        return (messageId == -10001 ||
                messageId == -10003) ||
                MessageItem.getIndex(item) == list.size() - 1;
    }

    /**
     * Returns null at the start of a section and for -10001 and -10003, so those messages never
     * compare against a previous one. For a message with a non-null user, this means the first
     * message after a date divider always shows its avatar.
     */
    private
    ChatMessage getPreviousMessage(long messageId, List<ChatMessage> list, MessageItem item) {
        if (messageId == -10001 || messageId == -10003) {
            return null;

        }
        int index = MessageItem.getIndex(item);
        if (index > 0) {
            return list.get(index - 1);
        }


        return null;
    }

    private
    ChatMessage getNextMessage(List<ChatMessage> list, MessageItem item) {
        // Returns null past the end of the section, so neighbours are never taken across sections.
        int index = MessageItem.getIndex(item);
        if (index < list.size() - 1) {
            return list.get(index + 1);
        }


        return null;
    }

    /**
     * Both collections are rebuilt from scratch. current runs across all sections, and index
     * restarts at 0 in each. For example, a regular day holding messages a and b followed by a
     * TYPING_DATE section holding t gives date@0, a@1, b@2, t@3, which matches a count of 4 from
     * getItemCount.
     */
    private void buildItems() {
        // Both collections are replaced rather than cleared, so a caller already holding the old
        // list or map is unaffected.
        items = new ArrayList<>();
        itemsById = new TreeMap<>();

        int section = 0;
        int current = 0;
        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : this.messagesByDate.entrySet()) {
            Date date = entry.getKey();
            // Placeholder and typing sections get no divider but still consume a section number
            // below, because getItemList and onBindViewHolder index over all map entries.
            if (!date.equals(DateUtils.PLACEHOLDER_DATE) && !date.equals(DateUtils.TYPING_DATE)) {
                // Add item per date
                MessageItem dateItem = MessageItem.createDate(section, current);
                items.add(dateItem);
                current++;

            }

            // Add item per message
            int index = 0;
            for (ChatMessage message : entry.getValue()) {
                MessageItem item = MessageItem.create(message, section, index, current);
                items.add(item);
                // This index refers to positions from this build only. getPositionById reflects a
                // change in order only after the next rebuild.
                itemsById.put(message.getFingerprint(), item);
                index++;
                current++;

            }

            // The section number advances for every entry, including placeholder, typing and empty
            // ones, so it stays equal to the entry's position in the map.
            section++;

        }
    }

    /**
     * Returns {@code true} when no later user message item holds a read message sent by the user.
     */
    private boolean isLastInSequence(int currentPosition) {
        if (currentPosition < 0) {
            // Avoid `IndexOutOfBoundsException` on invalid index
            return true;
        }
        int itemCount = this.items.size();
        // Scans every later row to the end, so the cost grows with the rows after the current one.
        for (int i = currentPosition + 1; i < itemCount; i++) {
            MessageItem item = this.items.get(i);
            // Only text, image, animation and file rows are checked. A read user message of
            // another type does not end the sequence.
            if (MessageViewType.isUserType(MessageItem.getType(item))) {
                ChatMessage message = this.getMessageAt(
                        getItemList(item),
                        item
                );
                if (message.isFromUser() && message.isRead()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces the map with the one held by SiteConfig, so the constructor's map is no longer used
     * after the first reload. The rebuild is followed by notifyDataSetChanged, which rebinds every
     * visible row without item animations.
     */
    private void reload() {
        this.messagesByDate = SiteConfig.getInstance().getMessagesByDate();
        this.buildItems();
        this.notifyDataSetChanged();
    }

    /**
     * Each change callback ignores its argument and performs the same full reload.
     */
    public void
    onMessageAdded(ChatMessage newMessage) {
        this.reload();
    }

    public void onMessageSeen(ChatMessage seenMessage) {
        this.reload();
    }

    public void
    onMessageChanged(ChatMessage changedMessage) {
        this.reload();
    }

    public void
    onMessageUpdated(ChatMessage updatedMessage) {
        this.reload();
    }


    /**
     * Walks sections in the same order, and with the same divider rule, as buildItems, so
     * currentIndex tracks adapter positions. It collects fingerprints of messages whose
     * isUnreadVisible is true, up to and including lastVisibleAdapterPosition. For divider@0, a@1
     * and b@2 with a last visible position of 1, only a is checked. A negative position returns an
     * empty list.
     */
    public List<Long>
    getReadableIds(int lastVisibleAdapterPosition) {
        List<Long> readableIds = new ArrayList<>();
        int currentIndex = 0;
        // The copy keeps the source ordering, because the TreeMap constructor taking a sorted map
        // reuses its comparator.
        TreeMap<Date, ArrayList<ChatMessage>> sortedMessagesByDate = new TreeMap<>(this.messagesByDate);
        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : sortedMessagesByDate.entrySet()) {
            if (currentIndex > lastVisibleAdapterPosition) {
                // We reached the last visible item
                break;

            }
            Date date = entry.getKey();
            if (!date.equals(DateUtils.PLACEHOLDER_DATE) && !date.equals(DateUtils.TYPING_DATE)) {
                // Increment cursor for message day divider
                currentIndex++;

            }

            for (ChatMessage message : entry.getValue()) {
                if (currentIndex > lastVisibleAdapterPosition) {
                    // We reached the last visible item
                    break;

                }
                if (message.isUnreadVisible()) {
                    // Unread message to mark as read
                    readableIds.add(message.getFingerprint());

                }
                currentIndex++;

            }
        }
        return readableIds;

    }
    public void
    onMessageRemoved(ChatMessage removedMessage) {
        this.reload();
    }

    /**
     * The ids are ignored; read state comes back through the map reloaded from SiteConfig.
     */
    public void onMessagesRead(List<Long> readableMessageIds) {
        this.reload();
    }

    /**
     * Returns NO_POSITION for an unknown fingerprint. Positions come from the last buildItems, so
     * they are valid for the data set last notified.
     */
    public int getPositionById(long messageId) {
        MessageItem item = this.itemsById.get(messageId);
        if (item != null) {
            return MessageItem.getPosition(item);

        }
        return RecyclerView.NO_POSITION;

    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, in which case
     * nothing happens. Date rows are skipped, since only BaseMessageHolder rows are reset.
     */
    public void refreshRow(int viewRow) {
        if (this.recyclerView != null) {
            RecyclerView.ViewHolder viewHolder = this.recyclerView.findViewHolderForAdapterPosition(viewRow);
            if (viewHolder instanceof BaseMessageHolder) {
                ((BaseMessageHolder) viewHolder).reset();

            }
        }


    }

    public void
    setRowStatus(int viewRow, Ask.Status status) {
        if (this.recyclerView != null) {
            RecyclerView.ViewHolder viewHolder = this.recyclerView.findViewHolderForAdapterPosition(viewRow);
            if (viewHolder instanceof IdentityViewHolder) {
                ((IdentityViewHolder) viewHolder).setStatus(status);

            }
        }


    }

}
