/*
 * Unwraps a response whose key is "giftCard", matching the field name rather than the type name
 * UserGiftCard.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.UserGiftCard;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserGiftCardWrapper {

    private UserGiftCard giftCard;

    public UserGiftCard getGiftCard() {
        return giftCard;
    }

    public void setGiftCard(UserGiftCard giftCard) {
        this.giftCard = giftCard;
    }
}
