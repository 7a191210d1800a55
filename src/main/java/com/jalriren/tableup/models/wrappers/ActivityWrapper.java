/*
 * Unwraps a JSON response whose "activity" key holds one Activity; other keys are skipped.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.Activity;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivityWrapper {

    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
