/*
 * Holds two lists read from JSON, restaurant visits and user activities. Unknown keys are skipped,
 * and either list stays null when its key is absent.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Activity {

    private List<RestaurantVisit> visits;
    private List<UserActivity> userActivities;

    public List<RestaurantVisit> getVisits() {
        return visits;
    }

    public void setVisits(List<RestaurantVisit> visits) {
        this.visits = visits;
    }

    public List<UserActivity> getUserActivities() {
        return userActivities;
    }

    public void setUserActivities(List<UserActivity> userActivities) {
        this.userActivities = userActivities;
    }
}
