/*
 * Data holder that pairs a points value with a completion date for each of four connect channels:
 * Facebook, email, Instagram and Twitter. It is marked for Jackson to ignore unknown JSON
 * properties and has no logic beyond getters and setters.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserConnectReward implements Serializable {

    /**
     * The points fields are boxed, so a value absent from the JSON stays null rather than 0, and
     * callers that add them up must check for null first.
     */
    private Integer facebookPoints;
    private Integer emailPoints;
    private Integer instagramPoints;
    private Integer twitterPoints;
    /**
     * Each completion date is set independently of its points field, so a channel can have points
     * and a null date, or the other way round.
     */
    private Date facebookCompleted;
    private Date emailCompleted;
    private Date instagramCompleted;
    private Date twitterCompleted;

    public Integer getFacebookPoints() {
        return facebookPoints;
    }

    public void setFacebookPoints(Integer facebookPoints) {
        this.facebookPoints = facebookPoints;
    }

    public Integer getEmailPoints() {
        return emailPoints;
    }

    public void setEmailPoints(Integer emailPoints) {
        this.emailPoints = emailPoints;
    }

    public Integer getInstagramPoints() {
        return instagramPoints;
    }

    public void setInstagramPoints(Integer instagramPoints) {
        this.instagramPoints = instagramPoints;
    }

    public Integer getTwitterPoints() {
        return twitterPoints;
    }

    public void setTwitterPoints(Integer twitterPoints) {
        this.twitterPoints = twitterPoints;
    }

    public Date getFacebookCompleted() {
        return facebookCompleted;
    }

    public void setFacebookCompleted(Date facebookCompleted) {
        this.facebookCompleted = facebookCompleted;
    }

    public Date getEmailCompleted() {
        return emailCompleted;
    }

    public void setEmailCompleted(Date emailCommpleted) {
        this.emailCompleted = emailCommpleted;
    }

    public Date getInstagramCompleted() {
        return instagramCompleted;
    }

    public void setInstagramCompleted(Date instagramCompleted) {
        this.instagramCompleted = instagramCompleted;
    }

    public Date getTwitterCompleted() {
        return twitterCompleted;
    }

    public void setTwitterCompleted(Date twitterCompleted) {
        this.twitterCompleted = twitterCompleted;
    }

}
