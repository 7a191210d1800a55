/*
 * Jackson target holding the checkIns key as a list of RewardCheckIn; the list stays null when the
 * key is absent, and unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.RewardCheckIn;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardCheckInWrapper {

    List<RewardCheckIn> checkIns;

    public List<RewardCheckIn> getCheckIns() {
        return checkIns;
    }

    public void setCheckIns(List<RewardCheckIn> checkIns) {
        this.checkIns = checkIns;
    }
}
