/*
 * Pairs a menu name with two link strings, url and externalMenuURL, read from JSON with unknown
 * keys skipped. It does not implement Serializable, so it cannot travel as a serializable Intent
 * extra.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Menu {

    private String name;
    private String url;
    private String externalMenuURL;

    @Override
    public String toString() {
        // A list that renders items through toString shows the menu's name.
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExternalMenuURL() {
        return externalMenuURL;
    }

    public void setExternalMenuURL(String externalMenuURL) {
        this.externalMenuURL = externalMenuURL;
    }
}
