/*
 * Jackson target adding an outer rewardRedemptionWrapper key, so the chain runs this class,
 * RewardRedemptionWrapper, RedemptionWrapper, then RewardRedemption.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardRedemptionWrapperWrapper {
    RewardRedemptionWrapper rewardRedemptionWrapper;

    public RewardRedemptionWrapper getRewardRedemptionWrapper() {
        return rewardRedemptionWrapper;
    }

    public void setRewardRedemptionWrapper(RewardRedemptionWrapper rewardRedemptionWrapper) {
        this.rewardRedemptionWrapper = rewardRedemptionWrapper;
    }
}
