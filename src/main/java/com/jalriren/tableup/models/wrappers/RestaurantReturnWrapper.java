/*
 * Jackson target that nests a RestaurantWrapper under the restaurantReturn key, adding one more
 * level above it; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestaurantReturnWrapper {
    private RestaurantWrapper restaurantReturn;

    public RestaurantWrapper getRestaurantReturn() {
        return restaurantReturn;
    }

    public void setRestaurantReturn(RestaurantWrapper restaurantReturn) {
        this.restaurantReturn = restaurantReturn;
    }

}
