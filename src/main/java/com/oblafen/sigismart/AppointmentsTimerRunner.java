/*
 * The run loop refreshes its MainActivity reference from the context manager and reloads the
 * cached appointment list only when a preference flag says it changed. It tests each event window
 * through ParseTime, which turns time strings into Dates with one formatter built from the
 * time_format resource. MaintainDashboardSharedPreferences writes the match to the stored
 * dashboard, saving only when the stored state differs, and RingerModeManager then sets the
 * ringer. AppointmentsTracker runs the runner on its own thread and stops it through the stopped
 * flag and an interrupt.
 */
package com.oblafen.sigismart;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Polls every 5 seconds. Each pass decides whether a selected calendar appointment or the quick
 * silence event is active now, then updates the stored dashboard and the ringer mode. The runner
 * stops when its tracker stops it or its thread is interrupted.
 */
class AppointmentsTimerRunner implements Runnable
{
    //region Constants

    private static final int THREAD_SLEEP_MILLISECONDS = 5000;
    /**
     * When this flag is true, run clears it and reloads calendarEventArrayList in the same pass,
     * so each change causes one reload.
     */
    private static final String PREF_CALENDAR_APPOINTMENTS_CHANGED_IND = "CalendarAptmtsChngdInd";
    private static final String TAG = "AppointmentsTimerRunner";

    //endregion Contants

    //region Member Variables

    private MainActivity context = null;

    /**
     * Set by AppointmentsTracker's stop. A save can clear the thread's interrupt, but not this.
     */
    volatile boolean stopped = false;

    /**
     * Cached appointment list shared across passes; null forces a load, and otherwise it is
     * replaced only when the changed flag is set.
     */
    ArrayList<MaintainCalendarAppointments.CalendarEvent> calendarEventArrayList = null;
    /**
     * Used both to format the current time and to parse event times, so every compared Date
     * carries only the fields the time_format pattern keeps.
     */
    private SimpleDateFormat inputDateFormat = null;

    //endregion Member Variables

    //region Public Methods

