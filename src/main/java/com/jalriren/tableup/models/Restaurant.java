/*
 * Holds one restaurant's profile, settings and reward data as plain Java fields, filled in by
 * Jackson from JSON and readable again through matching getters. Jackson builds an instance with
 * the implicit no-argument constructor, then calls a setter for each recognised key, so any key
 * missing from the JSON leaves its field null. No field has a default and none is checked, so
 * every getter can return null. The one derived value, calculatedEstimatedWait, reads
 * estimatedWait and turns it into display text. Implementing Serializable lets whole instances,
 * including their reward and dining-option lists, go through Java object serialization.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Keys in the JSON that match no property here are skipped instead of failing deserialization, so
 * the payload can carry more fields than this class declares.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Restaurant implements Serializable {

    /**
     * The JSON key is id, not restaurantId. Jackson links this annotation to getRestaurantId and
     * setRestaurantId, so both reading and writing use id. Renaming the field without keeping the
     * annotation would stop the id from being read.
     */
    @JsonProperty("id") private Integer restaurantId;
    /**
     * Like every field below, this has no initial value and is set only by its setter or by
     * Jackson, so it stays null until a value arrives.
     */
    private String name;
    private String callAheadPolicy;
    private String backgroundPhotoURL;
    private String primaryPhotoURL;
    private String primaryPhotoURL150x150;
    private String reservationMadeOnlinePolicy;
    /**
     * Boxed Double, so an absent value is null rather than 0.0; reading it into a primitive double
     * without a null check throws a NullPointerException.
     */
    private Double maxCallAheadDistanceMiles;
    private String address1;
    private String address2;
    private String cityName;
    private String state;
    private String zipcode;
    private String phoneNumber;
    private String encodedAddress; //use when just using a address as a string
    private String about; //restaurant description
    /**
     * Price and delivers are kept as text exactly as received, not parsed into numbers or
     * booleans, so any meaning in their values is up to the code that reads them.
     */
    private String price;
    private String delivers;
    private String deliveryInfo;
    private String parkingInfo;
    private String twitterUserName;
    private String facebookURL;
    private String instagram;
    private String untappdURL;
    private String beermenusURL;
    private String foursquareURL;
    private String goingOutURL;
    private String restaurantEventsURL;
    private String giftCardLink;
    private String cuisine1;
    private String feedBackFormLink;
    /**
     * Coordinates are nullable Doubles; nothing in this class checks their range or whether both
     * are present together.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Nothing here computes distance from latitude and longitude; it only holds whatever the JSON
     * or a setter supplies.
     */
    private Double distance;
    /**
     * These flags are boxed Booleans, so each has three states: true, false and null when the key
     * was absent. Testing one directly in an if unboxes it and throws a NullPointerException on
     * null, so callers must check for null or compare with Boolean.TRUE.
     */
    private Boolean isFeedbackEnabled;
    private Boolean isOpen;
    private Boolean isWaitListOnlineReservationsEnabled;
    private Boolean isAdvancedOnlineReservationEnabled;
    private Boolean isOnlineOrderingEnabled;
    private Boolean isUserOnlineReservationsEnabled;
    private Boolean isRewardsProgramEnabled;
    private Boolean isLoyaltyProgramEnabled;
    private Boolean hasConnectionRewards;
    private Boolean connectionFacebookActive;
    private Boolean connectionEmailActive;
    private Boolean connectionInstagramActive;
    private Boolean connectionTwitterActive;
    private Boolean connectionFeedbackActive;
    /**
     * Point counts per connection type are nullable Integers; no total or sum across them is
     * computed in this class.
     */
    private Integer connectionFeedbackPoints;
    private Integer connectionFacebookPoints;
    private Integer connectionEmailPoints;
    private Integer connectionInstagramPoints;
    private Integer connectionTwitterPoints;
    /**
     * Minutes of waiting, as shown by the labels in calculatedEstimatedWait. Null is allowed and
     * is shown the same way as zero.
     */
    private Integer estimatedWait;
    private String website;
    private String currentPrimaryPhoto60x60Url;
    /**
     * Nullable Integer; this class never compares it with a party size.
     */
    private Integer maxCallAheadPartySize;
    /**
     * Held only as received; nothing in this class applies it to an amount.
     */
    private Double taxRate;
    /**
     * Either list is null when the JSON omits it. Java serialization of an instance also writes
     * the list and each element, so the element types must be serializable too or writing fails
     * with NotSerializableException.
     */
    private List<Reward> rewards;
    private List<DiningOption> diningOptions;
    private String howToFindTable;
    private Boolean requireServerForManualChecks;
    private Boolean requireTimeForManualChecks;
    private String creditCardPaymentType;
    private Boolean isPOSRewardsEnabled;
    private Boolean isExternalOrdering;
    private String externalReservationsURL;
    private String externalOrderingURL;
    private Boolean isHideHostInfo;
    private Boolean allowPayAtTable;
    private Boolean isGiftCardIntegrated;
    /**
     * Partner, terminal and merchant identifiers are stored as strings, so leading zeros or
     * non-digit characters in them are kept as given.
     */
    private String thirdPartyPartnerId;
    private String terminalId;
    private String merchantNumber;
    private Boolean hideUserPreferences;

    /**
     * Jackson takes the property name from this getter by dropping get and lower-casing the first
     * letter, which yields hideUserPreferences and matches the field.
     */
    public Boolean getHideUserPreferences() {
        return hideUserPreferences;
    }

    public void setHideUserPreferences(Boolean hideUserPreferences) {
        this.hideUserPreferences = hideUserPreferences;
    }

    public String getMerchantNumber() {
        return merchantNumber;
    }

    public void setMerchantNumber(String merchantNumber) {
        this.merchantNumber = merchantNumber;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getThirdPartyPartnerId() {
        return thirdPartyPartnerId;
    }

    public void setThirdPartyPartnerId(String thirdPartyPartnerId) {
        this.thirdPartyPartnerId = thirdPartyPartnerId;
    }

    /**
     * The getIs and setIs prefixes make Jackson see the property name isGiftCardIntegrated, the
     * same as the field. Plain Boolean getters with a get prefix are still found by Jackson, but
     * renaming these to isX form on a boxed Boolean would change how the property is detected.
     */
    public Boolean getIsGiftCardIntegrated() {
        return isGiftCardIntegrated;
    }

    public void setIsGiftCardIntegrated(Boolean isGiftCardIntegrated) {
        this.isGiftCardIntegrated = isGiftCardIntegrated;
    }

    public Boolean getAllowPayAtTable() {
        return allowPayAtTable;
    }

    public void setAllowPayAtTable(Boolean allowPayAtTable) {
        this.allowPayAtTable = allowPayAtTable;
    }

    public Boolean getIsHideHostInfo() {
        return isHideHostInfo;
    }

    public void setIsHideHostInfo(Boolean isHideHostInfo) {
        this.isHideHostInfo = isHideHostInfo;
    }

    public Boolean getIsExternalOrdering() {
        return isExternalOrdering;
    }

    public void setIsExternalOrdering(Boolean isExternalOrdering) {
        this.isExternalOrdering = isExternalOrdering;
    }

    public String getExternalOrderingURL() {
        return externalOrderingURL;
    }

    public void setExternalOrderingURL(String externalOrderingURL) {
        this.externalOrderingURL = externalOrderingURL;
    }

    public String getExternalReservationsURL() {
        return externalReservationsURL;
    }

    public void setExternalReservationsURL(String externalReservationsURL) {
        this.externalReservationsURL = externalReservationsURL;
    }

    public String getCreditCardPaymentType() {
        return creditCardPaymentType;
    }

    public void setCreditCardPaymentType(String creditCardPaymentType) {
        this.creditCardPaymentType = creditCardPaymentType;
    }

    public Boolean getIsPOSRewardsEnabled() {
        return isPOSRewardsEnabled;
    }

    public void setIsPOSRewardsEnabled(Boolean isPOSRewardsEnabled) {
        this.isPOSRewardsEnabled = isPOSRewardsEnabled;
    }

    public Boolean getRequireServerForManualChecks() {
        return requireServerForManualChecks;
    }

    public void setRequireServerForManualChecks(Boolean requireServerForManualChecks) {
        this.requireServerForManualChecks = requireServerForManualChecks;
    }

    public Boolean getRequireTimeForManualChecks() {
        return requireTimeForManualChecks;
    }

    public void setRequireTimeForManualChecks(Boolean requireTimeForManualChecks) {
        this.requireTimeForManualChecks = requireTimeForManualChecks;
    }

    public String getHowToFindTable() {
        return howToFindTable;
    }

    public void setHowToFindTable(String howToFindTable) {
        this.howToFindTable = howToFindTable;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every other
     * holder of this Restaurant.
     */
    public List<Reward> getRewards() {
        return rewards;
    }

    /**
     * Keeps the caller's list reference as is; a later change to that list by the caller also
     * changes this restaurant's rewards.
     */
    public void setRewards(List<Reward> rewards) {
        this.rewards = rewards;
    }

    public List<DiningOption> getDiningOptions() {
        return diningOptions;
    }

    public void setDiningOptions(List<DiningOption> diningOptions) {
        this.diningOptions = diningOptions;
    }

    /**
     * Returns the value that came from the JSON key id because of the annotation on the field.
     */
    public Integer getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(Integer restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCallAheadPolicy() {
        return callAheadPolicy;
    }

    public void setCallAheadPolicy(String callAheadPolicy) {
        this.callAheadPolicy = callAheadPolicy;
    }

    public String getBackgroundPhotoURL() {
        return backgroundPhotoURL;
    }

    public void setBackgroundPhotoURL(String backgroundPhotoURL) {
        this.backgroundPhotoURL = backgroundPhotoURL;
    }

    public String getPrimaryPhotoURL() {
        return primaryPhotoURL;
    }

    public void setPrimaryPhotoURL(String primaryPhotoURL) {
        this.primaryPhotoURL = primaryPhotoURL;
    }

    public String getPrimaryPhotoURL150x150() {
        return primaryPhotoURL150x150;
    }

    public void setPrimaryPhotoURL150x150(String primaryPhotoURL150x150) {
        this.primaryPhotoURL150x150 = primaryPhotoURL150x150;
    }

    public String getReservationMadeOnlinePolicy() {
        return reservationMadeOnlinePolicy;
    }

    public void setReservationMadeOnlinePolicy(String reservationMadeOnlinePolicy) {
        this.reservationMadeOnlinePolicy = reservationMadeOnlinePolicy;
    }

    /**
     * Null when the limit was not supplied; callers must treat that case themselves before
     * comparing with a distance.
     */
    public Double getMaxCallAheadDistanceMiles() {
        return maxCallAheadDistanceMiles;
    }

    public void setMaxCallAheadDistanceMiles(Double maxCallAheadDistanceMiles) {
        this.maxCallAheadDistanceMiles = maxCallAheadDistanceMiles;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEncodedAddress() {
        return encodedAddress;
    }

    public void setEncodedAddress(String encodedAddress) {
        this.encodedAddress = encodedAddress;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDelivers() {
        return delivers;
    }

    public void setDelivers(String delivers) {
        this.delivers = delivers;
    }

    public String getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(String deliveryInfo) {
        this.deliveryInfo = deliveryInfo;
    }

    public String getParkingInfo() {
        return parkingInfo;
    }

    public void setParkingInfo(String parkingInfo) {
        this.parkingInfo = parkingInfo;
    }

    public String getTwitterUserName() {
        return twitterUserName;
    }

    public void setTwitterUserName(String twitterUserName) {
        this.twitterUserName = twitterUserName;
    }

    public String getFacebookURL() {
        return facebookURL;
    }

    public void setFacebookURL(String facebookURL) {
        this.facebookURL = facebookURL;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getUntappdURL() {
        return untappdURL;
    }

    public void setUntappdURL(String untappdURL) {
        this.untappdURL = untappdURL;
    }

    public String getBeermenusURL() {
        return beermenusURL;
    }

    public void setBeermenusURL(String beermenusURL) {
        this.beermenusURL = beermenusURL;
    }

    public String getFoursquareURL() {
        return foursquareURL;
    }

    public void setFoursquareURL(String foursquareURL) {
        this.foursquareURL = foursquareURL;
    }

    public String getGoingOutURL() {
        return goingOutURL;
    }

    public void setGoingOutURL(String goingOutURL) {
        this.goingOutURL = goingOutURL;
    }

    public String getRestaurantEventsURL() {
        return restaurantEventsURL;
    }

    public void setRestaurantEventsURL(String restaurantEventsURL) {
        this.restaurantEventsURL = restaurantEventsURL;
    }

    public String getGiftCardLink() {
        return giftCardLink;
    }

    public void setGiftCardLink(String giftCardLink) {
        this.giftCardLink = giftCardLink;
    }

    public String getFeedBackFormLink() {
        return feedBackFormLink;
    }

    public void setFeedBackFormLink(String feedBackFormLink) {
        this.feedBackFormLink = feedBackFormLink;
    }

    public String getCuisine1() {
        return cuisine1;
    }

    public void setCuisine1(String cuisine1) {
        this.cuisine1 = cuisine1;
    }

    /**
     * Nullable; see the latitude field for how absent values appear.
     */
    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returns the stored value only; it is not recalculated when latitude or longitude change.
     */
    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Boolean getIsFeedbackEnabled() {
        return isFeedbackEnabled;
    }

    public void setIsFeedbackEnabled(Boolean isFeedbackEnabled) {
        this.isFeedbackEnabled = isFeedbackEnabled;
    }

    /**
     * Returns null when the JSON had no isOpen key, so an unchecked unbox in a condition fails.
     */
    public Boolean getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(Boolean isOpen) {
        this.isOpen = isOpen;
    }

    public Boolean getIsWaitListOnlineReservationsEnabled() {
        return isWaitListOnlineReservationsEnabled;
    }

    public void setIsWaitListOnlineReservationsEnabled(Boolean isWaitListOnlineReservationsEnabled) {
        this.isWaitListOnlineReservationsEnabled = isWaitListOnlineReservationsEnabled;
    }

    public Boolean getIsAdvancedOnlineReservationEnabled() {
        return isAdvancedOnlineReservationEnabled;
    }

    public void setIsAdvancedOnlineReservationEnabled(Boolean isAdvancedOnlineReservationEnabled) {
        this.isAdvancedOnlineReservationEnabled = isAdvancedOnlineReservationEnabled;
    }

    public Boolean getIsOnlineOrderingEnabled() {
        return isOnlineOrderingEnabled;
    }

    public void setIsOnlineOrderingEnabled(Boolean isOnlineOrderingEnabled) {
        this.isOnlineOrderingEnabled = isOnlineOrderingEnabled;
    }

    public Boolean getIsUserOnlineReservationsEnabled() {
        return isUserOnlineReservationsEnabled;
    }

    public void setIsUserOnlineReservationsEnabled(Boolean isUserOnlineReservationsEnabled) {
        this.isUserOnlineReservationsEnabled = isUserOnlineReservationsEnabled;
    }

    public Boolean getIsRewardsProgramEnabled() {
        return isRewardsProgramEnabled;
    }

    public void setIsRewardsProgramEnabled(Boolean isRewardsProgramEnabled) {
        this.isRewardsProgramEnabled = isRewardsProgramEnabled;
    }

    public Boolean getIsLoyaltyProgramEnabled() {
        return isLoyaltyProgramEnabled;
    }

    public void setIsLoyaltyProgramEnabled(Boolean isLoyaltyProgramEnabled) {
        this.isLoyaltyProgramEnabled = isLoyaltyProgramEnabled;
    }

    public Boolean getHasConnectionRewards() {
        return hasConnectionRewards;
    }

    public void setHasConnectionRewards(Boolean hasConnectionRewards) {
        this.hasConnectionRewards = hasConnectionRewards;
    }

    public Boolean getConnectionFacebookActive() {
        return connectionFacebookActive;
    }

    public void setConnectionFacebookActive(Boolean connectionFacebookActive) {
        this.connectionFacebookActive = connectionFacebookActive;
    }

    public Boolean getConnectionEmailActive() {
        return connectionEmailActive;
    }

    public void setConnectionEmailActive(Boolean connectionEmailActive) {
        this.connectionEmailActive = connectionEmailActive;
    }

    public Boolean getConnectionInstagramActive() {
        return connectionInstagramActive;
    }

    public void setConnectionInstagramActive(Boolean connectionInstagramActive) {
        this.connectionInstagramActive = connectionInstagramActive;
    }

    public Boolean getConnectionTwitterActive() {
        return connectionTwitterActive;
    }

    public void setConnectionTwitterActive(Boolean connectionTwitterActive) {
        this.connectionTwitterActive = connectionTwitterActive;
    }

    public Boolean getConnectionFeedbackActive() {
        return connectionFeedbackActive;
    }

    public void setConnectionFeedbackActive(Boolean connectionFeedbackActive) {
        this.connectionFeedbackActive = connectionFeedbackActive;
    }

    public Integer getConnectionFeedbackPoints() {
        return connectionFeedbackPoints;
    }

    public void setConnectionFeedbackPoints(Integer connectionFeedbackPoints) {
        this.connectionFeedbackPoints = connectionFeedbackPoints;
    }

    public Integer getConnectionFacebookPoints() {
        return connectionFacebookPoints;
    }

    public void setConnectionFacebookPoints(Integer connectionFacebookPoints) {
        this.connectionFacebookPoints = connectionFacebookPoints;
    }

    public Integer getConnectionEmailPoints() {
        return connectionEmailPoints;
    }

    public void setConnectionEmailPoints(Integer connectionEmailPoints) {
        this.connectionEmailPoints = connectionEmailPoints;
    }

    public Integer getConnectionInstagramPoints() {
        return connectionInstagramPoints;
    }

    public void setConnectionInstagramPoints(Integer connectionInstagramPoints) {
        this.connectionInstagramPoints = connectionInstagramPoints;
    }

    public Integer getConnectionTwitterPoints() {
        return connectionTwitterPoints;
    }

    public void setConnectionTwitterPoints(Integer connectionTwitterPoints) {
        this.connectionTwitterPoints = connectionTwitterPoints;
    }

    /**
     * Returns the raw minute count; calculatedEstimatedWait gives the bucketed text built from the
     * same value.
     */
    public Integer getEstimatedWait() {
        return estimatedWait;
    }

    /**
     * Changing this value directly changes the text that calculatedEstimatedWait returns on its
     * next call.
     */
    public void setEstimatedWait(Integer estimatedWait) {
        this.estimatedWait = estimatedWait;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getCurrentPrimaryPhoto60x60Url() {
        return currentPrimaryPhoto60x60Url;
    }

    public void setCurrentPrimaryPhoto60x60Url(String currentPrimaryPhoto60x60Url) {
        this.currentPrimaryPhoto60x60Url = currentPrimaryPhoto60x60Url;
    }

    public Integer getMaxCallAheadPartySize() {
        return maxCallAheadPartySize;
    }

    public void setMaxCallAheadPartySize(Integer maxCallAheadPartySize) {
        this.maxCallAheadPartySize = maxCallAheadPartySize;
    }

    /**
     * Maps estimatedWait to a label in ten-minute bands, with each band's upper bound inclusive.
     * The result is not stored and is rebuilt on every call. Because the method name has no get
     * prefix, Jackson's default property detection does not write it out as a JSON property.
     */
    public String calculatedEstimatedWait() {
        // The empty starting value is never returned: the null branch sets a label, and for a
        // non-null value the chain below covers every integer, since the final branch takes
        // everything above 180.
        String estimatedWaitText = "";

        // A null wait, which happens when the JSON had no estimatedWait key, is treated as no wait
        // in the else branch instead of throwing on unboxing.
        if(estimatedWait != null) {
            // Branches are checked in order, so each band's lower bound is already implied by the
            // failed branch before it. Zero gives No Wait; 1 to 10, and also any negative value,
            // give Less than 10 minutes. For 25: not 0, not at most 10, not at most 20, then more
            // than 20 and at most 30, so the result is 20 - 30 Minutes. For 30 the result is the
            // same band, for 31 it is 30 - 40 Minutes, and 181 or more gives More than 3 hours.
            if(estimatedWait == 0) { estimatedWaitText = "No Wait"; }
            else if(estimatedWait <= 10) { estimatedWaitText = "Less than 10 minutes"; }
            else if(estimatedWait > 10 && estimatedWait <= 20) { estimatedWaitText = "10 - 20 Minutes"; }
            else if(estimatedWait > 20 && estimatedWait <= 30) { estimatedWaitText = "20 - 30 Minutes"; }
            else if(estimatedWait > 30 && estimatedWait <= 40) { estimatedWaitText = "30 - 40 Minutes"; }
            else if(estimatedWait > 40 && estimatedWait <= 50) { estimatedWaitText = "40 - 50 Minutes"; }
            else if(estimatedWait > 50 && estimatedWait <= 60) { estimatedWaitText = "50 - 60 Minutes"; }
            else if(estimatedWait > 60 && estimatedWait <= 70) { estimatedWaitText = "60 - 70 Minutes"; }
            else if(estimatedWait > 70 && estimatedWait <= 80) { estimatedWaitText = "70 - 80 Minutes"; }
            else if(estimatedWait > 80 && estimatedWait <= 90) { estimatedWaitText = "80 - 90 Minutes"; }
            else if(estimatedWait > 90 && estimatedWait <= 100) { estimatedWaitText = "90 - 100 Minutes"; }
            else if(estimatedWait > 100 && estimatedWait <= 110) { estimatedWaitText = "100 - 110 Minutes"; }
            else if(estimatedWait > 110 && estimatedWait <= 120) { estimatedWaitText = "110 - 120 Minutes"; }
            else if(estimatedWait > 120 && estimatedWait <= 130) { estimatedWaitText = "120 - 130 Minutes"; }
            else if(estimatedWait > 130 && estimatedWait <= 140) { estimatedWaitText = "130 - 140 Minutes"; }
            else if(estimatedWait > 140 && estimatedWait <= 150) { estimatedWaitText = "140 - 150 Minutes"; }
            else if(estimatedWait > 150 && estimatedWait <= 160) { estimatedWaitText = "150 - 160 Minutes"; }
            else if(estimatedWait > 160 && estimatedWait <= 170) { estimatedWaitText = "160 - 170 Minutes"; }
            else if(estimatedWait > 170 && estimatedWait <= 180) { estimatedWaitText = "170 - 180 Minutes"; }
            else if(estimatedWait > 180) { estimatedWaitText = "More than 3 hours"; }

        } else {
            // A missing estimate produces the same label as an estimate of exactly zero, so
            // callers cannot tell the two cases apart from the text.
            estimatedWaitText = "No Wait";
        }

        // The returned label is always one of the fixed strings set above and never null, whatever
        // estimatedWait holds.
        return estimatedWaitText;
    }
}
