/*
 * Unwraps a JSON response whose "userCreditCards" key holds the user's stored cards. The list is
 * null when that key is absent.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.UserCreditCard;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserCreditCardsWrapper {

    private List<UserCreditCard> userCreditCards;

    public List<UserCreditCard> getUserCreditCards() {
        return userCreditCards;
    }

    public void setUserCreditCards(List<UserCreditCard> userCreditCards) {
        this.userCreditCards = userCreditCards;
    }
}
