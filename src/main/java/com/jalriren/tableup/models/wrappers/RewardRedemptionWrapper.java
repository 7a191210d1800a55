/*
 * Jackson target pairing a RedemptionWrapper under rewardRedemption with an error object under
 * errorMessage, two nested levels above the RewardRedemption itself; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardRedemptionWrapper {
    RedemptionWrapper rewardRedemption;
    /**
     * Null when the payload carries no errorMessage key.
     */
    com.jalriren.tableup.models.Error errorMessage;

    public RedemptionWrapper getRewardRedemption() {
        return rewardRedemption;
    }

    public void setRewardRedemption(RedemptionWrapper rewardRedemption) {
        this.rewardRedemption = rewardRedemption;
    }

    public com.jalriren.tableup.models.Error getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(com.jalriren.tableup.models.Error errorMessage) {
        this.errorMessage = errorMessage;
    }
}
