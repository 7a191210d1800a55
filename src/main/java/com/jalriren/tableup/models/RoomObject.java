/*
 * Wraps a single id, read from the JSON key "id", and serves as the table reference inside a table
 * time slot.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RoomObject implements Serializable {

    @JsonProperty("id")
    private Integer roomObjectId;

    public Integer getRoomObjectId() {
        return roomObjectId;
    }

    public void setRoomObjectId(Integer roomObjectId) {
        this.roomObjectId = roomObjectId;
    }
}
