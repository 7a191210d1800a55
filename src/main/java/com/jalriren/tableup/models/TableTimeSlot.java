/*
 * Pairs a table with a time slot date and free-text sheet notes, and ignores unknown JSON
 * properties.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TableTimeSlot {

    /**
     * Fields have package visibility, so classes in this package can read them without the
     * getters.
     */
    RoomObject table;
    Date timeSlot;
    String sheetNotes;

    public Date getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(Date timeSlot) {
        this.timeSlot = timeSlot;
    }

    public RoomObject getTable() {
        return table;
    }

    public void setTable(RoomObject table) {
        this.table = table;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }
}
