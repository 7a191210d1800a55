/*
 * Serializable Jackson model mapping the snake_case keys my_payment_method_identifier and
 * extra_stuff onto camelCase fields; extra_stuff is read as a nested object, and unknown keys at
 * this level are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Data implements Serializable
{

    @JsonProperty("my_payment_method_identifier")
    private String myPaymentMethodIdentifier;
    /**
     * Parsed as a nested ExtraStuff object; stays null when the key is absent from the payload.
     */
    @JsonProperty("extra_stuff")
    private ExtraStuff extraStuff;

    public String getMyPaymentMethodIdentifier() {
        return myPaymentMethodIdentifier;
    }

    public void setMyPaymentMethodIdentifier(String myPaymentMethodIdentifier) {
        this.myPaymentMethodIdentifier = myPaymentMethodIdentifier;
    }

    public ExtraStuff getExtraStuff() {
        return extraStuff;
    }

    public void setExtraStuff(ExtraStuff extraStuff) {
        this.extraStuff = extraStuff;
    }

}
