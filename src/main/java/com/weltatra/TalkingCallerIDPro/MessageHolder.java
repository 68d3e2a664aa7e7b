/*
 * Lazily created single holder for one MessageInfo; setMessageInfo replaces the held value, and
 * getMessageInfo returns null until one is set.
 */
package com.weltatra.TalkingCallerIDPro;

public class MessageHolder {
    private static MessageHolder mMessageHolder;
    private MessageInfo mMessageInfo;

    private MessageHolder() {

    }

    public static MessageHolder getInstance() {
        if (mMessageHolder == null) {
            mMessageHolder = new MessageHolder();
        }

        return mMessageHolder;
    }

    public void setMessageInfo(MessageInfo messageInfo) {
        mMessageInfo = messageInfo;
    }

    public MessageInfo getMessageInfo() {
        return mMessageInfo;
    }
}
