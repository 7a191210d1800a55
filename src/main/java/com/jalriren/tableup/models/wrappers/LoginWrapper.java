/*
 * Jackson target holding a users list of ReturnUser and an error object; either stays null when
 * its key is absent, and unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.ReturnUser;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginWrapper {
    List<ReturnUser> users;
    /**
     * Fully qualified to name the models Error type rather than java.lang.Error.
     */
    com.jalriren.tableup.models.Error error;

    public List<ReturnUser> getUsers() {
        return users;
    }

    public void setUsers(List<ReturnUser> users) {
        this.users = users;
    }

    public com.jalriren.tableup.models.Error getError() {
        return error;
    }

    public void setError(com.jalriren.tableup.models.Error error) {
        this.error = error;
    }
}