    @Override
    public void run() {
        SigiSmartContextManager contextInstance = null;
        try {
            contextInstance = SigiSmartContextManager.getSigiSmartContextManagerInstance();
            if (this.context == null) {
                this.context = contextInstance.getMainActivityContext();
            } else if (!(this.context == null || this.context == contextInstance.getMainActivityContext())) {
                this.context = contextInstance.getMainActivityContext();
            }
            // If getting the context fails here, the formatter stays null until the check further
            // down builds it once a context is available.
            this.inputDateFormat = new SimpleDateFormat(this.context.getString(R.string.time_format));
        } catch (Exception exception) {
            FirebaseManager.LogCrashEvent(TAG,  "Exception occured in method run while getting the context and input date format" + ", stack trace : " + exception.toString(), exception);
            Log.d(TAG,  "Exception occured in method run while getting the context and input date format" + ", stack trace : " + exception.toString());
        }
        // Runs until stopped or interrupted. Any other exception ends only the current pass.
        while (true) {
            try {
                if (!stopped && !Thread.currentThread().isInterrupted()) {
                    // Repeated each pass, so a recreated MainActivity replaces the stale
                    // reference; with no activity the pass only sleeps.
                    if (this.context == null) {
                        this.context = contextInstance.getMainActivityContext();
                    } else if (!(this.context == null || this.context == contextInstance.getMainActivityContext())) {
                        this.context = contextInstance.getMainActivityContext();
                    }
                if (this.context != null) {
                    // Set when a calendar appointment or the quick silence event is currently active
                    boolean appointmentsAvailable = false;
                    boolean isCalendarAppointmentsDataChanged = this.context.getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_CALENDAR_APPOINTMENTS_CHANGED_IND, false);
                    // The quick silence event is read again every pass and not cached, so a newly
                    // set or removed event is seen on the next poll.
                    TimeDialogActivity.QuickSilenceEvent quickSilenceEvent = (TimeDialogActivity.QuickSilenceEvent) DataManager.GetDataManagerInstance().getSharedPreferencesData(
                            this.context.getString(R.string.quick_silence_event_file_key), this.context.getString(R.string.quick_silence_event_class), (new TypeToken<TimeDialogActivity.QuickSilenceEvent>() {
                            }).getType(), false);
                    if (isCalendarAppointmentsDataChanged || this.calendarEventArrayList == null) {
                        // The flag is cleared before the list is read, so each change causes one
                        // reload.
                        DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_CALENDAR_APPOINTMENTS_CHANGED_IND, false);
                        this.calendarEventArrayList = (ArrayList) DataManager.GetDataManagerInstance().getSharedPreferencesData(this.context.getString(R.string.calendarappointment_data_file_key),
                                this.context.getString(R.string.calendarappointment_class), (new TypeToken<MaintainCalendarAppointments.CalendarEvent>() {
                                }).getType(), true);
                    }
                    Calendar currentCalendar = Calendar.getInstance();
                    Date currentDateTime = currentCalendar != null && (currentCalendar == null || currentCalendar.getTime() != null) ? currentCalendar.getTime() : new Date();
                    // True only when a context exists and the formatter is still null, which
                    // happens when the setup before the loop failed.
                    if (!(this.context == null || this.inputDateFormat != null || this.context == null)) {
                        this.inputDateFormat = new SimpleDateFormat(this.context.getString(R.string.time_format));
                    }
                    String currentTimeString = this.inputDateFormat.format(currentDateTime);
                    if (currentTimeString != null) {
                        Date currentTime = ParseTime(currentTimeString);
                        // Shifting forward two minutes and then back gives a second time two
                        // minutes ahead and leaves currentCalendar as it was; both times go
                        // through format and parse so they match the form of the event times.
                        currentCalendar.add(Calendar.MINUTE, 2);
                        Date currentTimePlusTwoMinutes = ParseTime(this.inputDateFormat.format(currentCalendar.getTime()));
                        currentCalendar.add(Calendar.MINUTE, -2);
                        // With no stored appointments the dashboard loses any calendar event, and
                        // only the quick silence check below can turn silence on.
                        if (this.calendarEventArrayList == null || this.calendarEventArrayList.size() <= 0) {
                            MaintainDashboardSharedPreferences(null, false);
                            Log.d(TAG, "No appointments available in calender");
                        } else {
                            Iterator<MaintainCalendarAppointments.CalendarEvent> it = this.calendarEventArrayList.iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    MaintainCalendarAppointments.CalendarEvent calendarEvent = it.next();
                                    // Unselected events are skipped, and the loop stops at the
                                    // first match, so when selected events overlap, the earliest
                                    // one in the list is the one stored.
                                    if (calendarEvent.isEventSelected()) {
                                        // An event counts as active from two minutes before its
                                        // start until its end: for an event from 10:00 to 11:00,
                                        // at 09:59 the shifted 10:01 is after the start, and at
                                        // 11:00 the current time is no longer before the end.
                                        if (ParseTime(calendarEvent.getEventStartTime()) != null && currentTimePlusTwoMinutes.after(ParseTime(calendarEvent.getEventStartTime())) && ParseTime(calendarEvent.getEventEndTime()) != null && currentTime.before(ParseTime(calendarEvent.getEventEndTime()))) {
                                            MaintainDashboardSharedPreferences(calendarEvent, true);
                                            Log.d(TAG, "Appointments available and current time within the time interval for appointment");
                                            appointmentsAvailable = true;
                                            break;
                                        } else if (calendarEvent.getEventStartTime() == null && calendarEvent.getEventEndTime() == null && calendarEvent.getEventDtails().equalsIgnoreCase(this.context.getString(R.string.all_day_event_appointment))) {
                                            MaintainDashboardSharedPreferences(calendarEvent, true);
                                            Log.d(TAG, "Appointments available and current time within the time interval for appointment");
                                            appointmentsAvailable = true;
                                            break;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            // Reached when selected events exist but none is active now, which
                            // clears the calendar event from the dashboard.
                            if (!appointmentsAvailable) {
                                MaintainDashboardSharedPreferences(null, false);
                                Log.d(TAG, "Appointments available and current time is NOT within the time interval set");
                            }
                        }
                        if (quickSilenceEvent != null && !appointmentsAvailable) {
                            // Uses the same rule as calendar events, active from two minutes early
                            // until the end, and applies only when the event is marked selected.
                            if (quickSilenceEvent.isEventSelected() && ParseTime(quickSilenceEvent.getEventStartTime()) != null && currentTimePlusTwoMinutes.after(ParseTime(quickSilenceEvent.getEventStartTime())) && ParseTime(quickSilenceEvent.getEventEndTime()) != null && currentTime.before(ParseTime(quickSilenceEvent.getEventEndTime())) && !appointmentsAvailable) {
                                Log.d(TAG, "Quick Silence event available and current time within the time interval for appointment");
                                appointmentsAvailable = true;
                            }
                            if (!appointmentsAvailable) {
                                // A stored quick silence event that is unselected or outside its
                                // window is deleted, so later passes no longer read it.
                                DataManager.GetDataManagerInstance().removeSharedPreferencesData(this.context.getString(R.string.quick_silence_event_file_key), this.context.getString(R.string.quick_silence_event_class));
                                Log.d(TAG, "Quick Silence event available and current time are NOT within the time interval set");
                            }
                        } else {
                            // Also reached when a calendar appointment is active, so an active
                            // appointment deletes any stored quick silence event too.
                            DataManager.GetDataManagerInstance().removeSharedPreferencesData(this.context.getString(R.string.quick_silence_event_file_key), this.context.getString(R.string.quick_silence_event_class));
                            Log.d(TAG, "No quick silence mode selected by user");
                        }
                    }
                    // Runs after every pass that has a context; when the formatted time is null,
                    // appointmentsAvailable stays false and the switch is set to false before
                    // SetDeviceRingerMode applies it.
                    RingerModeManager.GetRingerModeManagerInstance().SetCalendarAppointmentsRingerModeSwitch(appointmentsAvailable);
                    RingerModeManager.SetDeviceRingerMode();

                }
                    // The sleep sits inside the try, so an interrupt while waiting lands in the
                    // InterruptedException handler below.
                    Thread.sleep(THREAD_SLEEP_MILLISECONDS);
                } else {
                    // A pass in flight when the tracker stopped it may have changed the ringer
                    // after the tracker set it normal.
                    if (stopped) {
                        DeviceConfigManager.SetRingerModeNormal();
                    }
                    return;
                }
            } catch (InterruptedException interruptedException) {
                // An interrupt during sleep clears the flag, so it is set again, and the next
                // check ends the runner.
                Thread.currentThread().interrupt();
                Log.d(TAG,  "InterruptedException occured in method run, stack trace : " + interruptedException.toString());
            } catch (Exception exception) {
                // Any other failure in a pass is reported to FirebaseManager and Log, and the loop
                // goes on.
                FirebaseManager.LogCrashEvent(TAG,  "Exception occured in method run, stack trace : " + exception.toString(), exception);
                Log.d(TAG,  "Exception occured in method run, stack trace : " + exception.toString());
                // A failed pass skipped the sleep above, so the next pass waits here.
                try {
                    Thread.sleep(THREAD_SLEEP_MILLISECONDS);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Loads the stored dashboard, creating an empty one when none exists, and reads the quick
     * silence event again. It saves only on a change: a new active event where none was stored,
     * the same event id with a different silent flag, a stored event with no current one and a
     * different flag, a different event id (ids compared ignoring case), or a quick silence event
     * appearing or disappearing. Example: a stored event with silent on and a pass that finds
     * nothing gives false against true, so the dashboard is saved with no event, and the next such
     * pass saves nothing.
     */
    private void MaintainDashboardSharedPreferences(MaintainCalendarAppointments.CalendarEvent calendarEvent, boolean isSigiSmartEnabled) {
        MaintainDashboard.SigiSmartDashboard sigiSmartDashboard = (MaintainDashboard.SigiSmartDashboard) DataManager.GetDataManagerInstance().getSharedPreferencesData(this.context.getString(R.string.dashboard_data_file_key),
                this.context.getString(R.string.dashboard_class), (new TypeToken<MaintainDashboard.SigiSmartDashboard>() {
                }).getType(), false);
        if (sigiSmartDashboard == null) {
            sigiSmartDashboard = new MaintainDashboard.SigiSmartDashboard();
        }
        TimeDialogActivity.QuickSilenceEvent quickSilenceEvent = (TimeDialogActivity.QuickSilenceEvent) DataManager.GetDataManagerInstance().getSharedPreferencesData(
                this.context.getString(R.string.quick_silence_event_file_key), this.context.getString(R.string.quick_silence_event_class),
                (new TypeToken<TimeDialogActivity.QuickSilenceEvent>() {
                }).getType(), false);
        if ((sigiSmartDashboard.getCalendarEvent() == null && calendarEvent != null && isSigiSmartEnabled) ||
                (sigiSmartDashboard.getCalendarEvent() != null && calendarEvent != null && calendarEvent.getEventId().equalsIgnoreCase(sigiSmartDashboard.getCalendarEvent().getEventId()) &&
                        isSigiSmartEnabled != sigiSmartDashboard.getCalendarEventSilentModeOn()) ||
                (sigiSmartDashboard.getCalendarEvent() != null && calendarEvent == null && isSigiSmartEnabled != sigiSmartDashboard.getCalendarEventSilentModeOn()) ||
                (sigiSmartDashboard.getCalendarEvent() != null && calendarEvent != null && !calendarEvent.getEventId().equalsIgnoreCase(sigiSmartDashboard.getCalendarEvent().getEventId())
                        && !calendarEvent.getAccountName().equalsIgnoreCase(sigiSmartDashboard.getCalendarEvent().getAccountName())) ||
                (sigiSmartDashboard.getCalendarEvent() != null && calendarEvent != null && !calendarEvent.getEventId().equalsIgnoreCase(sigiSmartDashboard.getCalendarEvent().getEventId())) ||
                (sigiSmartDashboard.getQuickSilenceEvent() == null && quickSilenceEvent != null) ||
                (sigiSmartDashboard.getQuickSilenceEvent() != null && quickSilenceEvent == null)) {
            // When disabled, the stored event is null whatever was passed in.
            if (isSigiSmartEnabled) {
                sigiSmartDashboard.SetCalendarEvent(calendarEvent);
            } else {
                sigiSmartDashboard.SetCalendarEvent(null);
            }
            sigiSmartDashboard.SetCalendarEventSilentModeOn(isSigiSmartEnabled);
            // The quick silence part mirrors storage: a present event gets its silent flag set to
            // true, and an absent one clears both fields.
            if (quickSilenceEvent != null) {
                sigiSmartDashboard.SetQuickSilenceEvent(quickSilenceEvent);
                sigiSmartDashboard.SetQuickSilenceEventSilentModeOn(true);
            } else {
                sigiSmartDashboard.SetQuickSilenceEvent(null);
                sigiSmartDashboard.SetQuickSilenceEventSilentModeOn(false);
            }
            // The old entry is removed before the new dashboard is saved under the same file key
            // and class key.
            DataManager.GetDataManagerInstance().removeSharedPreferencesData(this.context.getString(R.string.dashboard_data_file_key), this.context.getString(R.string.dashboard_class));
            DataManager.GetDataManagerInstance().saveSharedPreferencesData(this.context.getString(R.string.dashboard_data_file_key), this.context.getString(R.string.dashboard_class), sigiSmartDashboard);
        }
    }

    /**
     * Returns null when the formatter or the input is null, or when the text does not match the
     * pattern, which is also logged; callers check for null before comparing.
     */
    private Date ParseTime(String time) {
        Date currentDate = null;
        try {
            if (!(this.inputDateFormat == null || time == null)) {
                currentDate = this.inputDateFormat.parse(time);
            }
        } catch (ParseException pe) {
            FirebaseManager.LogCrashEvent(TAG,  "Exception occured in method ParseTime, stack trace : " + pe.toString(), pe);
            Log.d(TAG, "Exception occured in method ParseTime, stack trace : " + pe.toString());
        }
        return currentDate;
    }

    //endregion Public Methods
}
