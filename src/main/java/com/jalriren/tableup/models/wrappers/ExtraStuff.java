/*
 * Serializable Jackson model, nested inside Data, that maps the single key some_other_things onto
 * a string field and ignores any other keys.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraStuff implements Serializable
{

    @JsonProperty("some_other_things")
    private String someOtherThings;

    public String getSomeOtherThings() {
        return someOtherThings;
    }

    public void setSomeOtherThings(String someOtherThings) {
        this.someOtherThings = someOtherThings;
    }
}
