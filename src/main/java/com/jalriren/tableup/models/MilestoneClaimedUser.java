/*
 * Holds a user id and a first name read from JSON, with unknown keys ignored, and is Serializable.
 * The id is a String, so compare it with equals.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MilestoneClaimedUser implements Serializable {

    private String userId;
    private String firstname;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }
}
