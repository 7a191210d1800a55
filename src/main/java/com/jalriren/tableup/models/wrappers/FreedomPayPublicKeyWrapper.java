/*
 * Serializable Jackson target whose keys entry is parsed as one FreedomPayPublicKey object, bound
 * through the getKeys and setKeys accessors; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.FreedomPayPublicKey;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FreedomPayPublicKeyWrapper implements Serializable {
    private FreedomPayPublicKey keys;


    public FreedomPayPublicKey getKeys() {
        return keys;
    }

    public void setKeys(FreedomPayPublicKey keys) {
        this.keys = keys;
    }


}
