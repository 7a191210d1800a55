/*
 * Carries one available-times answer: a message, a success flag and the returned time slots, bound
 * by Jackson with unknown properties ignored.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReservationAvailableTimeReturn {
    String message;
    /**
     * Primitive, so a response lacking this property reads as false, never null; Jackson maps it
     * through isSuccess.
     */
    boolean success;
    ReservationReturnTimeSlot returnTimeSlots;

    public ReservationReturnTimeSlot getReturnTimeSlots() {
        return returnTimeSlots;
    }

    public void setReturnTimeSlots(ReservationReturnTimeSlot returnTimeSlots) {
        this.returnTimeSlots = returnTimeSlots;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
