/*
 * Describes the points a guest earns for connecting through four channels, email and three social
 * networks. Each channel has a point value and an on/off flag, and there are account handles or
 * links for the social accounts. Jackson binds it from JSON by field name and ignores unknown
 * keys. Every value is boxed, so any flag or point count the server omits stays null rather than
 * false or 0, and readers must allow for that.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupConnectReward implements Serializable {
    private String instagram;
    /**
     * Points and active flags pair up by channel name: facebookPoints goes with facebookActive,
     * emailPoints with emailActive, and so on. The class does nothing to keep a pair consistent.
     */
    private Integer facebookPoints;
    private Integer emailPoints;
    private Integer instagramPoints;
    private Integer twitterPoints;
    /**
     * These are Boolean rather than boolean, so a missing flag is null; comparing with
     * Boolean.TRUE.equals avoids unboxing a null.
     */
    private Boolean facebookActive;
    private Boolean emailActive;
    private Boolean instagramActive;
    private Boolean twitterActive;
    /**
     * Together with instagram, these fields give the social accounts to open; email has no
     * matching address field here.
     */
    private String twitterUserName;
    private String facebookURL;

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

    public Boolean getFacebookActive() {
        return facebookActive;
    }

    public void setFacebookActive(Boolean facebookActive) {
        this.facebookActive = facebookActive;
    }

    public Boolean getEmailActive() {
        return emailActive;
    }

    public void setEmailActive(Boolean emailActive) {
        this.emailActive = emailActive;
    }

    public Boolean getInstagramActive() {
        return instagramActive;
    }

    public void setInstagramActive(Boolean instagramActive) {
        this.instagramActive = instagramActive;
    }

    public Boolean getTwitterActive() {
        return twitterActive;
    }

    public void setTwitterActive(Boolean twitterActive) {
        this.twitterActive = twitterActive;
    }
}
