/*
 * One visit record read from JSON, linking a restaurant, its feedback, two dates, points and party
 * size, with unknown keys skipped. It does not implement Serializable, so unlike Restaurant it
 * cannot be put into an Intent as a serializable extra.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestaurantVisit {

    /**
     * The JSON key "id" fills visitId and is written back under "id".
     */
    @JsonProperty("id")
    private Integer visitId;
    /**
     * rwlId, reservationId and uniqueId are separate identifiers, and each is null when the JSON
     * omits it.
     */
    private Integer rwlId;
    private Integer reservationId;
    private String uniqueId;
    private Restaurant restaurant;
    private Feedback feedback;
    /**
     * Either date stays null when its key is absent, like every other field here.
     */
    private Date dateCreated;
    private Date reservationDate;
    /**
     * Boxed Integers: check for null before doing arithmetic with points or party size.
     */
    private Integer points;
    private Integer numberInParty;

    public Integer getVisitId() {
        return visitId;
    }

    public void setVisitId(Integer visitId) {
        this.visitId = visitId;
    }

    public Integer getRwlId() {
        return rwlId;
    }

    public void setRwlId(Integer rwlId) {
        this.rwlId = rwlId;
    }

    public Integer getReservationId() {
        return reservationId;
    }

    public void setReservationId(Integer reservationId) {
        this.reservationId = reservationId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getReservationDate() {
        return reservationDate;
    }

    public void setReservationDate(Date reservationDate) {
        this.reservationDate = reservationDate;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Integer getNumberInParty() {
        return numberInParty;
    }

    public void setNumberInParty(Integer numberInParty) {
        this.numberInParty = numberInParty;
    }
}
