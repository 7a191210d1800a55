/*
 * Pairs the available-times result with a separate error object as two independent fields. Each
 * stays null when its property is absent, so callers check both.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservationAvailableTimeReturnWrapper {
    ReservationAvailableTimeReturn reservationAvailableTimes;
    Error error;

    public ReservationAvailableTimeReturn getReservationAvailableTimes() {
        return reservationAvailableTimes;
    }

    public void setReservationAvailableTimes(ReservationAvailableTimeReturn reservationAvailableTimes) {
        this.reservationAvailableTimes = reservationAvailableTimes;
    }


    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

}
