package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Ticket;

import java.util.List;

/**
 * Unwraps a JSON response whose "tickets" key holds a list of Ticket. Other keys are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketsWrapper {

    private List<Ticket> tickets;

    public List<Ticket> getTickets() {
        return tickets;
    }

    public void setTickets(List<Ticket> tickets) {
        this.tickets = tickets;
    }
}
