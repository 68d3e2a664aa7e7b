/*
 * Handles an incoming SMS broadcast. It speaks nothing itself: it rebuilds the message from its
 * PDUs, places sender and text in MessageHolder's shared instance, and starts PhoneCallService to
 * handle it. This happens only when "AutoRestartService" (default true) and SMS caller ID are both
 * on and the phone is neither ringing nor in a call. When bluetooth-only speech is set, either SCO
 * or A2DP must also be on.
 */
package com.weltatra.TalkingCallerIDPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

public class TalkingSMS extends BroadcastReceiver 
{
	private Context mContext = null;
	private TelephonyManager mTelephonyManager=null;
   
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	this.mContext = context;
    	mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
 	    // MyPreferences must be initialized with this context before isSMSCallerIdOn and
 	    // SpeakOnlyOnBluetooth are read.
 	    MyPreferences.getInstance().init(context);

 	    boolean autoRestart = defaultPref.getBoolean("AutoRestartService", true);
 	    boolean isSMSOn = MyPreferences.getInstance().isSMSCallerIdOn();
 	      
 	    //Check Bluetooth Settings
 	    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
 	    	
 	    if((autoRestart) && (isSMSOn))
 	    {
 	    	//DONT SPEAK NOTIFICATION WHEN PHONE IS BUSY!
 	    	if((mTelephonyManager.getCallState()!=TelephonyManager.CALL_STATE_OFFHOOK) && (mTelephonyManager.getCallState()!=TelephonyManager.CALL_STATE_RINGING))
 	    	{
 	    		// When bluetooth-only speech is on, the message is dropped and logged unless SCO
 	    		// or A2DP audio is active.
 	    		if((MyPreferences.getInstance().SpeakOnlyOnBluetooth()) && ((!audio.isBluetoothScoOn()) && (!audio.isBluetoothA2dpOn())))
 	    		{
 	    			MyLog.getInstance().WriteLog("SMS SpeakOnlyOnlyBluetooth is set to ON but phone is not connected to a bluetooth." +
 	    					"So caller id would not announce. **POTENTIAL ISSUE**");
 	    		}
 	    		else
 	    		{
 	    			// get intent data
    			    Object[] messages = (Object[]) intent.getExtras().get("pdus");
        			SmsMessage[] smsMessages = new SmsMessage[messages.length];
        			String phone="";
        			String msg = "";
        			// A long SMS arrives as several PDUs from one sender. The parts' bodies are
        			// joined in order into msg.
        			for (int i = 0; i < messages.length; i++) 
        			{
            			smsMessages[i] = SmsMessage.createFromPdu((byte[])messages[i]);
            			// The sender is overwritten for each part, so the value from the last PDU
            			// is kept.
            			phone = parsePhoneNumber(smsMessages[i]);
            			msg += smsMessages[i].getMessageBody();
        			}
        				
        			            			
        			Intent phoneIntent = new Intent(mContext,PhoneCallService.class);
        			// The message goes to the service through the MessageHolder singleton, not
        			// through intent extras, so it must be set before startService.
        			MessageInfo info = new SMSMessageInfo(phone, msg);
        			MessageHolder.getInstance().setMessageInfo(info);
        			mContext.startService(phoneIntent);	
 	    		}
 	    	}			         			
 	    }        			
    }
   
    /**
     * Removes every "+1" in the sender address. For example, "+15551234567" becomes "5551234567".
     * An empty address is returned unchanged.
     */
    private String parsePhoneNumber(SmsMessage sms)
	{
		String retVal = sms.getOriginatingAddress();
		if(retVal.length()>0)
			retVal = retVal.replace("+1", "").trim();
		return retVal;
	}

}
