/*
 * Holds the completion strings the server returns for a helpdesk query, read by Gson into a list.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;

import java.util.List;

/**
 * Inbound HELPDESK_ARTICLE_SUGGESTED event: completions for the search being typed.
 */
public final class HelpdeskArticleSuggestedEvent extends InboundEvent {

    public static final String EVENT_NAME = "helpdesk:article:suggested";

    @SerializedName("results")
    private List<String> results;

    public HelpdeskArticleSuggestedEvent() {
        this.eventName = EVENT_NAME;
    }

    /**
     * Null when the payload has no results field.
     */
    public List<String> getResults() {
        return results;
    }
}
