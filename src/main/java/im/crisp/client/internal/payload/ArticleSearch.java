/*
 * Outbound helpdesk:article:search event that carries the query text, written by Gson under the
 * query key.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;

/**
 * A helpdesk search.
 */
public final class ArticleSearch extends OutboundEvent {

    public static final String EVENT_NAME = "helpdesk:article:search";

    @SerializedName("query")
    private final String query;

    public ArticleSearch(String query) {
        this.eventName = EVENT_NAME;
        this.query = query;
    }
}
