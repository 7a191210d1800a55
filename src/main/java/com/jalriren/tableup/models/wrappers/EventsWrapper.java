/*
 * Unwraps a JSON response whose "events" key holds a list of Event; other keys are skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Event;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventsWrapper {

    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
}
