/*
 * Pairs a day, a start hour and minute, and a bufferTime, all Integers read from JSON with unknown
 * keys skipped; it is Serializable.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class POSMenuBuffer implements Serializable {

    /**
     * Unlike MenuHour there is no end time. Each field stays null when its key is absent, so
     * unboxing needs a null check.
     */
    private Integer dayOfWeek;
    private Integer startHour;
    private Integer startMinute;
    private Integer bufferTime;

    public Integer getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public Integer getStartHour() {
        return startHour;
    }

    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }

    public Integer getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(Integer startMinute) {
        this.startMinute = startMinute;
    }

    public Integer getBufferTime() {
        return bufferTime;
    }

    public void setBufferTime(Integer bufferTime) {
        this.bufferTime = bufferTime;
    }
}
