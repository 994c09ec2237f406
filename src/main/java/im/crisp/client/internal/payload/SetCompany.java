/*
 * Builds the outbound event that sets the visitor's company; the Company object is written by Gson
 * under "company" with the event name set by the constructor.
 */
package im.crisp.client.internal.payload;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.OutboundEvent;
import im.crisp.client.external.data.Company;

/**
 * The visitor's company.
 */
public final class SetCompany extends OutboundEvent {

    public static final String EVENT_NAME = "session:set_company";

    @SerializedName("company")
    private final Company company;

    public SetCompany(Company company) {
        this.eventName = EVENT_NAME;
        this.company = company;
    }
}
