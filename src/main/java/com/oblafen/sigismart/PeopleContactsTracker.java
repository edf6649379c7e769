/*
 * Decides whether an incoming caller id belongs to one of the user's selected contacts. On a match
 * it switches the ringer through RingerModeManager and records that contact on the stored
 * dashboard. CheckCallerInSelectedPeople loads the contact list from DataManager, walks it, and
 * calls SetDeviceRingingMode and MaintainDashboardSharedPreferences. Both lookups first refresh
 * the static context from SigiSmartContextManager, because resource keys and stored data are read
 * through it.
 */
package com.oblafen.sigismart;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class PeopleContactsTracker {

    public static MainActivity context = null;

    public static void CheckCallerInSelectedPeople(String peopleContactId) {

        SigiSmartContextManager sigiSmartContextManagerInstance = SigiSmartContextManager.getSigiSmartContextManagerInstance();

        // Leaves context equal to the manager's main activity; the getString calls below need it
        // to be non-null.
        if(context == null || ((context != null) && (context != sigiSmartContextManagerInstance.getMainActivityContext())))
            context = sigiSmartContextManagerInstance.getMainActivityContext();

        ArrayList<MaintainPeople.PeopleContact> peopleContacts = (ArrayList<MaintainPeople.PeopleContact>) DataManager.GetDataManagerInstance()
                .getSharedPreferencesData(context.getString(R.string.people_data_file_key), context.getString(R.string.people_class),
                        new TypeToken<MaintainPeople.PeopleContact>(){}.getType(), true);

        // With a null or empty id, or no stored list, the method returns without changing the
        // ringer or the dashboard.
        if(peopleContactId != null && !(peopleContactId.isEmpty()) && peopleContacts != null) {

            for (MaintainPeople.PeopleContact peopleContact : peopleContacts) {

                // Ids match ignoring case, and only selected contacts count. Example: with the
                // list [A unselected, B selected with id "12"] and caller "12", A writes a null
                // contact to the dashboard, then B sets the ringer, stores B and ends the loop. If
                // nothing matches, the dashboard is left holding null.
                if(peopleContact.isPeopleContactSelected() && (peopleContact.getPeopleContactId().equalsIgnoreCase(peopleContactId))) {

                    SetDeviceRingingMode(true,false);

                    //Store people contact in Dashboard shared preferences
                    MaintainDashboardSharedPreferences(peopleContact);
                    break;

                }else{

                    //Store null people contact in Dashboard shared preferences
                    MaintainDashboardSharedPreferences(null);

                }
            }
        }
    }

    /**
     * Stores both switches on the shared RingerModeManager, then calls its static
     * SetDeviceRingerMode.
     */
    public static void SetDeviceRingingMode(boolean blnPeopleContact, boolean blnUnknownContact){

        RingerModeManager ringerModeManager = RingerModeManager.GetRingerModeManagerInstance();
        ringerModeManager.SetUnknownContactsRingerModeSwitch(blnUnknownContact);
        ringerModeManager.SetPeopleContactsRingerModeSwitch(blnPeopleContact);
        RingerModeManager.SetDeviceRingerMode();

    }

    public static void MaintainDashboardSharedPreferences(MaintainPeople.PeopleContact peopleContact){

        SigiSmartContextManager sigiSmartContextManagerInstance = SigiSmartContextManager.getSigiSmartContextManagerInstance();

        if(context == null || ((context != null) && (context != sigiSmartContextManagerInstance.getMainActivityContext())))
            context = sigiSmartContextManagerInstance.getMainActivityContext();

        // Loads the saved dashboard, or starts a new one when none is stored.
        MaintainDashboard.SigiSmartDashboard sigiSmartDashboard = (MaintainDashboard.SigiSmartDashboard)DataManager.GetDataManagerInstance()
                .getSharedPreferencesData(context.getString(R.string.dashboard_data_file_key), context.getString(R.string.dashboard_class), new TypeToken<MaintainDashboard.SigiSmartDashboard>() {}.getType(), false);

        if(sigiSmartDashboard == null)
            sigiSmartDashboard = new MaintainDashboard.SigiSmartDashboard();

        // Compares references, not contents.
        if(peopleContact != sigiSmartDashboard.getPeopleContact())
            sigiSmartDashboard.SetPeopleContact(peopleContact);

        // Removes and then saves, replacing the stored dashboard entry with the updated object.
        DataManager.GetDataManagerInstance().removeSharedPreferencesData(context.getString(R.string.dashboard_data_file_key), context.getString(R.string.dashboard_class));
        DataManager.GetDataManagerInstance().saveSharedPreferencesData(context.getString(R.string.dashboard_data_file_key), context.getString(R.string.dashboard_class), sigiSmartDashboard);

    }
}
