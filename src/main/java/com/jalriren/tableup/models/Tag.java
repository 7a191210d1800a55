/*
 * Holds a tag's name and two flags read from JSON, skipping unknown keys. The flags are Boolean
 * objects, so they stay null when their keys are missing.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag {

    private String name;
    private Boolean active;
    private Boolean customerFacing;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getCustomerFacing() {
        return customerFacing;
    }

    public void setCustomerFacing(Boolean customerFacing) {
        this.customerFacing = customerFacing;
    }
}
