/*
 * Decides whether the current time falls in an allowed window and returns true when it does. With
 * IsCustomTime set, the window is today's stored from/to hours and minutes read from
 * MyPreferences. Otherwise ToEnable picks a fixed 9:00–17:00 window (1) or the 17:00–9:00 hours
 * (2). Any other ToEnable value leaves the result true.
 */
package com.weltatra.TalkingCallerIDPro;

import java.util.Calendar;
import java.util.Date;

public class WorkingHours {

public boolean isWorkingHours(boolean IsCustomTime,int ToEnable)
{
	boolean isValidTime = true;
	
	if (IsCustomTime)
	{
		isValidTime = false;

		Calendar FromTime = Calendar.getInstance();
		Calendar ToTime = Calendar.getInstance();
		Calendar CurrentTime = Calendar.getInstance();
		//set current time
		CurrentTime.setTime(new Date());
		// From and To start as copies of now, so only hour and minute are replaced and the seconds
		// stay those of now.
		FromTime.setTime(new Date());
		ToTime.setTime(new Date());
    		 
		Integer FromHours = MyPreferences.getInstance().getFromHours();
		Integer FromMinutes = MyPreferences.getInstance().getFromMinutes();
		Integer ToHours = MyPreferences.getInstance().getToHours();
		Integer ToMinutes = MyPreferences.getInstance().getToMinutes();
		 
		FromTime.set(Calendar.HOUR_OF_DAY, FromHours);
		FromTime.set(Calendar.MINUTE, FromMinutes);

		ToTime.set(Calendar.HOUR_OF_DAY, ToHours);
		ToTime.set(Calendar.MINUTE, ToMinutes);
		
		// Strict comparisons on today's dates: for a window of 08:00–18:00, 12:15 gives true and
		// 19:00 gives false.
		if (CurrentTime.after(FromTime) && CurrentTime.before(ToTime))
		{
			isValidTime = true;
		}
	}
	else
	{
		if (ToEnable==1)//9am to 5pm
		{
			isValidTime = false;
			Calendar FromTime = Calendar.getInstance();
			Calendar ToTime = Calendar.getInstance();
			
		    FromTime.set(Calendar.HOUR_OF_DAY, 9);
		    FromTime.set(Calendar.MINUTE, 0);
		    FromTime.set(Calendar.SECOND, 0);
		    ToTime.set(Calendar.HOUR_OF_DAY, 17);
		    ToTime.set(Calendar.MINUTE, 0);
		    ToTime.set(Calendar.SECOND, 0);
			
		    Calendar CurrentTime = Calendar.getInstance();
			
			// For example, 12:00 gives true and 17:30 gives false.
			if (CurrentTime.after(FromTime) && CurrentTime.before(ToTime))
			{
			   isValidTime = true;
			}
			
		}
		else if (ToEnable==2)//5pm to 9am
		{
			isValidTime = false;
			Calendar FromTime = Calendar.getInstance();
			Calendar ToTime = Calendar.getInstance();
		    Date d = new Date();
		    FromTime.setTime(new Date(d.getYear(), d.getMonth(),d.getDay(),17,0));
		    ToTime.setTime(new Date(d.getYear(), d.getMonth(),d.getDay(),9,0));
		    
		    //check if current hour is at or after 5 PM or before 9 AM
		    if (d.getHours()>=(FromTime.getTime().getHours()) || d.getHours()<ToTime.getTime().getHours())
		    {
		    	isValidTime=true;
		    }
		    
					
		}
	}
	
	return isValidTime;

}
}
