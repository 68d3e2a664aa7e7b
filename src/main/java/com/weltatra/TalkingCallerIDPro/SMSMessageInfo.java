/*
 * Builds the spoken announcement for an incoming text message from a prompt, the sender's name and
 * optionally the message body. Whether the body is read out, which prompt is used and how often it
 * repeats are read from MyPreferences each time they are asked for.
 */
package com.weltatra.TalkingCallerIDPro;

public class SMSMessageInfo extends MessageInfo {

    private String mSMSMessage = "";

    public SMSMessageInfo(String phoneNumber,String smsMessage) {
        mPhoneNumber = phoneNumber;
        mSMSMessage = smsMessage;
    }

    @Override
    public String getIncomingPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String getType() {
        // Returned as a literal rather than through mType, unlike PhoneMessageInfo.
        return "M";
    }

    @Override
    public String getMessage() {
        String message = "";
        // With prompt "Message from" and name "Sam", this gives "Message from Sam. " when the body
        // is off, and "Message from Sam.  " followed by the body (two spaces) when it is on.
        if (MyPreferences.getInstance().isSpeakSMSMessage() == false)
            message = getPrompt() + " " + getName() + ". ";
        else
            message = getPrompt() + " " + getName() + ".  " + mSMSMessage;

        return message;
    }

    @Override
    public String getPrompt() {
        return MyPreferences.getInstance().getSMSCallerIDMessage();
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
        return MyPreferences.getInstance().getSMSRepeatCount();
    }
}
