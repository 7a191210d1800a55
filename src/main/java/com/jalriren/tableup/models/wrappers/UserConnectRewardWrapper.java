/*
 * Serializable Jackson target holding one UserConnectReward under the userConnectReward key, bound
 * through its accessors; unknown keys are ignored. Java serialization of a non-null
 * UserConnectReward also needs that type to be serializable.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.UserConnectReward;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserConnectRewardWrapper implements Serializable{
    private UserConnectReward userConnectReward;


    public UserConnectReward getUserConnectReward() {
        return userConnectReward;
    }

    public void setUserConnectReward(UserConnectReward userConnectReward) {
        this.userConnectReward = userConnectReward;
    }
}
