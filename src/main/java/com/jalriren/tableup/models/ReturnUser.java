/*
 * A user's account fields as read from JSON: identity, login name and password, phone and its
 * verification flag, allergies, birthday, and the user's credit and gift cards. Unknown keys are
 * skipped, and each field stays null when its key is missing. It does not implement Serializable.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnUser {

    /**
     * The JSON key "id" fills userId, a String, unlike the Integer ids in RestaurantVisit.
     */
    @JsonProperty("id")
    private String userId;
    private String username;
    private String password;
    private String firstname;
    private String lastname;
    private String cellphone1;
    /**
     * A Boolean that may be null, so code testing it in a condition must check for null first,
     * because unboxing null throws.
     */
    private Boolean phoneNumberVerified;
    private Integer numberOfRegCodeGenerated;
    private String allergies;
    /**
     * Month and day are kept as Strings, so numeric values must be converted before they are set,
     * and nothing here checks their range.
     */
    private String birthdayMonth;
    private String birthdayDay;
    /**
     * Without this annotation Jackson would derive the key "userOnCheck" from the getter; with it,
     * the key "isUserOnCheck" is read and written instead.
     */
    @JsonProperty("isUserOnCheck")
    private Boolean userOnCheck;
    /**
     * Both card lists stay null, not empty, when the JSON omits them, unlike MenuCategory's item
     * lists.
     */
    private List<UserCreditCard> userCreditCards;
    private List<UserGiftCard> userGiftCards;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCellphone1() {
        return cellphone1;
    }

    public void setCellphone1(String cellphone1) {
        this.cellphone1 = cellphone1;
    }

    public Boolean getPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public void setPhoneNumberVerified(Boolean phoneNumberVerified) {
        this.phoneNumberVerified = phoneNumberVerified;
    }

    public Integer getNumberOfRegCodeGenerated() {
        return numberOfRegCodeGenerated;
    }

    public void setNumberOfRegCodeGenerated(Integer numberOfRegCodeGenerated) {
        this.numberOfRegCodeGenerated = numberOfRegCodeGenerated;
    }

    public String getAllergies() {
        return allergies;
    }

    public void setAllergies(String allergies) {
        this.allergies = allergies;
    }

    public String getBirthdayMonth() {
        return birthdayMonth;
    }

    public void setBirthdayMonth(String birthdayMonth) {
        this.birthdayMonth = birthdayMonth;
    }

    public String getBirthdayDay() {
        return birthdayDay;
    }

    public void setBirthdayDay(String birthdayDay) {
        this.birthdayDay = birthdayDay;
    }

    public Boolean getUserOnCheck() {
        return userOnCheck;
    }

    public void setUserOnCheck(Boolean userOnCheck) {
        this.userOnCheck = userOnCheck;
    }

    public List<UserCreditCard> getUserCreditCards() {
        return userCreditCards;
    }

    public void setUserCreditCards(List<UserCreditCard> userCreditCards) {
        this.userCreditCards = userCreditCards;
    }

    public List<UserGiftCard> getUserGiftCards() {
        return userGiftCards;
    }

    public void setUserGiftCards(List<UserGiftCard> userGiftCards) {
        this.userGiftCards = userGiftCards;
    }
}
