/*
 * Keeps one shared reference to the current MainActivity in a lazily created singleton, so
 * background code such as the places runner and RingerModeManager can reach the activity; the
 * getter returns null until the setter has been called.
 */
package com.oblafen.sigismart;

public class SigiSmartContextManager {

    private static SigiSmartContextManager sigiSmartContextManager = null;
    private MainActivity mainActivity = null;

    public static SigiSmartContextManager getSigiSmartContextManagerInstance() {
        if(sigiSmartContextManager == null) {
            sigiSmartContextManager = new SigiSmartContextManager();
            return sigiSmartContextManager;
        }
        else {
            return sigiSmartContextManager;
        }
    }

    public void setMainActivityContext(MainActivity context) {
        this.mainActivity = context;
    }

    public MainActivity getMainActivityContext() {
        return this.mainActivity;
    }
}
