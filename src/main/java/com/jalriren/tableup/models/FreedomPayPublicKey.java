/*
 * Holds one key string bound from the JSON field "androidKey", ignoring any other keys, and is
 * Serializable.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FreedomPayPublicKey implements Serializable {

    private String androidKey;

    public String getAndroidKey() {
        return androidKey;
    }

    public void setAndroidKey(String androidKey) {
        this.androidKey = androidKey;
    }
}
