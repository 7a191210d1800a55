/*
 * Unwraps a response holding one Ticket under "ticket" and a string under "cashTicket". Either can
 * be null when its key is missing.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Ticket;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketWrapper {

    private Ticket ticket;
    private String cashTicket;

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public String getCashTicket() {
        return cashTicket;
    }

    public void setCashTicket(String cashTicket) {
        this.cashTicket = cashTicket;
    }
}
