/*
 * Robolectric tests that run each user-facing job of the app from the point where it starts: the
 * main screen, the Settings screen and the screens it opens, and incoming call, SMS and battery
 * broadcasts. Each test begins from Phone.boot, which resets the app's statics. Tests then use the
 * Phone helpers to send broadcasts, run PhoneCallService by hand, click views and wait for speech.
 * Screens are reached in a fixed order: the main activity is built, its queued service start is
 * run, the Settings button is tapped, and the started activity is built with Phone.next. Results
 * are read from shared preferences, the AudioManager and NotificationManager shadows, the started
 * and stopped service and activity queues, and the latest alert dialog.
 */
package com.weltatra.TalkingCallerIDPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/** One test a job of the app, each from where the job starts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * These are set again in setUp before every test; main is assigned only by tests that build
     * the main screen themselves or through settings().
     */
    Application app;
    AudioManager audio;
    SharedPreferences prefs;
    TextToSpeechActivity main;

    @Before
    public void setUp() {
        // Phone.boot must run before anything reads preferences or audio, since it initialises
        // MyPreferences and sets the ring stream to 5.
        app = Phone.boot();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        prefs = Phone.prefs();
    }

    /** The Settings screen, opened from the main screen's button. */
    Settings settings() {
        // The built activity is kept in main so that later code can read what it started.
        main = Robolectric.buildActivity(TextToSpeechActivity.class).setup().get();
        // This runs the PhoneCallService start that the main screen queued, which empties the
        // started-service queue, so assertRestarted later sees only the stop and start that a
        // setting caused.
        Phone.runServices();
        Phone.tap(main.findViewById(R.id.settings));
        // Phone.next takes the next activity that main started, which is the Settings screen
        // opened by the tap, and builds it.
        return Phone.next(main, Settings.class);
    }

    AlertDialog dialog() {
        // This returns the latest dialog shown anywhere in the sandbox, which may belong to an
        // earlier screen; launchForRatePrompt resets it first so that it cannot return a stale
        // dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void assertRestarted() {
        // A restart is a stop of PhoneCallService followed by a start. Both queues are read in
        // order, so this check is only valid after settings() has emptied the queue.
        assertEquals(PhoneCallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PhoneCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void startShowsTheSwitchOnAndTheSettingsButton() {
        main = Robolectric.buildActivity(TextToSpeechActivity.class).setup().get();
        // The on/off switch starts out checked on a fresh install, and creating the screen queues
        // a start of PhoneCallService.
        assertTrue(((ToggleButton) main.findViewById(R.id.onOff)).isChecked());
        assertEquals("Settings", ((Button) main.findViewById(R.id.settings)).getText().toString());
        assertEquals(PhoneCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void freeVersionServiceRunningIsWarnedOf() {
        // This fakes the list of running services: first with the app's own PhoneCallService,
        // which must raise no warning.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PhoneCallService.class);
        ShadowActivityManager services = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        services.setServices(Collections.singletonList(running));
        Robolectric.buildActivity(TextToSpeechActivity.class).setup();
        assertNull(dialog());

        // The same entry is then pointed at the other package's PhoneCallService, and the next
        // launch shows the uninstall warning.
        running.service = new ComponentName("com.weltatra.TalkingCallerID", "com.weltatra.TalkingCallerID.PhoneCallService");
        Robolectric.buildActivity(TextToSpeechActivity.class).setup();
        assertEquals("You have free version of the app installed as well. You must un-install the free version"
                + " of Talking Caller ID.", shadowOf(dialog()).getMessage());
    }

    /** Launches the main screen from the launcher's intent; the rate prompt it shows, or null. */
    AlertDialog launchForRatePrompt() {
        // The dialog record is cleared first so that a prompt from an earlier launch is never
        // counted as a prompt for this one.
        ShadowAlertDialog.reset();
        // The launch is built with the launcher's intent for the package, the same intent a user's
        // launch carries.
        Robolectric.buildActivity(TextToSpeechActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return dialog();
    }

    @Test
    public void everyFifthLaunchAsksForARatingUntilTheUserDidRate() {
        String[] answers = {"Ok", "Not Now", "I did rate it"};
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int i = 0; i < answers.length; i++) {
            // In each round, launches 1 to 4 show no prompt and launch 5 does; after a tap,
            // counting starts again from 1.
            for (int launch = 1; launch < 5; launch++) {
                assertNull(launchForRatePrompt());
            }
            AlertDialog prompt = launchForRatePrompt();
            assertNotNull(prompt);
            assertEquals("Please review/rate the app.", shadowOf(prompt).getMessage());
            Button answer = prompt.getButton(buttons[i]);
            assertEquals(answers[i], answer.getText().toString());
            Phone.tap(answer);
        }
        for (int launch = 1; launch <= 5; launch++) {
            assertNull(launchForRatePrompt());
        }
        // Across the three answers, only one activity was started in total: a market view of the
        // listed package.
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.weltatra.TalkingCallerID", market.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void switchOffAsksThenStopsTheServiceAndOnStartsIt() {
        main = Robolectric.buildActivity(TextToSpeechActivity.class).setup().get();
        ToggleButton onOff = main.findViewById(R.id.onOff);
        Phone.tap(onOff);
        assertEquals("Are you sure you want to TURN OFF the talking caller id?", shadowOf(dialog()).getMessage());
        // The negative answer cancels turning off, so the switch stays checked.
        Phone.tap(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(onOff.isChecked());
        // The start queued when the screen was created is still there, because this test never
        // runs the services.
        assertNotNull(shadowOf(app).getNextStartedService());

        Phone.tap(onOff);
        Phone.tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // The default of true makes this fail if the key was never written, not only if it was
        // written true.
        assertFalse(prefs.getBoolean("AutoRestartService", true));
        assertEquals(PhoneCallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Turning the switch back on asks nothing; it saves AutoRestartService as true and queues
        // a new start.
        Phone.tap(onOff);
        assertTrue(prefs.getBoolean("AutoRestartService", false));
        assertEquals(PhoneCallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void settingsHoldsEveryPreferenceTheCodeReads() {
        Settings settings = settings();
        // Every key in this list must exist on the Settings screen; a missing one fails with the
        // key as the message.
        for (String key : ("AutoRestartService CallerIDMessage SMSCallerIDMessage RepeatCount SMSRepeatCount"
                + " PlaybackInterval WorkingHours Language SpeakOnRingerOff SpeakNameOnly SpeakNameAfter"
                + " TalkWhenBluetoothConnected ProximityCheckBox SpeakCallWaiting TurnoffRinger"
                + " ShowStatusBarNotification EnableSMSCallerID SpeakTextMsg UseCustomHours UseSystemVolume"
                + " LowerRingerBeforeCallerID SoundAndVolume SendErrorLog Diagnose Reset SpeakExceptContacts"
                + " CustomHours BatteryHealthAlert").split(" ")) {
            assertNotNull(key, settings.findPreference(key));
        }
        // These lists store positions as strings: entry i must have the value String.valueOf(i).
        // For example, the third entry's value must be "2", and there must be as many entries as
        // values.
        for (String key : new String[] {"RepeatCount", "SMSRepeatCount", "PlaybackInterval", "WorkingHours", "Language"}) {
            ListPreference list = (ListPreference) settings.findPreference(key);
            assertEquals(key, list.getEntries().length, list.getEntryValues().length);
            for (int i = 0; i < list.getEntryValues().length; i++) {
                assertEquals(key, String.valueOf(i), list.getEntryValues()[i]);
            }
        }
    }

    @Test
    public void ringingCallIsAnnouncedByNameWhileItRingsThenAudioIsRestored() throws Exception {
        Phone.addContact("John Smith", "5551234");
        // Media volume 4 is the level that must come back once the call ends.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        Phone.call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Phone.waitForSpeech();
        // The expected text includes the trailing " . " exactly as the service builds it.
        assertEquals("Call from John Smith . ", Phone.spoken().get(0));
        // Ending the call and waiting for playback lets the service put back the media volume and
        // the ringer mode.
        Phone.call(TelephonyManager.EXTRA_STATE_IDLE, null);
        Phone.awaitPlayback();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void doNotSpeakListAddsPickedContactsRemovesCheckedOnesAndSilencesThem() throws Exception {
        long john = Phone.addContact("John Smith", "5551234");
        long ann = Phone.addContact("Ann Lee", "5550000");
        // The do-not-speak list starts with John's id followed by a comma. RepeatCount "0" makes a
        // call speak only once.
        prefs.edit().putString("DontSpeakConttacts", john + ",").putString("RepeatCount", "0").commit();
        Settings settings = settings();
        Phone.click(settings, "SpeakExceptContacts");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The entry opens AllContacts with the Type extra "1".
        assertEquals("1", intent.getStringExtra("Type"));
        ActivityController<AllContacts> controller = Robolectric.buildActivity(AllContacts.class, intent).setup();
        AllContacts screen = controller.get();
        ListView list = screen.getListView();
        // The count includes the header row at position 0, so the one listed contact, John, sits
        // at position 1.
        assertEquals(2, list.getCount());
        assertEquals("John Smith", ((AllContacts.ContactItem) list.getItemAtPosition(1)).Name);

        // The done button starts a contact pick; the test answers it with Ann's contact URI.
        Phone.tap(screen.mHeaderView.findViewById(R.id.done_btn));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, AllContacts.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
        // The activity is paused and resumed before the list and the preference are read again.
        controller.pause().resume();
        // Ann's id is appended after John's, and each id is followed by a comma.
        assertEquals(john + "," + ann + ",", prefs.getString("DontSpeakConttacts", null));
        // With both contacts listed, Ann takes position 1 and John moves to position 2.
        assertEquals("Ann Lee", ((AllContacts.ContactItem) list.getItemAtPosition(1)).Name);

        // Checking position 2, John, and tapping remove leaves only Ann in the preference and one
        // contact row below the header.
        list.setItemChecked(2, true);
        Phone.tap(screen.mHeaderView.findViewById(R.id.remove_btn));
        assertEquals(ann + ",", prefs.getString("DontSpeakConttacts", null));
        assertEquals(2, list.getCount());

        // Ann is on the list, so her ringing call produces no speech at all.
        Phone.call(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        Phone.awaitPlayback();
        assertEquals(Collections.emptyList(), Phone.spoken());
    }

    @Test
    public void smsIsAnnouncedWithTheSendersName() throws Exception {
        Phone.addContact("John Smith", "5551234");
        // SMS announcements are off unless EnableSMSCallerID is set. SMSRepeatCount "0" makes a
        // message speak once.
        prefs.edit().putBoolean("EnableSMSCallerID", true).putString("SMSRepeatCount", "0").commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // A wired headset is plugged in while the message is handled and unplugged before playback
        // ends.
        audio.setWiredHeadsetOn(true);
        Phone.sms(Phone.PDU);
        // The SMS receiver only queues a service start, so the services must be run before any
        // speech happens.
        Phone.runServices();
        Phone.waitForSpeech();
        audio.setWiredHeadsetOn(false);
        Phone.awaitPlayback();
        // The expected text has two spaces and a trailing " . " where the message body would go;
        // SpeakTextMsg is off here.
        assertEquals(Arrays.asList("Text Message from John Smith.  . "), Phone.spoken());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void batteryAlertIsSavedAndSpokenUnderTheLevel() throws Exception {
        Settings settings = settings();
        Phone.click(settings, "BatteryHealthAlert");
        BatteryHealthActivity screen = Phone.next(settings, BatteryHealthActivity.class);
        ((CheckBox) screen.findViewById(R.id.enableBatteryAlert)).setChecked(true);
        ((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(20);
        ((EditText) screen.findViewById(R.id.batteryPrompt)).setText("Charge me");
        Phone.tap(screen.findViewById(R.id.save));
        assertTrue(screen.isFinishing());
        assertEquals(20, MyPreferences.getInstance().getBatteryHealthLevel());
        assertEquals("Charge me", MyPreferences.getInstance().getBatteryHealthLevelPrompt());
        // The services queued by the earlier screens are run here so that the battery broadcast
        // meets a started service.
        Phone.runServices();

        // The reminder time is moved back so that the five-minute gap between reminders does not
        // block this one.
        Phone.batteryReminderDue();
        // A level of 19 out of a scale of 100 is under the saved threshold of 20, so the custom
        // prompt is spoken.
        Phone.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 19).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Phone.awaitPlayback();
        assertEquals(Arrays.asList("Charge me"), Phone.spoken());
    }

    @Test
    public void customHoursSaveAValidRangeAndGateAnnouncements() throws Exception {
        Settings settings = settings();
        Phone.click(settings, "CustomHours");
        CustomizeHoursActivity screen = Phone.next(settings, CustomizeHoursActivity.class);
        Menu menu = new RoboMenu(screen);
        // The options menu holds one Settings item under action_settings.
        assertTrue(screen.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        // The range is placed on the other half of the day from now. Before noon it is 13:00 to
        // 22:30, and from noon on it is 01:00 to 10:30. For example, at 15:00 the range 01:00 to
        // 10:30 leaves the current time outside it.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int from = hour < 12 ? 13 : 1;
        ((TimePicker) screen.findViewById(R.id.timePicker1)).setCurrentHour(from);
        ((TimePicker) screen.findViewById(R.id.timePicker1)).setCurrentMinute(0);
        ((TimePicker) screen.findViewById(R.id.timePicker2)).setCurrentHour(from + 9);
        ((TimePicker) screen.findViewById(R.id.timePicker2)).setCurrentMinute(30);
        Phone.tap(screen.findViewById(R.id.done2));
        assertTrue(screen.isFinishing());
        assertEquals(from, MyPreferences.getInstance().getFromHours());
        assertEquals(from + 9, MyPreferences.getInstance().getToHours());
        assertEquals(30, MyPreferences.getInstance().getToMinutes());

        // Once UseCustomHours is on, the current time falls outside the saved range, so the
        // ringing call is never announced.
        prefs.edit().putBoolean("UseCustomHours", true).putString("RepeatCount", "0").commit();
        Phone.call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Phone.awaitPlayback();
        assertEquals(Collections.emptyList(), Phone.spoken());
    }

    @Test
    public void speechVolumeIsTriedSavedAndUsedForAnnouncements() throws Exception {
        Settings settings = settings();
        Phone.click(settings, "SoundAndVolume");
        VolumeActivity screen = Phone.next(settings, VolumeActivity.class);
        SeekBar bar = screen.findViewById(R.id.seekBar1);
        bar.setProgress(5);
        // A Robolectric shadow does not fire touch callbacks from setProgress, so the
        // stop-tracking callback is called by hand. That callback sets the media volume and speaks
        // a sample sentence.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Arrays.asList("This is an example of speech synthesis."), Phone.spoken());
        Phone.tap(screen.findViewById(R.id.save));
        // Save stores the slider's value under Volume.
        assertEquals(5, prefs.getInt("Volume", -1));

        // The media volume is set to 9 before the call so that the test can see the saved 5
        // applied during speech and 9 restored afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        Phone.call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Phone.waitForSpeech();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Phone.call(TelephonyManager.EXTRA_STATE_IDLE, null);
        Phone.awaitPlayback();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void statusBarNotificationFollowsTheSettingAndTheService() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Settings settings = settings();
        // Clicking the entry turns it on and posts notification 99 as an ongoing one with the
        // alerton icon.
        Phone.click(settings, "ShowStatusBarNotification");
        Notification shown = shadowOf(notifications).getNotification(99);
        assertEquals(R.drawable.alerton, shown.icon);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // With RepeatCount "0", playback ends after a single announcement, while the call is still
        // ringing.
        prefs.edit().putString("RepeatCount", "0").commit();
        Phone.call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Phone.awaitPlayback();
        assertEquals(R.drawable.alerton, shadowOf(notifications).getNotification(99).icon);
        Phone.call(TelephonyManager.EXTRA_STATE_IDLE, null);
        // When the call ends, the same notification is reposted with the alertoff icon.
        assertEquals(R.drawable.alertoff, shadowOf(notifications).getNotification(99).icon);

        // A second click turns the setting off and removes notification 99.
        Phone.click(settings, "ShowStatusBarNotification");
        assertNull(shadowOf(notifications).getNotification(99));
    }

    @Test
    public void errorLogIsSharedAsAFile() throws Exception {
        Settings settings = settings();
        Phone.click(settings, "SendErrorLog");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is shared as a file URI whose path ends in TalkingCallerID/Log.txt.
        assertEquals("file", log.getScheme());
        assertTrue(log.getPath().endsWith("/TalkingCallerID/Log.txt"));

        // Closing the log, clearing its file field and pointing external storage at a directory
        // the test never creates forces the path where no log file exists.
        MyLog.getInstance().close();
        Field file = MyLog.class.getDeclaredField("mDataFile");
        file.setAccessible(true);
        file.set(MyLog.getInstance(), null);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no-storage"));
        Phone.click(settings, "SendErrorLog");
        share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With no file, the share is still sent, but it carries no stream extra.
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void diagnoseReportsTheSpeechDataCheck() {
        Settings settings = settings();
        Phone.click(settings, "Diagnose");
        // Diagnose starts the speech engine's data check and handles the answer in its result.
        Intent check = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", check.getAction());
        shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertEquals("No issue found!", shadowOf(dialog()).getMessage());

        // A failed check shows a message that starts with the not-installed text; its positive
        // button starts the data install action.
        shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Text To Speech is not installed"));
        Phone.tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(app).getNextStartedActivity().getAction());

        // With checkActivities on, Robolectric throws on any start that no activity resolves, so
        // Diagnose must report the missing engine without receiving a result.
        shadowOf(app).checkActivities(true);
        Phone.click(settings, "Diagnose");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Text To Speech is not installed."));
    }

    @Test
    public void resetWritesTheDefaultsAndRestartsTheService() {
        // Non-default values are written first so that the reset is seen replacing them.
        prefs.edit().putString("RepeatCount", "0").putString("CallerIDMessage", "Hello").putInt("ToHours", 5).commit();
        Settings settings = settings();
        Phone.click(settings, "Reset");
        Phone.tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("3", prefs.getString("RepeatCount", null));
        assertEquals("Call from", prefs.getString("CallerIDMessage", null));
        // The defaults are a RepeatCount of "3", "Call from" as the message, 23 for ToHours and
        // the music stream's maximum for Volume.
        assertEquals(23, prefs.getInt("ToHours", -1));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), prefs.getInt("Volume", -1));
        assertRestarted();
        // After the reset, the service is restarted and the Settings screen finishes.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void languageAndProximityRestartTheServiceAndTakeEffect() throws Exception {
        Settings settings = settings();
        Phone.click(settings, "Language");
        // The item at index 3 is saved as the string "3", and the service restarts.
        shadowOf(dialog()).clickOnItem(3);
        Phone.idle();
        assertEquals("3", prefs.getString("Language", null));
        assertRestarted();
        // The engine is initialised again so that it reads the new Language value; index 3 maps to
        // Locale.FRANCE.
        TextToSpeakEngine.getInstance().initialize(app);
        assertEquals(Locale.FRANCE, TextToSpeakEngine.getInstance().getLocale());

        // Turning on the proximity check also restarts the service.
        Phone.click(settings, "ProximityCheckBox");
        assertTrue(prefs.getBoolean("ProximityCheckBox", false));
        assertRestarted();
        // The proximity sensor has a maximum range of 5, so the reading of 0 sent during speech is
        // under that range.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);
        Phone.addContact("John Smith", "5551234");
        Phone.call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        Phone.waitForSpeech();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        // The two-second pause gives the service time to handle the sensor reading before the call
        // ends.
        Thread.sleep(2000);
        Phone.call(TelephonyManager.EXTRA_STATE_IDLE, null);
        Phone.awaitPlayback();
        // Only one string is spoken in total after the near reading.
        assertEquals(1, Phone.spoken().size());
    }
}
