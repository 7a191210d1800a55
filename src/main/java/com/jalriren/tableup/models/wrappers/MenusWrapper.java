/*
 * Unwraps a JSON response whose "menus" key holds a list of Menu; other keys are skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Menu;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenusWrapper {

    private List<Menu> menus;

    public List<Menu> getMenus() {
        return menus;
    }

    public void setMenus(List<Menu> menus) {
        this.menus = menus;
    }
}
