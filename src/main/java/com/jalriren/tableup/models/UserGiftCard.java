/*
 * Data holder for one of the user's gift cards, parsed from JSON with unknown properties ignored
 * and stored by User inside a Gson list.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserGiftCard implements Serializable {

    /**
     * Jackson maps the JSON key "id" to this field. Gson ignores the annotation, so the copy that
     * User.save writes uses the key userGiftCardId, which is also the key that getCurrentUser
     * reads back.
     */
    @JsonProperty("id")
    private Integer userGiftCardId;
    private Integer amountBalance;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    private String cardNumber;
    private String expirationDate;
    private Integer restaurantId;
    /**
     * Boxed, so a card whose JSON lacks isDefault reads back as null rather than false.
     */
    private Boolean isDefault;

    public UserGiftCard(){}

    public Integer getUserGiftCardId() {
        return userGiftCardId;
    }

    public void setUserGiftCardId(Integer UserGiftCardId) {
        this.userGiftCardId = UserGiftCardId;
    }

    public Integer getAmountBalance() {
        return amountBalance;
    }

    public void setAmountBalance(Integer AmountBalance) {
        this.amountBalance = AmountBalance;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Integer getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(Integer restaurantId) {
        this.restaurantId = restaurantId;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

}
