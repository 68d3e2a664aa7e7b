/*
 * Android service that speaks a caller-ID announcement through text-to-speech for the incoming
 * call or message held in the MessageHolder singleton. onStart checks the shared message info and
 * the AutoRestartService preference, then updates the status-bar notification. It then calls
 * onCallStart, which filters on ringer mode and the do-not-speak list and hands a MyTask to the
 * Playback AsyncTask. Playback runs on a worker thread and repeats speakNameNumber according to
 * the message's repeat count. Each announcement goes through SpeakSmart, which adjusts stream
 * volume and ringer state and restores them afterwards. A proximity listener sets mPhoneFacedown
 * on the main thread, and the worker checks that flag before every announcement.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

public class PhoneCallService extends Service implements SensorEventListener{
	private static final String     TAG                   = "TextToSpeechDemo";
	 Intent intent;
	
	/**
	 * Playback-interval option index, read from the PlaybackInterval preference by
	 * Playback.initPreferences; addPreferredDelay maps 0 to 100 ms and 1 or 2 to 2000 ms.
	 */
	int mInterval;
	/**
	 * Working-hours option, read from the WorkingHours preference and passed to
	 * WorkingHours.isWorkingHours before any speech.
	 */
	int mWorkingHours;
	
	static int lastState = -1;
	ServiceState serviceState;
	PhoneStateListener stateListener;

	AudioManager audio;
    int maxVolume;
    boolean ringing = false;
    public String name = "";
    
    public String phoneNumber = "";
    
    SharedPreferences defaultPrefs = null;
    /**
     * Ring-stream volume captured each time a call is started; being static, it is shared by every
     * instance of the service.
     */
    static int originalVolume;
    /**
     * Set true by onSensorChanged on a near reading and reset to false in onStart and at the start
     * of each Playback; while true, speakNameNumber and SpeakSmart return without speaking. It is
     * written on the main thread and read on the Playback worker thread.
     */
    private boolean mPhoneFacedown=false;
    private static Sensor                  mProximity;
    private SensorManager mSensorManager;
    Context mContext;
    private SharedPreferences defaultPref = null;
    /**
     * Non-null only when onCreate registered it, which is the test onDestroy uses before
     * unregistering.
     */
    private PowerMonitorBroadcastReceiver mPowerMonitorReceiver;
    /**
     * Playback started by the most recent onCallStart; PlayCallerId starts its own and does not
     * store it here.
     */
    private Playback mPlayback = null;	

    @Override
    public void onDestroy() {
    	// Stops any speech still in progress before the offline notification is posted.
    	if (TextToSpeakEngine.getInstance()!=null)
    	{
    		TextToSpeakEngine.getInstance().stop();
    	}
    	// Uses the same notification id 99 as the online notice, so it replaces it when
    	// notifications are enabled.
    	setNotification("Select to go to Talking Caller ID (Offline)", R.drawable.alertoff);

    	 // mProximity is static and assigned only when the proximity option is on, so it can still
    	 // be null here.
    	 if (mSensorManager != null && mProximity != null)
     	 {
     		mSensorManager.unregisterListener(this, mProximity);
     	 }
    	 if (mPowerMonitorReceiver!=null)
    		 mContext.unregisterReceiver(mPowerMonitorReceiver);
    	 
         super.onDestroy();
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only the first value is read; for a proximity sensor it is the distance.
		if (event.values.length > 0)
		{
			  if ( mProximity != null)
		      {
		         // A reading from 0 up to but not including the maximum range counts as near. For
		         // example, with a 5 cm range, 0 marks the phone face down and 5 does not. The
		         // flag is never cleared here, so one near reading silences the rest of that
		         // Playback.
		         if (event.values[0] >= 0 && event.values[0] < mProximity.getMaximumRange()) 
		         {
		                //At Time of call
		        	 mPhoneFacedown = true;
		         }
		     } 
		}
	}
	/**
	 * Result of a Contacts lookup; when no row matches, Name stays null and ContactID stays 0.
	 */
	class MyContact
	{
		public String Name;
		public String PhoneNumber;
		public long ContactID;
		
	}
	
    @Override
    public IBinder onBind(Intent intent) {
    	// Returning null means the service cannot be bound and is driven only by start requests.
    	this.intent = intent;
		return null;
    }    
    public void onCreate() {
        super.onCreate();     
        mContext = getApplicationContext();
        MyLog.getInstance().setContext(mContext);
        // Passing false skips this once the defaults have already been applied, so values the user
        // changed are kept.
        PreferenceManager.setDefaultValues(mContext, R.xml.settings, false);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) mContext.getSystemService(
                Context.SENSOR_SERVICE);             
        defaultPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    MyPreferences.getInstance().init(mContext);
		
        // The battery receiver is registered only when both battery-health monitoring and
        // auto-restart are on.
        if (MyPreferences.getInstance().getIsBatteryHealthEnabled() && MyPreferences.getInstance().isAutoRestartServiceOn())
        {
        	IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        	mPowerMonitorReceiver = new PowerMonitorBroadcastReceiver();
        	//Register to receive battery information BATTERY_CHANGED events.
        	mContext.registerReceiver(mPowerMonitorReceiver, filter);
        }
        else
        if (mPowerMonitorReceiver!=null)
		 mContext.unregisterReceiver(mPowerMonitorReceiver);        
    }
    /**
     * Posts an ongoing notification that opens TextToSpeechActivity, but only when
     * ShowStatusBarNotification is true or no preferences object is available; otherwise nothing
     * is posted and any earlier notification stays.
     */
    private void setNotification(String msg, int icon)
    {
    	defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
        if (defaultPref==null || defaultPref.getBoolean("ShowStatusBarNotification", false))
        {                        	
	        CharSequence contentTitle = "Talking Caller ID +";
	        
	        Intent notificationIntent = new Intent(this, TextToSpeechActivity.class);
	        PendingIntent pendingIntent = PendingIntent.getActivity(
	           this, 0, notificationIntent, 0);
	        
	        
	        Notification notification = new Notification(icon, msg, 0);
	        // FLAG_ONGOING_EVENT keeps the entry from being removed by the user's clear-all
	        // action.
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	
	        notification.setLatestEventInfo(getApplicationContext(), contentTitle, 
	           msg, pendingIntent);
	
	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
	        // The fixed id 99 makes each call replace the previous notification instead of adding
	        // another.
	        notificationManager.notify(99, notification);
        }        
    }
    
    /**
     * Runs for each start request. It returns without speaking when there is no message info or
     * the incoming number is null or blank; for example, "  " trims to length 0.
     */
    public void onStart(Intent intent, int startId)
    {            
    	// The engine and formatter are initialized before the early returns, so they are set up
    	// even when this start speaks nothing.
    	TextToSpeakEngine.getInstance().initialize(getApplicationContext());   	
    	
    	PhoneNumberFormatter.Instance().Init(mContext);
    	
    	if (MessageHolder.getInstance().getMessageInfo()==null)
    		return;
    	
    	if (MessageHolder.getInstance().getMessageInfo().getIncomingPhoneNumber() == null || MessageHolder.getInstance().getMessageInfo().getIncomingPhoneNumber().trim().length() == 0)
    	{
    		MyLog.getInstance().WriteLog("Incoming Phone # not found in Intent, caller id will not speak the caller name. **POTENTIAL ISSUE**");
    		Log.d("At Location", "onCallStart:-100|"+MessageHolder.getInstance().getMessageInfo().getIncomingPhoneNumber());	
    		return;
    	}
       
       TextToSpeakEngine.getInstance().initialize(mContext);
       defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
       MyPreferences.getInstance().init(getApplicationContext());
       
   		// AutoRestartService acts as the on/off switch for speaking and defaults to true when
   		// unset.
   		boolean autoRestart = defaultPref.getBoolean("AutoRestartService", true);
   		
   		if (autoRestart)
   			setNotification("Select to go to Talking Caller ID (Online)", R.drawable.alerton);
   		else
   			setNotification("Select to go to Talking Caller ID (Offline)", R.drawable.alertoff);
   		
   		if (!autoRestart)
   		{
   				MyLog.getInstance().WriteLog("Application is set to OFF, caller id will not speak the caller name. **POTENTIAL ISSUE**");
   		}
   		else
   		{
	        originalVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
	   		if (!autoRestart)
	   		{
	   				MyLog.getInstance().WriteLog("Application is set to OFF, caller id will not speak the caller name. **POTENTIAL ISSUE**");
	   		}
	   		else
	   		{
	   			// Clears any near reading left from an earlier call before the new announcement
	   			// starts.
	   			mPhoneFacedown = false;
	   			onCallStart();
	        	
	        }    		
   		}    		
    }

    /**
     * Runs on the main thread. It applies the ringer-mode and do-not-speak filters and stores the
     * resolved name back into the shared message info. It then starts Playback, so the speech and
     * its sleeps run off the main thread.
     */
    private void onCallStart()
    {
        Log.d("At Location", "onCallStart:1");   	
    	TextToSpeakEngine.getInstance().initialize(mContext);
	    boolean autoRestart = defaultPref.getBoolean("AutoRestartService", true);
	    
        originalVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
        MyLog.getInstance().WriteLog("Most likely app will speak the caller id.");

    
   		if (!autoRestart)
   		{
   			Log.d("At Location", "onCallStart:-2");             	
   				MyLog.getInstance().WriteLog("Application is set to OFF #2, caller id will not speak the caller name.");
   		}
   		else
   		{
	        ringing = true;
	
	        originalVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
	        
	        
	        boolean talkIfOnSilent = defaultPref.getBoolean("SpeakOnRingerOff", false); 
	        // Without "SpeakOnRingerOff", neither silent nor vibrate mode speaks.
	        if (!talkIfOnSilent && (audio.getRingerMode()==AudioManager.RINGER_MODE_SILENT || audio.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE))
	        {
	        	MyLog.getInstance().WriteLog("Your phone is on silent or on vibrate. However Talk on Ringer OFF is NOT set. Caller id will not speak. **POTENTIAL ISSUE**");
	        	Toast.makeText(mContext, "Talking Caller ID - Your phone is on silent or on vibrate.", Toast.LENGTH_LONG).show();
	            Log.d("At Location", "onCallStart:-3");             	
	        }
	        else
	        {
		    // The lookup uses the raw incoming number; only the copy given to the task is
		    // formatted.
		    MyContact contact = getName(MessageHolder.getInstance().getMessageInfo().getIncomingPhoneNumber());
		    // An unknown caller is checked with ContactID 0.
		    if (MyPreferences.getInstance().isDoNotSpeakContact(contact.ContactID))
		    {
		    	MyLog.getInstance().WriteLog("Caller id will NOT speak because contact is in DO NOT CALL List. **POTENTIAL ISSUE**");
		    	Toast.makeText(mContext, "Talking Caller ID - Caller id will NOT speak because contact is in DO NOT CALL List.", Toast.LENGTH_LONG).show();
	            Log.d("At Location", "onCallStart:-4");             	
		    }
		    else
		    {
	    	name = contact.Name;
	    	MyTask task = new MyTask();
	    	task.Name = name;	       	       	
	    	String pNumber =  MessageHolder.getInstance().getMessageInfo().getIncomingPhoneNumber();
	    	task.Phone = PhoneNumberFormatter.Instance().format(pNumber);
	    	
	    	// Without a contact name, the formatted number is stored as the name.
	    	MessageHolder.getInstance().getMessageInfo().setName(name==null?task.Phone:name);
	    	mPlayback = new Playback();
	    		
	    	// execute returns at once; speaking happens in doInBackground on a worker thread.
	    	mPlayback.execute(task);
	    	Log.d("At Location", "onCallStart:5");             		    	
		    }
	        }
        }
    }
    
    /**
     * Looks the number up through PhoneLookup's filter URI and takes the display name and id from
     * the first row. Any exception is logged and the empty MyContact is returned, and the cursor
     * is closed in every case.
     */
    private MyContact getName(String phoneNumber) {
        MyContact contact = new MyContact();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,phoneNumber);
        Cursor cursor = null;

        try {
	    cursor = mContext.getApplicationContext().getContentResolver().query(
	        uri,
	        new String[]{
	            ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID
	        },
	        null,
	        null,
	        null);
	    // When several contacts share the number, only the first row is used.
	    if (cursor.moveToFirst()) 
	    {
	          contact.Name = cursor.getString(0);
	          contact.ContactID = cursor.getLong(1);
	    }
	    
    	MyLog.getInstance().WriteLog("Caller Name=" + contact.Name + " Phone #" + phoneNumber);

	    } catch(Exception exp) {
	    	MyLog.getInstance().WriteLog("Failed to get contact name from database."+exp.getMessage());
	    	Log.e("ERROR",exp.getMessage());
	    	
	    
	    } finally {
	    //cleanup
	    if (cursor != null) {
	        cursor.close();
	    }
	    }
	    return contact;
	}

    /**
     * Speaks a given number without a contact lookup: Name stays null, so speakNameNumber takes
     * the number branch. Prompt, type and repeat count still come from the shared message info.
     */
    public void PlayCallerId(String phoneNumber)
    {
    	MyTask task = new MyTask();
    	task.Phone = phoneNumber;
    	new Playback().execute(task);
    }
 
    /**
     * Performs all speaking for one call or message; params[0] carries the name and formatted
     * number and is returned unchanged.
     */
    class Playback extends AsyncTask<MyTask, MyTask, MyTask> 
    { 

		@Override
		protected MyTask doInBackground(MyTask... params) {
			// Preferences are read again on every run, so changes apply to the next call.
			initPreferences();
			Log.d("At Location", "Playback.doInBackground");
			// SpeakSmart sets the music volume for speaking; the user's volume is put back in finally.
			int musicVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			try
			{
				WorkingHours working = new WorkingHours();
				// Outside the configured hours this returns at once; the finally block still
				// clears messages, shuts down TTS and restores the music volume.
				if (!working.isWorkingHours(MyPreferences.getInstance().isUseCustomHours(), mWorkingHours))
				{
		        	MyLog.getInstance().WriteLog("Not caller id working hours, App will NOT speak caller ID.***POTENTIAL ISSUE***");
					return params[0];
				}
				
	        	boolean autoSilent = defaultPref.getBoolean("ProximityCheckBox", false);   
	        	// Reset before registering, so only readings taken during this call can mark the
	        	// phone face down.
	        	mPhoneFacedown = false;
	        	if (autoSilent)
	        	{
	                  mProximity = mSensorManager.getDefaultSensor(
	      					  Sensor.TYPE_PROXIMITY);
	        		  // With no handler given, readings go to onSensorChanged on the main thread,
	        		  // which sets mPhoneFacedown.
	        		  mSensorManager.registerListener(PhoneCallService.this, mProximity, SensorManager.SENSOR_DELAY_UI);
	        	}
	        	else
	        	{
		    		// mProximity can be null here if the proximity option was never enabled.
		    		mSensorManager.unregisterListener(PhoneCallService.this, mProximity);
	        	}
				
				// Repeat count 0 speaks once. Count 1 speaks twice, or three times for phone calls
				// (type "P"). Count 2 speaks three times, or five for phone calls. Count 3 keeps
				// speaking while a phone call rings and speaks nothing for other types. Any other
				// value speaks nothing, and every repeat returns early once ringing stops.
				int repeatCnt = MessageHolder.getInstance().getMessageInfo().getRepeatCount();
				
				switch (repeatCnt)
				{
					case 0://Once
					{
						speakNameNumber(params[0].Name, params[0].Phone);
						break;
					}
					case 1://Twice
					{
						//Only For Phone Messages	
						  if (MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("P"))
						  {
							  
							speakNameNumber(params[0].Name, params[0].Phone);
							speakNameNumber(params[0].Name, params[0].Phone);
							speakNameNumber(params[0].Name, params[0].Phone);
				            
						  }
				            else
				            {
				            	speakNameNumber(params[0].Name, params[0].Phone);
								speakNameNumber(params[0].Name, params[0].Phone);
				            }
			            break;
					}
					case 2://Three times
					{
						  //Only For Phone Messages	
						  if (MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("P"))
						  {
				            
							speakNameNumber(params[0].Name, params[0].Phone);
							speakNameNumber(params[0].Name, params[0].Phone);
							speakNameNumber(params[0].Name, params[0].Phone);
							speakNameNumber(params[0].Name, params[0].Phone);
							speakNameNumber(params[0].Name, params[0].Phone);
				            
						  }
				            else
				            {
								speakNameNumber(params[0].Name, params[0].Phone);
								speakNameNumber(params[0].Name, params[0].Phone);
								speakNameNumber(params[0].Name, params[0].Phone);
				            }
						break;
					}
					case 3://Repeat Until Ringing Stops
					{
						  //Only For Phone Messages			
						  if (MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("P"))
						  {
				              // The delays inside speakNameNumber run before the state is checked
				              // again; the loop ends as soon as the call state is no longer
				              // RINGING.
				              while (isPhoneRinging())
				              {
								speakNameNumber(params[0].Name, params[0].Phone);
				              }
						  }
					}
	
				}
				
			}
			finally
			{
				//Messages are cleared, phone calls are kept.
				if (MessageHolder.getInstance().getMessageInfo() != null && MessageHolder.getInstance().getMessageInfo().getType() != null && !MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("P"))
				{
					// Clearing the shared message makes isPhoneRinging return false for any later
					// speech until new message info is set.
					MessageHolder.getInstance().setMessageInfo(null);
				}
					
	            if (mSensorManager != null && mProximity != null)
	            {
	            	mSensorManager.unregisterListener(PhoneCallService.this, mProximity);
	            }	            
	            
	           	// TTS is shut down after every run; onStart and onCallStart call initialize again
	           	// before the next announcement.
	           	TextToSpeakEngine.getInstance().stop();
	           	TextToSpeakEngine.getInstance().shutdown();
	           	// Restores the music volume captured at the start of doInBackground, undoing the
	           	// volume SpeakSmart set.
	           	audio.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
			}
			return params[0];
		}
		
		private void initPreferences()
		{
			// The repeat count comes from the message info. Both preferences must hold integer
			// strings, or parseInt throws NumberFormatException.
			mInterval = Integer.parseInt(defaultPref.getString("PlaybackInterval", "0"));
			mWorkingHours = Integer.parseInt(defaultPref.getString("WorkingHours", "0"));
			

		}
		/**
		 * Pause before each announcement, taken only while isPhoneRinging is true: 200 ms on
		 * Bluetooth A2DP, otherwise 100 ms for interval 0 and 2000 ms for 1 or 2. Any other
		 * interval adds no delay.
		 */
		private void addPreferredDelay()
		{
			try {
					if (isPhoneRinging())
					{
						if (audio.isBluetoothA2dpOn())
						{							
							Thread.sleep(200);							
						}
						else
						{
							switch (mInterval)
							{
								case 0://Normal
								{
									Thread.sleep(100);
									break;
								}
								case 1://Delay1
								{
									Thread.sleep(2000);
									break;
								}
								case 2://Delay2
								{
									Thread.sleep(2000);
									break;
								}
							  }
						}
					}
		    } 
			catch (InterruptedException e) {
		    	// An interrupted sleep only cuts the pause short; speaking continues.
		    	e.printStackTrace();
		    }
		}


	
		/**
		 * Phone calls ("P") count as ringing only while PhoneStateReceiver reports
		 * EXTRA_STATE_RINGING, and messages ("M") always count. Any other type, or no message
		 * info, counts as not ringing, and every check is logged.
		 */
		private boolean isPhoneRinging()
	    {
			boolean retVal = false;
			if (MessageHolder.getInstance().getMessageInfo() != null)
			{
				if (MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("P"))
				{
		    		retVal = PhoneStateReceiver.getCallState().equals(TelephonyManager.EXTRA_STATE_RINGING);
				}
				else
				if (MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("M"))
				{
					retVal = true;
				}
			}
	    	MyLog.getInstance().WriteLog("isPhoneRinging Result="+String.valueOf(retVal));
			return retVal;
	    	
	    }
	    /**
	     * Speaks one announcement. An empty name falls back to the number, and if both are empty
	     * it says "Call from unavailable". Exceptions are logged and swallowed, so the remaining
	     * repeats still run.
	     */
	    private void speakNameNumber(String name, String number) {
	    	Log.d("At Location", "speakNameNumber");             	
	    	if (!isPhoneRinging())
	    	{
				MyLog.getInstance().WriteLog("Currently Phone is no longer ringing. So App will NOT speak caller id Current state is " + PhoneStateReceiver.getCallState() + " ** POTENTIAL ISSUE**");
				return;
	    	}
	    	else
	    		if (mPhoneFacedown)
	    			return;

	    	boolean speakNameOnly = defaultPref.getBoolean("SpeakNameOnly", false);

	    	String announcementMsg = MessageHolder.getInstance().getMessageInfo().getPrompt();
	    	announcementMsg = announcementMsg + " ";

	    	try
	    	{	    		
	    		addPreferredDelay();
	    		// With a name, a phone call speaks the full message text, or, when speakNameAfter
	    		// is on, the name then the prompt; name N and prompt P give "N P ". Other types
	    		// always speak the message text.
	    		if (name!=null && name.length()>0)
	    		{
	                if (MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("P"))
	                {
		                if (!MyPreferences.getInstance().speakNameAfter())
		    			{
		    				SpeakSmart(audio, MessageHolder.getInstance().getMessageInfo().getMessage(), false);
		    			}
		    			else
		    			{
		    				SpeakSmart(audio, name + " " + announcementMsg, false);
		    				
		    			}	                	
	                }
	                else
	    			{
    					SpeakSmart(audio, MessageHolder.getInstance().getMessageInfo().getMessage(), false);
	    			}
	    		}
	    		else if (number!=null && number.length()>0)
	    		{
	    			// Number-only speech is skipped when SpeakNameOnly is on. Otherwise the number
	    			// goes to SpeakSmart with speakPhoneNumber true, which uses speakNumber and
	    			// skips the ringer mute and the one-second pauses.
	    			if (!speakNameOnly)
	    			{
	    				
		                if (MessageHolder.getInstance().getMessageInfo().getType().equalsIgnoreCase("P"))
		                {
			                if (!MyPreferences.getInstance().speakNameAfter())
			    			{
			    				// With the prompt's own trailing space and the added one, two
			    				// spaces come before the number.
			    				SpeakSmart(audio, announcementMsg + " " +number, true);
			    			}
			    			else
			    			{
			    				SpeakSmart(audio, number + " " + announcementMsg, true);
			    			}
		                }
		                else
		    			{
	    					SpeakSmart(audio, MessageHolder.getInstance().getMessageInfo().getMessage(), false);
			    		}
	    			}
	    			else
	    			{
						MyLog.getInstance().WriteLog("Speak Name only setting was set however app could not find contact for phone number. So App will NOT speak caller id. ** POTENTIAL ISSUE**");
	    			}
	    		}	    		
	    		else
	    		{
					// Reached when both name and number are null or empty.
					SpeakSmart(audio, "Call from unavailable", false);
					MyLog.getInstance().WriteLog("Phone number and name was not found. So App will speak call from unavailable. ** POTENTIAL ISSUE**");
	    		}
	    		
	    	}
	    	catch (Exception exp)
	    	{
				MyLog.getInstance().WriteLog("Failed to Speak name because an error occured."+exp.getMessage());
				
	    	}
	        finally
	        {
				// A 500 ms gap after each announcement, taken only while still ringing, separates
				// repeats.
				if (isPhoneRinging())
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
	        }
	    }		
	    /**
	     * One-second pause used only around name or message speech; number speech gets none.
	     */
	    private void addDelay(boolean speakPhoneNumber)
	    {
	        if (!speakPhoneNumber)
	        {
	        	
	            try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
	        }
	    	
	    }
	    /**
	     * Speaks one string after checking ringing and face-down again. It sets the music stream
	     * to the Volume preference, which defaults to the stream maximum, then picks an output
	     * path. With Bluetooth A2DP it speaks on the voice-call stream with pauses before and
	     * after; otherwise it speaks on the music stream with an optional ringer mute.
	     */
	    private void SpeakSmart(AudioManager audio, String value, boolean speakPhoneNumber) {
	    	boolean setmute = false;
	    	boolean setsilent = false;
	    	
			int ringerMode = audio.getRingerMode();
    		if (!isPhoneRinging())
    		{
				MyLog.getInstance().WriteLog("Currently Phone is no longer ringing. So now App will NOT speak caller id Current state is " + PhoneStateReceiver.getCallState() + " ** POTENTIAL ISSUE**");
				return;
    		}
    		else
    			if (mPhoneFacedown)
    				return;
    		
		      int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		      int volume = defaultPref.getInt("Volume", maxVolume);
		      
		      audio.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);	    	
		      // With system volume on and the ringer neither silent nor vibrate, the music volume
		      // follows the ringer's fraction of its maximum and replaces the Volume preference.
		      // For example, ringer 5 of 7 with music max 15 gives 15 × 5/7 ≈ 10.71, rounded to
		      // 11.
		      if (MyPreferences.getInstance().isUseSystemVolume())
		      {

			      if (audio.getRingerMode()!=AudioManager.RINGER_MODE_SILENT && audio.getRingerMode()!=AudioManager.RINGER_MODE_VIBRATE)
			      {
			    	  int maxMusicVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    	  int selectedRingerVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
			    	  int maxRingerVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
			    	  
			    	  float percentNumber = (float)selectedRingerVolume/(float)maxRingerVolume;
			    	  audio.setStreamVolume(AudioManager.STREAM_MUSIC,Math.round(maxMusicVolume*percentNumber),0);
			      }
		      }
		      
	          try {
	              HashMap<String, String> myHash = new HashMap<String, String>();	
	              // The streamType key sends TTS output to STREAM_MUSIC, the stream whose volume
	              // was just set.
	              myHash.put("streamType", String.valueOf(AudioManager.STREAM_MUSIC));
	              
	              
	     		  if(audio.isWiredHeadsetOn())
	     		  {
				      // Silences the ringer while speaking to a wired headset. The mode captured
				      // on entry is restored in finally, even if the headset is unplugged by then.
				      audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				      setsilent = true;
	              }
	              
	              if(audio.isBluetoothA2dpOn())
	              {
	            	  HashMap<String, String> myHash2 = new HashMap<String, String>();	
		              // Over Bluetooth A2DP the voice-call stream is used instead, and its volume
		              // is not changed here.
		              myHash2.put("streamType", String.valueOf(AudioManager.STREAM_VOICE_CALL));
		              addDelay(speakPhoneNumber);	
		     		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		               {
		     			  RingtoneManager rm = new RingtoneManager(mContext);
		               	rm.setStopPreviousRingtone(true);
		               }
	              
	            	MyLog.getInstance().WriteLog("Phone is connected to bluetooth. So App will speak caller id on bluetooth.");
	             
	             if (speakPhoneNumber)
	             {
	            	TextToSpeakEngine.getInstance().speakNumber(value, myHash2);
	             }	             
	             else
	            {
	            	 TextToSpeakEngine.getInstance().speak(value + " . ", myHash2);	             
	            }
	             	            
	            addDelay(speakPhoneNumber);
	            
	              }
	              else
	              {
		          	MyLog.getInstance().WriteLog("App will speak caller id on speaker.");
	                  // On the speaker path the ringer is muted while speaking when
	                  // shouldAdjustRingerVolume allows it. If a wired headset has already
	                  // switched the ringer to silent above, that check fails and no mute happens.
	                  boolean lowRingerVolume = shouldAdjustRingerVolume(speakPhoneNumber);
	                  if (lowRingerVolume)
	                  {
	                    audio.setStreamMute(AudioManager.STREAM_RING, true);              		
	                    setmute = true;
	                  }              
	                  
	                  if (speakPhoneNumber)
	                  {
	                	  TextToSpeakEngine.getInstance().speakNumber(value, myHash);
	                  }
	                  else
	                  {
	            	  TextToSpeakEngine.getInstance().speak(value + " . ", myHash);
	                  }	                  
	                 // This pause runs before finally unmutes, so the ringer stays muted for at
	                 // least a second after the speak call.
	                 addDelay(speakPhoneNumber);
	              }
	          }
	          catch (Exception exp)
	          {           	
	        	  if (shouldAdjustRingerVolume(speakPhoneNumber) && setmute)
	        	  {
	        	      audio.setStreamMute(AudioManager.STREAM_RING,false);	        		  
	        	  }
	              	MyLog.getInstance().WriteLog("Failed to speak caller id because there was an error.#2 "+exp.getMessage());

			   	  
	          }
	          finally
	          {
	              // setmute ensures only a mute made by this call is undone.
	              if (shouldAdjustRingerVolume(speakPhoneNumber) && setmute)
	              {
	            	  audio.setStreamMute(AudioManager.STREAM_RING,false);
	              }
	    		  if(setsilent)
	    		  {
	    		      audio.setRingerMode(ringerMode);
	    		  }	            	  
	          }

	    }
	    
	    private boolean shouldAdjustRingerVolume(boolean speakPhoneNumber)
	    {
	    	 
	    	// Silent and vibrate modes are excluded, and number speech never mutes the ringer.
	    	return (!speakPhoneNumber && MyPreferences.getInstance().isLowerRingerBeforeCallerID() && audio.getRingerMode()!=AudioManager.RINGER_MODE_SILENT && audio.getRingerMode()!=AudioManager.RINGER_MODE_VIBRATE);
	    }
	}       
	
	/**
	 * Carries the name and formatted number into Playback; a null Name makes speakNameNumber speak
	 * the number instead.
	 */
	class MyTask
	{
			public String Name;
			public String Phone;
			public TextToSpeech mSpeech;
	}    
}
