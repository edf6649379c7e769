package com.oblafen.sigismart;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Opened by the service when the volume down key is pressed in normal ringer mode. The time chosen
 * here ends a quick silence that starts now; cancelling stores nothing.
 */
public class TimeDialogActivity extends Activity implements TimePickerDialog.OnTimeSetListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A volume change that was not a press of the down key opens no dialog.
        if (!CommonUtility.getCommonUtilityInstance().getVolumeButtonDownInd()) {
            finish();
            return;
        }

        Calendar calendar = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));
        timePickerDialog.setTitle("Silence until");
        timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        timePickerDialog.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(getString(R.string.time_format));
        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        endTime.set(Calendar.MINUTE, minute);

        QuickSilenceEvent quickSilenceEvent = new QuickSilenceEvent(true, timeFormat.format(new Date()), timeFormat.format(endTime.getTime()));
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(getString(R.string.quick_silence_event_file_key),
                getString(R.string.quick_silence_event_class), quickSilenceEvent);
    }

    /* However it ends, the next volume down press may open this activity again */
    @Override
    public void finish() {
        CommonUtility.getCommonUtilityInstance().setTimePickerActivityIntent(null);
        super.finish();
    }

    public static class QuickSilenceEvent {

        private boolean eventSelected;
        private String eventStartTime;
        private String eventEndTime;

        public QuickSilenceEvent(boolean eventSelected, String eventStartTime, String eventEndTime) {
            this.eventSelected = eventSelected;
            this.eventStartTime = eventStartTime;
            this.eventEndTime = eventEndTime;
        }

        public boolean isEventSelected() {
            return this.eventSelected;
        }

        public String getEventStartTime() {
            return this.eventStartTime;
        }

        public String getEventEndTime() {
            return this.eventEndTime;
        }
    }
}
