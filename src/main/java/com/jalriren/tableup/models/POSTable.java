/*
 * A named table with a resourceId string, read from JSON with unknown keys skipped.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class POSTable implements Serializable {

    private String name;
    private String resourceId;

    @Override
    public String toString() {
        // Views that render items through toString, such as an ArrayAdapter, show the table's
        // name.
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
