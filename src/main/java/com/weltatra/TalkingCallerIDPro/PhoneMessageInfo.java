/*
 * Builds the spoken announcement for an incoming call. The number is fixed at construction and the
 * name is set later. The prompt and repeat count are read from the MyPreferences singleton on each
 * call, so preference changes apply without rebuilding the object.
 */
package com.weltatra.TalkingCallerIDPro;

public class PhoneMessageInfo extends MessageInfo {
    public PhoneMessageInfo(String phoneNumber) {
        // "P" marks a call, as opposed to the "M" that SMSMessageInfo reports.
        mType = "P";
        mPhoneNumber = phoneNumber;
    }

    @Override
    public String getIncomingPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getMessage() {
        return getPrompt() + " " + getName();
    }

    @Override
    public String getPrompt() {
        return MyPreferences.getInstance().getCallerIdPrompt();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public int getRepeatCount() {
        return MyPreferences.getInstance().getPhoneRepeatCount();
    }
}
