/*
 * Shows the preference screen built from R.xml.settings and reacts when an entry is tapped. Some
 * keys open other activities, and some stop and start PhoneCallService. Reset writes a fixed set
 * of defaults, restarts the service and closes the screen. Diagnose sends the text-to-speech check
 * action with request code My_Check_Data, and onActivityResult turns the engine's answer into a
 * dialog. The latest such dialog is kept in ttsNotInstalledDialog so that onPause can dismiss it.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

public class Settings extends PreferenceActivity 
{
	/**
	 * Used only by Reset, which raises the music stream to its maximum volume.
	 */
	AudioManager mAudioManager;
	Context mContext;
	/**
	 * Holds only the most recent dialog from the speech check, so onPause can dismiss that one and
	 * no earlier one.
	 */
	AlertDialog ttsNotInstalledDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mContext = this;
	}
	
	/**
	 * Picks the action by comparing the key of the tapped preference, and ignores keys it does not
	 * list. It returns true for every key, so the tap is always reported as handled.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Every preference on the screen that can be tapped needs a key, because getKey() is
		// compared with equals before any branch is chosen.
		if (preference.getKey().equals("SoundAndVolume")) 
		{
			Intent vol = new Intent(this,VolumeActivity.class);
			startActivity(vol);
		}
		else if (preference.getKey().equals("ShowStatusBarNotification")) 
		{
			// By the time this runs, the checkbox has already saved its new state, and
			// handleNotification reads that saved value.
			handleNotification();
		}
		else if (preference.getKey().equals("ProximityCheckBox")) 
		{
			// The service is stopped and then started, so a running instance is replaced by a new
			// one under the new proximity setting.
			stopService(new Intent(mContext,PhoneCallService.class));
			startService(new Intent(mContext, PhoneCallService.class));	 
		}
		else if (preference.getKey().equals("Language")) 
		{
			// The listener is attached only when the entry is tapped. Only changes made after that
			// first tap restart the service.
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
			    public boolean onPreferenceChange(Preference preference, Object newValue) 
			    {
			        stopService(new Intent(mContext,PhoneCallService.class));
			    	startService(new Intent(mContext, PhoneCallService.class));	    	
			        // Returning true accepts the change, so the new language index gets saved.
			        return true;
			    }
			});
		}
		else if (preference.getKey().equals("SendErrorLog")) 
		{
			MyLog.getInstance().ReportError();
		}
	
		else if (preference.getKey().equals("Diagnose")) 
		{
			testTextToSpeech();
		}
		else if (preference.getKey().equals("Reset")) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Reset")
               .setMessage("Are you sure you want to Reset the settings to default settings?")
               .setNegativeButton("No", null)                        
               .setPositiveButton("Yes", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int which)
                   {                 	
                	   //this is full volume    
                	   int val =  mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                	   mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
                	   
                	   SharedPreferences defaultPref = 
                			   PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                	   SharedPreferences.Editor edit = defaultPref.edit();
                	   edit.putInt("Volume",val);
                	   edit.commit();
                	   
                	   // Each default is committed through its own editor, so each line is a
                	   // separate synchronous write. List-style values are stored as strings. For
                	   // example, Language "0" is parsed by TextToSpeakEngine.getLocale to 0,
                	   // which gives Locale.US.
                	   defaultPref.edit().putBoolean("SpeakOnRingerOff",false).commit();
        			   defaultPref.edit().putString("RepeatCount","3").commit();
        			   defaultPref.edit().putString("PlaybackInterval","0").commit();
        			   defaultPref.edit().putString("WorkingHours","0").commit();
        			   defaultPref.edit().putString("Language","0").commit();
        			   
        			   defaultPref.edit().putBoolean("SpeakNameAfter", false).commit();
        			   defaultPref.edit().putString("CallerIDMessage", "Call from").commit();
        			   defaultPref.edit().putBoolean("SpeakNameOnly",false).commit();
        			   defaultPref.edit().putBoolean("TalkWhenBluetoothConnected", false).commit();
        			   defaultPref.edit().putBoolean("ProximityCheckBox",false).commit();
        			   defaultPref.edit().putBoolean("SpeakCallWaiting",false).commit();
        			   defaultPref.edit().putBoolean("TurnoffRinger",false).commit();
        			   defaultPref.edit().putBoolean("ShowStatusBarNotification",false).commit();
        			   
        			   defaultPref.edit().putBoolean("EnableSMSCallerID",false).commit();
        			   defaultPref.edit().putBoolean("SpeakTextMsg",false).commit();
        			   defaultPref.edit().putString("SMSRepeatCount","1").commit();
        			   defaultPref.edit().putString("DontSpeakConttacts","").commit();
        			   defaultPref.edit().putString("SMSCallerIDMessage","Text Message from").commit();
        			   
        			   defaultPref.edit().putBoolean("UseCustomHours",false).commit();
        			   defaultPref.edit().putBoolean("UseSystemVolume",false).commit();
        			   // The default custom window runs from 0:00 to 23:59, which covers the whole
        			   // day.
        			   defaultPref.edit().putInt("FromHours",0).commit();
        			   defaultPref.edit().putInt("FromMins",0).commit();
        			   defaultPref.edit().putInt("ToHours",23).commit();
        			   defaultPref.edit().putInt("ToMins",59).commit();
        			        			   
        			   defaultPref.edit().putBoolean("LowerRingerBeforeCallerID",false).commit();
        			   
                	   // The restart comes after every commit, so the new service instance starts
                	   // with the defaults already written.
                	   stopService(new Intent(mContext,PhoneCallService.class));
                	   startService(new Intent(mContext,PhoneCallService.class));
                	   
                	   Toast.makeText(mContext, "Talking Caller ID settings have been reset to original settings.", Toast.LENGTH_LONG).show();
                	   
                	   // Closing the screen keeps it from showing checkbox and list states that
                	   // were loaded before the reset.
                	   finish();
                   }
               }).show();
		}
		else if (preference.getKey().equals("SpeakExceptContacts")) 
		{
			Intent i = new Intent(this, AllContacts.class);
			i.putExtra("Msg", "Do not speak selected contacts");
			i.putExtra("Type","1"); //this is for not saying caller id
			startActivity(i);
		}
		else if(preference.getKey().equals("CustomHours"))
		{
			Intent custHours = new Intent(this,CustomizeHoursActivity.class);
			startActivity(custHours);
		}
		else if(preference.getKey().equals("BatteryHealthAlert"))
		{
			Intent batteryIntent = new Intent(this,BatteryHealthActivity.class);
			startActivity(batteryIntent);
		}
		
		return true;
	}

	/**
	 * Reads the saved "ShowStatusBarNotification" flag, defaulting to true, and either posts or
	 * cancels notification id 99. It then writes back the same value it read.
	 */
	private void handleNotification()
	{
		//NOTIFICATION TO SHOW TALKING CALLER ID IS RUNNING
    	SharedPreferences defaultPref = 
				PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean showNotification = defaultPref.getBoolean("ShowStatusBarNotification", true);
		if(showNotification)
		{
			setNotification("Select to go to Talking Caller ID.",R.drawable.alerton);
		}
		else
		{
			NotificationManager mNotificationManager = (NotificationManager) 
					getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(99);
		}
		
		//SAVE THIS SETTING FOR LATER USE
		defaultPref.edit().putBoolean("ShowStatusBarNotification", showNotification).commit();
		
	}
	
	/**
	 * Posts an ongoing notification with id 99, the same id handleNotification cancels. Tapping
	 * the notification opens TextToSpeechActivity.
	 */
	private void setNotification(String msg,int icon) 
	{
		CharSequence title = "Talking Caller ID +";
		
		Intent notificationIntent = new Intent(this ,TextToSpeechActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// Notification object
		Notification notification = new Notification(icon, msg,0);
		
		// FLAG_ONGOING_EVENT keeps the notification in place until it is cancelled by id.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		// Set notification to the status bar
		notification.setLatestEventInfo(getApplicationContext(), title, msg, pendingIntent);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(99,notification);
	}
	
	private void testTextToSpeech()
	{
		Intent i = new Intent();
		// The TTS engine answers this action through onActivityResult with a CHECK_VOICE_DATA
		// result code. Without an engine nothing answers it, and that is reported here.
		i.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
		try
		{
			startActivityForResult(i,My_Check_Data);
		}
		catch(ActivityNotFoundException e)
		{
			// Reached when no installed activity handles the check action.
			MyLog.getInstance().WriteLog("Settings:: Text To Speech is not installed.");
			ttsNotInstalledDialog = new AlertDialog.Builder(Settings.this)
			.setTitle("Talking Caller ID")
			.setMessage("Text To Speech is not installed. After installing Text To Speech/Data you MUST restart your phone.")
			.setPositiveButton("Ok", null)
			.show();
		}
	}
	
	/**
	 * Request code for the speech check. onActivityResult ignores every other code.
	 */
	private final int My_Check_Data = 99;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  
	{
		if ( requestCode == My_Check_Data ) 
		{  
			MyLog.getInstance().WriteLog("TextToSpeechActivity:onActivityResult requestCode="+String.valueOf(requestCode)+" resultCode="+String.valueOf(resultCode));
         		
			// Any code other than CHECK_VOICE_DATA_PASS leads to the install offer, including a
			// cancelled result.
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS )
			{
				MyLog.getInstance().WriteLog("Settings:: Text To Speech is not installed.");
				
				ttsNotInstalledDialog = new AlertDialog.Builder(Settings.this)
				.setTitle("Talking Caller ID")
				.setMessage("Text To Speech is not installed or missing Voice data. After installing Text To Speech/Data you MUST restart your phone. Install?")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						MyLog.getInstance().WriteLog("Settings:: User selected the option to download TTS data.");
						Intent instIntent = new Intent();
						// Asks the installed engine to open its voice-data installer.
						instIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
						startActivity(instIntent);
						dialog.dismiss();
					}
				})
				.setNegativeButton("No", null)
				.create();

				ttsNotInstalledDialog.show();
				
			} 
        	else if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
        	{
        		ttsNotInstalledDialog = new AlertDialog.Builder(Settings.this)
				.setTitle("Talking Caller ID")
				.setMessage("No issue found!")
				.setPositiveButton("Ok", null)
				.show();
        	}
		}  
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Only the last dialog from the speech check is dismissed here. The Reset confirmation is
		// not stored in a field.
		if(ttsNotInstalledDialog != null)
		{
			ttsNotInstalledDialog.dismiss();
		}
	}
}
