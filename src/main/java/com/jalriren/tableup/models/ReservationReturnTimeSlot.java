/*
 * Pairs the requested time with the list of table time slots returned for it, deserialized by
 * Jackson with unknown properties ignored.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservationReturnTimeSlot {

    /**
     * Parsed by Jackson's default java.util.Date handling unless the ObjectMapper is configured
     * otherwise.
     */
    Date requestedTimeSlot;
    List<TableTimeSlot> timeSlots;

    public Date getRequestedTimeSlot() {
        return requestedTimeSlot;
    }

    public void setRequestedTimeSlot(Date requestedTimeSlot) {
        this.requestedTimeSlot = requestedTimeSlot;
    }

    public List<TableTimeSlot> getTimeSlots() {
        return timeSlots;
    }

    public void setTimeSlots(List<TableTimeSlot> timeSlots) {
        this.timeSlots = timeSlots;
    }
}
