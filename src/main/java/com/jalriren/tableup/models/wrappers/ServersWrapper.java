/*
 * Unwraps a JSON response whose "servers" key holds a list of Server. Other keys are skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Server;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServersWrapper {

    private List<Server> servers;

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }
}
