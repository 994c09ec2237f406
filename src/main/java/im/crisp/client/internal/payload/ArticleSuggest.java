/*
 * Outbound event that asks for completions of a partly typed helpdesk query; Gson writes the query
 * under the query key, and the constructor sets the name.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * Asks completions for a helpdesk search.
 */
public final class ArticleSuggest extends OutboundEvent {

    public static final String EVENT_NAME = "helpdesk:article:suggest";

    @SerializedName("query")
    private final String query;

    public ArticleSuggest(String query) {
        this.eventName = EVENT_NAME;
        this.query = query;
    }
}
