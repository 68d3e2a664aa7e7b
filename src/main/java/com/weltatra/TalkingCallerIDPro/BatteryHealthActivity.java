/*
 * Edits the battery alert settings: an on/off checkbox, a threshold chosen on a 0–100 seek bar,
 * and a prompt text. initializeView loads the current values from MyPreferences. The listeners
 * keep the percentage label, the checkbox text and the enabled state of the other widgets in step.
 * Save writes all three values back, then starts or stops PhoneCallService to match the checkbox
 * before closing the screen.
 */
package com.weltatra.TalkingCallerIDPro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class BatteryHealthActivity extends Activity {

    Button mButton;
    SeekBar mSeekBar;
    SharedPreferences defaultPref;
    AudioManager mAudioManager;
    Context mContext;
    MediaPlayer mMediaPlayer;
    CheckBox enableBatteryAlertCheckBox;
    TextView selectedBatteryLevelTextView;
    EditText batteryPromptEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batteryalerts);

        mButton = (Button) findViewById(R.id.save);
        enableBatteryAlertCheckBox = (CheckBox) findViewById(R.id.enableBatteryAlert);
        batteryPromptEditText = (EditText) findViewById(R.id.batteryPrompt);
        selectedBatteryLevelTextView = (TextView) findViewById(R.id.batteryHealthLevel);

        mSeekBar = (SeekBar) findViewById(R.id.seekBar1);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mContext = this;

        // initializeView runs before registerListeners, so its setChecked call does not fire the
        // checkbox listener; that is why initializeView sets the checkbox text and the disabled
        // state itself.
        initializeView();
        registerListeners();
    }

    private void registerListeners() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the progress as a percentage; for example, 35 becomes "35 %".
                selectedBatteryLevelTextView.setText(seekBar.getProgress() + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider marks the alert as enabled.
                enableBatteryAlertCheckBox.setChecked(true);
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // All three values are stored first, and only then is the service state
                    // changed.
                    MyPreferences.getInstance().setBatteryHealthLevel(mSeekBar.getProgress());
                    MyPreferences.getInstance().setIsBatteryHealthEnabled(enableBatteryAlertCheckBox.isChecked());
                    MyPreferences.getInstance().setBatteryHealthLevelPrompt(batteryPromptEditText.getText().toString());

                    if (enableBatteryAlertCheckBox.isChecked()) {
                        // Stops any running PhoneCallService before starting it, so a running
                        // instance is recreated rather than left as it was.
                        stopService(new Intent(mContext, PhoneCallService.class));
                        startService(new Intent(mContext, PhoneCallService.class));
                    } else {
                        stopService(new Intent(mContext, PhoneCallService.class));
                    }
                } catch (Exception err) {
                    // Any failure is logged without detail and the activity still closes below, so
                    // a failed save shows the user nothing.
                    Log.d("err", "");
                }

                finish();
            }
        });

        enableBatteryAlertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The prompt and threshold can only be edited while the alert is on.
                batteryPromptEditText.setEnabled(isChecked);
                mSeekBar.setEnabled(isChecked);

                if (isChecked) {
                    enableBatteryAlertCheckBox.setText("Turn Off");
                } else {
                    enableBatteryAlertCheckBox.setText("Turn On");
                }

            }
        });
    }

    private void initializeView() {
        int max = 100;

        // MyPreferences must be initialised with a context before the getters below are read.
        MyPreferences.getInstance().init(this);
        mSeekBar.incrementProgressBy(5);
        mSeekBar.setMax(max);
        mSeekBar.setProgress(MyPreferences.getInstance().getBatteryHealthLevel());
        enableBatteryAlertCheckBox.setChecked(MyPreferences.getInstance().getIsBatteryHealthEnabled());
        batteryPromptEditText.setText(MyPreferences.getInstance().getBatteryHealthLevelPrompt());
        selectedBatteryLevelTextView.setText(MyPreferences.getInstance().getBatteryHealthLevel() + " %");

        if (MyPreferences.getInstance().getIsBatteryHealthEnabled()) {
            enableBatteryAlertCheckBox.setText("Turn Off");
        } else {
            enableBatteryAlertCheckBox.setText("Turn On");

            // Views are enabled by default, so only the off case needs disabling here.
            mSeekBar.setEnabled(false);
            batteryPromptEditText.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
