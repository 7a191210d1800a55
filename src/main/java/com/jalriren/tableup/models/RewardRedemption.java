/*
 * Pairs a restaurant with a reward, a creation date and points, read from JSON with unknown keys
 * skipped. Jackson's default Date reading accepts epoch milliseconds or a standard date string,
 * unless the ObjectMapper is configured otherwise.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardRedemption {

    private Restaurant restaurant;
    private Reward reward;
    private Date dateCreated;
    private Integer points;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }
}
