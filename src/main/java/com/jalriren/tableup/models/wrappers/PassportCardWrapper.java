/*
 * Jackson target combining a PassportCard, a completion count and an error object, each bound by
 * its property name through the accessors; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.PassportCard;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PassportCardWrapper {

    private PassportCard passportCard;
    /**
     * Boxed so a missing count stays null; callers must check for null before unboxing to int.
     */
    private Integer numberOfTimesCompleted;
    com.jalriren.tableup.models.Error error;

    public PassportCard getPassportCard() {
        return passportCard;
    }

    public void setPassportCard(PassportCard passportCard) {
        this.passportCard = passportCard;
    }

    public com.jalriren.tableup.models.Error getError() {
        return error;
    }

    public void setError(com.jalriren.tableup.models.Error error) {
        this.error = error;
    }

    public Integer getNumberOfTimesCompleted() {
        return numberOfTimesCompleted;
    }

    public void setNumberOfTimesCompleted(Integer numberOfTimesCompleted) {
        this.numberOfTimesCompleted = numberOfTimesCompleted;
    }
}
