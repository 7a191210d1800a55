/*
 * Jackson target holding one RewardRedemption under the redemption key, itself nested inside
 * RewardRedemptionWrapper; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.RewardRedemption;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RedemptionWrapper {
    private RewardRedemption redemption;

    public RewardRedemption getRedemption() {
        return redemption;
    }

    public void setRedemption(RewardRedemption redemption) {
        this.redemption = redemption;
    }

}
