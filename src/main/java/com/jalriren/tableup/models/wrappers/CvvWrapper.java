/*
 * Serializable Jackson model that nests a PaymentMethod under the JSON key payment_method, with an
 * empty constructor for deserialization and a one-argument constructor that sets the field
 * directly; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CvvWrapper implements Serializable {

    @JsonProperty("payment_method")
    PaymentMethod payment_method;

    public CvvWrapper() {
    }

    public CvvWrapper(PaymentMethod payment_method) {
        this.payment_method = payment_method;
    }

    public PaymentMethod getPaymentMethod() {
        return payment_method;
    }

    public void setPaymentMethod(PaymentMethod payment_method) {
        this.payment_method = payment_method;
    }

}
