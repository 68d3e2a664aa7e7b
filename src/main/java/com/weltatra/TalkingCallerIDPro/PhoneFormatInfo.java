/*
 * Holds a country, a format string and a phone number length, each set once by the constructor and
 * returned by getters; no setters exist.
 */
package com.weltatra.TalkingCallerIDPro;

public class PhoneFormatInfo
{
  private String mCountry = "";
  private String mFormat = "";
  private int mPhoneNumberLength = 0;
  
  public PhoneFormatInfo(String Country, String Format, int PhoneNumberLength)
  {
    this.mCountry = Country;
    this.mFormat = Format;
    this.mPhoneNumberLength = PhoneNumberLength;
  }
  
  public String getCountry()
  {
    return this.mCountry;
  }
  
  public String getFormat()
  {
    return this.mFormat;
  }
  
  public int getPhoneFormatLength()
  {
    return this.mPhoneNumberLength;
  }
}
