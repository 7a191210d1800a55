/*
 * Maps an event record from JSON with every field kept as a String, including the date, recurrence
 * flag and repetition count. Two readers add meaning to the recurrence fields: one turns the flag
 * into a Boolean, and one turns the pipe-separated day list into readable text.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements Serializable {
    private String eventName;
    private String eventDate;
    private String eventDesc;
    private String eventRecurs;
    private String recurringDays;
    private String numRepetitions;
    private String eventType;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventDesc() {
        return this.eventDesc;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

    public String getEventRecurs() {
        return this.eventRecurs;
    }

    public void setEventRecurs(String eventRecurs) {
        this.eventRecurs = eventRecurs;
    }

    public String getRecurringDays() {
        return this.recurringDays;
    }

    public void setRecurringDays(String recurringDays) {
        this.recurringDays = recurringDays;
    }

    public String getNumRepetitions() {
        return this.numRepetitions;
    }

    public void setNumRepetitions(String numRepetitions) {
        this.numRepetitions = numRepetitions;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * The match is case-sensitive: only the exact text True gives true, while true or TRUE give
     * false.
     */
    public Boolean isEventRecurs() {
        Boolean doesRecur = false;
        if(eventRecurs.equals("True")){
            doesRecur = true;
        }
        else {
            doesRecur = false;
        }
        return doesRecur;
    }

    /**
     * Splits on the pipe character, skips empty pieces and joins the rest with commas. Example:
     * Mon|Wed||Fri builds ", Mon, Wed, Fri", and cutting the leading comma and space gives "Mon,
     * Wed, Fri". An empty string gives an empty result.
     */
    public String getRecurringDayString() {
        String dayList = "";
        // The pipe is escaped because split takes a regular expression.
        String[] daysArray = this.recurringDays.split("\\|");
        for (String day : daysArray) {
            if(day.length() > 0) {
                dayList = dayList + ", " + day;
            }
        }
        if(dayList.startsWith(", ") && dayList.length() > 1)
            dayList = dayList.substring(2);
         return dayList;
    }
}
