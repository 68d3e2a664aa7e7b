/*
 * Lets the user choose the music-stream volume with a seek bar, storing it under the "Volume"
 * preference. Releasing the bar applies the level at once and speaks a sample sentence through the
 * shared TextToSpeakEngine. The Save button stores the level, applies it again and closes the
 * screen. The engine is initialized in onCreate and is stopped and shut down in onDestroy.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

public class VolumeActivity extends Activity
{
	Button mButton;
	SeekBar mSeekBar;
	AudioManager mAudioManager;
	SharedPreferences defaultPref;	
	Context mContext;
	MediaPlayer mMediaPlayer;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume);
        mButton = (Button)findViewById(R.id.save);
        mSeekBar = (SeekBar)findViewById(R.id.seekBar1);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Each seek bar step is one music-stream volume index, from 0 to this maximum.
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mSeekBar.incrementProgressBy(1);
        mSeekBar.setMax(max);          
        
        // Initialized here so the sample sentence can be spoken; onDestroy stops and shuts it
        // down, so keep the two paired.
        TextToSpeakEngine.getInstance().initialize(this);
		
		defaultPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // With no saved "Volume", the bar starts at the maximum.
        int prog = defaultPref.getInt("Volume", max);

    	mSeekBar.setProgress(prog);
        mContext = this;

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
        	public void onStartTrackingTouch(SeekBar seekBar) 
            {
            }
            
        	public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) 
            {
            }

			public void onStopTrackingTouch(SeekBar seekBar) 
			{
	        	int progress = seekBar.getProgress();
				// Applied only on release, not in onProgressChanged, so dragging does not replay
				// the sample at every step; flag 0 shows no system volume UI.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				// Speak a sample sentence so the user can hear the chosen volume
				if ((TextToSpeakEngine.getInstance()!=null))
				{
					TextToSpeakEngine.getInstance().speakSync("This is an example of speech synthesis.", null);
				}
				
			}
        });
        
        mButton.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
        	    try
        		{
        	    	// The preference is written before the volume is set; an exception in either
        	    	// is only logged, and the activity still finishes.
        	    	SharedPreferences.Editor ed = defaultPref.edit();
        			ed.putInt("Volume", mSeekBar.getProgress());
        			ed.commit();
        			
        			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSeekBar.getProgress(), 0);
        		}
        		catch(Exception ex)
        		{
        			Log.d("err","");
        		}
        	    finish();
			}
		});

    }
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Pairs with the initialize call in onCreate.
    	TextToSpeakEngine.getInstance().stop();
        TextToSpeakEngine.getInstance().shutdown();

    }
}
