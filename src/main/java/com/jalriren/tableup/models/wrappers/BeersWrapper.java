/*
 * Unwraps a JSON response whose "beers" key holds a list of Beer; other keys are skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Beer;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BeersWrapper {

    private List<Beer> beers;

    public List<Beer> getBeers() {
        return beers;
    }

    public void setBeers(List<Beer> beers) {
        this.beers = beers;
    }
}
