/*
 * Data holder for one visit record: the restaurant's id, name and photo URL, plus three
 * timestamps. It is marked for Jackson to ignore unknown JSON properties.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Visit {

    private Integer rwlId;
    private Integer restaurantId;
    private String restaurantPrimaryPhotoURL;
    private String restaurantName;
    private Date dateCreated;
    /**
     * timeSeated and timeRemovedFromWaitList are separate nullable dates; either may be absent
     * from the JSON, in which case it stays null, so callers must check each one before comparing
     * it with dateCreated.
     */
    private Date timeSeated;
    private Date timeRemovedFromWaitList;

    public Integer getRwlId() {
        return rwlId;
    }

    public void setRwlId(Integer rwlId) {
        this.rwlId = rwlId;
    }

    public Integer getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(Integer restaurantId) {
        this.restaurantId = restaurantId;
    }

    public String getRestaurantPrimaryPhotoURL() {
        return restaurantPrimaryPhotoURL;
    }

    public void setRestaurantPrimaryPhotoURL(String restaurantPrimaryPhotoURL) {
        this.restaurantPrimaryPhotoURL = restaurantPrimaryPhotoURL;
    }

    public String getRestaurantName() {
        return restaurantName;
    }

    public void setRestaurantName(String restaurantName) {
        this.restaurantName = restaurantName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getTimeSeated() {
        return timeSeated;
    }

    public Date getTimeRemovedFromWaitList() {
        return timeRemovedFromWaitList;
    }

    public void setTimeRemovedFromWaitList(Date timeRemovedFromWaitList) {
        this.timeRemovedFromWaitList = timeRemovedFromWaitList;
    }

    public void setTimeSeated(Date timeSeated) {
        this.timeSeated = timeSeated;
    }
}
