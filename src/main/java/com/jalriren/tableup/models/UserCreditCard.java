/*
 * Holds one stored card as read from JSON: its id, type, last four digits, expiry month and year,
 * and a token string. Unknown keys are skipped.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserCreditCard implements Serializable {

    /**
     * Read and written under the JSON key "id", not "userCreditCardId".
     */
    @JsonProperty("id")
    private Integer userCreditCardId;
    private String cardType;
    /**
     * A String, so a value such as "0042" keeps its leading zeros.
     */
    private String lastFourDigits;
    /**
     * Integers, null when the JSON omits them; nothing here checks the month's range.
     */
    private Integer month;
    private Integer year;
    /**
     * Stored as given; this class does nothing else with it.
     */
    private String token;

    public Integer getUserCreditCardId() {
        return userCreditCardId;
    }

    public void setUserCreditCardId(Integer userCreditCardId) {
        this.userCreditCardId = userCreditCardId;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }

    public void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
