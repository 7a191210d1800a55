/*
 * Serializable Jackson model mapping three keys onto typed fields: key as a string, another_key as
 * an Integer and final_key as a Boolean. Boxed types let an absent or JSON null value stay null
 * rather than defaulting to zero or false; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata implements Serializable
{

    @JsonProperty("key")
    private String key;
    @JsonProperty("another_key")
    private Integer anotherKey;
    @JsonProperty("final_key")
    private Boolean finalKey;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getAnotherKey() {
        return anotherKey;
    }

    public void setAnotherKey(Integer anotherKey) {
        this.anotherKey = anotherKey;
    }

    public Boolean getFinalKey() {
        return finalKey;
    }

    public void setFinalKey(Boolean finalKey) {
        this.finalKey = finalKey;
    }


}
