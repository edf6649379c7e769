package com.oblafen.sigismart;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Time picker whose chosen time is ignored; only the dialog itself is used.
 */
public class SigiSmartTimePickerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Create a new instance of TimePickerDialog and return it
        SigiSmartContextManager SigiSmartContextManagerInstance = SigiSmartContextManager.getSigiSmartContextManagerInstance();
        // The main activity context must be set before this dialog is created. It is both the
        // dialog's context and the source of the device's 24-hour setting.
        return new TimePickerDialog(SigiSmartContextManagerInstance.getMainActivityContext(),this, hour, minute,
                DateFormat.is24HourFormat(SigiSmartContextManagerInstance.getMainActivityContext()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        /* The selected time is not used */
    }

}
