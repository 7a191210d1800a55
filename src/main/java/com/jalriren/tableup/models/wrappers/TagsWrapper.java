/*
 * Unwraps a JSON response whose "tags" key holds a list of Tag; other keys are skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Tag;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TagsWrapper {

    private List<Tag> tags;

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
