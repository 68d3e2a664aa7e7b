package com.weltatra.TalkingCallerIDPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;

import java.util.Calendar;

/**
 * Speaks a low-battery prompt from battery broadcasts only when it is enabled, inside working
 * hours, the ring volume is above zero, and the level is under the chosen threshold.
 */
public class PowerMonitorBroadcastReceiver extends BroadcastReceiver {

    private static Object mLocker = new Object();
    /**
     * Set when the class loads, so the first reminder can only play five minutes after that.
     */
    private static Calendar mLastReminderCalendar = Calendar.getInstance();
    /**
     * 5 * 60000 ms = 300000 ms, the minimum five-minute gap between reminders.
     */
    private static long mInterval = 5 * 60000;

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (MyPreferences.getInstance().getIsBatteryHealthEnabled() == false) return;

        // Check for working hours
        WorkingHours workingHours = new WorkingHours();
        boolean isWorkingHours = workingHours.isWorkingHours(
                MyPreferences.getInstance().isUseCustomHours(),
                MyPreferences.getInstance().getWorkingHours());
        if (isWorkingHours == false) return;

        // Do not announce if volume is 0 (silent)
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (streamVolume == 0) return;

        // Finally make sure battery level is less than alert level
        mContext = context;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // For example, level 15 and scale 100 give 0.15. If both extras are missing, -1/-1 gives
        // 1.0, which is not below any threshold up to 100%.
        float batteryPct = level / (float) scale;
        // The preference is a percentage, e.g. 20 becomes 0.20.
        float selectedLevelFraction = MyPreferences.getInstance().getBatteryHealthLevel() / 100.0f;

        // Execute playback only when battery level is less than the one selected in preferences
        if (batteryPct < selectedLevelFraction)
        {
            // Play reminder sound
            new Playback().execute(MyPreferences.getInstance().getBatteryHealthLevelPrompt());
        }
    }

    class Playback extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... prompt) {
            Calendar today = Calendar.getInstance();
            if (mLastReminderCalendar != null)
            {
                // Milliseconds since the last spoken reminder.
                long diff = today.getTimeInMillis() - mLastReminderCalendar.getTimeInMillis();
                // If last reminder was heard less than mInterval ago then return
                if (diff < mInterval)
                {
                    return prompt[0];
                }
            }

            // The lock serializes speaking and the timestamp update across tasks.
            synchronized (mLocker) {

                // Play
                TextToSpeakEngine.getInstance().initialize(mContext);
                TextToSpeakEngine.getInstance().speak(prompt[0], null);

                // Save last play calendar
                mLastReminderCalendar = Calendar.getInstance();
            }
            return prompt[0];
        }
    }
}
