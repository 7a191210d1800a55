/*
 * Holds a server's id and display name read from JSON, skipping unknown keys.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Server implements Serializable {

    /**
     * Jackson reads and writes this under the JSON key "id", not "serverId".
     */
    @JsonProperty("id")
    private Integer serverId;
    private String displayName;

    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
