package im.crisp.client.internal.helpdesk;

import android.os.Parcel;
import android.os.Parcelable;

import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;

public final class Helpdesk {

    /**
     * A helpdesk article: found by a search, or opened by id with the search query it was reached
     * from. Kept across the detail page's saved state.
     */
    public static final class HelpdeskArticle extends HelpdeskArticleSearchedEvent.Article implements Parcelable {

        private final String query;

        public HelpdeskArticle(String id, String locale, String query, String category) {
            super(id, locale, category);
            this.query = query;
        }

        /**
         * Reads in the order writeToParcel writes: id, title, description, locale, category,
         * query. Any change must be made on both sides.
         */
        private HelpdeskArticle(Parcel in) {
            super(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
            this.query = in.readString();
        }

        public String getQuery() {
            return query;
        }

        /**
         * An article opened by id has no title of its own: the query it was opened with stands for it.
         */
        @Override
        public String getTitle() {
            return super.getTitle() != null ? super.getTitle() : query;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(getId());
            // The raw title, not getTitle(). A missing title stays null after a restore, so the
            // query fallback still applies and is never stored as a title.
            out.writeString(super.getTitle());
            out.writeString(getDescription());
            out.writeString(getLocale());
            out.writeString(getCategory());
            out.writeString(query);
        }

        public static final Creator<HelpdeskArticle> CREATOR = new Creator<HelpdeskArticle>() {
            @Override
            public HelpdeskArticle createFromParcel(Parcel in) {
                return new HelpdeskArticle(in);
            }

            @Override
            public HelpdeskArticle[] newArray(int size) {
                return new HelpdeskArticle[size];
            }
        };
    }
}
