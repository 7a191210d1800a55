/*
 * Jackson target holding the visits key as a list of RestaurantVisit; the list is null when the
 * key is absent, and unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.RestaurantVisit;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RestaurantVisitWrapper {
    private List<RestaurantVisit> visits;

    public List<RestaurantVisit> getVisits() {
        return visits;
    }

    public void setVisits(List<RestaurantVisit> visits) {
        this.visits = visits;
    }
}
