/*
 * Switches the phone's ringer mode through AudioManager. Each public method first calls
 * GetAudioServiceContext, which points context at the current main activity and fetches the audio
 * service once, caching it in a static field. The mode setters then change the ringer only when it
 * differs from the target. Normal mode is not set while CommonUtility reports do-not-disturb as
 * enabled.
 */
package com.oblafen.sigismart;

import android.content.Context;
import android.media.AudioManager;

public class DeviceConfigManager {

    public static MainActivity context;

    /**
     * Fetched once and reused afterwards, even when context later moves to another activity.
     */
    private static AudioManager silencerAudioManager;
    private static final String TAG = "DataManager";

    public static void GetAudioServiceContext() {

        SigiSmartContextManager sigiSmartContextManager = SigiSmartContextManager.getSigiSmartContextManagerInstance();

        if (context == null) {
            context = sigiSmartContextManager.getMainActivityContext();
        } else {
            if (context != null && context != sigiSmartContextManager.getMainActivityContext()) {
                context = sigiSmartContextManager.getMainActivityContext();
            }
        }

        // Stays null while no main activity exists, and then every setter does nothing.
        if (silencerAudioManager == null && context != null) {
            silencerAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

    }

    public static void SetRingerModeVibrate() {

        GetAudioServiceContext();

        if (silencerAudioManager != null) {

            if (silencerAudioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                silencerAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            }

        }

    }

    public static void SetRingerModeNormal() {

        GetAudioServiceContext();

        if (silencerAudioManager != null) {

            if (silencerAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {

                // While do-not-disturb is reported as enabled, the ringer is left in its current
                // mode.
                if (!CommonUtility.getCommonUtilityInstance().isDoNotDisturbModeEnabled()) {
                    silencerAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }

            }

        }

    }

    public static void SetRingerModeSilent() {

        GetAudioServiceContext();

        if (silencerAudioManager != null) {

            if (silencerAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {

                // Passes through normal mode before silent; this step is itself skipped while
                // do-not-disturb is on.
                SetRingerModeNormal();
                silencerAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            }

        }

    }

    /**
     * Unlike the other setters, this sets the mode without comparing it to the current one or
     * checking do-not-disturb.
     */
    public static void SetAudioMode(boolean isVibrate) {

        GetAudioServiceContext();

        if (silencerAudioManager != null) {

            if (isVibrate) {
                silencerAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else {
                silencerAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }

        }

    }

}
