/*
 * Jackson target pairing a TicketReturn with an error object from the models package, each bound
 * by property name through its accessors; a missing key leaves that field null, and unknown keys
 * are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.TicketReturn;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketReturnWrapper {

    private TicketReturn ticketReturn;
    com.jalriren.tableup.models.Error error;

    public TicketReturn getTicketReturn() {
        return ticketReturn;
    }

    public void setTicketReturn(TicketReturn ticketReturn) {
        this.ticketReturn = ticketReturn;
    }

    public com.jalriren.tableup.models.Error getError() {
        return error;
    }

    public void setError(com.jalriren.tableup.models.Error error) {
        this.error = error;
    }
}
