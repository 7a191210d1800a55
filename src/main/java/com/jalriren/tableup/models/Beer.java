/*
 * A beer's descriptive fields, read from JSON with unknown keys skipped. Being Serializable lets
 * it go through Java serialization, which works because every field is a String or a Double.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Beer implements Serializable {

    private String name;
    private String style;
    private String color;
    private String clarity;
    private String breweryLocation;
    private String description;
    private String abvInfo;
    /**
     * Boxed, so an absent or JSON-null value stays null, and unboxing it unchecked throws
     * NullPointerException. abvInfo is a separate String; neither field is computed from the
     * other.
     */
    private Double abvNumber;

    // what the list's search filter matches (as Menu shows its name)
    @Override
    public String toString() {
        // A beer with no name yields null here, which string concatenation prints as "null".
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getClarity() {
        return clarity;
    }

    public void setClarity(String clarity) {
        this.clarity = clarity;
    }

    public String getBreweryLocation() {
        return breweryLocation;
    }

    public void setBreweryLocation(String breweryLocation) {
        this.breweryLocation = breweryLocation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAbvInfo() {
        return abvInfo;
    }

    public void setAbvInfo(String abvInfo) {
        this.abvInfo = abvInfo;
    }

    public Double getAbvNumber() {
        return abvNumber;
    }

    public void setAbvNumber(Double abvNumber) {
        this.abvNumber = abvNumber;
    }
}
