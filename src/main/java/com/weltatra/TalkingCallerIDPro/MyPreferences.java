/*
 * Holds one lazily created instance that wraps the app's default SharedPreferences, giving typed
 * getters with fixed defaults and setters that save with a blocking commit. init must run with a
 * Context before any getter or setter is called, because mSharedPreferences stays null until then.
 * Repeat counts and working hours are stored as strings and parsed on each read, while the time
 * window and battery level are stored as ints. The do-not-speak list is one comma-separated string
 * that is split on every lookup.
 */
package com.weltatra.TalkingCallerIDPro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyPreferences {
	private static MyPreferences mInstance = null;
	private Context mContext ;
	private SharedPreferences mSharedPreferences;
	
	private MyPreferences() {
	}
	
	/**
	 * The first call creates the instance and later calls return the same object; its preferences
	 * are set only by init.
	 */
	public static MyPreferences getInstance() {
		if (MyPreferences.mInstance == null) {
			MyPreferences.mInstance = new MyPreferences();
			
		}
		
		return MyPreferences.mInstance;
	}
	
	/**
	 * Each call replaces the preference source, so a later init with another context points every
	 * getter at that context's default preferences.
	 */
	public void init(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public boolean SpeakOnlyOnBluetooth() {
		return mSharedPreferences.getBoolean("TalkWhenBluetoothConnected", false);
	}
	
	public boolean speakNameAfter() {
		return mSharedPreferences.getBoolean("SpeakNameAfter", false);
	}
	
	public String getCallerIdPrompt() {
		return mSharedPreferences.getString("CallerIDMessage", "Call from");
	}
	
	public boolean isSMSCallerIdOn() {
		return mSharedPreferences.getBoolean("EnableSMSCallerID", false);
	}
	
	public boolean isAutoRestartServiceOn() {
		return mSharedPreferences.getBoolean("AutoRestartService", true);
	}
	
	public boolean isSpeakSMSMessage() {
		return mSharedPreferences.getBoolean("SpeakTextMsg", false);
	}
	
	public int getPhoneRepeatCount() {
		// The value is stored as a string: the default "3" gives 3, and a value that is not a
		// decimal integer makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(mSharedPreferences.getString("RepeatCount", "3"));
	}
	
	public int getSMSRepeatCount() {
		return Integer.valueOf(mSharedPreferences.getString("SMSRepeatCount", "2"));
	}
	
	public String getSMSCallerIDMessage() {
		return mSharedPreferences.getString("SMSCallerIDMessage", "Text Message from");
	}
	
	public void setDontSpeakContacts(String value) {
		// This key string must match the one in getDontSpeakContacts exactly, or the saved list is
		// never read back.
		mSharedPreferences.edit().putString("DontSpeakConttacts", value).commit();
	}
	
	public String getDontSpeakContacts() {
		return mSharedPreferences.getString("DontSpeakConttacts", "");
	}
	
	
	// The stored value is a comma-separated list of contact ids
	public boolean isDoNotSpeakContact(long contactId) {
		// Reads the list through the singleton rather than this object. For example, "12, ,7"
		// splits into "12", " " and "7": the blank entry is skipped and 7 matches contactId 7. The
		// empty default gives one empty element, so the result is false. A non-numeric entry makes
		// Long.parseLong throw.
		String cons[] = MyPreferences.getInstance().getDontSpeakContacts().split(",");		
		for (int i=0;i<cons.length;i++) if (cons[i].trim().length()>0)  
		{
			long conId = Long.parseLong(cons[i].trim());
			if (conId==contactId) return true;
		}		
		
		return false;		
	}
	
	public boolean isUseSystemVolume() {
		return mSharedPreferences.getBoolean("UseSystemVolume", false);		
	}
	
	public boolean isSpeakOnRingerOff() {
		return mSharedPreferences.getBoolean("SpeakOnRingerOff", false);	
	}
	
	public void setFromHours(Integer hours) {
		mSharedPreferences.edit().putInt("FromHours", hours).commit();
	}
	
	public void setFromMinutes(Integer mins) {
		mSharedPreferences.edit().putInt("FromMins", mins).commit();
	}
	
	public void setToHours(Integer hours) {
		mSharedPreferences.edit().putInt("ToHours", hours).commit();
	}
	
	public void setToMinutes(Integer mins) {
		mSharedPreferences.edit().putInt("ToMins", mins).commit();
	}
	
	/**
	 * The defaults make a window from 0:00 to 23:59, which covers the whole day until custom hours
	 * are saved.
	 */
	public int getFromHours()  {
		return mSharedPreferences.getInt("FromHours", 0);  
	}
	
	public int getFromMinutes() {
		return mSharedPreferences.getInt("FromMins", 0);
	}
	
	public int getToHours()  {
		return mSharedPreferences.getInt("ToHours", 23);
	}
	
	public int getToMinutes()  {
		return mSharedPreferences.getInt("ToMins", 59);
	}
	
	public boolean isUseCustomHours() {
		return mSharedPreferences.getBoolean("UseCustomHours", false);
	}
	
	public boolean isLowerRingerBeforeCallerID() {
		return mSharedPreferences.getBoolean("LowerRingerBeforeCallerID", false);
	}
	
	public void setIsBatteryHealthEnabled(boolean value) {
		mSharedPreferences.edit().putBoolean("IsBatteryHealthEnabled", value).commit();
	}
	
	public boolean getIsBatteryHealthEnabled() {
		return mSharedPreferences.getBoolean("IsBatteryHealthEnabled", false);
	}
	
	public int getBatteryHealthLevel() {
		return mSharedPreferences.getInt("BatteryHealthLevel", 15);	
	}
	
	public void setBatteryHealthLevel(int value) {
		mSharedPreferences.edit().putInt("BatteryHealthLevel", value).commit();
	}
	
	public String getBatteryHealthLevelPrompt() {
		return mSharedPreferences.getString("BatteryHealthLevelPrompt", "Please charge your phone");	
	}
	
	public void setBatteryHealthLevelPrompt(String value) {
		mSharedPreferences.edit().putString("BatteryHealthLevelPrompt", value).commit();
	}
	
	public int getWorkingHours() {
		// Stored as a string and parsed; the default "0" gives 0, and text that is not a decimal
		// integer throws NumberFormatException.
		return Integer.parseInt(mSharedPreferences.getString("WorkingHours","0"));
	}
	
	public boolean isTurnoffRinger() {
		return mSharedPreferences.getBoolean("TurnoffRinger", false);
	}
	
	
}
