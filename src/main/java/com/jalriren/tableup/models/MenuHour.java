/*
 * One day's start and end time, each held as separate hour and minute Integers. It is read from
 * JSON with unknown keys skipped and is Serializable.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuHour implements Serializable {

    private Integer dayOfWeek;
    private Integer startHour;
    private Integer startMinute;
    private Integer endHour;
    private Integer endMinute;

    /**
     * Jackson needs this no-argument constructor because another constructor is declared; it
     * leaves every field null.
     */
    public MenuHour() {
    }

    /**
     * Sets all four times to 0, so new MenuHour(3) holds start 0:00 and end 0:00 for day 3. The
     * day value itself is not checked.
     */
    public MenuHour(Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        this.startHour = 0;
        this.startMinute = 0;
        this.endHour = 0;
        this.endMinute = 0;
    }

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

    public Integer getEndHour() {
        return endHour;
    }

    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }

    public Integer getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(Integer endMinute) {
        this.endMinute = endMinute;
    }
}
