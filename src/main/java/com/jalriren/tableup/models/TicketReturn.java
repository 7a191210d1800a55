/*
 * Bundles a ticket with a list of passport cards and a current balance, and ignores unknown JSON
 * properties.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)

public class TicketReturn implements Serializable{

    private Ticket ticket;
    private List<PassportCard> passportCards;
    /**
     * Stored as an Integer, so it is null when the JSON carried no balance.
     */
    private Integer currentBalance;


    public List<PassportCard> getPassportCards() {
        return passportCards;
    }

    public void setPassportCards(List<PassportCard> passportCards) {
        this.passportCards = passportCards;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public Integer getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(Integer currentBalance) {
        this.currentBalance = currentBalance;
    }
}
