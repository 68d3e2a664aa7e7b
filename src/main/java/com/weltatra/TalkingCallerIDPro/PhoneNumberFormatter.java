/*
 * Turns a phone number into text spoken digit by digit. PhoneNumberUtils strips the separators,
 * each remaining character becomes its own string, and every character is followed by a space. One
 * shared instance is created lazily through Instance(), and Init stores a Context on it.
 */
package com.weltatra.TalkingCallerIDPro;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.util.Hashtable;

public class PhoneNumberFormatter {

    private static PhoneNumberFormatter mPhoneNumberFormatter;
    /**
     * Maps a region code to its PhoneFormatInfo; the constructor fills in US, GB and CA.
     */
    private Hashtable<String,PhoneFormatInfo>  mPhoneFormats = new Hashtable<String,PhoneFormatInfo>();
    private Context mContext;

    public PhoneNumberFormatter()
    {
        mPhoneFormats.put("US", new PhoneFormatInfo("US","%s %s %s. %s %s %s. %s %s %s %s.", 10));
        mPhoneFormats.put("GB", new PhoneFormatInfo("GB","%s%s%s%s%s. %s%s%s%s%s%s.", 11));
        mPhoneFormats.put("CA", new PhoneFormatInfo("CA","%s %s %s. %s %s %s. %s %s %s %s.", 10));
    }

    public static PhoneNumberFormatter Instance() {
        // Created on the first call and returned unchanged on every later call.
        if (mPhoneNumberFormatter == null) mPhoneNumberFormatter = new PhoneNumberFormatter();
        return mPhoneNumberFormatter;
    }

    public void Init(Context context) {
        mContext = context;
    }

    /**
     * Produces an array the same length as the input, each slot holding a one-character String.
     */
    private Object[] toArray(char[] separatedArray) {
        Object[] array = new Object[separatedArray.length];
        int k = 0;
        for (char element: separatedArray) {
            array[k++] = String.valueOf(element);
        }
        return array;
    }

    public String format(String phoneNumber) {
        Object[] formatArray = toArray(PhoneNumberUtils.stripSeparators(phoneNumber).toCharArray());

        // Speak the number digit by digit
        String formattedNumber = "";
        // For example, "(555) 123-4567" strips to "5551234567" and yields "5 5 5 1 2 3 4 5 6 7 "
        // with a trailing space; an empty number yields "".
        for(Object ch: formatArray) {
            formattedNumber += ch + " ";
        }
        return formattedNumber;

    }

}
