package im.crisp.client.internal.event;

import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;

public final class Helpdesk {

    /**
     * A helpdesk article to open, with the search query it was reached from.
     */
    public static final class HelpdeskArticle extends HelpdeskArticleSearchedEvent.Article {

        private final String query;

        public HelpdeskArticle(String id, String locale, String query, String category) {
            super(id, locale, category);
            this.query = query;
        }
    }
}
