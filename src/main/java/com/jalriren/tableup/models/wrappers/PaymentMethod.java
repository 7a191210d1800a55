/*
 * Wraps a credit card for JSON, written and read under the key "credit_card".
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethod implements Serializable {

    /**
     * There is no getter or setter; this annotation on the private field is what makes Jackson
     * include it.
     */
    @JsonProperty("credit_card")
    private CreditCard creditCard;

    public PaymentMethod() {
    }

    public PaymentMethod(CreditCard creditCard) {
        this.creditCard = creditCard;
    }
}
