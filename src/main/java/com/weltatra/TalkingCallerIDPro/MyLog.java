/*
 * Appends diagnostic lines to a text log on external storage and shares that log through a send
 * intent. One eagerly created instance holds the open writer, the file, a context and a session
 * GUID. WriteLog, WritePreference and ReportError each open the file on first use through initLog,
 * and close releases the writer so the next write reopens it. setContext must be called before
 * WritePreference, getAppVersion or ReportError can use the context, and it also initialises
 * MyPreferences. When storage is not writable, writes are silently dropped.
 */
package com.weltatra.TalkingCallerIDPro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class MyLog {
    /**
     * Created at class load, so getInstance needs no null check, and every caller shares the same
     * writer and GUID.
     */
    private static MyLog mLog = new MyLog();

    private File mDataFile;
    private FileWriter mWriter;
    private Context mContext;
    private UUID mGuid;

    private MyLog() {
        // A random GUID prefixes each line, so lines from this instance can be told apart from
        // other runs in the same file; setGuid can replace it.
        mGuid = UUID.randomUUID();
    }

    public static MyLog getInstance() {
        return mLog;
    }

    /**
     * Leaves mWriter null when storage is unwritable or any step throws, which makes the write
     * methods do nothing.
     */
    private void initLog() {
        File SDCardRoot = Environment.getExternalStorageDirectory();

        if (SDCardRoot.canWrite()) {
            try {
                if (SDCardRoot.canWrite()) {
                    File writeDirectory = new File(SDCardRoot + "/TalkingCallerID");
                    // If the folder already exists, mkdir returns false and the code carries on
                    // with it.
                    writeDirectory.mkdir();

                    mDataFile = new File(writeDirectory, "Log.txt");

                    // start a fresh log once the file grows too large
                    if (mDataFile.length() > 128000) {
                        mDataFile.delete();
                        mDataFile = new File(writeDirectory, "Log.txt");
                    }

                    // Append mode keeps earlier entries until the size check above starts a new
                    // file.
                    mWriter = new FileWriter(mDataFile, true);
                }
            } catch (Exception ex) {

            }
        }
    }

    public void WriteLog(String value) {
        if (mWriter == null) {
            initLog();
        }

        Date today = new Date();
        // Each line reads GUID, message, then the current date, separated by spaces.
        String msg = mGuid.toString() + " " + value + " " + today.toString();

        try {
            if (mWriter != null) {
                mWriter.append(msg).append("\n");
                mWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void WritePreference(boolean adpBluetoothOn, boolean scoBluetoothOn, int ringerVolume, int musicVolume) {
        if (mWriter == null) {
            initLog();
        }

        Date today = new Date();
        StringBuilder prefs = new StringBuilder();
        // Needs mContext from setContext; the default shared preferences are read directly by key
        // below.
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        prefs.append("**********************Preference Start******************\r\n");
        prefs.append("GUID=" + mGuid.toString() + "\r\n");
        prefs.append("Date=" + today.toString() + "\r\n");
        prefs.append("Is App On=" + String.valueOf(MyPreferences.getInstance().isAutoRestartServiceOn()) + "\r\n");
        prefs.append("App Version=" + getAppVersion() + "\r\n");
        prefs.append("Android Version=" + android.os.Build.VERSION.SDK + "\r\n");
        prefs.append("Use System Volume=" + String.valueOf(MyPreferences.getInstance().isUseSystemVolume()) + "\r\n");
        // Music volume comes from the stored "Volume" key and falls back to the passed
        // musicVolume, while the ringer line uses the passed value as is.
        prefs.append("Music Volume=" + String.valueOf(defaultPref.getInt("Volume", musicVolume)) + "\r\n");
        prefs.append("RingerVolume=" + String.valueOf(ringerVolume) + "\r\n");
        prefs.append("SpeakOnRingerOff=" + String.valueOf(defaultPref.getBoolean("SpeakOnRingerOff", false)) + "\r\n");
        prefs.append("RepeatCount=" + defaultPref.getString("RepeatCount", "1") + "\r\n");
        prefs.append("PlaybackInterval=" + defaultPref.getString("PlaybackInterval", "2") + "\r\n");
        prefs.append("WorkingHours=" + defaultPref.getString("WorkingHours", "0") + "\r\n");
        prefs.append("Language=" + defaultPref.getString("Language", "0") + "\r\n");
        prefs.append("SpeakNameOnly=" + String.valueOf(defaultPref.getBoolean("SpeakNameOnly", false)) + "\r\n");
        prefs.append("TalkWhenBluetoothConnected=" + String.valueOf(defaultPref.getBoolean("TalkWhenBluetoothConnected", false)) + "\r\n");
        prefs.append("ProximityCheckBox=" + String.valueOf(defaultPref.getBoolean("ProximityCheckBox", false)) + "\r\n");
        prefs.append("SpeakCallWaiting=" + String.valueOf(defaultPref.getBoolean("SpeakCallWaiting", false)) + "\r\n");
        prefs.append("TurnoffRinger=" + String.valueOf(defaultPref.getBoolean("TurnoffRinger", false)) + "\r\n");
        prefs.append("ShowStatusBarNotification=" + String.valueOf(defaultPref.getBoolean("ShowStatusBarNotification", false)) + "\r\n");
        prefs.append("CallerIDMessage=" + defaultPref.getString("CallerIDMessage", " ") + "\r\n");
        prefs.append("ADPBluetoothOn=" + String.valueOf(adpBluetoothOn) + "\r\n");
        prefs.append("SCOBluetoothOn=" + String.valueOf(scoBluetoothOn) + "\r\n");
        prefs.append("SMSCallerID=" + String.valueOf(defaultPref.getBoolean("EnableSMSCallerID", false)) + "\r\n");

        prefs.append("SpeakTextMsg=" + String.valueOf(defaultPref.getBoolean("SpeakTextMsg", false)) + "\r\n");
        prefs.append("UseCustomHours" + String.valueOf(defaultPref.getBoolean("UseCustomHours", false)) + "\r\n");
        prefs.append("UseSystemVolume" + String.valueOf(defaultPref.getBoolean("UseSystemVolume", false)) + "\r\n");
        prefs.append("FromHours" + String.valueOf(defaultPref.getInt("FromHours", 0)) + "\r\n");
        prefs.append("FromMins" + String.valueOf(defaultPref.getInt("FromMins", 0)) + "\r\n");
        prefs.append("ToHours" + String.valueOf(defaultPref.getInt("ToHours", 0)) + "\r\n");
        prefs.append("ToMins" + String.valueOf(defaultPref.getInt("ToMins", 0)) + "\r\n");

        prefs.append("**********************Preference End******************\r\n");

        try {
            if (mWriter != null) {
                // The block uses CRLF line breaks and ends with one extra, unlike WriteLog's
                // single LF per line.
                mWriter.append(prefs.toString()).append("\r\n");
                mWriter.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "v" plus the package's versionName, or an empty string when there is no context or
     * the package lookup fails.
     */
    private String getAppVersion() {
        String versionName = "";

        if (mContext != null) {
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                versionName = "v" + pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionName;
    }

    /**
     * Also initialises MyPreferences, so WritePreference's MyPreferences reads work after this
     * call.
     */
    public void setContext(Context con) {
        mContext = con;

        MyPreferences.getInstance().init(mContext);
    }

    /**
     * Nulling the writer lets the next write call reopen the file through initLog.
     */
    public void close() {
        if (mWriter != null) {
            try {
                mWriter.close();
                mWriter = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the log first if needed so the file can be attached; mContext must already be set by
     * setContext, since startActivity is called on it.
     */
    public void ReportError() {

        if (mDataFile == null) {
            initLog();
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // NEW_TASK is required for startActivity when the stored context is not an Activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        shareIntent.setType("application/txt");
        // Without a writable log there is no file to attach; the message is still sent.
        if (mDataFile != null)
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mDataFile.getAbsolutePath()));
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Talking Caller ID Plus - Issue");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "[Enter brief description of the problem]");

        mContext.startActivity(shareIntent);
    }

    public void setGuid(UUID guid) {
        mGuid = guid;
    }
}
