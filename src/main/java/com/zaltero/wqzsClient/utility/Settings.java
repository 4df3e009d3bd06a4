/*
 * Reads and writes app settings in the default SharedPreferences. It also holds the preference
 * keys and defaults that other code uses when it reads the same store directly. Each getter falls
 * back to a default here when its key is absent. The group-id setter writes synchronously with
 * commit.
 */
package com.zaltero.wqzsClient.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class Settings {
	// @formatter:off
	private static final String PREF_BT_AUTO_CONNECT       	= "pre_btautoconnect";
	private static final String PREF_BT_ADDRESS            	= "pre_btaddress";

	private static final String PREF_BT_SPP_ENABLED        	= "BtSppEnabled";

	private static final String PREF_VOICE_PROMPT_ENABLED       	= "voicePrompt";
	private static final String PREF_MUTE_WHEN_PLAY_ENABLED     	= "muteWhenPlay";
	private static final String PREF_NO_BT_WHEN_PHONE_CALL      	= "phoneCallNotUseBluetooth";

	public static final String  PREF_FIRST_RUN             	= "firstRun";
	public static final Boolean DEFAULT_FIRST_RUN          	= true;
	
	// account
	public static final String  PREF_SERVER     			= "host";
	/**
	 * Port values are stored and read as strings, so DEFAULT_PORT is a string as well.
	 */
	public static final String  PREF_PORT               	= "port";
	public static final String  PREF_ACCOUNT            	= "account";
	public static final String  PREF_PASSWORD           	= "password";

	public static final String DEFAULT_ACCOUNT = "account";
	public static final String DEFAULT_PASSWORD = "000000";
	public static final String DEFAULT_PORT = "9080";
	public static final String DEFAULT_SERVER = "203.0.113.10";
	public static final String DEFAULT_GROUP_VOICE_HOST = "203.0.113.10";
	public static final String DEFAULT_GROUP_VOICE_PORT = "12536";

	// algorithm
	public static final String  PREF_THRESHOLD         		= "vadThreshold";
	public static final int     DEFAULT_THRESHOLD      		= 76;

	public static final String  PREF_AMPLITUDE_BOOST       = "boost";
	public static final int     DEFAULT_AMPLITUDE_BOOST        = 50;

	public static final String  PREF_PTT_SOUND             = "ptt_sound";
	public static final boolean DEFAULT_PTT_SOUND          = false;

	public static final String  PREF_AUTO_START      	   = "autoStart";
	public static final Boolean DEFAULT_AUTO_START   	   = true;

	public static final String  PREF_PUSH_KEY              = "mappedPttKeyCode";
	/**
	 * This Integer unboxes to -1 in getPushToTalkKey, which returns -1 until a key code has been
	 * stored.
	 */
	public static final Integer DEFAULT_PUSH_KEY           = -1;

	public static final String  PREF_ENTERPRISE_NAME = "enterprise_name";

	public static final String  PREF_USER_BELONGING_GROUP_ID = "userBelongingGroup";
	/**
	 * This -1 is returned until a group id is saved; the setter never stores values below 1, so
	 * once an id is saved, this default is never seen again.
	 */
	public static final int     DEFAULT_USER_BELONGING_GROUP_ID = -1;

	public static final String PREF_CERT = "certificatePath";
	public static final String PREF_CERT_PASSWORD = "certificatePassword";

	public static final String PREF_GROUP_VOICE_HOST = "groupVoiceHost";
	public static final String PREF_GROUP_VOICE_PORT = "groupVoicePort";
	// @formatter:on

	/**
	 * @return a new instance backed by the default shared preferences
	 */
	public static Settings getInstance(Context context) {
		// Each call builds a new wrapper, but every wrapper reads the same default preferences
		// store, so values set through one are visible through another.
		return new Settings(context);
	}

	private final SharedPreferences preferences;

	private Settings(Context ctx) {
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public int getPushToTalkKey() {
		return preferences.getInt(PREF_PUSH_KEY, DEFAULT_PUSH_KEY);
	}

	public int getUserBelongingGroupId() {
        int id = preferences.getInt(PREF_USER_BELONGING_GROUP_ID, DEFAULT_USER_BELONGING_GROUP_ID);
        Log.v("wqzsClient","Group : get userBelongingGroupId " + id);
        return id;
    }

	public void setUserBelongingGroupId(int newid){
        // Zero and negative ids are ignored, so setUserBelongingGroupId(0) leaves the previously
        // saved id in place; a saved group cannot be cleared through this method.
        if (newid > 0) {
            // commit writes the change to disk before returning, blocking the calling thread until
            // the write completes.
            preferences.edit().putInt(PREF_USER_BELONGING_GROUP_ID, newid).commit();
            Log.v("wqzsClient","Group : save userBelongingGroupId " + newid);
        }
    }

	public boolean isPttSoundEnabled() {
		return preferences.getBoolean(PREF_PTT_SOUND, DEFAULT_PTT_SOUND);
	}

	public boolean isBtSppEnabled() {
		// SPP defaults to enabled, while the other boolean flags in this class default to false.
		return preferences.getBoolean(PREF_BT_SPP_ENABLED, true);
	}

	public boolean isVoicePromptEnabled() {
		return preferences.getBoolean(PREF_VOICE_PROMPT_ENABLED,false);
	}

	public boolean isMuteWhenPlayEnabled() {
		return preferences.getBoolean(PREF_MUTE_WHEN_PLAY_ENABLED,false);
	}

	public boolean isForbiddenBluetoothDuringPhoneCall() {
		return preferences.getBoolean(PREF_NO_BT_WHEN_PHONE_CALL,false);
	}

}
