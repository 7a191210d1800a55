/*
 * Serializable Jackson model carrying a card verification value under the JSON key
 * verification_value; the getCvv and setCvv accessors read and write that same field, and unknown
 * keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditCard implements Serializable {

    @JsonProperty("verification_value")
    String verification_value;

    public CreditCard() {
    }

    public CreditCard(String verification_value) {
        this.verification_value = verification_value;
    }

    public String getCvv() {
        return verification_value;
    }

    public void setCvv(String verification_value) {
        this.verification_value = verification_value;
    }

}
