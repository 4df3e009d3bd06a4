/*
 * Shared helpers for the client: intent action and extra key names, reading the enterprise name,
 * building the intent that starts VoipService with the stored connection settings, testing two
 * permission bits, and producing an uppercase hex MD5 digest.
 */
package com.zaltero.wqzsClient.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zaltero.libvoip.VoipService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class utiRoutines {
    /**
     * This action is set on the service intent by constructVoipServiceIntent.
     */
    public static  final String ACTION_CONNECT = "com.zaltero.libvoip.CONNECT";

    public static final String JS_ACTION_INCOMING_CALL = "incomingCall";
    public static final String JS_ACTION_HANGUP_CALL = "hangupCall";
    public static final String JS_ACTION_ANSWER_CALL = "answerCall";

    /**
     * IncomingCallActivity reads the "caller" and "channel" keys with getStringExtra and
     * getIntExtra.
     */
    public static final String JS_EXTRA_CALLER         = "caller";
    public static final String JS_EXTRA_CALLEE       	= "callee";
    public static final String JS_EXTRA_CHANNEL        = "channel";
    public static final String JS_EXTRA_ACCEPT_OR_NOT  = "acceptOrNot";
    public static final String JS_EXTRA_IS_REMOTE_HANGUP = "isRemoteHangup";

    public static final String EXTRAS_SERVER = "extras_server";
    public static final String EXTRAS_SERVER_PORT = "extras_server_port";
    public static final String EXTRAS_ACCOUNT = "extras_account";
    public static final String EXTRAS_PASSWORD = "extras_password";
    public static final String EXTRAS_VOICE_PROMPT = "extras_voicePrompt";
    public static final String EXTRAS_NO_BT_DURING_PHONE_CALL = "extras_noBluetoothWhenPhoneCall";
    public static final String EXTRAS_DEFAULT_GROUP_ID = "extras_defaultautojoingroup";
    public static final String EXTRAS_CLIENT_NAME = "extras_client_name";

    public static String getEnterpriseName(Context context) {
        // This value is returned only when no preferences object is available; if prefs exist but
        // the key is missing, the second default string is returned instead.
        String enterpriseName = "缺省群组";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            enterpriseName = prefs.getString(Settings.PREF_ENTERPRISE_NAME,"根群组");
        }
        return enterpriseName;
    }

    /**
     * Reads account, password, server and port as strings, falling back to Settings defaults. It
     * copies them, plus three values from Settings, into extras under the EXTRAS_* keys. Nothing
     * is started here; the caller must pass the returned intent to startService.
     */
    public static Intent constructVoipServiceIntent(Context context){
        Intent it;
        Settings settings = Settings.getInstance(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String account = prefs.getString(Settings.PREF_ACCOUNT, Settings.DEFAULT_ACCOUNT);
        String password = prefs.getString(Settings.PREF_PASSWORD, Settings.DEFAULT_PASSWORD);
        String server = prefs.getString(Settings.PREF_SERVER, Settings.DEFAULT_SERVER);
        String port = prefs.getString(Settings.PREF_PORT, Settings.DEFAULT_PORT);

        it = new Intent(context, VoipService.class);
        it.putExtra(EXTRAS_SERVER, server);
        it.putExtra(EXTRAS_SERVER_PORT, port);
        it.putExtra(EXTRAS_ACCOUNT, account);
        it.putExtra(EXTRAS_PASSWORD, password);
        it.putExtra(EXTRAS_VOICE_PROMPT, settings.isVoicePromptEnabled());
        it.putExtra(EXTRAS_NO_BT_DURING_PHONE_CALL, settings.isForbiddenBluetoothDuringPhoneCall());
        // This carries -1 when no group id has been saved.
        it.putExtra(EXTRAS_DEFAULT_GROUP_ID, settings.getUserBelongingGroupId());
        it.putExtra(EXTRAS_CLIENT_NAME, "示例公司外勤助手客户端");
        it.setAction(ACTION_CONNECT);
        Log.i("wqzsClient","Login : starting service ... " + account + "@" + server);

        return it;
    }

    public static boolean hasJoinInPermission(int permission) {
        // Both bit 0x02 and bit 0x04 must be set: 6 and 7 give true, while 2 or 4 alone gives
        // false; other bits are ignored.
        return (permission & 0x02) != 0 && (permission & 0x04) != 0;
    }

    // algorithm
    public static String md5(String str) {
        String md5 = null;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // A null str throws NullPointerException here, and neither catch handles it.
            byte[] bytes = digest.digest(str.getBytes("UTF-8"));

            StringBuilder hexString = new StringBuilder(bytes.length*2);
            for (byte b:bytes){
                // Masking with 0xff maps a negative byte into 0-255, and %02x pads each byte to
                // two digits. So byte -1 gives "ff" and byte 5 gives "05", and the 16 MD5 bytes
                // give 32 characters.
                hexString.append(String.format("%02x",0xff&b));
            }

            md5 = hexString.toString().toUpperCase();

        } catch (UnsupportedEncodingException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        // md5 stays null when UTF-8 or MD5 is unavailable, because both catch blocks leave it
        // unset.
        return md5;
    }
}
