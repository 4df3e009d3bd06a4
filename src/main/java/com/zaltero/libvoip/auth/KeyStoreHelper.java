/*
 * Keeps a BKS key store in the app's private files under one fixed name. It loads the store, or
 * gives an empty one when the file is absent, saves it back, and reports the store's type and
 * path.
 */
package com.zaltero.libvoip.auth;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreHelper {

	public static String getKeyStoreType() {
		return "BKS";
	}

	public static KeyStore loadKeyStore(Context ctx) 
			throws IOException, KeyStoreException, 
					NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStore.getInstance("BKS");
		
		try {
			FileInputStream fin = ctx.openFileInput("isr-store.bks");
	        keyStore.load(fin, "".toCharArray());
	        fin.close();
		} catch (FileNotFoundException e) {
			// A missing file is not an error: load(null, null) initialises an empty store, so a
			// first run gets a usable store that saveKeyStore can later write.
			keyStore.load(null, null);
		}
		
		return keyStore;
	}

	public static void saveKeyStore(Context ctx, KeyStore keyStore) 
			throws IOException, KeyStoreException, 
			NoSuchAlgorithmException, CertificateException {
		// MODE_PRIVATE replaces any existing file with the full current contents of the store.
		FileOutputStream fos = ctx.openFileOutput("isr-store.bks", Context.MODE_PRIVATE);
		keyStore.store(fos, "".toCharArray());
		fos.close();
	}

	public static String getStorePassword() {
		return "";
	}

	public static String getStorePath(Context ctx) {
		File f = new File(ctx.getFilesDir(), "isr-store.bks");
		if (f.exists()) {
			return f.getAbsolutePath(); 
		} else {
			Log.e("ISRAndroidSDK", "Connection : " + f + " NOT exist");
		}
		// Returns null rather than a path until the file exists; loadKeyStore never creates the
		// file, only saveKeyStore writes it.
		return null;
	}
	
}
