/*
 * Wraps one TextToSpeech instance in a lazily created singleton. initialize creates the engine,
 * and the engine later calls onInit, which records its language and calls setLanguage. setLanguage
 * is the only place that sets mIsInitialized to true. Each speak method applies the selected
 * locale again, queues the text with QUEUE_ADD, and blocks its caller, polling isSpeaking every
 * 100 ms until speech ends. getLocale turns the stored "Language" index into a Locale.
 */
package com.weltatra.TalkingCallerIDPro;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeakEngine implements TextToSpeech.OnInitListener
{
	private static TextToSpeakEngine instance = null;
    private TextToSpeech mTextToSpeech;
    private Context mContext;
    private Locale mDefaultLanguage;
    private boolean mIsInitialized;
    
    
    private TextToSpeakEngine()
    {
    	
    }
    
    
    /**
     * Returns null on platform levels below DONUT, so callers must check for null before use.
     */
    public static TextToSpeakEngine getInstance()
    {
       if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.DONUT)
    	{
    		MyLog.getInstance().WriteLog("ERROR ANDROID OS IS NOT SUPPORTED: "+ String.valueOf(android.os.Build.VERSION.SDK_INT) + "**POTENTIAL ISSUE**");
    		return null;
    	}
    	
       if(instance==null)
       {
           instance = new TextToSpeakEngine();
       }
       return instance;
    }
    
    public void onInit(int status) 
    {
    	// A failed status leaves the flag false and mDefaultLanguage unset.
    	mIsInitialized = false;
    	if(status==TextToSpeech.SUCCESS)
    	{
    		// Remembers the engine's own language, which getLocale falls back to when the stored
    		// index matches no case.
    		mDefaultLanguage = mTextToSpeech.getLanguage();
    		setLanguage();
    	}
    }
    
    /**
     * Must run before any speak call. Until then mTextToSpeech is null, and the resulting
     * exception in a speak method is caught and logged.
     */
    public void initialize(Context con)
    {
    	try
    	{
    		mIsInitialized = false;
    		mContext = con;
    		// The constructor returns before the engine is ready. onInit is called later with the
    		// status.
    		mTextToSpeech = new TextToSpeech(con, this);
    	}
    	catch(Exception exp)
    	{
    		MyLog.getInstance().WriteLog("Failed to creat TextToSpeech instance. "+ exp.getMessage() );
    	}
    }
    
    /**
     * Logs when setup has not finished but still tries to speak. Calling setLanguage on each call
     * picks up a language changed in the settings since the last call.
     */
    public void speak(String value,HashMap<String, String> hashmap)
    {
    	try
        {
        	if(!mIsInitialized)
        		MyLog.getInstance().WriteLog("Text to speech did not get initialized.**POTENTIAL ISSUE**");
        	
        	setLanguage();
        	
        	mTextToSpeech.speak(value, TextToSpeech.QUEUE_ADD, hashmap);
        	
        	// The thread waits here until isSpeaking is false. An interrupt during the sleep ends
        	// the wait through the catch.
        	while(mTextToSpeech.isSpeaking())
        	{
        		Thread.sleep(100);
        	}
        }
        catch(Exception exp)
        {
        	MyLog.getInstance().WriteLog("Text to speech error. "+ exp.getMessage() );
        }
    }
    
    /**
     * Works the same way as speak, but without the log line for an engine that is not yet set up.
     */
    public void speakSync(String value,HashMap<String, String> hashmap)
    {
    	try
        {
        	setLanguage();
        	mTextToSpeech.speak(value, TextToSpeech.QUEUE_ADD, hashmap);
        	while(mTextToSpeech.isSpeaking())
        	{
        		Thread.sleep(100);
        	}
        }
        catch(Exception exp)
        {
        	MyLog.getInstance().WriteLog("speakSync() TextToSpeech Error: "+ exp.getMessage() + "**POTENTIAL ISSUE**");
        }
    }
    
    public TextToSpeech Speech()
    {
    	return mTextToSpeech;
    }
    
    public void shutdown()
    {
    		if(mTextToSpeech!=null)
    		{
    			// Shut down even before onInit ran, so the engine binding is released.
    			mTextToSpeech.shutdown();
    			mIsInitialized = false;
    		}
    }
    
    /**
     * stop is skipped until setLanguage has succeeded at least once.
     */
    public void stop()
    {
    	if(mTextToSpeech!=null)
    	{
    		if(mIsInitialized)
    			mTextToSpeech.stop();
    	}
    }
    
    /**
     * Either branch marks the engine ready. An unsupported locale or one missing data gets US
     * English instead.
     */
    private void setLanguage()
    {
    	Locale loc = getLocale();
    	try
    	{
    		int langAvail = mTextToSpeech.setLanguage(loc);
        	if ((langAvail == TextToSpeech.LANG_MISSING_DATA)||(langAvail == TextToSpeech.LANG_NOT_SUPPORTED))
        		
        	{
        		// fall back to US English when the chosen language is unavailable
        		mTextToSpeech.setLanguage(Locale.US);
        		mIsInitialized = true;
        	} 
        	else
        	{
        		mIsInitialized = true;        		
        	}
    	}
    	catch(Exception exp)
    	{
    		// Any exception here shuts the old instance down and starts a new TextToSpeech
    		// instance. Its onInit then runs setLanguage again.
    		if(mTextToSpeech!=null)
    			mTextToSpeech.shutdown();
    		// A new engine replaces the old one. Its onInit later calls setLanguage again, so this
    		// path can repeat if the failure persists.
    		initialize(mContext);
    		MyLog.getInstance().WriteLog("Failed to initialize TextToSpeech engine:" + exp.getMessage() +" **POTENTIAL ISSUE**");
    	}
    }
    
    /**
     * Works the same way as speak, including the log line for an engine that is not yet set up.
     */
    public void speakNumber(String value,HashMap<String, String> hashmap)
    {
    	try
        {
        	if(!mIsInitialized)
        		MyLog.getInstance().WriteLog("Text to speech did not get initialized.**POTENTIAL ISSUE**");
        	
        	setLanguage();
        	mTextToSpeech.speak(value, TextToSpeech.QUEUE_ADD, hashmap);
        	while(mTextToSpeech.isSpeaking())
        	{
        		Thread.sleep(100);
        	}
        }
        catch(Exception exp)
        {
        	MyLog.getInstance().WriteLog("Text to speech error. "+ exp.getMessage() );
        }
    }
    /**
     * Indexes 0 to 17 each select a fixed locale. The default "-1", or any other index without a
     * case, keeps mDefaultLanguage. A stored value that is not numeric throws
     * NumberFormatException before setLanguage's try block.
     */
    public Locale getLocale()
    {
        Locale myLocale = mDefaultLanguage;
        String lang = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Language","-1");
     	int value = Integer.parseInt(lang);
     	switch(value)
    	{
    		case 0:
    			myLocale = Locale.US;
    			break;
    		case 1:
    			myLocale = Locale.UK;
    			break;
    		case 2:
    			myLocale = Locale.CHINA;
    			break;
    		case 3:
    			myLocale = Locale.FRANCE;
    			break;
    		case 4:
    			myLocale = Locale.GERMANY;
    			break;
    		case 5:
    			myLocale = Locale.ITALY;
    			break;
    		case 6:
    			myLocale = Locale.JAPAN;
    			break;
    		case 7:
    			myLocale = Locale.KOREA;
    			break;
    		case 8:
    			myLocale = new Locale("spa","MEX");
    			break;
    		case 9:
    			myLocale = new Locale("spa","ESP");
    			break;
    		case 10:
    			myLocale = new Locale("spa","USA");
    			break;
    		case 11:
    			myLocale = new Locale("nld","NLD");
    			break;
    		case 12:
    			myLocale = new Locale("eng","IND");
    			break; 
    		case 13:
    			myLocale = new Locale("pol","POL");
    			break;
    		case 14:
    			myLocale = new Locale("por","BRA");
    			break;  
    		case 15:
    			myLocale = new Locale("rus","RUS");
    			break; 
    		case 16:
    			myLocale = new Locale("hi","IN");
    			break;    
    		case 17:
    			myLocale = new Locale("ind","IDN");
    			break; 
    		
    	}  
    	
    	// The result is null only when no case matched and onInit never recorded a default. US
    	// English covers that case.
    	if(myLocale==null)
    		myLocale = Locale.US;
    	return myLocale;    	
    }


}
