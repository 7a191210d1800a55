/*
 * Opens a date picker preset to today and reports the picked month and day, without the year, to
 * the given context or else to the hosting activity.
 */
package com.jalriren.tableup.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class BirthdayFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnCompleteListener {
        void onComplete(int month, int day);
    }

    /**
     * Must implement OnCompleteListener, or the cast in onDateSet throws ClassCastException once a
     * date is set.
     */
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (context == null) context = getActivity();   // recreated by the system (e.g. a rotation) without setContext
        final Calendar c = Calendar.getInstance();
        // The dialog is parented to getActivity() even when setContext supplied another context.
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    // month is 0-based, as DatePicker gives it
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((OnCompleteListener) context).onComplete(month, day);
    }
}
