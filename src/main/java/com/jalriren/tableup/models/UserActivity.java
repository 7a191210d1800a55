/*
 * Data holder for one entry in a user's activity list, marked for Jackson to ignore unknown JSON
 * properties, and Serializable.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserActivity implements Serializable{

    private String activityType;
    private String restaurantName;
    private String activityDescription;
    private String restaurantPrimaryPhotoURL;
    private Date dateCreated;
    private Integer restaurantId;


    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    public void setActivityDescription(String activityDescription) {
        this.activityDescription = activityDescription;
    }

    public String getRestaurantPrimaryPhotoURL() {
        return restaurantPrimaryPhotoURL;
    }

    public void setRestaurantPrimaryPhotoURL(String restaurantPrimaryPhotoURL) {
        this.restaurantPrimaryPhotoURL = restaurantPrimaryPhotoURL;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Integer getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(Integer restaurantId) {
        this.restaurantId = restaurantId;
    }

    /**
     * Returns true only for the two listed activity types, and false for any other value or a null
     * activityType, so it never returns null despite its Boolean return type. Matching is exact
     * and case-sensitive, so "birthdaypoints" gives false.
     */
    public Boolean isGroupType() {
        if (activityType != null && (activityType.equals("FIRSTLOGINCONNECTPOINTS") || activityType.equals("BIRTHDAYPOINTS")))
            return true;
        return false;
    }
}
