/*
 * Represents an offer bound from JSON: an id from the "id" key, an active flag, an expiration date
 * and the Reward it grants, with unknown keys ignored. All fields are boxed or objects, so any the
 * server omits stay null.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Serializable {

    private Date expirationDate;

    private Boolean active;

    @JsonProperty("id")
    private Integer offerId;

    /**
     * Holds the details of what the offer grants; it is null when the JSON carried none.
     */
    private Reward reward;

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Integer getOfferId() {
        return offerId;
    }

    public void setOfferId(Integer offerId) {
        this.offerId = offerId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }
}
