/*
 * Maps a JSON beacon record made of a name, a UUID and major and minor values, skipping any JSON
 * keys that have no matching property.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Beacon {

    public Integer getMajorValue() {
        return majorValue;
    }

    public void setMajorValue(Integer majorValue) {
        this.majorValue = majorValue;
    }

    public Integer getMinorValue() {
        return minorValue;
    }

    public void setMinorValue(Integer minorValue) {
        this.minorValue = minorValue;
    }

    /**
     * These fields are package-private, so classes in the same package can read them without the
     * getters.
     */
    String name;

    String uuid;

    /**
     * Boxed Integers, so a missing value stays null instead of becoming 0.
     */
    Integer majorValue;

    Integer minorValue;

    public Beacon(String name, String uuid, Integer majorValue, Integer minorValue) {
        this.name = name;
        this.uuid = uuid;
        this.majorValue = majorValue;
        this.minorValue = minorValue;
    }

    /**
     * No-argument constructor that Jackson uses to create the object before filling it through the
     * setters.
     */
    public Beacon() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
