/*
 * Unwraps a response that holds a list of restaurants alongside a total count. Unknown keys are
 * skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Restaurant;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestaurantWrapper {

    private List<Restaurant> restaurants;
    /**
     * Read from its own "totalCount" key and not computed from the list, so it can differ from
     * restaurants.size().
     */
    private Integer totalCount;

    public List<Restaurant> getRestaurants() {
        return restaurants;
    }

    public void setRestaurants(List<Restaurant> restaurants) {
        this.restaurants = restaurants;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }
}
