/*
 * Creates a client identity in one call. It generates a 2048-bit RSA key pair and wraps the public
 * key in an X.509 v3 certificate that the same key signs, with ISSUER used as both issuer and
 * subject. It then stores the key and certificate as one entry in a PKCS#12 key store written to a
 * new temporary file. The caller receives that File, and nothing here deletes it.
 */
package com.zaltero.libvoip.auth;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Makes the self-signed client certificate the voice server knows this client by.
 */
public class CertificateGenerator {

	private static final String ISSUER = "CN=ISRAndroidSDK Client";
	/**
	 * Twenty years of 365 days in milliseconds, which is 630,720,000,000. The 20L makes the
	 * arithmetic long; as int it would overflow, since int stops near 2.1e9.
	 */
	private static final long VALIDITY = 20L * 365 * 24 * 60 * 60 * 1000;

	/**
	 * Writes a new RSA key and its certificate as a PKCS#12 file with an empty password.
	 */
	public static File generate() throws NoSuchAlgorithmException, OperatorCreationException,
			CertificateException, KeyStoreException, NoSuchProviderException, IOException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, new SecureRandom());
		KeyPair keyPair = generator.generateKeyPair();

		Date now = new Date();
		// The serial number is the creation time in milliseconds, and validity runs from now to
		// now plus VALIDITY.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(ISSUER),
				BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + VALIDITY),
				new X500Name(ISSUER), keyPair.getPublic());
		ContentSigner signer = new JcaContentSignerBuilder("SHA1withRSA").build(keyPair.getPrivate());
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

		// Asks for the provider registered as "SC". getInstance throws NoSuchProviderException
		// when that provider is not registered.
		KeyStore keyStore = KeyStore.getInstance("PKCS12", "SC");
		// load(null, null) initializes an empty key store; setKeyEntry throws on a store that was
		// never loaded.
		keyStore.load(null, null);
		keyStore.setKeyEntry("ISRAndroidSDK", keyPair.getPrivate(), "".toCharArray(),
				new X509Certificate[] { certificate });

		// createTempFile picks a new, unique name in the default temporary directory.
		File file = File.createTempFile("isr-certificate", ".p12");
		FileOutputStream out = new FileOutputStream(file);
		keyStore.store(out, "".toCharArray());
		out.close();
		return file;
	}
}
