/*
 * Jackson target whose guests key is read as one RestaurantGuest object, not a list; unknown keys
 * are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.RestaurantGuest;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestaurantGuestWrapper {
    private RestaurantGuest guests;

    public RestaurantGuest getGuests() {
        return guests;
    }

    public void setGuests(RestaurantGuest guests) {
        this.guests = guests;
    }

}
