/*
 * Holds a discount's resourceId, its type string and a Double value, read from JSON with unknown
 * keys skipped.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PosDiscount implements Serializable {

    private String resourceId;
    private String type;
    /**
     * Boxed, so it is null when the JSON leaves it out; the type string is not checked against any
     * set of values.
     */
    private Double value;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
