/*
 * Jackson target pairing a Reservation with an error object from the models package; unknown keys
 * are ignored and absent keys leave fields null.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalriren.tableup.models.Reservation;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservationWrapper {

    /**
     * The annotation binds this property to the JSON key spelled exactly as written here rather
     * than to the field name, so incoming data must use that spelling for the reservation to be
     * filled.
     */
    @JsonProperty("reseravation")
    Reservation reservation;
    com.jalriren.tableup.models.Error reservationErrorMessage;

    public Reservation getReservation() {
        return reservation;
    }

    public void setReservation(Reservation reservation) {
        this.reservation = reservation;
    }

    public com.jalriren.tableup.models.Error getReservationErrorMessage() {
        return reservationErrorMessage;
    }

    public void setReservationErrorMessage(com.jalriren.tableup.models.Error reservationErrorMessage) {
        this.reservationErrorMessage = reservationErrorMessage;
    }
}
