package com.weltatra.TalkingCallerIDPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

/**
 * On RINGING, saves the audio state, may silence the ringer and starts PhoneCallService to
 * announce the caller. Any other state restores what was changed. Static fields carry state from
 * one broadcast to the next.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    AudioManager audio;
    /**
     * -1 means no music volume is saved. It is set on the first ring and reset to -1 after
     * onCallEnd restores it.
     */
    static int mediaVolume = -1;
    static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    static boolean speakOnRingerOff = false;
    static int ringerMode = AudioManager.RINGER_MODE_NORMAL;
    static boolean itDidRing = false;
    static boolean forcedSetSpeakOnRingerOff = false;
    Context mContext = null;
    Intent mIntent = null;

    boolean ringing = false;
    PhoneStateListener stateListener;
    public String name = "";
    SharedPreferences defaultPrefs = null;
    static String callState = TelephonyManager.EXTRA_STATE_IDLE;



    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;            // make Context available throughout the class
        mIntent = intent;
        try{
            // Log call state change
            if (intent != null && intent.getExtras() != null) {
                // If the extra is missing, callState becomes null and the equals check below
                // throws into the catch block.
                callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                Log.d("SKI:Call State Change", callState);
                MyLog.getInstance().WriteLog("Call State Changed, Old State=" + lastState + ", New State=" + callState);
            }

            // Get default shared preferences
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Initialize
            Initialize();
            // If speak on call waiting and state is off hook then stop speaking
            boolean SpeakCallWaiting = defaultPrefs.getBoolean("SpeakCallWaiting", false);
            // Once the call is answered, any announcement still playing is stopped unless call
            // waiting should be spoken.
            if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && SpeakCallWaiting == false) {
                TextToSpeakEngine.getInstance().stop();
                Log.d("SKI:Stopping TTS", "");
            }

            // Generate log guid
            MyLog.getInstance().setGuid(UUID.randomUUID());

            int currentMusicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

            MyLog.getInstance().WritePreference(audio.isBluetoothA2dpOn(), audio.isBluetoothScoOn(), audio.getStreamVolume(AudioManager.STREAM_RING), currentMusicVolume);


            boolean turnOffRinger = defaultPrefs.getBoolean("TurnoffRinger", false);

            // With auto restart off, this returns before both the ring handling and onCallEnd, so
            // nothing is saved or restored.
            if (MyPreferences.getInstance().isAutoRestartServiceOn() == false)
            {
                Log.d("At Location", "2");
                return;
            }


            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

            // Only RINGING starts an announcement. IDLE and OFFHOOK both go to the call-end
            // restore.
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                // ringed because of incoming call
               itDidRing = true;

                // if media volume not saved already then save it
                if (mediaVolume == -1)
                    mediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Dont announce if call waiting and current state is off hook
                if (SpeakCallWaiting == false && lastState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // A second call ringing while off hook is not announced when call waiting is
                    // off. The finally block also records this state.
                    lastState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    MyLog.getInstance().WriteLog("Call waiting is set to OFF and last state is OFF HOOK, So caller id would not announce. **POTENTIAL ISSUE**");
                    Log.d("At Location", "-3");
                    return;
                }

                // If speak only on bluetooth set to ON and phone is not connected to a bluetooth then do not announce
                MyPreferences.getInstance().init(mContext);
                // When SpeakOnlyOnBluetooth is on, an announcement needs either an SCO or an A2DP
                // route.
                if (MyPreferences.getInstance().SpeakOnlyOnBluetooth() && audio.isBluetoothScoOn() == false && audio.isBluetoothA2dpOn() == false) {
                    MyLog.getInstance().WriteLog("SpeakOnlyOnlyBluetooth is set to ON but phone is not connected to a bluetooth.So caller id would not announce. **POTENTIAL ISSUE**");
                    Log.d("At Location", "-4");
                    return;
                }

                // Store current ringer mode
                ringerMode = audio.getRingerMode();

                // Read speakOnRingerOff preference
                speakOnRingerOff = defaultPrefs.getBoolean("SpeakOnRingerOff", false);

                // Set phone to turn off ringer mode
                if ((turnOffRinger) && (ringerMode == AudioManager.RINGER_MODE_NORMAL))
                {
                    // Set speak on ringer off
                    if (speakOnRingerOff == false) {
                        // Records that this code turned the preference on, so onCallEnd turns it
                        // back off.
                        forcedSetSpeakOnRingerOff = true;
                        // commit writes synchronously, so the change is stored before
                        // PhoneCallService starts.
                        defaultPrefs.edit().putBoolean("SpeakOnRingerOff", true).commit();
                        speakOnRingerOff = true;
                    }

                    // The ringer is silenced only if the user asked for it and it was in normal
                    // mode. ringerMode keeps the mode to restore.
                    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                else {
                    // Reapplies the mode just read, which leaves the ringer unchanged.
                    audio.setRingerMode(ringerMode);
                }

                // Get incoming phone number
                incomingNumber = intent.getExtras().getString("incoming_number");
                Log.d("At Location", "incomingNumberxxx|" + incomingNumber);

                // Setup Message object
                MessageInfo messageInfo = new PhoneMessageInfo(incomingNumber);

                //Setup MessageInfo
                MessageHolder.getInstance().setMessageInfo(messageInfo);

                // Start PhoneCallService
                phoneIntent = new Intent (mContext,PhoneCallService.class);
                // The number reaches the service both through MessageHolder and as this extra.
                phoneIntent.putExtra("IncomingPhoneNumber", incomingNumber);
                context.startService(phoneIntent);

                MyLog.getInstance().WriteLog("IncomingPhoneNumber=" + incomingNumber );

               // activate bluetooth sco port (bluetooth headset)
                if (audio.isBluetoothScoOn() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    // At SDK level 10 and below, audio is routed through SCO. Newer levels solo
                    // the voice call stream instead.
                    audio.startBluetoothSco();
                }

                if (audio.isBluetoothA2dpOn()) {

                    // Soloing the voice call stream mutes the other streams until onCallEnd turns
                    // solo off.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        audio.startBluetoothSco();
                    else
                        audio.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);

                }

            } else {

                // not ringing any more, so run the call end processing
                onCallEnd();
            }



        }

        catch (Exception exp)
        {
            // Any exception ends handling for this broadcast. Only its message is logged.
            MyLog.getInstance().WriteLog("ERROR IN OnReceive() phone call. Error=" + exp.getMessage());
        }

        finally
        {
            // save last state
            if (intent != null && intent.getExtras() != null) {
                // Runs even after the early returns, so lastState holds this broadcast's state
                // whenever extras are present.
                lastState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            }
        }
    }

    private void Initialize() {
        MyLog.getInstance().setContext(mContext);
        MyPreferences.getInstance().init(mContext);
        audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    String incomingNumber = "";
    static Intent phoneIntent = null;


    /**
     * Always stops and shuts down the speech engine. It then undoes the ring-time changes, only
     * once per ring, because itDidRing is cleared here.
     */
    public void onCallEnd() {
        // Dispose TTS engine
        if (TextToSpeakEngine.getInstance() != null) {
            TextToSpeakEngine.getInstance().stop();
            TextToSpeakEngine.getInstance().shutdown();
        }

        MyLog.getInstance().WriteLog("Call ended. Start of Method");

        // If phone did not ring then exit method
        if (itDidRing == false) {
            // Without a ring, such as an outgoing call, nothing was changed, so there is nothing
            // to restore.
            MyLog.getInstance().WriteLog("Call ended. It did not ring so it will exit from this method.**POTENSIAL ISSUE**");
            return;
        }

        // Call end process starts here

        // Reset itDidRing to false since we are in call end
        itDidRing = false;

        //   deactivate bluetooth sco port (bluetooth headset)
        if (audio != null) {
            if(audio.isBluetoothA2dpOn() && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                audio.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);

            // Called whether or not SCO was started.
            audio.stopBluetoothSco();
        }

          // phoneIntent is set when a receiver handled the ringing broadcast; it is static because
          // each broadcast gets a fresh receiver instance.
          if (phoneIntent != null)
            mContext.stopService(phoneIntent);

         if (mediaVolume >= 0) {
            // Restores the music volume saved at the first ring.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0);
            mediaVolume = -1;
        }

        // set ringer mode to what it was before we intervened
        audio.setRingerMode(ringerMode);

        // set user preference back to false
        if (speakOnRingerOff == false || forcedSetSpeakOnRingerOff) {
            // Turns the preference off if this code forced it on or it was already off. A value
            // the user had set to true is kept.
            defaultPrefs.edit().putBoolean("SpeakOnRingerOff", false).commit();
        }
        forcedSetSpeakOnRingerOff = false;

        // update last state with current state
        if (mIntent != null && mIntent.getExtras() != null) {
            lastState = mIntent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        }

        ringing = false;

        MyLog.getInstance().WriteLog("Call ended. End of Method.");
        // The log is closed at the end of each handled call.
        MyLog.getInstance().close();


    }

    /**
     * The state from the last broadcast, which may be null if that broadcast lacked the extra.
     */
    public static String getCallState() {
        return callState;
    }

}
