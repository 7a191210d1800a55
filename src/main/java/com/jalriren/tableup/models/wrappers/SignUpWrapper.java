/*
 * Jackson target holding the users key as a list of ReturnUser, like LoginWrapper but with no
 * error field; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.ReturnUser;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignUpWrapper {
    List<ReturnUser> users;

    public List<ReturnUser> getUsers() {
        return users;
    }

    public void setUsers(List<ReturnUser> users) {
        this.users = users;
    }
}
