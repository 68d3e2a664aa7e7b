/*
 * Robolectric tests of the rules that announcements depend on: working-hour windows, repeat
 * counts, wording options, do-not-speak matching, ringer and volume handling, when the receiver
 * starts the service, SMS bodies, custom-hour checks, battery reminders and locale choice. setUp
 * boots through Phone.boot and sets RepeatCount to "0", so a call speaks once unless a test raises
 * the count. Tests trigger the receivers through Phone broadcasts, or by calling a receiver
 * directly. They then read Phone.spoken, the audio shadow, shared preferences and MyPreferences.
 */
package com.weltatra.TalkingCallerIDPro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules that the jobs rest on, with their branches and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    Application app;
    AudioManager audio;
    SharedPreferences prefs;
    MyPreferences my = MyPreferences.getInstance();

    @Before
    public void setUp() {
        app = Phone.boot();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        prefs = Phone.prefs();
        // As the repeat test below shows, a RepeatCount of n gives 2n + 1 utterances, so "0" gives
        // exactly one.
        prefs.edit().putString("RepeatCount", "0").commit();
    }

    /** Rings from the number, lets the service speak once through and ends the call. */
    List<String> announce(String number) throws Exception {
        // Playback is awaited before the spoken list is read. The call is then ended so that the
        // next announce starts from the idle state.
        Phone.call(RINGING, number);
        Phone.awaitPlayback();
        List<String> spoken = Phone.spoken();
        Phone.call(IDLE, null);
        return spoken;
    }

    /**
     * The SMS receiver only queues the service, so the services are run and their playback is
     * awaited before any result is read.
     */
    void sms(String... pdus) throws Exception {
        Phone.sms(pdus);
        Phone.runServices();
        Phone.awaitPlayback();
    }

    @Test
    public void workingHoursWindows() {
        WorkingHours hours = new WorkingHours();
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // Window 0 always matches, window 1 is 9:00 until 17:00, and window 2 is the rest of the
        // day.
        assertTrue(hours.isWorkingHours(false, 0));
        assertEquals(hour >= 9 && hour < 17, hours.isWorkingHours(false, 1));
        assertEquals(hour >= 17 || hour < 9, hours.isWorkingHours(false, 2));

        // A custom range of hour:00 to hour:59 excludes both ends. For example, at 14:00 it gives
        // false, and at 14:30 it gives true.
        my.setFromHours(hour);
        my.setFromMinutes(0);
        my.setToHours(hour);
        my.setToMinutes(59);
        assertEquals(minute > 0 && minute < 59, hours.isWorkingHours(true, 2));
        // A custom range on the other half of the day excludes now, even with window 0, once
        // custom hours are on.
        my.setFromHours(hour < 12 ? 13 : 1);
        my.setToHours(hour < 12 ? 22 : 10);
        assertFalse(hours.isWorkingHours(true, 0));
    }

    @Test
    public void repeatCountSetsHowOftenCallsAndMessagesAreSpoken() throws Exception {
        prefs.edit().putString("RepeatCount", "1").commit();
        // An unknown number is read digit by digit. A RepeatCount of 1 speaks it 3 times, and a
        // count of 2 speaks it 5 times.
        assertEquals(Collections.nCopies(3, "Call from  5 5 5 9 9 9 9 "), announce("5559999"));
        prefs.edit().putString("RepeatCount", "2").commit();
        assertEquals(5, announce("5559999").size());

        prefs.edit().putBoolean("EnableSMSCallerID", true).putString("SMSRepeatCount", "1").commit();
        sms(Phone.PDU);
        // An SMSRepeatCount of 1 speaks the message twice; with a count of 3, nothing is in the
        // spoken list once playback has ended.
        assertEquals(Collections.nCopies(2, "Text Message from 5 5 5 1 2 3 4 .  . "), Phone.spoken());
        prefs.edit().putString("SMSRepeatCount", "3").commit();
        sms(Phone.PDU);
        assertEquals(Collections.emptyList(), Phone.spoken());
    }

    @Test
    public void announcementWordingFollowsNameAndNumberOptions() throws Exception {
        Phone.addContact("John Smith", "5551234");
        prefs.edit().putBoolean("SpeakNameAfter", true).commit();
        // SpeakNameAfter puts the contact's name before the message text.
        assertEquals(Arrays.asList("John Smith Call from  . "), announce("5551234"));
        prefs.edit().putBoolean("SpeakNameAfter", false).putBoolean("SpeakNameOnly", true).commit();
        // With SpeakNameOnly, a number with no contact is not spoken at all, and a "private"
        // number is spoken as "unavailable".
        assertEquals(Collections.emptyList(), announce("5559999"));
        assertEquals(Arrays.asList("Call from unavailable . "), announce("private"));
    }

    @Test
    public void doNotSpeakListMatchesWholeContactIds() {
        // Ids match only as whole entries: 34 is on the list, but 3, which is a prefix of 34, is
        // not.
        my.setDontSpeakContacts("12,34,");
        assertTrue(my.isDoNotSpeakContact(34));
        assertFalse(my.isDoNotSpeakContact(3));
        // An empty list matches no id, not even 0.
        my.setDontSpeakContacts("");
        assertFalse(my.isDoNotSpeakContact(0));
    }

    @Test
    public void silentOrVibratingPhoneSpeaksOnlyWithSpeakOnRingerOff() throws Exception {
        // In vibrate mode nothing is spoken unless SpeakOnRingerOff is on. Speaking leaves the
        // ringer in vibrate mode.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(Collections.emptyList(), announce("5559999"));
        prefs.edit().putBoolean("SpeakOnRingerOff", true).commit();
        assertEquals(1, announce("5559999").size());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void systemVolumeMirrorsTheRingLevel() throws Exception {
        // A RepeatCount of "3" keeps speech going long enough for the volume to be read while the
        // call still rings.
        prefs.edit().putBoolean("UseSystemVolume", true).putString("RepeatCount", "3").commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Phone.call(RINGING, "5559999");
        Phone.waitForSpeech();
        // The ring volume of 5 out of 7 is scaled onto the music range of 15: 15 × 5 / 7 is about
        // 10.71, which rounds to 11.
        assertEquals(Math.round(15 * 5 / 7f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Phone.call(IDLE, null);
        Phone.awaitPlayback();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    boolean ringStartsTheService() {
        // Only the broadcast is sent and the services are not run, so the queued start stays in
        // the queue for the check. The idle call then runs the services and empties it.
        Phone.broadcast(Phone.phoneState(RINGING, "5559999"));
        boolean started = shadowOf(app).getNextStartedService() != null;
        Phone.call(IDLE, null);
        return started;
    }

    @Test
    public void receiverSkipsCallWaitingCallsWithoutBluetoothAndWhenOff() {
        // A ring that arrives while a call is off-hook is call waiting, and it starts the service
        // only when SpeakCallWaiting is on.
        Phone.call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertFalse(ringStartsTheService());
        prefs.edit().putBoolean("SpeakCallWaiting", true).commit();
        Phone.call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(ringStartsTheService());

        // With TalkWhenBluetoothConnected on, a ring starts the service only while Bluetooth A2DP
        // is on.
        prefs.edit().putBoolean("TalkWhenBluetoothConnected", true).commit();
        assertFalse(ringStartsTheService());
        audio.setBluetoothA2dpOn(true);
        assertTrue(ringStartsTheService());

        // When AutoRestartService is off, no ring starts the service.
        prefs.edit().putBoolean("AutoRestartService", false).commit();
        assertFalse(ringStartsTheService());
    }

    @Test
    public void callEndRestoresRingerMusicVolumeAndAForcedSetting() {
        prefs.edit().putBoolean("TurnoffRinger", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // With TurnoffRinger on, ringing silences the ringer and forces SpeakOnRingerOff to true.
        Phone.broadcast(Phone.phoneState(RINGING, "5559999"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(prefs.getBoolean("SpeakOnRingerOff", false));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);

        // At idle, the ringer goes back to normal, the media volume returns to the 4 saved before
        // the ring rather than the 12 set during it, and the forced setting is cleared again.
        Phone.broadcast(Phone.phoneState(IDLE, null));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(prefs.getBoolean("SpeakOnRingerOff", true));
    }

    @Test
    public void smsBodyIsSpokenWithTheOptionAndNeverDuringACall() throws Exception {
        prefs.edit().putBoolean("EnableSMSCallerID", true).putString("SMSRepeatCount", "0")
                .putBoolean("SpeakTextMsg", true).commit();
        sms(Phone.PDU);
        assertEquals(Arrays.asList("Text Message from 5 5 5 1 2 3 4 .  Hi . "), Phone.spoken());
        // A message that arrives in two parts is joined before it is spoken, as the expected text
        // shows.
        sms(Phone.PDU, Phone.PDU_THERE);
        assertEquals(Arrays.asList("Text Message from 5 5 5 1 2 3 4 .  Hi there . "), Phone.spoken());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone reports an off-hook call, an incoming SMS queues no service start.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Phone.sms(Phone.PDU);
        assertNull(shadowOf(app).getNextStartedService());
    }

    void assertRangeRejected(int fromHour, int fromMinute, int toHour, int toMinute) {
        ShadowAlertDialog.reset();
        // Each check builds a fresh screen, so the pickers start from the screen's own values.
        CustomizeHoursActivity screen = Robolectric.buildActivity(CustomizeHoursActivity.class).setup().get();
        TimePicker from = screen.findViewById(R.id.timePicker1);
        TimePicker to = screen.findViewById(R.id.timePicker2);
        from.setCurrentHour(fromHour);
        from.setCurrentMinute(fromMinute);
        to.setCurrentHour(toHour);
        to.setCurrentMinute(toMinute);
        Phone.tap(screen.findViewById(R.id.done2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incorrect time range, please fix it and try again.", shadowOf(dialog).getMessage());
        assertFalse(screen.isFinishing());
        // A rejected range leaves the screen open and the stored end hour at its default of 23.
        assertEquals(23, my.getToHours());
    }

    @Test
    public void customHoursRejectAnEndThatIsNotAfterTheStart() {
        // Both an end before the start and an end equal to the start are rejected.
        assertRangeRejected(10, 30, 9, 45);
        assertRangeRejected(10, 30, 10, 30);
    }

    void battery(int level) throws Exception {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
        // The receiver is called directly with a level out of a scale of 100, so no registration
        // is needed.
        new PowerMonitorBroadcastReceiver().onReceive(app, intent);
        Phone.awaitPlayback();
    }

    @Test
    public void batteryReminderNeedsALevelUnderTheThresholdAndFiveMinutesBetween() throws Exception {
        my.setIsBatteryHealthEnabled(true);
        my.setBatteryHealthLevel(20);
        // Moving the last reminder back lets the first low reading speak.
        Phone.batteryReminderDue();
        // A level equal to the threshold of 20 is not under it, so nothing is spoken. A level of
        // 19 speaks the default prompt.
        battery(20);
        assertEquals(Collections.emptyList(), Phone.spoken());
        battery(19);
        assertEquals(Arrays.asList("Please charge your phone"), Phone.spoken());
        // A level of 5 speaks nothing new, because the five minutes since the last reminder have
        // not passed.
        battery(5);
        assertEquals(1, Phone.spoken().size());
    }

    @Test
    public void localeFollowsTheLanguageIndexAndFallsBackToUsEnglish() {
        TextToSpeakEngine engine = TextToSpeakEngine.getInstance();
        engine.initialize(app);
        // With no Language value saved, the locale is Locale.US.
        assertEquals(Locale.US, engine.getLocale());
        prefs.edit().putString("Language", "16").commit();
        // Index "16" gives Hindi for India, and the new value is read without the engine being
        // initialised again.
        assertEquals(new Locale("hi", "IN"), engine.getLocale());
    }
}
