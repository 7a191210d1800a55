/*
 * Jackson target holding the posMenus key as a list of POSMenu; the list stays null when the key
 * is absent, and unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.POSMenu;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class POSMenusWrapper {
    List<POSMenu> posMenus;

    public List<POSMenu> getPosMenus() {
        return posMenus;
    }

    public void setPosMenus(List<POSMenu> posMenus) {
        this.posMenus = posMenus;
    }
}
