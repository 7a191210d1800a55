/*
 * Unwraps a JSON response whose "userOffers" key holds a list of UserOffer. Other keys are
 * skipped, and the list is null if absent.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.UserOffer;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserOffersWrapper {

    private List<UserOffer> userOffers;

    public List<UserOffer> getUserOffers() {
        return userOffers;
    }

    public void setUserOffers(List<UserOffer> userOffers) {
        this.userOffers = userOffers;
    }
}
