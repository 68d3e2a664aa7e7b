/*
 * Holds shared constants: two interval values and the application's display name.
 */
package com.weltatra.TalkingCallerIDPro;

public class MyConstants {
    public static final long ShortInterval = 10;
    public static final long LongInterval = 1000L;
    public static final String AppName = "Talking Caller ID +";
}
