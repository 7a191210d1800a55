/*
 * Stand-in for Urban Airship's NamedUser: keeps the id the app associates with this device.
 */
package com.urbanairship.push;

public class NamedUser {

    private String id;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
