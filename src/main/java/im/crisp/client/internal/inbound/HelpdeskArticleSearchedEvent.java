/*
 * Holds the answer to a helpdesk search as Gson reads it from JSON: a list of articles, each one
 * read into the parcelable HelpdeskArticle subclass. Article carries the id, title, description,
 * locale and category fields, and its protected constructors let that subclass build one in code.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.InboundEvent;
import im.crisp.client.internal.helpdesk.Helpdesk;

import java.util.List;

/**
 * Inbound HELPDESK_ARTICLE_SEARCHED event: the articles found for a search.
 */
public final class HelpdeskArticleSearchedEvent extends InboundEvent {

    public static final String EVENT_NAME = "helpdesk:article:searched";

    @SerializedName("results")
    private List<Helpdesk.HelpdeskArticle> results;

    public HelpdeskArticleSearchedEvent() {
        this.eventName = EVENT_NAME;
    }

    /**
     * Null when the payload has no results field, so callers cannot count on an empty list.
     */
    public List<Helpdesk.HelpdeskArticle> getResults() {
        return results;
    }

    /**
     * A helpdesk article, found by a search or asked for by id.
     */
    public static class Article {

        @SerializedName("id")
        private String id;

        @SerializedName("title")
        private String title;

        @SerializedName("description")
        private String description;

        @SerializedName("locale")
        private String locale;

        @SerializedName("category")
        private String category;

        /**
         * Builds an article asked for by id: title and description stay null unless the
         * five-argument form sets them.
         */
        protected Article(String id, String locale, String category) {
            this.id = id;
            this.locale = locale;
            this.category = category;
        }

        /**
         * Used when an article is restored from a Parcel; the five strings come back in the order
         * writeToParcel wrote them.
         */
        protected Article(String id, String title, String description, String locale, String category) {
            this(id, locale, category);
            this.title = title;
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getLocale() {
            return locale;
        }

        public String getCategory() {
            return category;
        }
    }
}
