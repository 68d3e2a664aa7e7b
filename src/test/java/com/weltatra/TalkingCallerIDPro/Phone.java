package com.weltatra.TalkingCallerIDPro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The phone's part in the tests: what Android does around the app, done through Robolectric. */
final class Phone {
    static PhoneCallService service;

    /** Sets up the host and clears the app's statics that outlive a test in the same sandbox. */
    static Application boot() {
        Application app = Start.host();
        MyPreferences.getInstance().init(app);
        MessageHolder.getInstance().setMessageInfo(null);
        PhoneStateReceiver.callState = PhoneStateReceiver.lastState = TelephonyManager.EXTRA_STATE_IDLE;
        PhoneStateReceiver.itDidRing = false;
        PhoneStateReceiver.mediaVolume = -1;
        service = null;
        // A phone rings at some volume; Robolectric starts the ring stream at 0.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        return app;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static long addContact(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.PhoneLookup.NUMBER, number);
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, values).getLastPathSegment());
    }

    /** Delivers a broadcast to the receivers that the manifest or the app registered. */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    static Intent phoneState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** A call changes state, and the services that the app asks for run. */
    static void call(String state, String number) {
        broadcast(phoneState(state, number));
        runServices();
    }

    /** SMS-DELIVER PDUs from 5551234 that read "Hi", and " there" as a long message's second part. */
    static final String PDU = "00040781551532F400006221614100000002C834";
    static final String PDU_THERE = "00040781551532F400006221614100000006203ABA2C2F03";

    static void sms(String... hex) {
        Object[] pdus = new Object[hex.length];
        for (int p = 0; p < hex.length; p++) {
            byte[] pdu = new byte[hex[p].length() / 2];
            for (int i = 0; i < pdu.length; i++) {
                pdu[i] = (byte) Integer.parseInt(hex[p].substring(2 * i, 2 * i + 2), 16);
            }
            pdus[p] = pdu;
        }
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
    }

    /** Moves the last battery reminder six minutes back, past the five minutes between two. */
    static void batteryReminderDue() throws Exception {
        Field last = PowerMonitorBroadcastReceiver.class.getDeclaredField("mLastReminderCalendar");
        last.setAccessible(true);
        Calendar sixMinutesAgo = Calendar.getInstance();
        sixMinutesAgo.add(Calendar.MINUTE, -6);
        last.set(null, sixMinutesAgo);
    }

    /** Stops, creates and starts PhoneCallService as the app asked, like Android would. */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) {
                service.onDestroy();
                service = null;
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PhoneCallService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Waits until every AsyncTask that the app started has finished. */
    static void awaitPlayback() throws Exception {
        FutureTask<Void> done = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get(60, TimeUnit.SECONDS);
    }

    static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
    }

    static void waitForSpeech() throws InterruptedException {
        for (int i = 0; i < 300 && spoken().isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    /** Builds the next activity that the given one started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view or a dialog's button and lets the screen handle it. */
    static void tap(View view) {
        view.performClick();
        idle();
    }

    /** Clicks a Settings entry as the user does, through the screen's list. */
    static void click(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }
}
