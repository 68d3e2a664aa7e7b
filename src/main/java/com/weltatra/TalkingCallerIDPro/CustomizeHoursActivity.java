/*
 * Lets the user pick a daily from/to time window, pre-filled from MyPreferences. Done saves the
 * four hour and minute values only when validate accepts the range. Any error dialog is kept in a
 * field so it can be dismissed when the activity pauses or is destroyed.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

public class CustomizeHoursActivity extends Activity {

	private TimePicker mFromTimePicker = null;
	private TimePicker mToTimePicker = null;
	private Button mDoneButton = null;
	private Button mDoneDummyButton = null;
	private AlertDialog mInvalidTimeDialog = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_hours);
        
        mFromTimePicker = (TimePicker)findViewById(R.id.timePicker1);
        mToTimePicker = (TimePicker)findViewById(R.id.timePicker2);
        mDoneButton = (Button)findViewById(R.id.done2);
        mDoneDummyButton = (Button)findViewById(R.id.donedummy);
        // INVISIBLE hides the dummy button while keeping its space in the layout.
        mDoneDummyButton.setVisibility(View.INVISIBLE);
        
        // MyPreferences is read without calling init here, so the singleton must already hold a
        // context.
        mFromTimePicker.setCurrentHour(MyPreferences.getInstance().getFromHours());
        mFromTimePicker.setCurrentMinute(MyPreferences.getInstance().getFromMinutes());
        
        mToTimePicker.setCurrentHour(MyPreferences.getInstance().getToHours());
        mToTimePicker.setCurrentMinute(MyPreferences.getInstance().getToMinutes());
        
        registerListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.customize_hours, menu);
        return true;
    }
    
    private void registerListeners(){
    	mDoneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the range is rejected, nothing is saved and the activity stays open;
				// validate shows the dialog itself.
				if(validate()){
					MyPreferences.getInstance().setFromHours(mFromTimePicker.getCurrentHour());
					MyPreferences.getInstance().setFromMinutes(mFromTimePicker.getCurrentMinute());
					
					MyPreferences.getInstance().setToHours(mToTimePicker.getCurrentHour());
					MyPreferences.getInstance().setToMinutes(mToTimePicker.getCurrentMinute());
					
					finish();
				}
			}
		});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    /**
     * Dismissing here keeps the dialog from outliving the activity's window.
     */
    private void dismissDialogs(){
    	if (mInvalidTimeDialog != null) {
			mInvalidTimeDialog.dismiss();
		}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	dismissDialogs();
    }
    
    @Override
    protected void onPause() {
    	super.onPause(); 	
    	
    	dismissDialogs();
    }
    
    /**
     * Accepts only a window that ends later on the same day: the to-hour must be greater, or equal
     * with a greater to-minute. Example: 22:00 to 06:00 fails on hours, 09:30 to 09:30 fails on
     * minutes, and 09:30 to 09:31 passes.
     */
    private boolean validate(){
    	boolean retVal = true;
    	
    	if(mToTimePicker.getCurrentHour() < mFromTimePicker.getCurrentHour()){
    		retVal = false;
    		
    		// The field keeps only the latest dialog, and that is the one dismissDialogs closes.
    		mInvalidTimeDialog =  new AlertDialog.Builder(this)
									.setTitle("Talking Caller ID")
									.setMessage("Incorrect time range, please fix it and try again.")
									.setPositiveButton("Ok",null)
									.show();
    	}
    	else if(mToTimePicker.getCurrentHour() == mFromTimePicker.getCurrentHour()){
    		if(mToTimePicker.getCurrentMinute() <= mFromTimePicker.getCurrentMinute()){
	    		retVal = false;
	    		
	    		mInvalidTimeDialog =  new AlertDialog.Builder(this)
	    									.setTitle("Talking Caller ID")
	    									.setMessage("Incorrect time range, please fix it and try again.")
	    									.setPositiveButton("Ok",null)
	    									.show();
    		}
    	}
    	
    	return retVal;
    }
}
