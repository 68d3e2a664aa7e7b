/*
 * Abstract message record: subclasses fill the five protected string fields and expose name, phone
 * number, prompt, type, message text and a repeat count.
 */
package com.weltatra.TalkingCallerIDPro;

public abstract class MessageInfo {

    protected String mType;
    protected String mPhoneNumber;
    protected String mPrompt;
    protected String mMessage;
    protected String mName;

    abstract String getName();

    abstract void setName(String name);

    abstract String getIncomingPhoneNumber();

    abstract String getPrompt();

    abstract String getType();

    abstract String getMessage();

    abstract int getRepeatCount();
}
