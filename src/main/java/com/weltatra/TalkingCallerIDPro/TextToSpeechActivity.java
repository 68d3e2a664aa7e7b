/*
 * Main screen with a settings button and an on/off toggle for PhoneCallService. The toggle's state
 * is stored as "AutoRestartService" (default true), which TalkingSMS also checks before handing on
 * a message. onCreate sets up MyLog and MyPreferences, checks the toggle, attaches listeners and
 * counts launches for a rating prompt. onResume warns when a PhoneCallService from another package
 * is running. All stored dialogs are dismissed in onPause and onDestroy.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class TextToSpeechActivity extends Activity
{
	private static final String TAG = "TextToSpeechDemo";

	private Button settingsBtn;
	private ToggleButton mOnOff;
	private Context mContext;
	private SharedPreferences preferences = null;
	static boolean initializedTTS = false;
	private final int My_Check_Data = 99;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mOnOff = (ToggleButton)findViewById(R.id.onOff);
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		settingsBtn = (Button) findViewById(R.id.settings);
		mContext = this;
		
		MyLog.getInstance().setContext(mContext);
		
		MyPreferences.getInstance().init(mContext);
		
		boolean autoRestart = MyPreferences.getInstance().isAutoRestartServiceOn();
		if(autoRestart)
		{
			// The change listener is not attached yet, so checking the box here does not start the
			// service; setListeners starts it.
			mOnOff.setChecked(autoRestart);
		}		
		setListeners();
		rateTheApp();
	}

	private void setListeners()
	{
		settingsBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent settings = new Intent(mContext,Settings.class);
				startActivity(settings);
			}
		});
		
		// Checking the box stores true and starts the service. Unchecking it asks for confirmation
		// first, and the box stays unchecked while the dialog is shown.
		mOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					preferences.edit().putBoolean("AutoRestartService", true).commit();
					startService(new Intent(TextToSpeechActivity.this,PhoneCallService.class));
				}
				else
				{
					mTurnItOffDialog = new AlertDialog.Builder(TextToSpeechActivity.this)
					.setTitle("Talking Caller ID")
					.setMessage("Are you sure you want to TURN OFF the talking caller id?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							preferences.edit().putBoolean("AutoRestartService", false).commit();
							// Stores false before stopping, so TalkingSMS also stops starting the
							// service for incoming SMS.
							stopService(new Intent(TextToSpeechActivity.this,PhoneCallService.class));
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// The listener is attached, so setChecked(true) fires it again with
							// true. That call itself stores the flag and calls startService.
							mOnOff.setChecked(true);
							preferences.edit().putBoolean("AutoRestartService", true).commit();
						}
					})
					.show();
					
					
					// Closing the dialog any other way, by back or by a pause, shows the stored state
					// again.
					mTurnItOffDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog)
						{
							// After Yes the stored value is false and the box already shows false.
							// After No both are true. Only a dialog closed some other way changes
							// the box here.
							mOnOff.setChecked(preferences.getBoolean("AutoRestartService", true));
						}
					});
				}
			}
		});
		
		// The listener is attached now. The box is already checked, so setChecked does not fire it
		// and the service is started here.
		boolean autoRestart = preferences.getBoolean("AutoRestartService",true);
		if(autoRestart)
		{
			mOnOff.setChecked(autoRestart);
			startService(new Intent(TextToSpeechActivity.this,PhoneCallService.class));
		}
		
	}
	
	AlertDialog rateDialog = null;
	AlertDialog ttsNotInstalledDialog = null;
	AlertDialog mTurnItOffDialog = null;
	
	@Override
	protected void onPause() 
	{
		super.onPause();	
		dismissDialogs();
	}
	
	/**
	 * Each dialog field is null-checked before dismiss, because every field stays null until its
	 * dialog has been shown.
	 */
	private void dismissDialogs()
	{
		if(rateDialog!=null)
		{
			rateDialog.dismiss();
		}
		if(ttsNotInstalledDialog!=null)
		{
			ttsNotInstalledDialog.dismiss();
		}
		if(mTurnItOffDialog!=null)
		{
			mTurnItOffDialog.dismiss();
		}
		if(freeAppInstalled!=null)
		{
			freeAppInstalled.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		dismissDialogs();
		// The log is closed here, after dismissDialogs.
		MyLog.getInstance().close();
		super.onDestroy();
	}
	
	private boolean isMyServiceRunning() 
    {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if ("com.weltatra.TalkingCallerIDPro.PhoneCallService".equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Scans every running service for the PhoneCallService class of the other package.
	 */
	private boolean isFreeAppServiceRunning() 
    {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if ("com.weltatra.TalkingCallerID.PhoneCallService".equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	
	private void rateTheApp()
	{
		int appCounter = preferences.getInt("AppUseCounter", 1);
		boolean remindUser = preferences.getBoolean("ReminderMeLater", true);
		if((appCounter % 5 == 0) && remindUser )
		{
			rateDialog = new AlertDialog.Builder(this)
            .setTitle("Review & Rate")
            .setMessage("Please review/rate the app.")
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	// Opens the store listing through ACTION_VIEW. This button leaves the reminder
                	// flag as it was, so the prompt returns on the next multiple of 5.
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.weltatra.TalkingCallerID"));
                    startActivity(intent);	
                }           
            })
             .setNeutralButton("I did rate it", new DialogInterface.OnClickListener()
             {
               public void onClick(DialogInterface dialog, int id)
               {
                   preferences.edit().putBoolean("ReminderMeLater", false).commit();
                   dialog.cancel();
               }
             })
             .setNegativeButton("Not Now", new DialogInterface.OnClickListener()
             {
                public void onClick(DialogInterface dialog, int which)
                {
                	preferences.edit().putBoolean("ReminderMeLater", true).commit();
                	dialog.cancel();
                }
             })
             .create();
             rateDialog.show();
		}
	    // The increment comes after the check. For example, run 4 stores 5, and run 5 reads 5 and
	    // prompts.
	    preferences.edit().putInt("AppUseCounter", ++appCounter).commit();
	}
	
	AlertDialog freeAppInstalled = null;
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every resume, so the warning is shown again each time the screen returns while
		// the other service runs. The field keeps only the latest dialog.
		if(isFreeAppServiceRunning())
		{
			freeAppInstalled = new AlertDialog.Builder(this)
          	.setTitle("Attention - Talking Caller ID +")
          	.setMessage("You have free version of the app installed as well. You must un-install the free version of Talking Caller ID.")
          	.setPositiveButton("Ok",null)
           	.show();
		}
	}
}
