/*
 * Jackson target holding a single Restaurant under the restaurant key; unknown keys in the payload
 * are skipped instead of failing deserialization.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Restaurant;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BeaconResponseWrapper {
    Restaurant restaurant;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }
}
