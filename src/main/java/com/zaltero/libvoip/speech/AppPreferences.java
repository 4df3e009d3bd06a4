package com.zaltero.libvoip.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Represents and manages persisting and retrieving application preferences. These
 * preferences include the certificate password, the certificate path and the
 * first-run flag.
 */
public class AppPreferences {

    /**
     * This is used when no flag is stored, so a fresh install reads as first run.
     */
    public static final Boolean DEFAULT_FIRST_RUN = true;

    private final SharedPreferences preferences;

    /**
     * All instances read and write the same private preference file, so separate open() calls
     * share values.
     */
    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences("ISRAndoidSdk_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Open the application preferences for reading or writing.
     */
    public static AppPreferences open(Context context) {
        return new AppPreferences(context);
    }

    /**
     * Set and store the path to the sip certificate. Use {@link AppPreferences#readCertificate()} to retrieve
     * the certificate data as a byte array later.
     *
     * @param path The path where the certificate is found on the filesystem
     */
    public void setCertificatePath(String path) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_certificatePath", path);
        // apply() updates the in-memory value at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Store whether this is the first run.
     *
     * @param firstRun The first-run flag
     */
    public void setFirstRun(boolean firstRun) {
        preferences.edit().putBoolean("pref_firstRun", firstRun).apply();
    }

    /**
     * Retrieve the certificate data as a byte array pointed to by the path stored in any previous calls
     * to {@link #setCertificatePath(String)}.
     * @return The certificate bytes.
     */
    public byte[] readCertificate() {
        // Returns null when the file can't be opened or read.
        FileInputStream fis;
        try {
            fis = new FileInputStream(preferences.getString("pref_certificatePath", ""));
            byte[] data = new byte[fis.available()];
            fis.read(data);
            return data;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getCertificatePassword() {
        // Returns an empty string when no password is stored.
        return preferences.getString("pref_certificatePassword", "");
    }

    public boolean isFirstRun() {
        boolean firstRun = preferences.getBoolean("pref_firstRun", DEFAULT_FIRST_RUN);
        Log.i("ISRAndroidSDK", "Connection : isFirstRun = " + firstRun);
        return firstRun;
    }
}
