/*
 * Unwraps a response whose "user" key holds a ReturnUser; other keys are skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.ReturnUser;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserWrapper {

    private ReturnUser user;

    public ReturnUser getUser() {
        return user;
    }

    public void setUser(ReturnUser user) {
        this.user = user;
    }
}
