/*
 * Jackson target nesting a RewardDetailWrapper under the rewardWrapper key, one extra level above
 * the reward details; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardWrapper {
    RewardDetailWrapper rewardWrapper;

    public RewardDetailWrapper getRewardWrapper() {
        return rewardWrapper;
    }

    public void setRewardWrapper(RewardDetailWrapper rewardWrapper) {
        this.rewardWrapper = rewardWrapper;
    }

}
