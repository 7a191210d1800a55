/*
 * Jackson target that reads the JSON key menuItem into a CGMenuItem field whose Java name differs,
 * so the annotation carries the mapping; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalriren.tableup.models.CGMenuItem;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuItemDetailWrapper {

    @JsonProperty("menuItem")
    public CGMenuItem cgMenuItem;

    public CGMenuItem getCgMenuItem() {
        return cgMenuItem;
    }

    public void setCgMenuItem(CGMenuItem cgMenuItem) {
        this.cgMenuItem = cgMenuItem;
    }
}
